/*
 * Shows a dialog with the given password and two buttons. Re-enter closes the dialog and runs
 * retryListener, and confirm closes it and runs nextStepListener. All wiring happens in the
 * initializer: the window uses a bottom-in animation, and touching outside does not cancel it.
 */
package app.core

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.TextView
import com.torbedor.iReader.ui.window.BaseDialog
import com.torbedor.read.edu.R

/**
 * 密码确认对话框
 */
class PasswordConfirmDialog(
    activity: Activity,
    password: String,
    retryListener: () -> Unit,
    nextStepListener: () -> Unit
) : BaseDialog(activity, R.style.dialog_default) {

    init {
        val inflater = LayoutInflater.from(activity)
        val view = inflater.inflate(R.layout.dialog_family_password_confirm, null)
        setContentView(view)

        // 设置窗口属性
        val window = window
        val wl = window?.attributes
        wl?.windowAnimations = R.style.Animation_bottomIn
        
        // Outside taps are ignored, so the two buttons are the on-screen ways to leave.
        setCanceledOnTouchOutside(false)

        // 设置密码显示
        val passwordText = view.findViewById<TextView>(R.id.dialog_password_display)!!
        passwordText.text = password

        // 重新输入按钮
        val reenterBtn = view.findViewById<TextView>(R.id.dialog_reenter_btn)!!
        reenterBtn.setOnClickListener {
            // The dialog is dismissed before the listener runs, so the listener can open the next
            // screen or dialog without this one still on top.
            dismiss()
            retryListener.invoke()
        }

        // 确定按钮
        val confirmBtn = view.findViewById<TextView>(R.id.dialog_confirm_btn)!!
        confirmBtn.setOnClickListener {
            dismiss()
            nextStepListener.invoke()
        }
    }
}
