/*
 * Fans statistics events out to registered StatsListener objects, and is itself a StatsListener so
 * callers can report through the single shared instance. Listeners live in a copy-on-write set, so
 * each is held once and dispatch iterates over a snapshot.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONObject;

/**
 * 统计事件分发器
 * Stats event dispatcher
 */
public class StatsDispatcher implements StatsListener {
    public static volatile StatsDispatcher instance;
    public final CopyOnWriteArraySet<StatsListener> listeners = new CopyOnWriteArraySet<>();

    /**
     * 获取单例实例
     * Get singleton instance
     */
    public static StatsDispatcher getInstance() {
        if (instance == null) {
            synchronized (StatsDispatcher.class) {
                if (instance == null) {
                    instance = new StatsDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * 添加监听器
     * Add listener
     */
    public void addListener(StatsListener listener) {
        // Null is ignored; adding an already-registered listener leaves the set unchanged.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * 移除监听器
     * Remove listener
     */
    public void removeListener(StatsListener listener) {
        if (listener != null) {
            listeners.remove(listener);
        }
    }

    @Override
    public void dispatchEvent(String eventName, JSONObject data) {
        // Listeners added or removed during the loop do not affect this pass; an exception from
        // one listener stops delivery to the rest and propagates to the caller.
        for (StatsListener listener : listeners) {
            listener.dispatchEvent(eventName, data);
        }
    }

    @Override
    public void report(String eventId, String eventType, String eventName,
                       long startTime, long endTime, String extra) {
        for (StatsListener listener : listeners) {
            listener.report(eventId, eventType, eventName, startTime, endTime, extra);
        }
    }
}
