/*
 * Drives the step where a guardian password is created. The fragment binds a toolbar, a
 * PasswordInputView and a confirm button, and enables the button only while the input view reports
 * a complete password. On confirm it shows a PasswordConfirmDialog. Retry in the dialog clears and
 * refocuses the boxes. Next stores the password in the host ActivityFamilyPasswordSetup's
 * setupData and asks the host to show the phone step. bindViews must run before initListeners,
 * because the listeners read the lateinit views that bindViews assigns.
 */
package com.torbedor.iReader.family.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.iReader.family.ui.view.PasswordInputView
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.toolbar.ZYToolbar
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.read.edu.R
import app.core.FamilyPasswordCreatePresenter
import app.core.PasswordConfirmDialog

/**
 * 守护密码设置页 — 创建密码
 */
class FamilyPasswordCreateFragment : BaseFragment<FamilyPasswordCreatePresenter>() {

    companion object {
        @JvmStatic
        fun newInstance(): FamilyPasswordCreateFragment = FamilyPasswordCreateFragment()
    }

    init {
        setPresenter(FamilyPasswordCreatePresenter(this))
    }

    private lateinit var toolbar: ZYToolbar
    private lateinit var passwordInputView: PasswordInputView
    private lateinit var confirmBtn: TextView

    private fun setConfirmEnabled(enabled: Boolean) {
        confirmBtn.isEnabled = enabled
        // The disabled state is shown by dimming the button to 0.35 opacity as well as by blocking
        // clicks.
        confirmBtn.alpha = if (enabled) 1.0f else 0.35f
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_family_center_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        initListeners()
        passwordInputView.setLocked(true)
        if (this::passwordInputView.isInitialized) {
            // Focus is requested one post plus 600 ms later, after layout has run;
            // focusInputIfAttached checks attachment again because the view may have been detached
            // during the delay.
            view.post { view.postDelayed({ focusInputIfAttached() }, 600L) }
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    private fun focusInputIfAttached() {
        if (this::passwordInputView.isInitialized && passwordInputView.isAttachedToWindow) {
            passwordInputView.requestBoxFocus()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        if (this::passwordInputView.isInitialized) {
            // The isInitialized check lets this run safely even when bindViews never assigned the
            // input view.
            passwordInputView.resetInput()
        }
    }

    private fun bindViews(view: View) {
        toolbar = view.findViewById(R.id.family_center_toolbar)
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon)
        if (PluginRely.isTransparentStatusBarAble(activity)) {
            toolbar.setImmersive(true)
        }
        passwordInputView = view.findViewById(R.id.family_password_input_view)
        confirmBtn = view.findViewById(R.id.family_password_confirm_btn)
        // 初始禁用确认按钮
        setConfirmEnabled(false)
    }

    private fun initListeners() {
        toolbar.setNavigationOnClickListener {
            onBackClick()
        }
        passwordInputView.setOnPasswordChangedListener {
            // The Boolean reported by the input view is used directly as the confirm button's
            // enabled state.
            setConfirmEnabled(it)
        }
        confirmBtn.setOnClickListener {
            onConfirmClick()
        }
    }

    private fun onBackClick() {
        (activity as? ActivityFamilyPasswordSetup)?.onBackPressed()
    }

    private fun onConfirmClick() {
        val inputView = passwordInputView
        // A click does nothing unless every box is filled, whatever state the button is in.
        if (!inputView.isAllBoxesFilled()) {
            return
        }
        // 收起键盘
        inputView.hideKeyboard()
        // 获取密码
        val password = inputView.getPassword()
        // If the host is not ActivityFamilyPasswordSetup, there is no setupData to store the
        // password in, so no dialog is shown.
        if (activity as? ActivityFamilyPasswordSetup == null) {
            return
        }
        activity?.let { act ->
            // 显示密码二次确认弹窗
            val dialog = PasswordConfirmDialog(
                act,
                password,
                retryListener = {
                    // 清空输入并重新聚焦
                    passwordInputView.clearPassword()
                    passwordInputView.requestBoxFocus()
                },
                nextStepListener = {
                    // 保存密码并进入下一步
                    (activity as? ActivityFamilyPasswordSetup)?.let { setupActivity ->
                        val setupData = setupActivity.setupData
                        // The stored value is the password captured when confirm was pressed, not
                        // what the boxes hold now.
                        setupData.password = password
                        // 清空输入框
                        if (this::passwordInputView.isInitialized) {
                            passwordInputView.resetInput()
                        }
                        // Navigation happens only after the password is saved and the boxes are
                        // reset, so the next step can read setupData.password.
                        setupActivity.showPhoneCreate()
                    }
                }
            )
            // 先收起键盘，再延迟显示弹窗
            passwordInputView.hideKeyboard()
            passwordInputView.postDelayed({ dialog.show() }, 200L)
        }
    }
}
