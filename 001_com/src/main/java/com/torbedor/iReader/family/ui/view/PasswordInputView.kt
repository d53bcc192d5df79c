/*
 * Lays out four single-digit EditText boxes in a row and moves focus between them so a code is
 * typed left to right. Each box has touch-mode focus turned off. Code that moves focus turns it
 * on, calls requestFocus, then turns it off again in a posted task, so a touch cannot select a box
 * directly. Typing a digit posts a move to the next box, Delete steps back, and every text change
 * rebuilds the joined code and reports it to the two listeners. Taps on the row or on any box go
 * to focusNextEmptyBox, which also asks the input method to show the keyboard.
 */
package com.torbedor.iReader.family.ui.view

import android.content.Context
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
import androidx.core.content.res.ResourcesCompat
import com.torbedor.iReader.tools.Util
import com.torbedor.read.edu.R

/**
 * 4 位数字密码输入框。
 */
class PasswordInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    
    /**
     * Called after every text change in any box, with true only when the joined code has four
     * characters.
     */
    private var onPasswordChangedListener: ((Boolean) -> Unit)? = null

    /**
     * Receives the joined code on every change that leaves all four boxes filled, so it can be
     * called more than once for the same code.
     */
    private var onPasswordCompleteListener: ((String) -> Unit)? = null
    
    // 密码输入框列表
    private val passwordBoxes = mutableListOf<EditText>()
    
    // 密码锁定状态（true: 锁定，不能输入，false: 可以输入）
    private var isPasswordLocked = false
    
    // 待聚焦的输入框
    private var pendingFocusBox: EditText? = null

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        createPasswordBoxes()
        // Taps on the row outside the boxes are sent to the first empty box as well.
        setOnClickListener { focusNextEmptyBox() }
        
        // 设置父布局可聚焦
        isFocusable = true
        // Unlike the boxes, the container itself can take focus in touch mode.
        isFocusableInTouchMode = true
    }
    
    private fun createPasswordBoxes() {
        
        // The key listener and the text watcher both capture index i to find neighbouring boxes,
        // so passwordBoxes must hold the boxes in left-to-right order.
        for (i in 0 until 4) {
            val editText = EditText(context).apply {
                val boxSize = Util.dipToPixel2(context, 56)
                val params = LayoutParams(boxSize, boxSize).apply {
                    // 除了最后一个输入框，其他输入框右边都有间距
                    if (i < 3) {
                        // With 56dp boxes and a 32dp gap after each of the first three, the row is
                        // 4*56 + 3*32 = 320dp wide.
                        marginEnd = Util.dipToPixel2(context, 32)
                    }
                }
                layoutParams = params
                
                // 设置最大长度为1（单个数字）
                filters = arrayOf(
                    InputFilter.LengthFilter(1),
                    InputFilter { source, _, _, _, _, _ ->
                        if (source.isEmpty()) null
                        else if (Character.isDigit(source[0])) null
                        else "" // 不允许非数字输入
                    }
                )
                
                // 设置输入类型为数字键盘
                inputType = InputType.TYPE_CLASS_NUMBER
                gravity = Gravity.CENTER
                textSize = 22f
                setPadding(0, 0, 0, 0)
				background = ResourcesCompat.getDrawable(context.resources, R.drawable.password_box_background, context.theme)

                // 禁用文本选择手柄（避免显示"选择/全选"等操作）
                isLongClickable = false
                setTextIsSelectable(false)
                
                // 设置焦点可获取，但touch模式下不可聚焦（这样无法通过touch聚焦）
                isFocusable = true
                isFocusableInTouchMode = false  // 所有输入框在touch模式下都不可聚焦，无法通过touch聚焦
                
                // 添加点击监听器，触发自定义逻辑
                setOnClickListener {
                    // Tapping any box, empty or filled, sends focus to the first empty box rather
                    // than to the tapped one.
                    focusNextEmptyBox()
                }
                
                // 添加文本变化监听器
                addTextChangedListener(createTextWatcher(i))
                // 删除键：当前框为空时跳转到前一个输入框，否则清空当前框
                setOnKeyListener { v, keyCode, event ->
                    if (keyCode == KeyEvent.KEYCODE_DEL && event.action == KeyEvent.ACTION_DOWN) {
                        // Delete is handled on ACTION_DOWN and returns true, so the EditText does
                        // not also delete. The matching ACTION_UP falls through to false.
                        val currentBox = v as EditText
                        val text = currentBox.text.toString()
                        // When the first box is empty, neither of the first two branches matches
                        // and the event goes back to the system.
                        when {
                            // Example: the boxes hold 1, 2, _, _ and the third box has focus.
                            // Delete clears the second box and focuses it, so one key press both
                            // steps back and erases.
                            text.isEmpty() && i > 0 -> {
                                // 当前框为空，清空前一个输入框并聚焦到它（光标在第一个字符前）
                                val prevBox = passwordBoxes[i - 1]
                                prevBox.isFocusableInTouchMode = true  // 临时允许touch模式聚焦以获取焦点
                                prevBox.requestFocus()
                                // The clear happens after requestFocus. The watcher sees count 0,
                                // so it posts no move forward again.
                                prevBox.setText("")  // 删除前一个框的内容
                                prevBox.setSelection(0)  // 光标设置到第一个字符前（位置0）
                                // Touch-mode focus is switched off in a later frame, after the
                                // focus change has been processed.
                                prevBox.post {
                                    prevBox.isFocusableInTouchMode = false  // 获取焦点后立即禁用touch模式聚焦
                                }
                                true // 消费事件，不让系统处理删除
                            }
                            // Reached when the focused box still holds its digit, such as the last
                            // box once the code is complete.
                            text.isNotEmpty() -> {
                                // 当前框有内容，清空当前框
                                currentBox.setText("")
                                true // 消费事件，不让系统处理删除
                            }
                            else -> false
                        }
                    } else {
                        false
                    }
                }
                
                // Adding the box before the next iteration keeps its position in passwordBoxes
                // equal to i.
                passwordBoxes.add(this)
                addView(this)
            }
        }
    }
    
    private fun createTextWatcher(index: Int): TextWatcher {
        return object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            /**
             * count > 0 means characters were inserted. Deletions and setText("") report count 0
             * and never move focus forward. The last box (index 3) has no next box.
             */
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // 输入一个字符后立即聚焦下一个输入框
                if (count > 0 && s?.isNotEmpty() == true && index < 3) {
                    // 下一帧聚焦下一个框
                    post {
                        // Posting delays the focus move until the current text change has
                        // finished.
                        val nextBox = passwordBoxes[index + 1]
                        // 临时允许touch模式聚焦以获取焦点
                        nextBox.isFocusableInTouchMode = true
                        nextBox.requestFocus()
                        // 获取焦点后立即禁用touch模式聚焦，防止用户触摸聚焦
                        nextBox.post {
                            nextBox.isFocusableInTouchMode = false
                        }
                    }
                }
            }
            /**
             * Deletions also run this, so the changed listener learns when a complete code becomes
             * incomplete.
             */
            override fun afterTextChanged(s: Editable?) {
                // 更新密码状态显示
                updatePasswordState()
            }
        }
    }
    
    /**
     * Chooses the first empty box, or the last box when all four hold a digit, then requests focus
     * and the keyboard.
     */
    private fun focusNextEmptyBox() {
        // 找到第一个空的输入框（点击整个区域时聚焦到第一个空框）
        var targetBox: EditText? = null
        for (box in passwordBoxes) {
            if (box.text.isEmpty()) {
                targetBox = box
                break
            }
        }
        // 如果没有空框，聚焦到最后一个
        if (targetBox == null) {
            // When the loop found no empty box, every box is filled, so the last box is chosen.
            if (passwordBoxes.all { it.text.isNotEmpty() }) {
                targetBox = passwordBoxes[3] // 最后一个框
            }
        }
        targetBox?.let {
            // 获取焦点（需要先设置touch模式可聚焦）
            it.isFocusableInTouchMode = true
            it.requestFocus()
            // The keyboard request is posted so it runs after the focus change. showSoftInputFor
            // also turns touch-mode focus back off.
            it.post {
                showSoftInputFor(it)
            }
        }
    }

    /**
     * 聚焦到待聚焦的输入框；没有时聚焦到第一个空框，都已输入则聚焦到最后一个
     */
    private fun focusPendingBox() {
        val targetBox = pendingFocusBox
            ?: passwordBoxes.firstOrNull { it.text.isEmpty() }
            ?: passwordBoxes[3]
        targetBox.isFocusableInTouchMode = true
        targetBox.requestFocus()
        targetBox.post {
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                if (targetBox.windowToken != null) {
                    imm.showSoftInput(targetBox, InputMethodManager.SHOW_IMPLICIT)
                }
            } catch (e: RuntimeException) {
                // 忽略显示键盘时的异常
            }
            targetBox.isFocusableInTouchMode = false
        }
    }
    
    /**
     * Empty boxes add nothing to the joined string, so length 4 means every box has a digit.
     * Example: boxes 1, 2, _, 4 join to "124" (length 3), so the changed listener gets false and
     * the complete listener is not called.
     */
    private fun updatePasswordState() {
        val password = passwordBoxes.joinToString("") { it.text.toString() }
        val isCompleted = password.length == 4
        
        onPasswordChangedListener?.invoke(isCompleted)
        
        if (isCompleted) {
            onPasswordCompleteListener?.invoke(password)
        }
    }
    
    /**
     * Returns only the digits entered so far, which can be shorter than four.
     */
    fun getPassword(): String {
        return passwordBoxes.joinToString("") { it.text.toString() }
    }
    
    fun clearPassword() {
        // Each setText runs the watcher, so the changed listener is called with false as the boxes
        // are cleared.
        passwordBoxes.forEach { it.setText("") }
        // After clearing, this focuses the first box.
        focusNextEmptyBox()
    }
    
    /**
     * 设置密码锁定状态
     * @param locked true: 锁定输入框（不能输入），false: 解锁输入框
     */
    fun setLocked(locked: Boolean) {
        isPasswordLocked = locked
    }
    
    fun setOnPasswordChangedListener(listener: (Boolean) -> Unit) {
        onPasswordChangedListener = listener
    }
    
    fun setOnPasswordCompleteListener(listener: (String) -> Unit) {
        onPasswordCompleteListener = listener
    }
    
    /**
     * 请求聚焦到下一个空输入框（供外部调用）
     */
    fun requestBoxFocus() {
        focusNextEmptyBox()
    }
    
    /**
     * 隐藏软键盘
     */
    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the container's window token, so the keyboard closes whichever box holds focus.
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
    
    /**
     * 重置输入状态（解除锁定、关闭键盘、清除焦点）
     */
    fun resetInput() {
        // 重置锁定状态
        setLocked(false)
        // 关闭键盘
        hideKeyboard()
        // 清除所有输入框焦点
        passwordBoxes.forEach { it.clearFocus() }
        // 清除当前view焦点
        clearFocus()
    }
    
    /**
     * 检查是否所有密码框都已输入
     * @return true：所有4个密码框都已输入，false：还有空框
     */
    fun isAllBoxesFilled(): Boolean {
        // Checks every box without stopping early. Because each box holds at most one digit, this
        // gives the same result as getPassword().length == 4.
        var allFilled = true
        for (box in passwordBoxes) {
            if (box.text.isEmpty()) {
                allFilled = false
            }
        }
        return allFilled
    }
    
    /**
     * 显示软键盘
     */
    private fun showSoftInputFor(editText: EditText) {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        try {
            // showSoftInput returns false when the request is not accepted. In that case one more
            // attempt is made 200ms later.
            val success = imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
            // 如果失败，200ms 后重试
            if (!success) {
                editText.postDelayed({
                    imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
                }, 200)
            }
        } catch (e: RuntimeException) {
            // 处理可能的异常
        }
        // 请求显示键盘后，立即禁用touch模式聚焦，防止用户触摸聚焦
        editText.isFocusableInTouchMode = false
    }
}
