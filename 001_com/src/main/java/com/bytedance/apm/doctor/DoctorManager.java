/*
 * Keeps a shared list of listeners and forwards timestamped event records to them without blocking
 * the caller. dispatchEvent takes a snapshot of the listeners and submits a lightweight pool task.
 * That task writes the current time under the event name inside the record's nested DATA_DOCTOR
 * object, reads its DATA_ID, and passes the whole record to every listener in the snapshot.
 */
package com.bytedance.apm.doctor;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.core.AlogStats;
import app.core.PoolTask;
import app.core.TaskDispatcher;
import app.core.TaskExecutor;
import app.core.TaskType;

public class DoctorManager {

    public List<ApmListener> listeners = new ArrayList<>();

    public interface ApmListener {

        void onEvent(String tag, String label);

        void onDataEvent(int dataId, String event, JSONObject obj);
    }

    public static class InstanceHolder {
        public static final DoctorManager INSTANCE = new DoctorManager();
    }

    public static DoctorManager getInstance() {
        return InstanceHolder.INSTANCE;
    }


    public void dispatchEvent(final String event, final JSONObject data) {
        if (!AlogStats.isEmpty(listeners)) {
            // The task iterates this snapshot, so listeners added or removed after this call do
            // not affect this dispatch.
            final List<ApmListener> listenerCopy = new ArrayList<>(listeners);
            TaskDispatcher dispatcher = TaskDispatcher.Holder.INSTANCE;
            PoolTask task = new PoolTask() {

                @Override
                public TaskType getTaskType() {
                    return TaskType.LIGHT_WEIGHT;
                }

                @Override
                public String getTaskName() {
                    return "doctor";
                }

                @Override
                public void run() {
                    try {
                        // If DATA_DOCTOR is missing, getJSONObject throws, the catch drops the
                        // event, and no listener is called. The put changes the caller's own
                        // object, so listeners see the timestamp inside data.
                        JSONObject doctor = data.getJSONObject("DATA_DOCTOR");
                        doctor.put(event, System.currentTimeMillis());
                        // optInt gives 0 when DATA_ID is absent or not numeric.
                        int dataId = doctor.optInt("DATA_ID");
                        for (ApmListener listener : listenerCopy) {
                            listener.onDataEvent(dataId, event, data);
                        }
                    } catch (Exception ignore) {

                    }
                }
            };
            // Any failure to obtain an executor or submit the task is swallowed, so the event is
            // silently lost.
            try {
                ((TaskExecutor) dispatcher.getExecutor(task)).execute(task);
            } catch (Throwable ignore) {

            }

        }
    }


}
