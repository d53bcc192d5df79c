/*
 * Pairs a task id with its controller; TaskRegistry stores entries keyed by that id.
 */
package app.task;

public class TaskEntry {
    public String taskId;
    public TaskController controller;

    public TaskEntry(String taskId, TaskController controller) {
        this.taskId = taskId;
        this.controller = controller;
    }

    public TaskController getController() {
        return controller;
    }

    public String getTaskId() {
        return taskId;
    }
}
