package app.core;

import android.app.Activity;

/**
 * Declaration order does not follow the lifecycle; onActivityStarted is listed last.
 */
public interface ForegroundLifecycleListener {

    void onActivityCreated(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivityDestroyed(Activity activity);

    void onActivityStarted(Activity activity);

    /** The first activity started: the app came to the foreground. */
    void onAppForeground(Activity activity);

    /** The last started activity stopped: the app went to the background. */
    void onAppBackground(Activity activity);

}
