package app.core;

import com.torbedor.iReader.task.serial.SerialTask;

public interface TaskCallback {
    void onResult(SerialTask task, boolean success, Object result);
}
