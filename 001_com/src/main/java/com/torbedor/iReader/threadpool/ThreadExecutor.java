package com.torbedor.iReader.threadpool;

/** The name some callers use for SharedThreadPool. */
public class ThreadExecutor extends SharedThreadPool {
}
