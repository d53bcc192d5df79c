/*
 * Binds BaseTaskQueue to a new DefaultExecutor per instance, passing isCleanReadHour through when
 * given.
 */
package app.core;

public class DefaultTaskQueue extends BaseTaskQueue {

    public DefaultTaskQueue() {
        super(new DefaultExecutor());
    }

    public DefaultTaskQueue(boolean isCleanReadHour) {
        super(new DefaultExecutor(), isCleanReadHour);
    }
}
