/*
 * Form for entering a new password: a text watcher enables the submit button once the input has at
 * least six characters, and a click hands the raw text to a PasswordSubmitListener. The masked
 * field holds at most 18 characters, so lengths from 6 to 18 enable submit. A focus listener
 * highlights the field's parent container only while the field is both enabled and focused.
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
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.torbedor.iReader.ui.view.DeleteEditText;
import com.torbedor.read.edu.R;

/**
 * 设置新密码
 */
public class LoginViewSetPwd extends RelativeLayout {

    private DeleteEditText         passwordEdit;

    private Button                     submitButton;
    /**
     * Optional; when none is set, submit clicks do nothing.
     */
    private PasswordSubmitListener submitListener;

    private TextWatcher                 passwordWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Checked again after every edit; for example, five characters keep submit disabled
            // and the sixth enables it.
            submitButton.setEnabled(isPasswordValid());
        }
    };

    /**
     * 提交按钮点击事件
     */
    private OnClickListener         submitClickListener = new View.OnClickListener() {
                                                            public void onClick(View v) {
                                                                if (submitListener != null) {
                                                                    // Sends the text as typed, without checking the
                                                                    // length again here.
                                                                    submitListener.onSubmit(passwordEdit.getText().toString());
                                                                }
                                                            }
                                                        };

    /**
     * 输入框焦点改变事件
     */
    private OnFocusChangeListener   focusChangeListener = new OnFocusChangeListener() {

                                                            @Override
                                                            public void onFocusChange(View v, boolean hasFocus) {
                                                                ViewGroup container = (ViewGroup) v.getParent();
                                                                // Assumes the field sits in a ViewGroup; a disabled
                                                                // field never shows its container as selected.
                                                                container.setSelected((v.isEnabled() && hasFocus));
                                                            }
                                                        };

    public LoginViewSetPwd(Context context) {
        super(context);
        initView(context);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public LoginViewSetPwd(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private boolean isPasswordValid() {
        String password = passwordEdit.getText().toString();
        // The length test alone would reject empty input, and both tests must pass.
        return !TextUtils.isEmpty(password) && password.length() >= 6;
    }

    private void initView(Context context) {
        ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.account_setpwd, this);

        passwordEdit = (DeleteEditText) findViewById(R.id.account_block_phonenum_login_password);
        passwordEdit.setHint("输入新密码");
        // Masked text input, limited to 18 characters on the next line.
        passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setMaxLength(18);
        submitButton = (Button) findViewById(R.id.account_block_phonenum_login_submit);
        submitButton.setOnClickListener(submitClickListener);
        passwordEdit.addTextWatcher(passwordWatcher);
        // The focus listener is attached to the custom field, so the view passed to it determines
        // which parent gets selected.
        passwordEdit.setOnFocusChangeListener(focusChangeListener);

    }

    public void setOnClickSubmitPwdListener(PasswordSubmitListener l) {
        submitListener = l;
    }

    /**
     * 设置初始值
     * @param pw
     */
    public void setPassword(String pw){
        // Replaces the field's text with pw, for example to prefill a value.
        passwordEdit.setText(pw);
    }

    public interface PasswordSubmitListener {
        void onSubmit(String pwd);
    }

}
