/*
 * Forwards message-dispatch begin and end events to the tasks of a DispatchMonitor, recording
 * uptime and thread CPU time at each boundary. timestamps holds begin uptime at index 0, end
 * uptime at 1, begin thread time at 2 and end thread time at 3. On the first end with frame
 * monitoring enabled, it registers the frame callback and posts a DispatchReportTask once.
 */
package app.core;

import android.os.Build;
import android.os.SystemClock;

import java.util.List;

public class PerformanceTracker extends ActivityLifecycleBase {
    public final DispatchMonitor data;

    public PerformanceTracker(DispatchMonitor monitor) {
        this.data = monitor;
    }

    @Override
    public boolean isReady() {
        return this.data.ready;
    }

    @Override
    public void dispatchBegin(String str) {
        dispatching = true;
        DispatchMonitor monitor = this.data;
        long uptimeMillis = SystemClock.uptimeMillis();
        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
        long[] times = monitor.timestamps;
        times[0] = uptimeMillis;
        times[2] = currentThreadTimeMillis;
        List<TrackableTask> list = monitor.tasks;
        for (int i = 0; i < list.size(); i++) {
            TrackableTask trackableTask = list.get(i);
            // Tasks already marked dispatching are skipped, so no task gets a second begin.
            if (!trackableTask.dispatching) {
                trackableTask.dispatchBegin(str);
            }
        }
    }

    @Override
    public void dispatchEnd() {
        dispatching = false;
        DispatchMonitor monitor = this.data;
        // Read before it is cleared, so the tasks still receive true on that first end.
        boolean firstDispatch = monitor.firstDispatch;
        if (monitor.frameMonitorEnabled && firstDispatch) {
            // Frame callbacks need API 16 or later. On older versions firstDispatch is still
            // cleared and the report still posted.
            if (Build.VERSION.SDK_INT >= 16) {
                monitor.registerFrameCallback(monitor.frameCallback);
            }
            monitor.firstDispatch = false;
            final long currentTimeMillis = SystemClock.uptimeMillis();
            Analytics.instance.scheduler.post(new DispatchReportTask(monitor, currentTimeMillis));
        }
        long uptimeMillis = SystemClock.uptimeMillis();
        long currentThreadTimeMillis = SystemClock.currentThreadTimeMillis();
        long[] times = monitor.timestamps;
        times[1] = uptimeMillis;
        times[3] = currentThreadTimeMillis;
        List<TrackableTask> list = monitor.tasks;
        for (int i = 0; i < list.size(); i++) {
            TrackableTask trackableTask = list.get(i);
            // Only tasks inside a dispatch get the end call. It passes begin uptime, begin thread
            // time, end uptime and end thread time, in that order.
            if (trackableTask.dispatching) {
                trackableTask.dispatchEnd(times[0], times[2], times[1], times[3], firstDispatch);
            }
        }
    }
}
