/*
 * Runs the forgot-password step where the user types a one-time code sent to the phone number held
 * by the hosting ActivityFamilyPasswordSetup. onViewCreated binds the views, wires the listeners,
 * schedules focus on the code boxes and asks the presenter to send a code. The confirm button
 * stays disabled until the input view reports every box filled; a click then passes the phone and
 * code to the presenter's verifyCode. The phone is read from the activity each time it is needed,
 * and is empty when the fragment sits in another activity or that activity has no initData.
 */
package com.torbedor.iReader.family.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.iReader.family.ui.view.PasswordInputView
import com.torbedor.iReader.family.ui.view.VerificationCodeButton
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.toolbar.ZYToolbar
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.read.edu.R
import app.core.FamilyVerifyPresenter

/**
 * 忘记密码 — 动态验证码验证
 *
 * 流程：获取验证码（计时）→ 输入验证码 → 点击「确认」→ 提交验证
 */
class FamilyForgetPasswordVerifyFragment : BaseFragment<FamilyVerifyPresenter>() {

    companion object {
        @JvmStatic
        fun newInstance(): FamilyForgetPasswordVerifyFragment = FamilyForgetPasswordVerifyFragment()
    }

    init {
        // The presenter is set in init so that mPresenter exists before any lifecycle callback or
        // listener uses it.
        setPresenter(FamilyVerifyPresenter(this))
    }

    private lateinit var toolbar: ZYToolbar
    private lateinit var codeInputView: PasswordInputView
    private lateinit var confirmBtn: TextView
    private lateinit var phoneHintText: TextView
    private lateinit var resendBtn: VerificationCodeButton

    private fun requestFocusIfAttached() {
        // The focus request is delayed, so by then the view may be gone or detached; this check
        // skips focusing in that case.
        if (::codeInputView.isInitialized && codeInputView.isAttachedToWindow) {
            codeInputView.requestBoxFocus()
        }
    }

    private fun updateConfirmEnabled(allFilled: Boolean) {
        confirmBtn.isEnabled = allFilled
        // A disabled button is dimmed to 35% opacity, so its state shows visually as well as
        // through isEnabled.
        confirmBtn.alpha = if (allFilled) 1.0f else 0.35f
    }

    private fun setupListeners() {
        // Toolbar 返回
        toolbar.setNavigationOnClickListener {
            (activity as? ActivityFamilyPasswordSetup)?.onBackPressed()
        }

        // 输入框监听，动态启用/禁用确认按钮
        codeInputView.setOnPasswordChangedListener { allFilled ->
            updateConfirmEnabled(allFilled)
        }

        // 确认按钮 → 提交验证码
        confirmBtn.setOnClickListener {
            // This guard stops an incomplete code from being submitted even if a click reaches the
            // disabled button.
            if (!codeInputView.isAllBoxesFilled()) return@setOnClickListener
            val code = codeInputView.getPassword()
            val actInstance = activity as? ActivityFamilyPasswordSetup
            // An empty phone is still passed to verifyCode; only the automatic send in
            // onViewCreated checks for it.
            val phone = actInstance?.initData?.phoneNumber ?: ""
            mPresenter.verifyCode(phone, code)
        }

        // 焦点恢复回调：把焦点交回验证码输入框
        resendBtn.setOnRestoreFocusListener {
            // Posting defers the focus request until the current event has finished, so the resend
            // button does not keep focus.
            codeInputView.post {
                codeInputView.requestBoxFocus()
            }
        }

        // 获取验证码按钮 → 发送验证码
        resendBtn.setOnSendCodeListener {
            val actInstance = activity as? ActivityFamilyPasswordSetup
            val phone = actInstance?.initData?.phoneNumber ?: ""
            // This manual send does not check for an empty phone, unlike the first send in
            // onViewCreated.
            mPresenter.sendVerifyCode(phone)
            // 发送验证码后重新抢焦点到 PasswordInputView（点击按钮时可能丢失焦点）
            codeInputView.post {
                codeInputView.requestBoxFocus()
            }
        }
    }

    private fun bindViews(rootView: View) {
        // Toolbar
        toolbar = rootView.findViewById(R.id.family_forget_verify_toolbar)
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon)

        // Immersive mode is only turned on when the platform helper reports that a transparent
        // status bar is available.
        if (PluginRely.isTransparentStatusBarAble(activity)) {
            toolbar.setImmersive(true)
        }

        // 验证码输入框
        codeInputView = rootView.findViewById(R.id.family_forget_verify_code_input_view)

        // 确认按钮
        confirmBtn = rootView.findViewById(R.id.family_forget_verify_confirm_btn)

        // 手机号提示（动态绑定号码）
        phoneHintText = rootView.findViewById(R.id.family_forget_verify_phone_hint)

        // 重新获取验证码按钮
        resendBtn = rootView.findViewById(R.id.family_forget_verify_resend_btn)

        // 初始禁用确认按钮
        updateConfirmEnabled(false)

        // 绑定手机号（掩码处理）
        val actInstance = activity as? ActivityFamilyPasswordSetup
        val phone = actInstance?.initData?.phoneNumber ?: ""
        showMaskedPhone(phone)
    }

    fun showMaskedPhone(phoneNumber: String) {
        // Only 11-character numbers are masked: the first three characters, four stars, then
        // everything from index 7, so "12345678901" becomes "123****8901". Any other length is
        // shown as it is.
        val masked = if (phoneNumber.length == 11) {
            phoneNumber.substring(0, 3) + "****" + phoneNumber.substring(7)
        } else {
            phoneNumber
        }
        phoneHintText.text = getString(R.string.family_verify_code_sent_to_reserved_phone, masked)
    }

    /** 启动重新获取按钮的倒计时。 */
    fun startResendCountdown() {
        resendBtn.startCountdown()
    }

    /** 重置输入并切换到新密码创建。 */
    fun resetAndShowPasswordCreate() {
        // The boxes are cleared before switching, so the old code is not left in them.
        codeInputView.resetInput()
        val actInstance = activity as? ActivityFamilyPasswordSetup
        actInstance?.showPasswordCreate()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_family_forget_password_verify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        bindViews(view)
        setupListeners()
        codeInputView.setLocked(true)
        if (::codeInputView.isInitialized) {
            // 延迟 600ms 抢焦点
            view.post {
                // The outer post waits for the first layout pass, and the 600 ms delay comes after
                // that. requestFocusIfAttached checks again in case the view has been torn down by
                // then.
                view.postDelayed({ requestFocusIfAttached() }, 600)
            }
        }
        // 首次进入时自动发送验证码
        val actInstance = activity as? ActivityFamilyPasswordSetup
        val phone = actInstance?.initData?.phoneNumber ?: ""
        // The code is only sent on entry when a phone number is known.
        if (phone.isNotEmpty()) {
            mPresenter.sendVerifyCode(phone)
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both guards keep teardown from throwing if bindViews never ran. Stopping the countdown
        // ends the timer tied to the button being destroyed.
        if (::codeInputView.isInitialized) {
            codeInputView.resetInput()
        }
        if (::resendBtn.isInitialized) {
            resendBtn.stopCountdown()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }
}
