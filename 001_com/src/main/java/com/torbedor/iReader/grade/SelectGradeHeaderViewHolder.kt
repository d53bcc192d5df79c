/*
 * Holds one group title row and copies the header's title into its TextView on each bind.
 */
package com.torbedor.iReader.grade

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.read.edu.R

class SelectGradeHeaderViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val titleView: TextView = itemView.findViewById(R.id.tv_grade_group_title)

    fun bind(item: SelectGradeItem.GroupHeader) {
        titleView.text = item.title
    }
}
