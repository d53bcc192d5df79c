package app.core;

import com.torbedor.iReader.task.serial.SerialTask;

public interface TaskCallback {
    void onResult(SerialTask task, boolean success, Object result);

    /** The result under the name the chapter panel overrides; its onResult passes it on. */
    default void onTaskFinished(SerialTask task, boolean success, Object result) {
    }
}
