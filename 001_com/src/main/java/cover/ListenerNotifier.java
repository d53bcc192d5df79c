/*
 * Runnable that gives a ScaleAndCacheTask's container and fromCache flag to its wrapped listener.
 */
package cover;

public class ListenerNotifier implements Runnable {
    public final ScaleAndCacheTask task;

    public ListenerNotifier(ScaleAndCacheTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.scaledListener.listener.onResponse(task.container, task.fromCache);
    }
}
