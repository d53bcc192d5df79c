package com.torbedor.iReader.threadpool;

/** The name some callers use for SharedThreadPool; submit runs the task on the shared pool. */
public class ThreadPool extends SharedThreadPool {

    public static void submit(Runnable runnable) {
        execute(runnable);
    }
}
