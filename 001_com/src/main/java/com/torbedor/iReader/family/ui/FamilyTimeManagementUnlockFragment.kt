/*
 * Unlock screen placed in front of time management. The password boxes are put in locked mode, and
 * the confirm button is enabled only while every box is filled. Confirming hides the keyboard and
 * passes the typed password to the presenter's verifyPassword. "Forget password" clears the boxes
 * and calls the presenter's loadParentPhone. The two public methods let other code move the host
 * activity on: setPhoneNumberAndProceed stores a phone number in initData and shows
 * forget-password verification, and navigateToForgetPassword finishes with a result. Back and that
 * method call finishWithResult with different second flags.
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
import app.core.TimeManagementUnlockPresenter

/**
 * 时间管理主页解锁 Fragment
 */
class FamilyTimeManagementUnlockFragment : BaseFragment<TimeManagementUnlockPresenter>() {

    private lateinit var toolbar: ZYToolbar
    private lateinit var passwordInputView: PasswordInputView
    private lateinit var forgetPasswordBtn: TextView
    private lateinit var confirmBtn: TextView

    init {
        // Attached at construction, because the click handlers call mPresenter directly.
        setPresenter(TimeManagementUnlockPresenter(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_family_time_management_unlock, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        initViews(view)
        bindListeners()
        
        // 使用PasswordInputView的setLocked方法设置锁定模式
        passwordInputView.setLocked(true)

        if (::passwordInputView.isInitialized) {
            // Waits for layout plus 300 ms, then gives focus to the boxes. It is skipped if the
            // view has been detached by then.
            view.post {
                view.postDelayed({
                    if (::passwordInputView.isInitialized && passwordInputView.isAttachedToWindow) {
                        passwordInputView.requestBoxFocus()
                    }
                }, 300)
            }
        }
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // 页面销毁时清空输入
        if (::passwordInputView.isInitialized) {
            // Typed digits are cleared when the view is torn down. The initialization guard avoids
            // an exception if the views were never bound.
            passwordInputView.resetInput()
        }
    }

    private fun initViews(view: View) {
        toolbar = view.findViewById(R.id.family_time_management_unlock_toolbar)
        // 返回键图标
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon)
        // 支持透明状态栏时启用沉浸式
        if (PluginRely.isTransparentStatusBarAble(activity)) {
            toolbar.setImmersive(true)
        }
        passwordInputView = view.findViewById(R.id.family_time_management_unlock_input_view)
        confirmBtn = view.findViewById(R.id.family_time_management_unlock_confirm_btn)
        forgetPasswordBtn = view.findViewById(R.id.family_time_management_unlock_forget_btn)
        // Stays disabled until the listener reports that every box is filled.
        setConfirmEnabled(false)
    }

    private fun bindListeners() {
        // 返回键
        toolbar.setNavigationOnClickListener {
            val activity = activity as? ActivityFamilyPasswordSetup
            // Finishes the host with flags (true, false); navigateToForgetPassword passes (true,
            // true).
            activity?.finishWithResult(true, false)
        }

        passwordInputView.setOnPasswordChangedListener { allFilled ->
            setConfirmEnabled(allFilled)
        }

        confirmBtn.setOnClickListener {
            // Rechecked at click time, so a partly filled password is never sent for verification.
            if (passwordInputView.isAllBoxesFilled()) {
                passwordInputView.hideKeyboard()
                val password = passwordInputView.getPassword()
                mPresenter.verifyPassword(password)
            }
        }

        forgetPasswordBtn.setOnClickListener {
            // 清空密码输入后加载家长手机号
            passwordInputView.resetInput()
            // The input is cleared first, so no stale digits remain when the flow moves on.
            mPresenter.loadParentPhone()
        }
    }

    /**
     * 设置手机号并跳转到验证页
     */
    fun setPhoneNumberAndProceed(phoneNumber: String) {
        val activity = activity as? ActivityFamilyPasswordSetup
        // The number is written to initData, not setupData. Both steps do nothing if the host is
        // another activity type.
        activity?.initData?.phoneNumber = phoneNumber
        activity?.showForgetPasswordVerify()
    }

    /**
     * 跳转到忘记密码页
     */
    fun navigateToForgetPassword() {
        val activity = activity as? ActivityFamilyPasswordSetup
        // The second flag is true here, unlike in the back-button handler.
        activity?.finishWithResult(true, true)
    }

    private fun setConfirmEnabled(enabled: Boolean) {
        confirmBtn.isEnabled = enabled
        // A disabled button is drawn at 35% opacity, the same as on the phone-entry screen.
        confirmBtn.alpha = if (enabled) 1.0f else 0.35f
    }

    companion object {
        @JvmStatic
        fun newInstance(): FamilyTimeManagementUnlockFragment {
            return FamilyTimeManagementUnlockFragment()
        }
    }
}
