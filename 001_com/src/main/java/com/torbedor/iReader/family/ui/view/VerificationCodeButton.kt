/*
 * A text-view button for requesting a verification code: a click while it is enabled calls the
 * send-code listener, and startCountdown disables it and shows the remaining seconds once a second
 * for 60 seconds, then enables it again with the resend text. A touch-down on the enabled button
 * first calls the restore-focus listener. Clicking does not start the countdown by itself, so
 * callers must call startCountdown. reset cancels any running timer and returns the button to the
 * initial get-code state.
 */
package com.torbedor.iReader.family.ui.view

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.MotionEvent
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import com.torbedor.read.edu.R

class VerificationCodeButton @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatTextView(context, attrs, defStyleAttr) {

    private var countDownTimer: CountDownTimer? = null
    private val countdownSeconds = 60L
    private var onSendCodeListener: (() -> Unit)? = null
    private var restoreFocusListener: (() -> Unit)? = null

    private val enabledTextColor = ContextCompat.getColor(context, R.color.color_2DC27E)
    private val disabledTextColor = 0x8C000000.toInt()

    private val getCodeText = context.getString(R.string.family_verify_get_code)
    private val resendText = context.getString(R.string.family_verify_resend)
    private val countdownFormat = context.getString(R.string.family_verify_resend_countdown)

    init {
        resetToIdle()
        // The button is kept unfocusable so that touching it does not move focus onto it. The
        // restore-focus listener runs on touch-down instead.
        isFocusable = false
        isFocusableInTouchMode = false
        setOnClickListener {
            if (isEnabled) {
                onSendCodeListener?.invoke()
            }
        }
    }

    private fun resetToIdle() {
        text = getCodeText
        setTextColor(enabledTextColor)
        isEnabled = true
        isClickable = true
    }

    fun stopCountdown() {
        countDownTimer?.cancel()
        countDownTimer = null
    }

    fun startCountdown() {
        // The old timer is cancelled first, so a repeated start replaces it rather than leaving
        // two timers writing the text.
        countDownTimer?.cancel()
        isEnabled = false
        isClickable = false
        setTextColor(disabledTextColor)

        countDownTimer = object : CountDownTimer(countdownSeconds * 1000, 1000) {
            override fun onTick(millisUntilFinished: Long) {
                // Integer division truncates, so a remaining 59 400 ms is shown as 59.
                val seconds = millisUntilFinished / 1000
                text = String.format(countdownFormat, seconds)
            }

            override fun onFinish() {
                text = resendText
                setTextColor(enabledTextColor)
                isEnabled = true
                isClickable = true
            }
        }.start()
    }

    fun reset() {
        countDownTimer?.cancel()
        countDownTimer = null
        resetToIdle()
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Only ACTION_DOWN on an enabled button fires the listener, so nothing happens while the
        // countdown runs. The event still goes to super, which is what delivers the click.
        if (event.action == MotionEvent.ACTION_DOWN && isEnabled) {
            restoreFocusListener?.invoke()
        }
        return super.onTouchEvent(event)
    }

    fun setOnRestoreFocusListener(listener: () -> Unit) {
        restoreFocusListener = listener
    }

    fun setOnSendCodeListener(listener: () -> Unit) {
        onSendCodeListener = listener
    }
}
