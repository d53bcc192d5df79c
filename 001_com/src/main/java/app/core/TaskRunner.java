/*
 * Running it calls onFinish() on the task's callback, which must be a ReportUploader.Listener or
 * the cast throws.
 */
package app.core;

public class TaskRunner implements Runnable {
    public final ReportUploadTask task;

    public TaskRunner(ReportUploadTask task) {
        this.task = task;
    }


    @Override
    public void run() {
        ((ReportUploader.Listener) this.task.callback).onFinish();
    }
}
