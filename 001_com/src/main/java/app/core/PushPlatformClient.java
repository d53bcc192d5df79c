/*
 * Base class each push platform extends. A platform supplies its id, app key, display name and
 * cid, reacts to Context lifecycle calls and app start, reports whether starting push succeeded,
 * and accepts a flag for cid success. onStop, onAppStart and onDestroy must be implemented.
 */
package app.core;

import android.content.Context;

/**
 * One push platform's client. onInit, onStart, onResume and onPause default to no-ops.
 */
public abstract class PushPlatformClient {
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

    public abstract void onAppStart(Context context);

    public abstract boolean isStartAppPushSuccess();

    public abstract void setCidSuccess(boolean hasSuccess);

    public abstract String getCid();

    public abstract String getPushName();

    public abstract void onDestroy();
}
