package com.torbedor.iReader.account.Login.model;

import android.content.Context;

/** The login model under the name the account-safety screen uses. */
public class LoginAction extends LoginModel {

    public LoginAction(Context context) {
        super(context);
    }
}
