/*
 * Runs a LogUploader's uploadPending on its own thread, which the constructor starts at once.
 */
package app.logupload;

public class UploadThread extends Thread {
    public LogUploader task;

    public UploadThread(LogUploader task) {
        this.task = task;
        start();
    }

    @Override
    public void run() {
        if (task != null)
            task.uploadPending();
    }
}
