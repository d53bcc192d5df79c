/*
 * An EditText for a phone number that rewrites its own text into groups of 3, 4 and 4 digits while
 * typing, and reports the number without spaces, plus a validity flag, on every change.
 * onTextChanged calls formatPhoneNumber. That method replaces the text with setText, with
 * updatingText raised so the nested watcher call skips formatting, and then places the cursor.
 * afterTextChanged runs for both the user's edit and the rewrite, so the listener can be called
 * more than once per key press. showKeyboard keeps re-posting itself until the view is attached
 * and has a window token.
 */
package com.torbedor.iReader.family.ui.view

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.widget.AppCompatEditText
import com.torbedor.iReader.tools.Util
import com.torbedor.read.edu.R

/**
 * 手机号输入框，输入时自动按 XXX XXXX XXXX 分段。
 */
class PhoneInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatEditText(context, attrs, defStyleAttr) {
    
    /**
     * Holds the last text the formatter wrote, at most 13 characters (11 digits plus two spaces).
     */
    private var formattedPhone: String = ""
    /**
     * Raised around the formatter's own setText so the rewrite does not trigger formatting again.
     */
    private var updatingText = false
    private var phoneNumberListener: ((String, Boolean) -> Unit)? = null
    
    private val textWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
        
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            if (s != null && !updatingText) {
                formatPhoneNumber(s, start, before)
            }
        }
        
        // Reports the number with spaces removed. Validity comes from Util.isPhoneNumber.
        override fun afterTextChanged(s: Editable?) {
            val phone = getPhoneNumber()
            val isValid = isValidPhoneNumber(phone)
            phoneNumberListener?.invoke(phone, isValid)
        }
    }
    
    init {
        // 设置输入框样式
        setHint(context.getString(R.string.family_phone_hint))
        inputType = InputType.TYPE_CLASS_PHONE
        textSize = 16f
        isFocusable = true
        isFocusableInTouchMode = true
        isClickable = true
        
        // 设置最大长度
        filters = arrayOf(InputFilter.LengthFilter(20))
        
        // 添加文本变化监听器
        addTextChangedListener(textWatcher)
    }
    
    /**
     * 格式化手机号输入
     * 格式规则：XXX XXXX XXXX，超过 13 个字符时截断
     */
    private fun formatPhoneNumber(s: CharSequence, start: Int, before: Int) {
        if (s.isEmpty()) return
        
        val originalStr = s.toString()
        val formattedStr = StringBuilder()
        
        // Indexes 3 and 8 are where the spaces sit in "XXX XXXX XXXX", so characters there are
        // kept as they are. Example: "1381" builds "138", then the '1' at index 3 makes the length
        // 4 with no trailing space, so a space is inserted before it, giving "138 1".
        for (i in originalStr.indices) {
            val char = originalStr[i]
            // 第3、8位保留原字符，其他位的空格丢弃
            if (i == 3 || i == 8 || char != ' ') {
                formattedStr.append(char)
                // 长度为4或9时，在最后一个字符前补空格
                if ((formattedStr.length == 4 || formattedStr.length == 9) &&
                    formattedStr[formattedStr.length - 1] != ' '
                ) {
                    formattedStr.insert(formattedStr.length - 1, ' ')
                }
            }
        }
        
        val finalStr = formattedStr.toString()
        // Text that is already in the target shape skips setText, which avoids an endless chain of
        // watcher calls.
        if (finalStr != originalStr) {
            // Text made only of spaces formats to an empty string and is left as it is.
            if (formattedStr.isEmpty()) {
                return
            }
            // 13 characters fit the full XXX XXXX XXXX pattern. Anything past that is dropped.
            formattedPhone = formattedStr.toString().take(13)
            updatingText = true
            setText(formattedPhone)
            
            // 计算新的光标位置
            try {
                // Example: typing '4' at start 3 into "138" gives "1384", which formats to "138
                // 4". formattedStr[3] is a space and before is 0, so the cursor goes to 3+1+1 = 5,
                // just after the new digit.
                val newCursorPosition = start + 1
                val maxPosition = if (formattedStr.length <= start) {
                    formattedStr.length - 1
                } else {
                    if (formattedStr[start] == ' ') {
                        if (before == 0) {
                            newCursorPosition + 1
                        } else {
                            newCursorPosition - 1
                        }
                    } else {
                        if (before == 1) {
                            newCursorPosition - 1
                        } else {
                            newCursorPosition
                        }
                    }
                }
                // Clamps the cursor to 0..text length so setSelection gets a position inside the
                // rewritten text.
                setSelection(maxPosition.coerceAtLeast(0).coerceAtMost(formattedPhone.length))
            } catch (e: Throwable) {
                // 忽略异常
            }
            updatingText = false
        } else if (formattedStr.length > 13) {
            formattedPhone = formattedStr.substring(0, 13)
            updatingText = true
            setText(formattedPhone)
            setSelection(13)
            updatingText = false
        }
    }
    
    /**
     * 验证手机号是否有效
     */
    private fun isValidPhoneNumber(phone: String): Boolean {
        return phone.isNotEmpty() && Util.isPhoneNumber(phone)
    }
    
    /**
     * 获取去除空格后的手机号
     */
    fun getPhoneNumber(): String {
        val raw = text.toString()
        // Removes every space, so "138 1234 5678" becomes "13812345678".
        return if (raw.isNotEmpty()) raw.replace(" ", "") else ""
    }
    
    /**
     * 设置手机号
     */
    fun setPhoneNumber(phoneNumber: String) {
        // setText goes through the watcher, so the given number is reformatted and reported to the
        // listener.
        setText(phoneNumber)
    }
    
    /**
     * 显示软键盘
     */
    fun showKeyboard() {
        // Before attach, this retries in a posted task. After requestFocus it waits in 100ms steps
        // until a window token exists, and retries once 200ms later if showSoftInput refuses.
        if (!isAttachedToWindow) {
            post { showKeyboard() }
            return
        }
        
        isFocusableInTouchMode = true
        
        requestFocus()
        post {
            if (windowToken == null) {
                postDelayed({ showKeyboard() }, 100)
                return@post
            }
            
            val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            try {
                val success = imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                if (!success) {
                    postDelayed({
                        if (windowToken != null) {
                            imm.showSoftInput(this, InputMethodManager.SHOW_IMPLICIT)
                        }
                    }, 200)
                }
            } catch (e: RuntimeException) {
                // 处理可能的异常
            }
        }
    }
    
    /**
     * 请求输入框焦点
     */
    fun requestInputFocus() {
        requestFocus()
    }
    
    fun hideKeyboard() {
        val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.hideSoftInputFromWindow(windowToken, 0)
    }
    
    /** 是否为有效手机号 */
    fun hasValidPhoneNumber(): Boolean {
        // Applies the same check the listener receives to the current text.
        return isValidPhoneNumber(getPhoneNumber())
    }
    
    fun setOnPhoneNumberChangedListener(listener: (String, Boolean) -> Unit) {
        phoneNumberListener = listener
    }
}
