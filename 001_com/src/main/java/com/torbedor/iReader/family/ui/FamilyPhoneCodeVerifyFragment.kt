/*
 * Drives the phone-code step of the parental-center password setup, with the logic in the fragment
 * and network work in FamilyPhoneCodeVerifyPresenter. The phone number, stored password and grade
 * are read from the host ActivityFamilyPasswordSetup each time they are needed, and fall back to
 * empty strings when the host is of another type. When the view is created it shows the masked
 * number, sends a code if the number is non-empty and focuses the code boxes. Confirm stays
 * disabled until every box is filled, then passes password, phone and code to the presenter's
 * setPassword.
 */
package com.torbedor.iReader.family.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import app.core.FamilyPhoneCodeVerifyPresenter
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil
import com.torbedor.iReader.family.ui.view.PasswordInputView
import com.torbedor.iReader.family.ui.view.VerificationCodeButton
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.toolbar.ZYToolbar
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.read.edu.R

/**
 * 家长中心 - 手机验证码校验 Fragment
 *
 * 输入手机验证码，确认后提交密码设置
 */
class FamilyPhoneCodeVerifyFragment : BaseFragment<FamilyPhoneCodeVerifyPresenter>() {

    private lateinit var toolbar: ZYToolbar
    private lateinit var codeInputView: PasswordInputView
    private lateinit var confirmBtn: TextView
    private lateinit var phoneHintText: TextView
    private lateinit var resendBtn: VerificationCodeButton

    init {
        // The presenter is attached at construction, so mPresenter already exists when
        // onViewCreated sends the first code.
        setPresenter(FamilyPhoneCodeVerifyPresenter(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_family_phone_code_verify, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViews must run before setupListeners, because the listeners use the lateinit view
        // fields assigned there and would throw if those were unset.
        initViews(view)
        setupListeners()

        // 锁定输入框
        codeInputView.setLocked(true)

        // 延迟聚焦验证码输入框
        if (::codeInputView.isInitialized) {
            // The post waits for the current layout pass, then focusCodeInputDelayed adds a
            // further 600 ms before focusing.
            view.post { focusCodeInputDelayed(view) }
        }

        // 发送验证码
        val setupActivity = activity as? ActivityFamilyPasswordSetup
        val phoneNumber = setupActivity?.setupData?.phoneNumber ?: ""
        // An empty number skips the initial send, and the page then waits for the resend button.
        if (phoneNumber.isNotEmpty()) {
            mPresenter.sendPhoneCode(phoneNumber)
        }
    }

    /**
     * 初始化视图
     */
    private fun initViews(view: View) {
        toolbar = view.findViewById(R.id.family_center_toolbar)
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon)
        // 支持透明状态栏时启用沉浸式模式
        if (PluginRely.isTransparentStatusBarAble(activity)) {
            toolbar.setImmersive(true)
        }
        codeInputView = view.findViewById(R.id.family_verify_code_input_view)
        confirmBtn = view.findViewById(R.id.family_verify_confirm_btn)
        phoneHintText = view.findViewById(R.id.family_verify_phone_hint)
        resendBtn = view.findViewById(R.id.family_verify_resend_btn)

        // 显示脱敏手机号
        val setupActivity = activity as? ActivityFamilyPasswordSetup
        val phoneNumber = setupActivity?.setupData?.phoneNumber ?: ""
        // An 11-character number keeps its first three and last four characters, so "13812345678"
        // becomes "138****5678". Any other length is shown as is.
        val maskedPhone = if (phoneNumber.length == 11) {
            "${phoneNumber.substring(0, 3)}****${phoneNumber.substring(7)}"
        } else {
            phoneNumber
        }
        // Confirm starts disabled at alpha 0.35, and only the password-changed listener turns it
        // on.
        setConfirmEnabled(false)
        phoneHintText.text = getString(R.string.family_verify_phone_hint, maskedPhone)
    }

    /**
     * 设置事件监听器
     */
    private fun setupListeners() {
        // 返回按钮
        toolbar.setNavigationOnClickListener { onBackClick(it) }

        // 输入框变化监听：控制确认按钮置灰状态
        codeInputView.setOnPasswordChangedListener { isComplete ->
            setConfirmEnabled(isComplete)
        }

        // 确认按钮点击
        confirmBtn.setOnClickListener { onConfirmClick(it) }

        // 恢复焦点时重新发送验证码并聚焦输入框
        resendBtn.setOnRestoreFocusListener {
            val setupActivity = activity as? ActivityFamilyPasswordSetup
            val phoneNumber = setupActivity?.setupData?.phoneNumber ?: ""
            // Unlike the send-code listener below, this path calls sendPhoneCode without checking
            // for an empty number.
            mPresenter.sendPhoneCode(phoneNumber)
            // Posting the focus request lets it run after the current callback has finished.
            codeInputView.post { codeInputView.requestBoxFocus() }
        }

        // 点击发送验证码
        resendBtn.setOnSendCodeListener {
            val setupActivity = activity as? ActivityFamilyPasswordSetup
            val phoneNumber = setupActivity?.setupData?.phoneNumber ?: ""
            if (phoneNumber.isNotEmpty()) {
                mPresenter.sendPhoneCode(phoneNumber)
            }
            codeInputView.post { codeInputView.requestBoxFocus() }
        }
    }

    /**
     * 返回按钮点击处理
     */
    private fun onBackClick(view: View) {
        val setupActivity = activity as? ActivityFamilyPasswordSetup
        setupActivity?.onBackPressed()
    }

    /**
     * 确认按钮点击 → 校验验证码
     */
    private fun onConfirmClick(view: View) {
        // 埋点：验证手机号
        val setupActivity = activity as? ActivityFamilyPasswordSetup
        val grade = setupActivity?.initData?.grade ?: ""
        // source is 1 only when the host exists and isFirstTimeRegister is false. A missing host
        // or a first-time registration gives 0.
        val source = if (setupActivity?.isFirstTimeRegister == false) 1 else 0
        // The tracking event fires before the completeness check, so it is recorded even when the
        // click returns early.
        SensorDataUtil.verifyPhoneNumber(grade, source, confirmBtn.text.toString())
        if (!codeInputView.isAllBoxesFilled()) {
            return
        }

        // 隐藏键盘
        codeInputView.hideKeyboard()

        val phoneCode = codeInputView.getPassword()
        val phone = setupActivity?.setupData?.phoneNumber ?: ""
        val password = setupActivity?.setupData?.password ?: ""
        // The password comes from setupData, which an earlier step of the setup flow stores on the
        // host activity.
        mPresenter.setPassword(password, phone, phoneCode)
    }

    /**
     * 延迟 600ms 聚焦验证码输入框
     */
    private fun focusCodeInputDelayed(view: View) {
        view.postDelayed({
            focusCodeInput()
        }, 600L)
    }

    /**
     * 聚焦验证码输入框
     */
    private fun focusCodeInput() {
        // The runnable fires 600 ms later, by which time the view may be destroyed or detached, so
        // both cases are checked.
        if (!::codeInputView.isInitialized || !codeInputView.isAttachedToWindow) return
        codeInputView.requestBoxFocus()
    }

    /**
     * 按钮可用性统一管理：同步 isEnabled 与 alpha
     */
    private fun setConfirmEnabled(enabled: Boolean) {
        confirmBtn.isEnabled = enabled
        // Alpha mirrors isEnabled, so the disabled state is visible as a dimmed button.
        confirmBtn.alpha = if (enabled) 1.0f else 0.35f
    }

    /**
     * 刷新重新发送按钮状态（开始倒计时）
     */
    fun refreshResendButton() {
        // Public entry that starts the resend button's countdown.
        resendBtn.startCountdown()
    }

    /**
     * 打开家长中心
     */
    fun navigateBack() {
        val setupActivity = activity as? ActivityFamilyPasswordSetup
        setupActivity?.openFamilyCenter()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Clears the entered code and stops the countdown when the view is torn down.
        codeInputView.resetInput()
        resendBtn.stopCountdown()
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * 退出验证码页
     */
    fun exitSetup() {
        val setupActivity = activity as? ActivityFamilyPasswordSetup
        if (setupActivity != null) {
            // Time-management mode ends the activity with a result. Otherwise the parental center
            // is opened. Nothing happens without a suitable host.
            if (setupActivity.isTimeManagementMode) {
                setupActivity.finishWithResult()
            } else {
                navigateBack()
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): FamilyPhoneCodeVerifyFragment {
            // No arguments are passed, because all data is read from the host activity.
            return FamilyPhoneCodeVerifyFragment()
        }
    }

    override fun onResume() {
        super.onResume()
        // 页面标识：verifyphonenumber
        SensorDataUtil.updateCurrentPage("verifyphonenumber")
    }
}
