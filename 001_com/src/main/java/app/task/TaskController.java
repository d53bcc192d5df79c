/*
 * Control surface for one task: start, pause, cancel and release it, query its running state, and
 * pass extras, headers and progress.
 */
package app.task;

import java.util.HashMap;

public interface TaskController {

    void start();

    void pause();

    void cancel();

    void release();

    boolean isRunning();

    void setExtras(HashMap<String, Object> extras);

    void setHeaders(HashMap<String, String> headers);

    Object getExtra(String name);

    void setProgress(int progress, int total);
}
