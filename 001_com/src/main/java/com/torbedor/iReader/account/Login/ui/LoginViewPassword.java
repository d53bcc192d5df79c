/*
 * Builds an account/password login form with a forgot-password link. Each input field has its own
 * watcher, and both call updateLoginButton, so the login button is enabled only while both fields
 * hold at least 6 characters. Clicks on the link and the button are passed to listeners that the
 * host sets later; when no listener is set, nothing happens. setPhoneNum pre-fills the account
 * field and moves the user to the password.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.read.edu.R;

import app.core.Cancellable;
import app.core.LoginListener;
import app.core.StringUtil;

/**
 * Account and password login form. It reports LoginType.TorbedorId with the text as typed.
 */
public class LoginViewPassword extends LinearLayout {
    /**
     * Plain text input rather than digits, since the field takes either a phone number or an
     * account name, up to 16 characters.
     */
    private DeleteEditText phoneEdit;
    private DeleteEditText passwordEdit;
    private TextView forgetView;
    private Button loginButton;

    /**
     * Optional and set by the host; a null value makes the login button click do nothing.
     */
    private LoginListener loginListener;
    private Cancellable forgetPasswordListener;

    public LoginViewPassword(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewPassword(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View child = mInflater.inflate(R.layout.account_login_pwd, this);
        phoneEdit = (DeleteEditText) child.findViewById(R.id.account_block_phonenum_login_name);
        phoneEdit.setHint("手机号 / 账号");
        phoneEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        phoneEdit.setMaxLength(16);

        passwordEdit = (DeleteEditText) child.findViewById(R.id.account_block_phonenum_login_password);
        passwordEdit.setHint("密码");
        // The password variation masks the typed characters; input is limited to 18.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setMaxLength(18);

        forgetView = (TextView) child.findViewById(R.id.account_block_phonenum_login_forget);

        loginButton = (Button) child.findViewById(R.id.account_block_phonenum_login_submit);

        phoneEdit.addTextWatcher(phoneTextWatcher);
        passwordEdit.addTextWatcher(passwordTextWatcher);

        forgetView.setOnClickListener(forgetClickListener);
        loginButton.setOnClickListener(loginClickListener);
    }

    /**
     * A minimum of 6 characters; for example, "12345" fails and "123456" passes.
     */
    private boolean isPhoneValid() {
        String phone = phoneEdit.getText().toString();
        return !TextUtils.isEmpty(phone) && phone.length() >= 6;
    }

    private boolean isPasswordValid() {
        String password = passwordEdit.getText().toString();
        return !TextUtils.isEmpty(password) && password.length() >= 6;
    }

    /**
     * Both fields are checked on every call, so an edit in one field also reflects the state of
     * the other.
     */
    private void updateLoginButton() {
        boolean isPhoneValid = isPhoneValid();
        boolean isPasswordValid = isPasswordValid();
        loginButton.setEnabled(isPhoneValid && isPasswordValid);
    }

    /**
     * Both watchers react only after the text has changed, so the check sees the final content.
     */
    private TextWatcher phoneTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButton();
        }
    };

    private TextWatcher passwordTextWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            updateLoginButton();
        }
    };

    private OnClickListener forgetClickListener = new OnClickListener() {
        @Override
        public void onClick(View view) {
            // Forwarded as onForgetPassword on the Cancellable listener when one is set.
            if (null != forgetPasswordListener) {
                forgetPasswordListener.onForgetPassword();
            }
        }
    };

    private OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Both strings are read at click time; the button can be clicked only while both pass
            // the length checks.
            if (null != loginListener) {
                loginListener.onLogin(LoginType.TorbedorId,
                        phoneEdit.getText().toString(), passwordEdit
                        .getText().toString());
            }
        }
    };

    public void setForgetPasswordListener(Cancellable listener) {
        this.forgetPasswordListener = listener;
    }

    public void setLoginListener(LoginListener loginListener) {
        this.loginListener = loginListener;
    }

    /**
     * Null or empty input leaves the form unchanged. Otherwise, for "abcdef" the caret is placed
     * at 6, the password is cleared (which disables the button through its watcher), and focus
     * moves to the password field.
     */
    public void setPhoneNum(String phoneNum) {
        if (!StringUtil.isEmpty(phoneNum)) {
            this.phoneEdit.setText(phoneNum);
            this.phoneEdit.setSelection(phoneNum.length());
            this.passwordEdit.setText("");
            this.passwordEdit.requestFocus();
        }
    }
}
