/*
 * Holds a grade channel's display name and id.
 */
package com.torbedor.iReader.grade

import androidx.annotation.Keep

@Keep
data class GradeChannelItem(
    val name: String,
    val id: String,
)
