/*
 * Holds an account token together with the LoginType resolved from a numeric id.
 */
package app.core;

import com.torbedor.iReader.account.LoginType;

public class AccountHolder {
    public String token;
    public LoginType loginType;

    public AccountHolder(String token, int loginTypeID) {
        this.token = token;
        this.loginType = LoginType.fromId(loginTypeID);
    }
}
