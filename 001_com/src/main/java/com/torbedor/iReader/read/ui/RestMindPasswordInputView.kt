/*
 * A four-digit PIN entry row in which each EditText box holds at most one digit. Typing a digit
 * moves focus to the next box, and Delete clears the current box or steps back to the previous
 * one. The boxes are not focusable by touch. Code turns touch focusability on just long enough to
 * call requestFocus, so every tap goes through focusFirstEmptyBox. Every text change ends in
 * updatePasswordState, which joins the boxes and calls the two listeners.
 */
package com.torbedor.iReader.read.ui

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.KeyEvent
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.torbedor.iReader.tools.Util
import com.torbedor.read.edu.R

class RestMindPasswordInputView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    /**
     * Boxes are kept left to right. Indices 0 to 3 and the hard-coded last index 3 assume exactly
     * four boxes.
     */
    private val passwordBoxes = mutableListOf<EditText>()
    /**
     * boxSize and boxGap are in dp and are converted to pixels through Util.dipToPixel2.
     */
    private val boxSize = 60
    private val boxGap = 11
    /**
     * This listener receives whether all four boxes are filled, after every text change.
     */
    private var passwordChangedListener: ((Boolean) -> Unit)? = null
    /**
     * This listener is called with the joined digits only when all four boxes are filled.
     */
    private var passwordCompleteListener: ((String) -> Unit)? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        createPasswordBoxes()
        setOnClickListener { focusFirstEmptyBox() }
        isFocusable = true
        isFocusableInTouchMode = true
    }

    private fun createPasswordBoxes() {
        for (i in 0 until 4) {
            val box = EditText(context).apply {
                layoutParams = LinearLayout.LayoutParams(Util.dipToPixel2(context, boxSize), Util.dipToPixel2(context, boxSize)).apply {
                    // Only boxes 0 to 2 get an end margin, so the row has gaps between boxes but
                    // none after the last one.
                    if (i < 3) marginEnd = Util.dipToPixel2(context, boxGap)
                }
                // LengthFilter caps each box at one character. The second filter returns "" to
                // reject a source whose first character is not a digit, and null to keep the
                // input. For example, typing "a" inserts nothing, while "7" is kept.
                filters = arrayOf(
                    InputFilter.LengthFilter(1),
                    InputFilter { source, _, _, _, _, _ ->
                        if (source.isNotEmpty() && !source[0].isDigit()) "" else null
                    })
                inputType = InputType.TYPE_CLASS_NUMBER
                gravity = Gravity.CENTER
                setTextSize(22f)
                setPadding(0, 0, 0, 0)
                setTextColor(Color.WHITE)
                setBackgroundResource(R.drawable.remind_unlock_unselect2)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    setTextCursorDrawable(R.drawable.restmind_cursor_background)
                } else {
                    Util.setCursorColor(this, ContextCompat.getColor(context, R.color.colorGreen22D695))
                }
                isLongClickable = false
                setTextIsSelectable(false)
                isFocusable = true
                // Touch cannot focus a box directly. A tap instead runs the click listener, which
                // picks the first empty box.
                isFocusableInTouchMode = false
                setOnClickListener { focusFirstEmptyBox() }
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                        val currentIndex = i
                        val currentBox = passwordBoxes[currentIndex]
                        val isTextEntered = s != null && s.isNotEmpty()
                        setBoxHighlight(currentBox, isTextEntered)
                        // A count above 0 means characters were inserted rather than removed. Box
                        // 3 is the last one, so it has no next box to advance to.
                        if (count > 0 && isTextEntered && currentIndex < 3) {
                            // The move is posted so it runs after the current text change
                            // finishes. Touch focusability is turned on for requestFocus and
                            // turned off again in a later post.
                            this@RestMindPasswordInputView.post {
                                passwordBoxes[currentIndex + 1].apply {
                                    isFocusableInTouchMode = true
                                    requestFocus()
                                    post { isFocusableInTouchMode = false }
                                }
                            }
                        }
                    }
                    // This runs for programmatic clears too, so setText("") in the delete handling
                    // and in clearPassword also notifies the listeners.
                    override fun afterTextChanged(s: Editable?) { updatePasswordState() }
                })
                setOnKeyListener { v, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                        val currentBox = v as EditText
                        val currentText = currentBox.text.toString()
                        // Example: boxes hold "1","2" and focus is on the empty box 2. Delete
                        // moves focus to box 1 and clears it, which leaves "1".
                        if (currentText.isEmpty() && i > 0) {
                            passwordBoxes[i - 1].apply {
                                isFocusableInTouchMode = true
                                requestFocus()
                                setText("")
                                setSelection(0)
                                setBoxHighlight(this, false)
                                post { isFocusableInTouchMode = false }
                            }
                            return@setOnKeyListener true
                        } else if (currentText.isNotEmpty()) {
                            currentBox.setText("")
                            setBoxHighlight(currentBox, false)
                            return@setOnKeyListener true
                        }
                    }
                    // Other keys, and Delete in an empty first box, are not consumed.
                    false
                }
            }
            passwordBoxes.add(box)
            addView(box)
        }
    }

    fun requestInitialFocus() {
        focusFirstEmptyBox()
    }

    private fun focusFirstEmptyBox() {
        // If every box is filled, focus goes to the last box.
        val targetBox = passwordBoxes.firstOrNull { it.text.isEmpty() } ?: passwordBoxes[3]
        targetBox.apply {
            isFocusableInTouchMode = true
            requestFocus()
            post {
                val imm = this@RestMindPasswordInputView.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                try {
                    val shown = imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                    if (!shown) {
                        // If showSoftInput returns false, it is retried once after 200 ms.
                        postDelayed({ imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT) }, 200)
                    }
                } catch (e: RuntimeException) {
                    // Failing to show the soft keyboard is ignored.
                }
                // Touch focusability is reset only after the focus request and the keyboard call
                // have run.
                isFocusableInTouchMode = false
            }
        }
    }

    private fun setBoxHighlight(box: EditText, highlight: Boolean) {
        box.setBackgroundResource(
            if (highlight) R.drawable.remind_unlock_select2 else R.drawable.remind_unlock_unselect2
        )
    }

    /** Setting a new password shows its digits; entering one to unlock shows dots instead. */
    fun setSetupMode(setupMode: Boolean) {
        // Setup mode uses a plain number input. Otherwise the password variation is added, which
        // masks the digits.
        val type = if (setupMode) InputType.TYPE_CLASS_NUMBER
        else InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
        passwordBoxes.forEach { it.inputType = type }
    }

    fun setOnPasswordChangedListener(listener: (Boolean) -> Unit) {
        this.passwordChangedListener = listener
    }

    fun setOnPasswordCompleteListener(listener: (String) -> Unit) {
        this.passwordCompleteListener = listener
    }

    /**
     * The result is shorter than four characters while any box is empty.
     */
    fun getPassword(): String = passwordBoxes.joinToString("") { it.text.toString() }

    /**
     * Each setText("") fires afterTextChanged, so the changed listener is called with false once
     * per box.
     */
    fun clearPassword() {
        passwordBoxes.forEach { box ->
            box.setText("")
            setBoxHighlight(box, false)
        }
        focusFirstEmptyBox()
    }

    fun isFull(): Boolean = passwordBoxes.all { it.text.isNotEmpty() }

    fun onFocusStateChanged(hasFocus: Boolean) {
    }

    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }

    fun clearInputFocus() {
        hideKeyboard()
        passwordBoxes.forEach { box ->
            box.clearFocus()
        }
        // The container's own focus is cleared too, since it is focusable.
        clearFocus()
    }

    private fun updatePasswordState() {
        val password = getPassword()
        // Length 4 means every box holds a digit, because the filter limits each box to one
        // character.
        val isFull = password.length == 4
        passwordChangedListener?.invoke(isFull)
        if (isFull) {
            passwordCompleteListener?.invoke(password)
        }
    }
}
