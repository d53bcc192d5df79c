/*
 * Callback announcing a login's start, then its success flag, error code and message.
 */
package account.login;

public interface LoginCallback {

    public void onStart();

    public void onResult(boolean result, int error, String errMsg);
}
