package com.torbedor.iReader.family.model

import androidx.annotation.Keep

/**
 * 家庭密码设置数据
 */
@Keep
data class FamilyPasswordSetupData(
    var password: String = "",
    var phoneNumber: String = "",
)
