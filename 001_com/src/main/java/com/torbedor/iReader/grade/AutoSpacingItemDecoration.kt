/*
 * Adds horizontal gaps between the cells of the grade list. For each child it asks
 * SelectGradeAdapter for the view type and the GridLayoutManager span lookup for the column, then
 * splits the spacing between neighbouring cells. Headers, multi-column items, unknown types and
 * rows with no adapter position get zero offsets, and top and bottom are always 0. If the adapter
 * or layout manager is of another type, it returns without touching outRect.
 */
package com.torbedor.iReader.grade

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 选择年级列表的列间距装饰器
 * 仅对 GridLayoutManager 中占一列的 Item 添加左右间距
 */
class AutoSpacingItemDecoration(
    private val spanCount: Int,
    private val spacing: Int
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) {
            outRect.set(0, 0, 0, 0)
            return
        }

        val adapter = parent.adapter as? SelectGradeAdapter ?: return
        val viewType = adapter.getItemViewType(position)

        when (viewType) {
            SelectGradeAdapter.VIEW_TYPE_HEADER -> {
                // Header不添加间距
                outRect.set(0, 0, 0, 0)
            }

            SelectGradeAdapter.VIEW_TYPE_ITEM -> {
                // 获取Span信息来判断位置
                val layoutManager = parent.layoutManager as? GridLayoutManager
                    ?: return

                val spanSizeLookup = layoutManager.spanSizeLookup
                val spanSize = spanSizeLookup.getSpanSize(position)
                // The spanCount given here must match the layout manager's span count, or the
                // first-column and last-column cases below land on the wrong cells.
                val spanIndex = spanSizeLookup.getSpanIndex(position, spanCount)

                if (spanSize == 1) {
                    // 普通Item
                    when (spanIndex) {
                        0 -> {
                            outRect.left = 0
                            outRect.right = spacing / 2
                        }

                        spanCount - 1 -> {
                            outRect.left = spacing / 2
                            outRect.right = 0
                        }

                        else -> {
                            outRect.left = spacing / 2
                            outRect.right = spacing / 2
                        }
                    }
                    outRect.top = 0
                    outRect.bottom = 0
                } else {
                    // 跨多列的Item
                    outRect.set(0, 0, 0, 0)
                }
            }

            else -> {
                outRect.set(0, 0, 0, 0)
            }
        }
    }
}
