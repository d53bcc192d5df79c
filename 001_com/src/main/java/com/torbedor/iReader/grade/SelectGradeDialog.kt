/*
 * Shows the grades from GradeRepository in a three-column grid inside a dialog that slides in from
 * the bottom and closes on an outside touch. The adapter reports selection changes, and this
 * dialog passes them to the caller's listener as an id and name, or as two nulls when nothing is
 * selected. Callers can also preselect a grade by id or by name.
 */
package com.torbedor.iReader.grade

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.iReader.ui.window.BaseDialog
import com.torbedor.read.edu.R
import app.core.GradeRepository

class SelectGradeDialog(activity: Activity) : BaseDialog(activity, R.style.dialog_default) {

    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: SelectGradeAdapter

    /**
     * Set by setOnGradeSelectedListener and null until then; while null, the safe calls below drop
     * every selection change.
     */
    private var gradeSelectedListener: ((groupId: String?, groupName: String?) -> Unit)? = null

    init {
        val layoutInflater = LayoutInflater.from(activity)
        val view = layoutInflater.inflate(R.layout.dialog_select_grade, null)
        setContentView(view)
        window?.attributes?.windowAnimations = R.style.Animation_bottomIn
        setCanceledOnTouchOutside(true)
        // This assigns the lateinit adapter, so it must run before bindSelectionListener and
        // addItems; either would throw UninitializedPropertyAccessException if called earlier.
        setupRecyclerView(view)
        bindSelectionListener()
        adapter.addItems(GradeRepository.grades())
    }

    private fun setupRecyclerView(view: View) {
        recyclerView = view.findViewById(R.id.dialog_select_grade_recycler_view)
        adapter = SelectGradeAdapter()
        val gridLayoutManager = GridLayoutManager(context, 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
            // With 3 spans per row, a type 0 item fills a whole row, and every other item takes
            // one column; one type 0 item followed by five others gives rows of 1, 3 and 2 items.
            override fun getSpanSize(position: Int): Int {
                // Items of view type 0 take the full row
                return when (adapter.getItemViewType(position)) {
                    0 -> 3
                    else -> 1
                }
            }
        }
        recyclerView.layoutManager = gridLayoutManager
        recyclerView.adapter = adapter
        val spacingPx = recyclerView.rootView.resources.getDimensionPixelSize(R.dimen.select_grade_item_spacing)
        // The column count given to the decoration matches the grid's 3 spans.
        recyclerView.addItemDecoration(AutoSpacingItemDecoration(3, spacingPx))
    }


    private fun bindSelectionListener() {
        adapter.onSelectionChangedListener = { selectedItem ->
            if (selectedItem != null) {
                gradeSelectedListener?.invoke(selectedItem.id, selectedItem.name)
            } else {
                gradeSelectedListener?.invoke(null, null)
            }
        }
    }

    /**
     * Passes the name to adapter.selectByName and returns its Boolean result; the adapter only has
     * items once init has added them.
     */
    fun hasGrade(gradeName: String): Boolean {
        return adapter.selectByName(gradeName)
    }

    fun setOnGradeSelectedListener(listener: (groupId: String?, groupName: String?) -> Unit) {
        this.gradeSelectedListener = listener
    }

    fun setSelectedById(gradeId: String){
        adapter.setSelectedById(gradeId)
    }
}
