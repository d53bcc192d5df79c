/*
 * Runnable that, when run, registers a LeakCheckIdleHandler for the tracker and weak reference on
 * the current thread's message queue.
 */
package app.core;

import android.os.Looper;

public class IdleHandlerTask implements Runnable {

    public final LeakTracker tracker;
    public final NamedWeakRef ref;

    public IdleHandlerTask(LeakTracker leakTracker, NamedWeakRef namedWeakRef) {
        tracker = leakTracker;
        ref = namedWeakRef;
    }

    @Override
    public void run() {
        // Looper.myQueue reads the calling thread's Looper, so run must execute on a thread that
        // has one.
        Looper.myQueue().addIdleHandler(new LeakCheckIdleHandler(tracker, ref));
    }

}
