/*
 * Drives the grade picker, a flat list of group headers and grade items, each with its own layout
 * and holder, with a single selection across all items. Selection state lives in selectedIndex and
 * also in each item's isSelected flag, and select, selectItem and clearSelection update both while
 * calling notifyItemChanged for each row they change. Taps go through selectItem, which always
 * calls the listener. setSelectedById and selectByName set the selection from code without calling
 * it. Items can only be appended.
 */
package com.torbedor.iReader.grade

import android.annotation.SuppressLint
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.iReader.grade.SelectGradeItem.GroupHeader
import com.torbedor.iReader.grade.SelectGradeItem.GroupItem
import com.torbedor.iReader.tools.Util
import com.torbedor.read.edu.R

class SelectGradeAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val VIEW_TYPE_HEADER = 0
        const val VIEW_TYPE_ITEM = 1
        const val NO_SELECTION = -1
    }

    private val items: MutableList<SelectGradeItem> = mutableListOf()

    /**
     * 当前选中项的位置（用于单选）
     */
    private var selectedIndex: Int = NO_SELECTION

    /**
     * 选择项变更监听
     */
    var onSelectionChangedListener: ((SelectGradeItem.GroupItem?) -> Unit)? = null

    /**
     * 获取当前选中项的位置
     */
    val selectedPosition: Int get() = selectedIndex

    /**
     * 获取当前选中项
     */
    val selectedItem: SelectGradeItem.GroupItem?
        get() = if (selectedIndex != NO_SELECTION && selectedIndex < items.size) {
            items[selectedIndex] as? SelectGradeItem.GroupItem
        } else {
            null
        }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // The when compiles without an else only because GroupHeader and GroupItem cover every
        // SelectGradeItem.
        return when (items[position]) {
            is GroupHeader -> VIEW_TYPE_HEADER
            is GroupItem -> VIEW_TYPE_ITEM
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    fun addItems(dataList: List<SelectGradeItem>) {
        items.addAll(dataList)
        // Redraws the whole list. selectedIndex stays valid because appended rows do not shift
        // earlier positions.
        notifyDataSetChanged()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        when (item) {
            is GroupHeader -> {
                val headerHolder = holder as SelectGradeHeaderViewHolder
                headerHolder.bind(item)

                // 根据当前之前已出现的Header数量（不包括当前）来设置top
                // 第一个Header的topMargin = 0
                // 第二个及以后的Header出现时添加20dp top margin
                var headerCount = 0
                // Counts the headers before this row by scanning from the start. For items [H, I,
                // I, H], row 0 counts 0 and row 3 counts 1, so only row 3 gets the 20dp margin.
                for (i in 0..<position) {
                    if (items[i] is GroupHeader) {
                        headerCount++
                    }
                }
                val layoutParams =
                    headerHolder.itemView.layoutParams as ViewGroup.MarginLayoutParams
                if (headerCount >= 1) {
                    layoutParams.topMargin = Util.dipToPixel2(20)
                } else {
                    layoutParams.topMargin = 0
                }
                // The else branch clears a margin that a recycled holder may still carry, and
                // reassigning the params makes the view lay out again.
                headerHolder.itemView.layoutParams = layoutParams
            }

            is GroupItem -> {
                val itemHolder = holder as SelectGradeItemViewHolder
                itemHolder.bind(item)

                // 同步选中状态
                itemHolder.itemView.isSelected = item.isSelected

                // 设置点击事件由Adapter统一处理
                itemHolder.itemView.setOnClickListener {
                    // The position is captured at bind time; since rows are only appended, it
                    // still refers to this item.
                    selectItem(position)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == VIEW_TYPE_HEADER) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.select_grade_group_header, parent, false)
            SelectGradeHeaderViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.select_grade_group_item, parent, false)
            SelectGradeItemViewHolder(view)
        }
    }

    /**
     * 根据id选中项目，不通知监听器
     */
    fun setSelectedById(id: String) {
        for (i in items.indices) {
            val item = items[i]
            if (item is GroupItem && item.id == id) {
                // Stops at the first matching id. An id that matches nothing leaves the selection
                // unchanged.
                select(i, notifyListener = false)
                break
            }
        }
    }

    /**
     * 根据name选中项目
     */
    fun selectByName(name: String): Boolean {
        for (i in items.indices) {
            val item = items[i]
            if (item is GroupItem && item.name == name) {
                select(i, notifyListener = false)
                return true
            }
        }
        return false
    }

    /**
     * 选择指定位置的项目
     */
    fun select(position: Int, notifyListener: Boolean = true) {
        // Out-of-range positions, headers and the row already selected are ignored, so the
        // listener fires only on a real change.
        if (position < 0 || position >= items.size) return

        val item = items[position]
        if (item !is GroupItem) return

        // 如果已经是选中状态，不重复操作
        if (position == selectedIndex) return

        // 取消之前选中的项
        val previousPosition = selectedIndex
        selectedIndex = position
        // The range check guards a stale selectedIndex. The old row is cleared and redrawn before
        // the new one is marked.
        if (previousPosition != NO_SELECTION && previousPosition < items.size) {
            val previousItem = items[previousPosition]
            if (previousItem is GroupItem) {
                previousItem.isSelected = false
                notifyItemChanged(previousPosition)
            }
        }

        // 设置当前选中项
        item.isSelected = true
        notifyItemChanged(selectedIndex)

        // 通知监听器
        if (notifyListener) {
            onSelectionChangedListener?.invoke(item)
        }
    }

    /**
     * 清除选择
     */
    fun clearSelection() {
        if (selectedIndex != NO_SELECTION && selectedIndex < items.size) {
            val item = items[selectedIndex]
            if (item is GroupItem) {
                item.isSelected = false
                notifyItemChanged(selectedIndex)
            }
            selectedIndex = NO_SELECTION
            // The listener gets null, and only when something was selected, so clearing an empty
            // selection calls nothing.
            onSelectionChangedListener?.invoke(null)
        }
    }

    /**
     * 内部选择方法
     */
    private fun selectItem(position: Int) {
        if (position < 0 || position >= items.size) return

        val item = items[position]
        if (item !is GroupItem) return

        // 先取消所有已选中的项
        for (i in items.indices) {
            if (i != position && items[i] is GroupItem) {
                val groupItem = items[i] as GroupItem
                if (groupItem.isSelected) {
                    groupItem.isSelected = false
                    notifyItemChanged(i)
                }
            }
        }

        // 设置当前选中项
        item.isSelected = true
        selectedIndex = position
        notifyItemChanged(position)

        // 通知监听器
        onSelectionChangedListener?.invoke(item)
    }
}
