/*
 * Starts itself when constructed and, once running, calls cleanUp on the uploader unless it is
 * null.
 */
package app.core;

public class CallbackThread extends Thread {
    private LogFileUploader uploader;

    public CallbackThread(LogFileUploader uploader){
        this.uploader = uploader;
        start();
    }

    @Override
    public void run() {
        if (uploader != null) uploader.cleanUp();
    }
}
