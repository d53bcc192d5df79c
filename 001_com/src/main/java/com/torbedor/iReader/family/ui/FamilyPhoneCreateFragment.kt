/*
 * Collects a parent's phone number during family password setup. The layout is inflated, its views
 * are bound, and the confirm button stays disabled and dimmed until the input view reports a valid
 * number. Confirming stores the number in the host activity's setupData and asks that activity to
 * show code verification. Back navigation goes to the host activity's onBackPressed, and the
 * keyboard is shown after a delay once the view is laid out.
 */
package com.torbedor.iReader.family.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.torbedor.iReader.family.ui.view.PhoneInputView
import com.torbedor.iReader.plugin.PluginRely
import com.torbedor.iReader.toolbar.ZYToolbar
import com.torbedor.iReader.ui.fragment.base.BaseFragment
import com.torbedor.read.edu.R
import app.core.FamilyPhoneCreatePresenter

/**
 * 家长中心手机号创建 Fragment
 */
class FamilyPhoneCreateFragment : BaseFragment<FamilyPhoneCreatePresenter>() {

    private lateinit var toolbar: ZYToolbar
    private lateinit var phoneInputView: PhoneInputView
    private lateinit var confirmBtn: TextView
    private lateinit var descriptionText: TextView

    init {
        // The presenter is attached at construction, so it already exists before any lifecycle
        // callback runs.
        setPresenter(FamilyPhoneCreatePresenter(this))
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_family_phone_create, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Must run before bindListeners, because the listeners use these lateinit views and would
        // throw if they were not yet assigned.
        initViews(view)
        bindListeners()
        // 延迟弹出键盘
        if (::phoneInputView.isInitialized) {
            // Posting first waits for the first layout pass, then 600 ms more; the recheck skips
            // the keyboard if the view was detached during the wait.
            view.post {
                view.postDelayed({
                    if (::phoneInputView.isInitialized && phoneInputView.isAttachedToWindow) {
                        phoneInputView.showKeyboard()
                    }
                }, 600)
            }
        }
    }

    private fun initViews(view: View) {
        toolbar = view.findViewById(R.id.family_center_toolbar)
        // 返回键图标
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon)
        // 支持透明状态栏时启用沉浸式
        if (PluginRely.isTransparentStatusBarAble(activity)) {
            toolbar.setImmersive(true)
        }
        phoneInputView = view.findViewById(R.id.family_phone_input_view)
        confirmBtn = view.findViewById(R.id.family_phone_confirm_btn)
        descriptionText = view.findViewById(R.id.family_phone_description)
        descriptionText.text = getString(R.string.family_phone_description)
        
        // Starts disabled; only the phone-change listener turns it on.
        setConfirmEnabled(false)
    }

    private fun bindListeners() {
        // 返回键
        toolbar.setNavigationOnClickListener {
            // The safe cast gives null under any other host activity, so the click then does
            // nothing.
            val activity = activity as? ActivityFamilyPasswordSetup
            activity?.onBackPressed()
        }

        // 手机号输入变化监听
        phoneInputView.setOnPhoneNumberChangedListener { phoneNumber, isValid ->
            setConfirmEnabled(isValid)
        }

        // 确定按钮点击
        confirmBtn.setOnClickListener {
            // Validity is checked again at click time, so a tap never forwards an invalid number.
            if (phoneInputView.hasValidPhoneNumber()) {
                val phoneNumber = phoneInputView.getPhoneNumber()
                // The keyboard is hidden before handing over to the next screen.
                phoneInputView.hideKeyboard()
                val activity = activity as? ActivityFamilyPasswordSetup
                activity?.apply {
                    setupData.phoneNumber = phoneNumber
                    showPhoneCodeVerify()
                }
            }
        }
    }

    private fun setConfirmEnabled(enabled: Boolean) {
        confirmBtn.isEnabled = enabled
        // The disabled state is also shown visually, at 35% opacity.
        confirmBtn.alpha = if (enabled) 1.0f else 0.35f
    }

    companion object {
        @JvmStatic
        fun newInstance(): FamilyPhoneCreateFragment {
            return FamilyPhoneCreateFragment()
        }
    }
}
