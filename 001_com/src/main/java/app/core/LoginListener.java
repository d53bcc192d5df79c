package app.core;

import com.torbedor.iReader.account.LoginType;

/** What a login form asks for when its button is pressed: to log in this way with these two values. */
public interface LoginListener {
    void onLogin(LoginType loginType, String name, String code);
}
