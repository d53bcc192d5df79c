/*
 * Runs submitted Runnables one at a time, in submission order, on a single background thread that
 * drains a shared bounded queue forever. The first execute call starts that thread, and execute
 * otherwise only enqueues; runWorkerLoop is the thread body that takes tasks off the queue.
 * setPoolType stores a thread pool, chosen by a PoolType constant, in its own static field.
 */
package com.torbedor.iReader.tools;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Implements an asynchronous executor.
 */
public class AsyncExecutor {

    private static ExecutorService executor = null;

    private static Thread workerThread = null;

    /**
     * Holds at most 1000 pending tasks; the add in execute throws IllegalStateException once it is
     * full.
     */
    private static ArrayBlockingQueue<Runnable> taskQueue = new ArrayBlockingQueue<Runnable>(1000);

    /**
     * Set the thread pool type of executor.
     */
    public static void setPoolType(int type) {

        // Values other than the three PoolType constants leave executor unchanged, which may still
        // be null.
        switch (type) {
            case PoolType.CACHED:
                executor = Executors.newCachedThreadPool();
                break;
            case PoolType.FIXED_TWO:
                executor = Executors.newFixedThreadPool(2);
                break;
            case PoolType.FIXED_ONE:
                executor = Executors.newFixedThreadPool(1);
                break;
            default:
                break;
        }
    }

    public static void init() {
    }

    public static void runWorkerLoop() {
        while (true) {
            try {
                // The timed poll returns null after 60 seconds with nothing queued, so the loop
                // just waits again; an interrupt surfaces as InterruptedException and is caught
                // below like a task failure.
                Runnable task = taskQueue.poll(60, TimeUnit.SECONDS);
                if (task != null) {
                    task.run();
                }
            } catch (Exception e) {
                // Catching here keeps one failing task from ending the worker thread, so later
                // queued tasks still run.
                e.printStackTrace();
            } catch (OutOfMemoryError o) {
                o.printStackTrace();
            }
        }
    }

    /**
     * Execute the runnable command asynchronously.
     */
    public static Future<?> execute(Runnable command) {
        // Double-checked test: only the first caller takes the lock to create and start the
        // worker, and later calls skip the lock.
        if (workerThread == null) {
            synchronized (AsyncExecutor.class) {
                if (workerThread == null) {
                    workerThread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            runWorkerLoop();
                        }
                    });
                    workerThread.setName("Async Parallel Thread");
                    workerThread.start();
                }
            }
        }
        taskQueue.add(command);
        // Returns null rather than a Future, so callers cannot wait for or cancel the task.
        return null;
    }

    /**
     * POOL Type
     */
    public static class PoolType {
        public static final int CACHED = 1;
        public static final int FIXED_TWO = 2;
        public static final int FIXED_ONE = 3;
    }
}
