/*
 * Reports a task's progress by its id, with a completion flag and a percent value.
 */
package app.core;

public interface ProgressCallback {
    void onProgress(String taskId, boolean isComplete, long percent);
}
