// Stand-in for the APM activity tracker (com.bytedance.apm.core.ActivityLifeObserver): follows started and resumed activities.
package com.bytedance.apm.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

public class ActivityLifeObserver implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifeObserver INSTANCE = new ActivityLifeObserver();
    private volatile boolean registered;
    private volatile int startedCount;
    private volatile String topActivityClassName;

    public static ActivityLifeObserver getInstance() {
        return INSTANCE;
    }

    public static synchronized void init(Application application) {
        if (!INSTANCE.registered && application != null) {
            application.registerActivityLifecycleCallbacks(INSTANCE);
            INSTANCE.registered = true;
        }
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    public String getTopActivityClassName() {
        return topActivityClassName;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        topActivityClassName = activity.getClass().getName();
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
