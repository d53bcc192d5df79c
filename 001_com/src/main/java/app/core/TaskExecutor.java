package app.core;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs short background jobs (cache writes, image scaling, DNS prefetch) on a shared pool. */
public class TaskExecutor {
    private static final ExecutorService POOL = Executors.newFixedThreadPool(
            Math.max(2, Math.min(4, Runtime.getRuntime().availableProcessors())));

    public static void execute(Runnable task) {
        if (task != null) {
            POOL.execute(task);
        }
    }
}
