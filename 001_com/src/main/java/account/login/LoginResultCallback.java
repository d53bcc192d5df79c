/*
 * Login callback that also reports login type and register type with the result.
 */
package account.login;

public interface LoginResultCallback {

    public void onStart();

    public void onResult(boolean result, int error, String errMsg, int loginType, int registerType);
}
