/*
 * Callback that receives one of three outcomes: a Bundle result, an error, or cancellation.
 */
package app.core;

import android.os.Bundle;

public interface AuthListener {
    void onComplete(Bundle bundle);

    void onError();

    void onCancel();
}
