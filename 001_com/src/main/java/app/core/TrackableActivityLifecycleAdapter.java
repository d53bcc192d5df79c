/*
 * Gives empty bodies to the activity and fragment lifecycle callbacks declared by
 * ActivityLifecycleListener, so a TrackableTask subclass can override only the events it needs.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

/**
 * Declared abstract, so only concrete subclasses can be instantiated.
 */
public abstract class TrackableActivityLifecycleAdapter extends TrackableTask implements ActivityLifecycleListener {

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity mActivity) {
    }

    @Override
    public void onActivityResumed(Activity mActivity) {
    }

    @Override
    public void onActivityPaused(Activity mActivity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    /**
     * Gets the host activity alongside the fragment and, like the other callbacks, does nothing by
     * default.
     */
    @Override
    public void onFragmentAttached(Activity activity, Fragment fragment) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

}
