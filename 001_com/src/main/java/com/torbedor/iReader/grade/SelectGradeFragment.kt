/*
 * A full-screen fragment that lists the grades in a grid, with a skip button and a confirm button,
 * and hands the chosen item to SelectGradePresenter. The presenter is attached in init, and it is
 * built with a reference to this fragment. onViewCreated then builds the views, binds the
 * listeners and only then adds the grades. The confirm button starts disabled, and the adapter's
 * selection callback turns it on or off. Pressing it shows a progress dialog and calls
 * selectGrade. hideLoading and finishWithUpdatedChannels are public so that outside code can end
 * that flow.
 */
package com.torbedor.iReader.grade

import android.app.Activity
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil
import com.torbedor.iReader.plugin.K12Rely
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.read.edu.R
import kotlin.jvm.JvmStatic
import app.core.GradeRepository
import app.core.SelectGradePresenter

class SelectGradeFragment : BaseFragment<SelectGradePresenter>() {

    private lateinit var recyclerView: RecyclerView

    private lateinit var adapter: SelectGradeAdapter

    private lateinit var skipBtn: FrameLayout

    private lateinit var confirmBtn: TextView

    /**
     * Sets the same K12Rely flag as the skip button, so leaving by back and leaving by skip both
     * leave needShowGradeSelectTip set.
     */
    override fun onBackPress(): Boolean {
        K12Rely.needShowGradeSelectTip = true
        return super.onBackPress()
    }

    companion object {
        @JvmStatic
        fun newInstance(): SelectGradeFragment {
            return SelectGradeFragment()
        }
    }

    init {
        // The presenter is set at construction, before any view callback, so mPresenter is ready
        // by the time confirm can be clicked.
        setPresenter(SelectGradePresenter(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_select_grade, container, false)
        return view
    }

    override fun onResume() {
        super.onResume()
        SensorDataUtil.updateCurrentPage("gradeselect")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initViews(view)
        bindListeners()
        adapter.addItems(GradeRepository.grades())
    }

    private fun initViews(view: View) {
        confirmBtn = view.findViewById(R.id.select_grade_confirm_btn)
        skipBtn = view.findViewById(R.id.select_grade_skip_btn)
        val isTransparentStatusBarAble = PluginRely.isTransparentStatusBarAble(activity)
        // When the status bar is transparent, the layout draws under it, so the skip button's top
        // margin grows by the bar height. For example, a 30px margin with a 60px bar becomes 90px.
        // The cast requires the button's parent to be a ConstraintLayout.
        if (isTransparentStatusBarAble) {
            val statusBarHeight = PluginRely.getStatusBarHeight()
            val skipBtnLayoutParams =
                skipBtn.layoutParams as ConstraintLayout.LayoutParams
            skipBtnLayoutParams.topMargin += statusBarHeight
            skipBtn.layoutParams = skipBtnLayoutParams
        }
        recyclerView = view.findViewById(R.id.select_grade_recycler_view)
        adapter = SelectGradeAdapter()
        val gridLayoutManager = GridLayoutManager(context, 3)
        gridLayoutManager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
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
        val spacingPx = resources.getDimensionPixelSize(R.dimen.select_grade_item_spacing)
        recyclerView.addItemDecoration(AutoSpacingItemDecoration(3, spacingPx))

        // The button starts disabled because no grade is selected before the user taps one.
        updateConfirmButton(false)
    }

    private fun bindListeners() {
        skipBtn.setOnClickListener {
            K12Rely.needShowGradeSelectTip = true
            finish()
        }

        adapter.onSelectionChangedListener = { selected ->
            updateConfirmButton(selected != null)
        }

        confirmBtn.setOnClickListener {
            // Returns early while a dialog is already showing, so repeated taps do not start a
            // second selectGrade.
            if (isShowDialog()) {
                return@setOnClickListener
            }
            showLoading()
            // The button can only be enabled after the adapter reported a non-null selection, so
            // this normally passes the chosen item.
            mPresenter.selectGrade(adapter.selectedItem)
        }

    }

    private fun updateConfirmButton(enabled: Boolean) {
        confirmBtn.isEnabled = enabled
        // Besides being unclickable, a disabled button is drawn at 35% opacity.
        confirmBtn.alpha = if (enabled) 1f else 0.35f
    }

    fun hideLoading() {
        hideDarkProgressDialog()
    }

    fun showLoading() {
        showDarkProgressDialog(getString(R.string.dealing_tip), false)
    }

    fun finishWithUpdatedChannels() {
        // Sets the flag and RESULT_OK before finish, so the screen that started this one sees a
        // successful result.
        K12Rely.needUpdateChannelList = true
        setResult(Activity.RESULT_OK)
        finish()
    }
}
