/*
 * Process-wide registry of task entries keyed by task id, created lazily by getInstance. Its map
 * is a LinkedHashMap, so entries keep the order they were first added in, and add, remove and get
 * are synchronized on the registry itself.
 */
package app.task;

import java.util.LinkedHashMap;
import java.util.Map;

public class TaskRegistry {
    public static TaskRegistry instance;

    public Map<String, TaskEntry> tasks;

    public TaskRegistry() {
        ensureInitialized();
    }

    public static TaskRegistry getInstance() {
        if (instance == null) {
            synchronized (TaskRegistry.class) {
                if (instance == null) {
                    instance = new TaskRegistry();
                }
            }
        }
        return instance;
    }

    private void ensureInitialized() {
        if (tasks == null) {
            tasks = new LinkedHashMap<>();
        }
    }



    public synchronized void addTask(TaskEntry taskEntry) {
        // Adding an id already present replaces its entry in place, keeping its original position.
        tasks.put(taskEntry.getTaskId(), taskEntry);
    }

    public synchronized void removeTask(String taskId) {
        tasks.remove(taskId);
    }

    public synchronized void clearTask(String taskId) {
    }

    public synchronized TaskEntry getTask(String taskId) {
        return tasks.get(taskId);
    }
}
