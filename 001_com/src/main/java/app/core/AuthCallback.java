/*
 * Receives the start of an auth attempt, then its outcome, code, token and message.
 */
package app.core;

import com.torbedor.iReader.account.AuthToken;

public interface AuthCallback {
    void onStart();

    void onAuthResult(boolean success, int result, AuthToken account, String msg);
}
