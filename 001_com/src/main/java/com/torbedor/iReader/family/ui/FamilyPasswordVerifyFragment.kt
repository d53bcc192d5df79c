/*
 * Drives the step where the existing guardian password is checked. The user fills a
 * PasswordInputView, and the fragment passes the password to the presenter's verifyPassword. The
 * confirm button is enabled only while the input reports a complete password. The boxes are reset
 * when the view is destroyed or when the user takes the forgot-password path. Back,
 * openFamilyCenter and showForgetPasswordVerify all go through the host
 * ActivityFamilyPasswordSetup; with any other host, these calls do nothing.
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
import app.core.FamilyPasswordVerifyPresenter

/**
 * 守护密码设置页 — 校验密码
 */
class FamilyPasswordVerifyFragment : BaseFragment<FamilyPasswordVerifyPresenter>() {

    companion object {
        @JvmStatic
        fun newInstance(): FamilyPasswordVerifyFragment = FamilyPasswordVerifyFragment()
    }

    init {
        setPresenter(FamilyPasswordVerifyPresenter(this))
    }

    private lateinit var passwordInputView: PasswordInputView
    private lateinit var confirmBtn: TextView
    private lateinit var forgetPasswordBtn: TextView
    private lateinit var toolbar: ZYToolbar

    private fun setConfirmEnabled(enabled: Boolean) {
        confirmBtn.isEnabled = enabled
        // The button is dimmed to 0.35 opacity while disabled, so its look follows its
        // clickability.
        confirmBtn.alpha = if (enabled) 1.0f else 0.35f
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_family_password_verify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        initListeners()
        passwordInputView.setLocked(true)
        // 延迟聚焦输入框（仅当已 attach 到窗口时）
        if (this::passwordInputView.isInitialized) {
            // Focus is requested one post plus 300 ms later, so it lands after layout; if the view
            // has detached by then, nothing happens.
            view.post { view.postDelayed({ focusInputIfAttached() }, 300L) }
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
        // 清除密码输入内容
        if (this::passwordInputView.isInitialized) {
            // This runs only when bindViews assigned the input view.
            passwordInputView.resetInput()
        }
    }

    private fun bindViews(view: View) {
        toolbar = view.findViewById(R.id.family_password_verify_toolbar)
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon)
        if (PluginRely.isTransparentStatusBarAble(activity)) {
            toolbar.setImmersive(true)
        }
        passwordInputView = view.findViewById(R.id.family_password_verify_input_view)
        confirmBtn = view.findViewById(R.id.family_password_verify_confirm_btn)
        forgetPasswordBtn = view.findViewById(R.id.family_password_verify_forget_btn)
        // 初始禁用确认按钮
        setConfirmEnabled(false)
    }

    private fun initListeners() {
        toolbar.setNavigationOnClickListener {
            onBackClick()
        }
        passwordInputView.setOnPasswordChangedListener {
            // The Boolean from the input view directly sets whether confirm is clickable.
            setConfirmEnabled(it)
        }
        confirmBtn.setOnClickListener {
            onConfirmClick()
        }
        forgetPasswordBtn.setOnClickListener {
            onForgetClick()
        }
    }

    private fun onBackClick() {
        (activity as? ActivityFamilyPasswordSetup)?.onBackPressed()
    }

    private fun onConfirmClick() {
        val inputView = passwordInputView
        // Partial input is ignored, so only a full-length password reaches the presenter.
        if (!inputView.isAllBoxesFilled()) return
        inputView.hideKeyboard()
        val password = passwordInputView.getPassword()
        // Checking the password is left entirely to the presenter; this method does not act on any
        // result.
        mPresenter.verifyPassword(password)
    }

    /**
     * It is public, so code outside the fragment can trigger the move to the family center; it has
     * no effect under any other host.
     */
    fun openFamilyCenter() {
        (activity as? ActivityFamilyPasswordSetup)?.openFamilyCenter()
    }

    /**
     * The boxes are cleared even when the host is not ActivityFamilyPasswordSetup and no
     * navigation follows.
     */
    private fun onForgetClick() {
        // 清除输入框内容
        passwordInputView.resetInput()
        // 跳转到忘记密码页
        (activity as? ActivityFamilyPasswordSetup)?.showForgetPasswordVerify()
    }
}
