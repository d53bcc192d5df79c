package com.torbedor.iReader.family.model

import androidx.annotation.Keep

/**
 * 家庭中心初始化数据
 */
@Keep
data class FamilyCenterInitData(
    var password: String = "",
    var phoneNumber: String = "",
    var grade: String  = " ",
)
