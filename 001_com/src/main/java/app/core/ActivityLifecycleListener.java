/*
 * Callback contract for activity lifecycle transitions from creation to destruction, plus a hook
 * for a fragment being attached to an activity.
 */
package app.core;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface ActivityLifecycleListener {
    void onActivityCreated(Activity activity1, Bundle bundle);
    void onActivityDestroyed(Activity activity1);
    void onActivityPaused(Activity activity1);
    void onActivityResumed(Activity activity1);
    void onActivityStarted(Activity activity1);
    void onActivityStopped(Activity activity1);
    void onFragmentAttached(Activity activity1, Fragment fragment);
}
