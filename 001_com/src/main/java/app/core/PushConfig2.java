package app.core;

import android.content.Context;

/**
 * onInit, onStart, onResume and onPause default to no-ops; push stays disabled unless
 * isPushEnabled is overridden.
 */
public abstract class PushConfig2 {
    public abstract int getPushPF();

    public abstract String getAppKey();

    public void onInit(Context context, String extra) {
    }

    public abstract void attachContext(Context context);

    public void onStart(Context context) {
    }

    public void onResume(Context context) {
    }

    public void onPause(Context context) {
    }

    public abstract void onStop(Context context);

    public boolean isPushEnabled() {
        return false;
    }

    public abstract String getCid();

    public abstract String getPushName();

    public abstract void onDestroy();
}
