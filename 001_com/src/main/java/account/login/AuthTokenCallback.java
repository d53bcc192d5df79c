/*
 * Callback announcing a token request's start, then its result, error and token.
 */
package account.login;

import com.torbedor.iReader.account.AuthToken;

public interface AuthTokenCallback {

    public void onStart();

    public void onResult(boolean result, int error, AuthToken token, String errMsg);
}
