/*
 * Receives a share request with its login type, title and content.
 */
package app.callback2;

import com.torbedor.iReader.account.LoginType;

public interface ShareCallback {

    void onShare(LoginType type, String title, String content);
}
