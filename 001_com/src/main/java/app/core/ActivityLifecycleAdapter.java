/*
 * Empty bodies for the eight activity and app foreground/background listener callbacks, so a
 * subclass overrides only the events it needs and inherits no-ops for the rest.
 */
package app.core;

import android.app.Activity;

public class ActivityLifecycleAdapter implements ForegroundLifecycleListener {
    @Override
    public void onActivityCreated(Activity activity) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onAppForeground(Activity activity) {}

    @Override
    public void onAppBackground(Activity activity) {}
}
