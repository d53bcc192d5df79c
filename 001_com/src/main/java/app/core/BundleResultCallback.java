/*
 * Start and result callback; the result Bundle may carry "errno" and "errmsg" entries.
 */
package app.core;

import android.os.Bundle;

public interface BundleResultCallback {
    String ERROR_CODE_KEY = "errno";
    String ERROR_MESSAGE_KEY = "errmsg";

    void onStart();

    void onResult(boolean success, Bundle extras);
}
