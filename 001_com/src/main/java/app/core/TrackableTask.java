package app.core;

import androidx.annotation.CallSuper;

/**
 * Tracks whether a task is running: onStart sets running and onFinish clears it, so overrides must
 * call super. onProgress does nothing by default.
 */
public abstract class TrackableTask {

    public boolean running = false;

    @CallSuper
    public void onStart(String key) {
        running = true;
    }

    public void onProgress(String key, long total, long progress) {
        // empty
    }

    @CallSuper
    public void onFinish(long total, long progress, long start, long end, boolean success) {
        running = false;
    }

}
