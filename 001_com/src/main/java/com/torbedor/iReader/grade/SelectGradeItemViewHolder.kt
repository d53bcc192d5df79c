/*
 * Draws one grade cell, showing it as selected with white text on the select background, or as
 * unselected with the 8c black color on the unselect background.
 */
package com.torbedor.iReader.grade

import android.graphics.Color
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.read.edu.R

class SelectGradeItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.tv_grade_item_title)

    fun bind(item: SelectGradeItem.GroupItem) {
        titleView.text = item.name
        // Both branches set the text color and the background, because RecyclerView reuses
        // holders; otherwise a recycled selected cell would keep its white style when bound to an
        // unselected grade.
        if (item.isSelected) {
            titleView.setTextColor(Color.WHITE)
            titleView.setBackgroundResource(R.drawable.grade_select_button_background)
        } else {
            titleView.setTextColor(ContextCompat.getColor(itemView.context, R.color.color_8cBlack))
            titleView.setBackgroundResource(R.drawable.grade_unselect_button_background)
        }

    }
}
