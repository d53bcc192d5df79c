/*
 * Runnable that passes the stored state to the task callback's onProgress, doing nothing when the
 * callback is null; other callback types fail the cast.
 */
package app.core;

public class StateNotifier implements Runnable {
    public final ReportUploadTask task;
    public final int state;

    public StateNotifier(ReportUploadTask task, int state) {
        this.task = task;
        this.state = state;
    }

    @Override
    public void run() {
        UploadCallback callback = task.callback;
        if (callback != null) {
            ((UploadMonitor.MonitorCallback) callback).onProgress(state);
        }
    }
}
