/*
 * Forwards each camera auto-focus result to the Handler given to init, as a message whose what is
 * the stored code and whose obj is the boxed success flag.
 */
package app.core;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

public final class AutoFocusHandler implements Camera.AutoFocusCallback {
  private static final long focusDelayMs = 1500L;
  private Handler handler;
  private int what;

  @Override
  public void onAutoFocus(boolean success, Camera camera) {
    if (handler != null) {
      Message message = handler.obtainMessage(what, success);
      // The message is queued for delivery after focusDelayMs, 1500 ms, not at once.
      handler.sendMessageDelayed(message,  focusDelayMs);
    } else {
      Log.e("dalongTest", "Got auto-focus callback, but no handler for it");
    }
  }

  public void init(Handler handler, int message) {
    this.handler = handler;
    this.what = message;
  }
}
