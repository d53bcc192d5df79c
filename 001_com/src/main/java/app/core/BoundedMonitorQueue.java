/*
 * Keeps only the newest items up to capacity: each add appends to a ConcurrentLinkedQueue and,
 * once the size passes capacity, removes the oldest item. When a listener is set and
 * ApmMonitor2.debug is on, it logs the removed item.
 */
package app.core;

import java.util.concurrent.ConcurrentLinkedQueue;

public class BoundedMonitorQueue<T> {
    public final int capacity;
    public ConcurrentLinkedQueue<T> queue = new ConcurrentLinkedQueue<>();
    public Listener<T> listener;

    public BoundedMonitorQueue(int capacity) {
        this.capacity = capacity;
    }

    public void add(T item) {
        queue.add(item);
        if (queue.size() > this.capacity) {
            T remove = queue.poll();
            Listener<T> listener = this.listener;
            if (listener != null) {
                ApmMonitor2.Listener evictListener = (ApmMonitor2.Listener) listener;
                // Removed items are cast to MonitorEntry, so setting a listener requires that
                // element type.
                MonitorEntry entry = (MonitorEntry) remove;
                if (ApmMonitor2.debug) {
                    ApmLogger.log("APM-CommonEvent", "evicted Monitorable " + entry);
                }
            }
        }
    }

    public interface Listener<T> {
    }
}
