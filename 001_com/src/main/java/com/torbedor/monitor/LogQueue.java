package com.torbedor.monitor;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.core.IdName;

/**
 * Process-wide unbounded FIFO of log lines consumed by LogWriterThread. take blocks while the
 * queue is empty, and enqueue never blocks.
 */
public class LogQueue {

    private BlockingQueue<IdName> queue = new LinkedBlockingQueue<IdName>();

    private static LogQueue instance = new LogQueue();

    private LogQueue() {
    }

    public static LogQueue getInstance() {
        return instance;
    }

    public IdName take() throws Exception {
        return queue.take();
    }

    public int getSize() {
        return queue.size();
    }

    public int drainTo(Collection<IdName> c) {
        return queue.drainTo(c);
    }

    public void enqueue(IdName item) throws Exception {
        queue.put(item);
    }
}
