/*
 * Items of the grade grid: either a titled group header or a grade with a name, an id and a
 * mutable selected flag.
 */
package com.torbedor.iReader.grade

import androidx.annotation.Keep

@Keep
sealed class SelectGradeItem {
    @Keep
    data class GroupHeader(val title: String) : SelectGradeItem()

    @Keep
    data class GroupItem(
        val name: String,
        val id:String,
        var isSelected: Boolean = false
    ) : SelectGradeItem()
}
