/*
 * Tracks whether the app has any started activity and which activity was last resumed, and passes
 * every Android activity lifecycle call on to the registered ForegroundLifecycleListener objects.
 * The constructor registers the instance with the Application, so lifecycle calls start arriving
 * as soon as it is built. Start and stop calls keep startedCount: the step from 0 to 1 sets
 * isInForeground and fires onAppForeground, and the step from 1 to 0 clears it and fires
 * onAppBackground. Listeners are copied under a lock before each dispatch, so adding one during a
 * callback does not disturb the loop in progress.
 */
package app.core;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks, ForegroundTracker {
      /**
       * Guarded by its own monitor. addCallback and snapshotCallbacks lock it, and the dispatch
       * loops iterate over a copy.
       */
      public final ArrayList<ForegroundLifecycleListener> callbacks = new ArrayList<>();
      /**
       * Volatile so that a thread calling isForeground sees the latest value written by the
       * lifecycle callbacks.
       */
      public volatile boolean isInForeground;
      public boolean isConfigChanging;
      /**
       * Counts started activities not yet stopped. Example: A starts (1). A opens B, so B starts
       * (2) and A stops (1). Pressing Home stops B (0), which goes to background.
       */
      public int startedCount;
      /**
       * Weak, so remembering the last resumed activity does not keep it from being collected;
       * getName then returns an empty string.
       */
      public WeakReference<Activity> currentActivity;

      public ActivityLifecycleTracker() {
         Application application = ApplicationHolder.getApplication();
         // Unregistering first keeps this instance from being registered twice, which would
         // deliver each lifecycle call twice.
         application.unregisterActivityLifecycleCallbacks(this);
         application.registerActivityLifecycleCallbacks(this);
      }

      @Override
      public String getName() {
         if (!AppConfig.trackTopActivity) {
            return "";
         } else if (this.currentActivity == null) {
            return "";
         } else {
            Activity activity = (Activity)this.currentActivity.get();
            return activity != null ? activity.getClass().getCanonicalName() : "";
         }
      }

      @Override
      public boolean isForeground() {
         return this.isInForeground;
      }

      /**
       * Returns an empty array rather than null when no listeners exist, so the callers loop
       * without a check.
       */
      public final Object[] snapshotCallbacks() {
         Object[] callbacksSnapshot = null;
         Object[] array;
         synchronized(this.callbacks) {
            if (this.callbacks.size() > 0) {
               callbacksSnapshot = this.callbacks.toArray();
            }
         }

         if (callbacksSnapshot == null) {
            array = new Object[0];
            return array;
         } else {
            array = callbacksSnapshot;
            return array;
         }
      }

      @Override
      public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
         Object[] array = this.snapshotCallbacks();
         for (Object callback : array) {
            ((ForegroundLifecycleListener)callback).onActivityCreated(activity);
         }

      }

      @Override
      public void onActivityDestroyed(Activity activity) {
      }

      @Override
      public void onActivityPaused(Activity activity) {
         for (Object callback : this.snapshotCallbacks()) {
            ((ForegroundLifecycleListener)callback).onActivityPaused(activity);
         }

      }

      @Override
      public void onActivityResumed(Activity activity) {
         this.currentActivity = new WeakReference<>(activity);

         for (Object callback : this.snapshotCallbacks()) {
            ((ForegroundLifecycleListener)callback).onActivityResumed(activity);
         }

      }

      @Override
      public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
      }

      @Override
      public void onActivityStarted(Activity activity) {
         Object[] array = this.snapshotCallbacks();
         int length;
         for (Object callback : array) {
            ((ForegroundLifecycleListener)callback).onActivityStarted(activity);
         }

         // a restart caused by a configuration change does not count as entering the foreground
         if (this.isConfigChanging) {
            this.isConfigChanging = false;
         } else {
            ++this.startedCount;
            if (this.startedCount == 1) {
               this.isInForeground = true;
               // Takes a fresh copy, so a listener added inside an onActivityStarted call above
               // also receives onAppForeground.
               array = this.snapshotCallbacks();
               length = array.length;
               for (int i = 0; i < length; ++i) {
                  ((ForegroundLifecycleListener)array[i]).onAppForeground(activity);
               }
            }
         }

      }

      @Override
      public void onActivityStopped(Activity activity) {
         for (Object callback : this.snapshotCallbacks()) {
            ((ForegroundLifecycleListener)callback).onActivityStopped(activity);
         }

         // Rotation example: the stop sets the flag and leaves startedCount at 1. The next start
         // clears the flag, so neither event fires.
         if (activity.isChangingConfigurations()) {
            this.isConfigChanging = true;
         } else {
            --this.startedCount;
            if (this.startedCount == 0) {
               this.isInForeground = false;
               for (Object callback : this.snapshotCallbacks()) {
                  ((ForegroundLifecycleListener)callback).onAppBackground(activity);
               }
            }
         }

      }

      @Override
      public void addCallback(ForegroundLifecycleListener listener) {
         synchronized(this.callbacks) {
            this.callbacks.add(listener);
         }
      }

      @Override
      public void addListener(ForegroundLifecycleListener listener) {
         this.addCallback(listener);
      }
   }
