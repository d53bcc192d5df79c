/*
 * Callback interface that reports which login method, phone or sms, was picked.
 */
package com.torbedor.iReader.account.Login.ui;

public interface LoginMethodListener {

    void onLoginMethod(LoginMethod method);

    public enum LoginMethod {
        phone,
        sms;
    }
}
