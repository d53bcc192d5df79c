/*
 * Measures, per created activity, the time from onActivityCreated until a view mapped to that
 * activity's class first appears visible with a non-zero width, and posts the result to Analytics.
 * startViewShowTimer records the start, adds a global-layout listener to the decor view and
 * schedules a main-looper timeout that detaches that listener. The first qualifying layout removes
 * both and reports once, and onActivityDestroyed cancels in the same way. startTime,
 * layoutListener and timeoutRunnable are single fields, so a newer start replaces the references
 * kept for an earlier activity.
 */
package app.core;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

public class ViewShowTimer implements ActivityLifecycleListener {
    /**
     * -1 before any start. It is set to 0 once a result is taken or the activity is destroyed, and
     * only a positive value allows a report.
     */
    public long startTime = -1L;

    public String pageName;

    /**
     * Defaults to false, so no timing starts until this is set before activities are created.
     */
    public boolean enabled;

    /**
     * Main-looper handler, so the timeout runs on the UI thread alongside the layout callbacks.
     */
    public Handler handler;

    /**
     * Serves as both the timeout delay and the upper bound for a reportable cost; measurements at
     * or above it are dropped.
     */
    public long timeoutMs;

    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;

    public Runnable timeoutRunnable;


    public ViewShowTimer() {
        handler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // Exceptions from the timer are swallowed so that a failure in timing does not disturb
        // activity creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN && enabled) {
            try {
                startViewShowTimer(activity);
            } catch (Exception e) {
            }
        }
    }

    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onActivityDestroyed(final Activity activity) {
        // Destroying cancels a pending measurement. startTime 0 blocks reporting, and the listener
        // and timeout are removed.
        startTime = 0;
        try {
            if (layoutListener != null) {
                activity.getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                layoutListener = null;
            }

            if (timeoutRunnable != null) {
                handler.removeCallbacks(timeoutRunnable);
                timeoutRunnable = null;
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onFragmentAttached(Activity activity, Fragment fragment) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public final void startViewShowTimer(final Activity activity) {
        // startTime and pageName are set before the lookup, so an activity with no mapped view
        // still updates them but registers nothing.
        startTime = System.currentTimeMillis();
        String canonicalName = activity.getClass().getCanonicalName();
        pageName = canonicalName;
        Integer viewId = CodeLookup.lookup(canonicalName);
        if (viewId == null) return;
        // A weak reference keeps the listener from holding the decor view alive; each callback
        // returns early once the reference is cleared.
        final WeakReference<View> viewRef = new WeakReference<>(activity.getWindow().getDecorView());
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (viewRef.get() == null) {
                    return;
                }
                View view = viewRef.get().findViewById(viewId);
                // A width above zero means the view has been laid out, not just attached.
                if (view != null && view.getVisibility() == View.VISIBLE && view.getWidth() > 0) {
                    ViewTreeObserver obs = viewRef.get().getViewTreeObserver();
                    if (obs.isAlive() && layoutListener != null) {
                        obs.removeOnGlobalLayoutListener(layoutListener);
                    }
                    if (timeoutRunnable != null) {
                        handler.removeCallbacks(timeoutRunnable);
                        timeoutRunnable = null;
                    }
                    layoutListener = null;
                    // Reports at most once: startTime is zeroed right after it is read, and
                    // onActivityDestroyed zeroes it first.
                    if (startTime > 0) {
                        long viewShowTs = System.currentTimeMillis();
                        long viewShowTimeCost = viewShowTs - startTime;
                        startTime = 0;
                        // With timeoutMs 5000, a start at 1000 and a layout at 1350 give a cost of
                        // 350, which is reported; a cost of 5000 or more is discarded.
                        if (viewShowTimeCost >= timeoutMs) {
                            return;
                        }
                        if (viewShowTimeCost > 0) {
                            String currentPageName = pageName;
                            PageTrace pageTrace = PageHistory.recentPages.peekLast();
                            // The show time is stamped on the latest page trace only when that
                            // trace belongs to this page, and only then is PageCreatedEvent
                            // posted.
                            if (pageTrace != null && TextUtils.equals(currentPageName, pageTrace.pageName)) {
                                pageTrace.onViewShowTs = viewShowTs;
                                Analytics.Holder.INSTANCE.post(new PageCreatedEvent());
                            }
                            // The load report is posted for any positive cost, even when no
                            // matching page trace exists.
                            Analytics.Holder.INSTANCE.post(new PageLoadReporter("activityOnCreateToViewShow", viewShowTimeCost, currentPageName));
                        }
                    }
                }
            }
        };
        viewRef.get().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        // On timeout the listener is detached, so a late layout reports nothing.
        timeoutRunnable = new Runnable() {
            @Override
            public void run() {
                if (layoutListener != null && viewRef.get() != null) {
                    viewRef.get().getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            }
        };
        // Posted after the listener is added, so the timeout counts from registration.
        handler.postDelayed(timeoutRunnable, timeoutMs);
    }
}
