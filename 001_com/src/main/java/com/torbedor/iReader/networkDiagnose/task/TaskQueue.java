/*
 * Runs DiagnoseTasks one after another in insertion order. start attaches a FinishedListener to
 * each task, and when a task finishes or is cancelled that listener calls runNext. runNext takes
 * the head of the list and starts it; when the list is empty it clears started and notifies the
 * OnFinishListener. The tasks list also serves as the lock for adding, removing and advancing.
 */
package com.torbedor.iReader.networkDiagnose.task;

import java.util.LinkedList;

public class TaskQueue {

    private LinkedList<DiagnoseTask<?>> tasks   = new LinkedList<DiagnoseTask<?>>();
    private OnFinishListener            callback;
    /**
     * Cleared by runNext when the list runs empty, so start can be called again afterwards.
     */
    private boolean                     started;

    public interface OnFinishListener {
        public void onFinished();
    }

    public TaskQueue setOnFinishListener(OnFinishListener callback) {
        this.callback = callback;
        return this;
    }

    public TaskQueue addTask(DiagnoseTask<?> task) {
        synchronized (tasks) {
            if (task != null) {
                tasks.add(task);
                // A task added while the queue runs gets its listener here, because start has
                // already passed it.
                if (started)
                    attachFinishedListener(task);
            }
            return this;
        }
    }

    public void removeTask(DiagnoseTask<?> task) {
        synchronized (tasks) {
            if (task != null)
                tasks.remove(task);
        }
    }

    public void start() {
        // A second start while running is ignored.
        if (started) {
            return;
        }else {
            started = true;
        }
        // Listeners are attached to tasks present at this moment; addTask attaches one to tasks
        // added while the queue runs.
        for (final DiagnoseTask<?> task : tasks) {
            attachFinishedListener(task);
        }
        runNext();
    }

    private void attachFinishedListener(final DiagnoseTask<?> task) {
            task.setFinishedListener(new DiagnoseTask.FinishedListener() {
                @Override
                public void onFinished() {
                    synchronized (tasks) {
                        runNext();
                    }
                }

                @Override
                public void onCancelled() {
                    synchronized (tasks) {
                        // runNext removed the task before starting it, so this remove usually
                        // finds nothing.
                        tasks.remove(task);
                        runNext();
                    }
                }
            });
    }

    private void runNext() {
        DiagnoseTask<?> next;
        if (tasks.size() > 0) {
            // The task is removed before start, so a task that finishes inside start
            // (DnsServerTask does) re-enters runNext, which moves on to the next task instead of
            // starting the same one again.
            next = tasks.removeFirst();
        } else {
            next = null;
        }

        if (next != null) {
            next.start();
        } else {
            started = false;
            if (callback != null) {
                callback.onFinished();
            }
        }
    }
}
