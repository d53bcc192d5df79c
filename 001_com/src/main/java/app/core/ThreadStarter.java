/*
 * Starts task on a new thread and returns it, naming the thread only when threadName is non-null;
 * a null task starts nothing and returns null.
 */
package app.core;

public final class ThreadStarter {
    public static Thread startThread(Runnable task, String threadName) {
        if (task != null) {
            Thread t = (threadName == null) ? new Thread(task) : new Thread(task, threadName);

            t.start();
            return t;
        }
        return null;
    }
}
