/*
 * Factory returning a new ActivityLifecycleTracker from each create call.
 */
package app.core;

public class TaskFactory implements Factory {
    public TaskFactory() {
    }

    @Override
    public Object create() {
        return new ActivityLifecycleTracker();
    }
}
