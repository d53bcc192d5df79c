/*
 * Pairs a display label with the LoginStep converted from an int.
 */
package account.login;

public class LoginTypeHolder {
    public String label;
    public LoginStep type;

    public LoginTypeHolder(String str, int koKind) {
        label = str;
        type = LoginStep.fromInt(koKind);
    }

}
