/*
 * Shows a family center page with the account's avatar and name, an optional grade, the content
 * blacklist count and the reading rest-time limit, and passes the blacklist, time management and
 * remote guard taps to FamilyCenterPresenter. onViewCreated binds views and listeners, reads the
 * grade argument, fills the user and time rows from Account and ConfigMgr, then asks the presenter
 * for blacklist books. Nothing in this file calls the public methods updateBlacklistCount,
 * openBlacklist and showTimeDialog, so they are entry points for outside callers. The fields
 * changed, blacklistCount and restMindTime track whether a setting moved since the page loaded,
 * and that switches the bottom button between its exit and save-and-exit labels.
 */
package com.torbedor.iReader.family.ui

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatTextView

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.google.android.material.imageview.ShapeableImageView
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil
import com.torbedor.iReader.account.Account
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.read.Config.ConfigMgr
import com.torbedor.iReader.setting.ui.ActivityContentBlackList
import com.torbedor.iReader.toolbar.ZYToolbar
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.read.edu.R

import app.core.FamilyCenterPresenter
import app.core.TimeManagementDialog

class FamilyCenterFragment : BaseFragment<FamilyCenterPresenter>() {

    /**
     * All view fields are lateinit, so bindViews must run before any refresh method; touching one
     * earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var toolbar: ZYToolbar

    private lateinit var avatarView: ShapeableImageView
    private lateinit var userNameText: TextView
    private lateinit var userGradeText: TextView
    private lateinit var userDivider: View

    private lateinit var blacklistItem: View
    private lateinit var blacklistTitleText: TextView
    private lateinit var blacklistDescText: TextView
    private lateinit var blacklistCountText: AppCompatTextView

    private lateinit var timeManagementItem: View
    private lateinit var timeManagementTitleText: TextView
    private lateinit var timeManagementDescText: TextView
    private lateinit var timeManagementValueText: AppCompatTextView

    private lateinit var remoteGuardItem: View
    private lateinit var remoteGuardTitleText: TextView
    private lateinit var remoteGuardDescText: TextView

    private lateinit var saveConfigBtn: TextView

    /**
     * Stays true once set; it only controls the label chosen in refreshSaveButton.
     */
    private var changed = false
    /**
     * The rest time read from config at the last refreshTimeManagement; showTimeDialog compares a
     * picked value against it.
     */
    private var restMindTime = 0
    /**
     * -1 means no count has arrived yet, so the first updateBlacklistCount call sets the baseline
     * instead of marking a change.
     */
    private var blacklistCount: Int = -1
    private var grade: String = ""
    /**
     * Makes sure the page-entry event in updateBlacklistCount is sent only once for each fragment
     * instance.
     */
    private var sensorReported = false

    init {
        // The presenter is attached when the fragment is constructed, before any view exists, so
        // presenter calls must not assume the views are bound.
        setPresenter(FamilyCenterPresenter(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_family_center_constraint, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The order matters: views first, then listeners, then grade, because refreshUserInfo uses
        // grade to choose the name layout, and the presenter request comes last.
        bindViews(view)
        bindListeners()
        // newInstance sets no arguments, so grade stays empty and the name stays centered unless
        // arguments are supplied another way.
        grade = arguments?.getString("grade").orEmpty()
        refreshUserInfo()
        refreshTimeManagement()
        mPresenter.getBlacklistBooks()
    }

    override fun onResume() {
        super.onResume()
        // 数数埋点：进入亲情中心页
        SensorDataUtil.updateCurrentPage("parentcenter")
    }

    private fun bindViews(view: View) {
        toolbar = view.findViewById(R.id.family_center_toolbar)
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon)
        toolbar.title = getString(R.string.family_center_title)
        // Immersive toolbar mode is turned on only when the platform allows a transparent status
        // bar.
        if (PluginRely.isTransparentStatusBarAble(activity)) {
            toolbar.setImmersive(true)
        }

        avatarView = view.findViewById(R.id.family_center_avatar)
        userNameText = view.findViewById(R.id.family_center_user_name)
        userGradeText = view.findViewById(R.id.family_center_user_grade)
        userDivider = view.findViewById(R.id.family_center_user_divider)

        blacklistItem = view.findViewById(R.id.family_center_blacklist_item)
        blacklistTitleText = view.findViewById(R.id.family_center_blacklist_title)
        blacklistDescText = view.findViewById(R.id.family_center_blacklist_desc)
        blacklistCountText = view.findViewById(R.id.family_center_blacklist_count)

        timeManagementItem = view.findViewById(R.id.family_center_time_management_item)
        timeManagementTitleText = view.findViewById(R.id.family_center_time_management_title)
        timeManagementDescText = view.findViewById(R.id.family_center_time_management_desc)
        timeManagementValueText = view.findViewById(R.id.family_center_time_management_value)

        remoteGuardItem = view.findViewById(R.id.family_center_remote_guard_item)
        remoteGuardTitleText = view.findViewById(R.id.family_center_remote_guard_title)
        remoteGuardDescText = view.findViewById(R.id.family_center_remote_guard_desc)

        saveConfigBtn = view.findViewById(R.id.family_center_save_config_btn)
    }

    private fun bindListeners() {
        toolbar.setNavigationOnClickListener { onBackClick() }
        blacklistItem.setOnClickListener { onBlacklistClick() }
        timeManagementItem.setOnClickListener { onTimeManagementClick() }
        remoteGuardItem.setOnClickListener { onRemoteGuardClick() }
        saveConfigBtn.setOnClickListener { onExitClick() }
    }

    private fun refreshUserInfo() {
        // 设置头像
        val avatarUrl = Account.getInstance().userAvatar
        // The same drawable serves as placeholder and error image, so a missing or failed avatar
        // URL still shows an icon; DiskCacheStrategy.ALL caches both the source and the
        // transformed image.
        Glide.with(PluginRely.getAppContext()).load(avatarUrl).placeholder(R.drawable.icon_photo_cover)
            .error(R.drawable.icon_photo_cover).diskCacheStrategy(DiskCacheStrategy.ALL).into(avatarView)
        // 设置用户名
        val nickName: String? = Account.getInstance().nickName
        val userName: String? = Account.getInstance().userName
        // Falls back to userName when nickName is null or empty.
        userNameText.setText(if (nickName?.isNotEmpty() == true) nickName else userName)
        // 设置年级和分割线显示
        if (grade.isNotEmpty()) {
            userGradeText.setText(grade)
            userDivider.setVisibility(View.VISIBLE)
            userGradeText.setVisibility(View.VISIBLE)
            // 如果有年级，移除居中约束，将用户名右对齐到分割线
            val layoutParams: RelativeLayout.LayoutParams =
                userNameText.getLayoutParams() as RelativeLayout.LayoutParams
            // Each branch removes the rule the other branch adds, so calling this again with a
            // different grade switches the layout cleanly.
            layoutParams.removeRule(RelativeLayout.CENTER_IN_PARENT)
            layoutParams.addRule(RelativeLayout.ALIGN_END, R.id.family_center_user_divider)
            userNameText.setLayoutParams(layoutParams)
        } else {
            userDivider.setVisibility(View.GONE)
            userGradeText.setVisibility(View.GONE)
            // 如果没有年级，重新居中用户名
            val layoutParams: RelativeLayout.LayoutParams =
                userNameText.getLayoutParams() as RelativeLayout.LayoutParams
            layoutParams.removeRule(RelativeLayout.ALIGN_END)
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
            userNameText.setLayoutParams(layoutParams)
        }
    }

    private fun onBackClick() {
        finish()
    }

    private fun onBlacklistClick() {
        mPresenter?.refreshBlacklist()
    }

    private fun refreshSaveButton() {
        // This only relabels the button; onExitClick closes the page the same way for both labels.
        saveConfigBtn.setText(if (changed) getString(R.string.family_center_save_and_exit) else getString(R.string.family_center_exit))
    }

    private fun onTimeManagementClick() {
        mPresenter?.refreshList()
    }

    private fun refreshTimeManagement() {
        // This also resets the baseline used by showTimeDialog, which calls this method after
        // writing the new value.
        restMindTime = ConfigMgr.getInstance().getReadConfig().mRestMindTime
        val secondRestMindTime: Int = ConfigMgr.getInstance().getReadConfig().mRestMindTime
        val desc: String
        // Any positive minute count gets the formatted description, and zero or a negative value
        // gets the unlimited text.
        if (secondRestMindTime > 0) {
            desc = getString(
                R.string.family_center_time_management_desc_format, secondRestMindTime,
                10
            )
        } else {
            desc = getString(R.string.family_center_time_management_desc_unlimited)
        }
        refreshTimeValue(secondRestMindTime)
        timeManagementDescText.setText(desc)
    }

    private fun refreshTimeValue(timeMinutes: Int) {
        // Only 0, 30, 60 and 90 have their own labels; any other value, such as 45, shows the
        // unlimited label, even though refreshTimeManagement gives 45 the formatted description.
        val valueText: String = when (timeMinutes) {
            0 -> getString(R.string.family_center_unlimited)
            30 -> getString(R.string.family_center_time_30_minutes)
            60 -> getString(R.string.family_center_time_60_minutes)
            90 -> getString(R.string.family_center_time_90_minutes)
            else -> getString(R.string.family_center_unlimited)
        }
        timeManagementValueText.setText(valueText)
    }

    private fun onRemoteGuardClick() {
        mPresenter?.checkViewAttached()
    }

    private fun onExitClick() {
        // Ignores a repeated tap that comes within the quick-click window, so finish is not called
        // twice.
        if (PluginRely.inQuickClick()) {
            return
        }
        finish()
    }

    fun openBlacklist() {
        // Does nothing if the fragment is no longer attached to an activity.
        val activity = activity ?: return
        ActivityContentBlackList.start(activity, blacklistCount, grade)
    }

    fun updateBlacklistCount(blacklistSize: Int) {
        if (!sensorReported) {
            sensorReported = true
            // 数数埋点：进入亲情中心页
            SensorDataUtil.enterParentCenterPage(
                grade,
                timeManagementValueText.text.toString(),
                blacklistSize.toString()
            )
        }
        // Example: a first call with 3 sets the baseline to 3 and leaves changed false; a later
        // call with 5 sets changed and relabels the button, and a later call with 3 again still
        // leaves changed true.
        if (blacklistCount == -1) {
            blacklistCount = blacklistSize
        } else {
            val countChanged = blacklistSize != blacklistCount
            blacklistCount = blacklistSize
            if (countChanged) {
                changed = true
                refreshSaveButton()
            }
        }
        blacklistCountText.setText(getString(R.string.family_center_blacklist_count_format, blacklistSize))
    }

    fun showTimeDialog() {
        val activity = activity ?: return
        TimeManagementDialog(activity,  { timeMinutes ->
            changed = changed || (timeMinutes != restMindTime)
            ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(timeMinutes)
            refreshTimeValue(timeMinutes)
            // Re-reads the config after the write, so the description, the value label and the
            // baseline follow whatever changeRestMindTimeTo stored.
            refreshTimeManagement()
            refreshSaveButton()
        }).show()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // 从黑名单页返回后刷新黑名单
        if (requestCode == 8484) {
            mPresenter.getBlacklistBooks()
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(): FamilyCenterFragment {
            return FamilyCenterFragment()
        }
    }
}
