/*
 * Mirrors activity lifecycle events into ReaderFlags static state: creation marks the app active
 * and records whether the activity was restored from saved state, pause marks it paused and
 * inactive, and start and pause record the short component name of the activity involved.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ReaderFlagsLifecycleListener implements ActivityLifecycleListener {
    @Override
    public void onActivityPaused(Activity activity) {
        ReaderFlags.setPaused(true);
        ReaderFlags.setActive(false);
        ReaderFlags.lastPausedActivity = activity.getComponentName().toShortString();
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ReaderFlags.lastStartedActivity = activity.getComponentName().toShortString();
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A non-null Bundle means the activity is being recreated from saved state.
        ReaderFlags.setRestored(savedInstanceState != null);
        ReaderFlags.setActive(true);
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onFragmentAttached(Activity activity, Fragment fragment) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {

    }
}
