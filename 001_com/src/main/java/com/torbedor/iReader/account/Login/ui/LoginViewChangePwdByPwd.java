/*
 * Builds a change-password form from two input fields and a submit button. One shared text watcher
 * re-checks both fields after every edit and enables submit only when the input passes
 * isInputValid. A click on submit, or a call to submit(), passes the old and new password strings
 * to the KeyValueCallback. A focus listener marks a field's parent as selected so the container
 * can style the focused row.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.read.edu.R;

import app.core.KeyValueCallback;

public class LoginViewChangePwdByPwd extends LinearLayout {
    private DeleteEditText oldPwdEdit;
    private DeleteEditText newPwdEdit;
    private Button submitButton;

    /**
     * May be null; in that case a submit does nothing.
     */
    private KeyValueCallback listener;

    public LoginViewChangePwdByPwd(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewChangePwdByPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = mInflater.inflate(R.layout.account_changepwd_bypwd, this);

        oldPwdEdit = (DeleteEditText) child.findViewById(R.id.account_block_password_change_oldpwd);
        // The old-password field accepts up to 20 characters, and the new-password field up to 18.
        oldPwdEdit.setMaxLength(20);
        oldPwdEdit.setHint("输入原密码");

        newPwdEdit = (DeleteEditText) child.findViewById(R.id.account_block_password_change_newpwd);
        newPwdEdit.setMaxLength(18);
        newPwdEdit.setHint("输入新密码");

        submitButton = (Button) child.findViewById(R.id.account_block_password_change_submit);

        // The same watcher is attached to both fields, so editing either one re-evaluates the
        // button.
        newPwdEdit.addTextWatcher(textWatcher);
        oldPwdEdit.addTextWatcher(textWatcher);
        submitButton.setOnClickListener(clickListener);
        oldPwdEdit.setOnFocusChangeListener(focusListener);
        newPwdEdit.setOnFocusChangeListener(focusListener);
        submitButton.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(
                R.drawable.login_submit_selector));
    }

    // 是否有效
    private boolean isInputValid() {
        String oldPwd = oldPwdEdit.getText().toString();
        String newPwd = newPwdEdit.getText().toString();

        // Requires a non-empty old password and a new password of at least 6 characters. For
        // example, old "x" with new "abcde" keeps the button disabled; new "abcdef" enables it.
        return !TextUtils.isEmpty(newPwd) && newPwd.length() >= 6 && !TextUtils.isEmpty(oldPwd);
    }

    /**
     * Sends the current text without checking isInputValid, unlike the button, which is disabled
     * while the input is invalid.
     */
    public void submit() {
        if (listener != null) {
            listener.onCallback(oldPwdEdit.getText().toString(),
                    newPwdEdit.getText().toString());
        }
    }

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            if (isInputValid()) {
                submitButton.setEnabled(true);
            } else {
                submitButton.setEnabled(false);
            }
        }
    };

    private OnClickListener clickListener = new OnClickListener() {

        @Override
        public void onClick(View v) {
            // Only clicks on the submit button are handled by this listener.
            if (v.equals(submitButton)) {
                if (listener != null) {
                    listener.onCallback(oldPwdEdit.getText().toString(),
                            newPwdEdit.getText().toString());
                }
            }
        }
    };

    private OnFocusChangeListener focusListener = new OnFocusChangeListener() {

        // The parent is selected only while the field is both enabled and focused.
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            ((ViewGroup) v.getParent()).setSelected(v.isEnabled() && hasFocus);
        }
    };

    public void setListener(KeyValueCallback listener) {
        this.listener = listener;
    }
}
