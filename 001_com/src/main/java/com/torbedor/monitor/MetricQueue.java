package com.torbedor.monitor;

import java.util.Collection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import app.core.SegmentKey;

/**
 * Process-wide unbounded FIFO of SegmentKey items, created eagerly. take blocks until an item
 * arrives, and enqueue never blocks because there is no capacity limit.
 */
public class MetricQueue {

    private BlockingQueue<SegmentKey> queue = new LinkedBlockingQueue<SegmentKey>();

    private static MetricQueue instance = new MetricQueue();

    private MetricQueue() {
    }

    public static MetricQueue getInstance() {
        return instance;
    }

    public SegmentKey take() throws Exception {
        return queue.take();
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int getSize() {
        return queue.size();
    }

    public int drainTo(Collection<SegmentKey> c) {
        return queue.drainTo(c);
    }

    public void enqueue(SegmentKey item) throws Exception {
        queue.put(item);
    }
}
