/*
 * Process-wide holder for a thread-safe set of strings, created lazily on the first getInstance
 * call.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArraySet;

public class StringSetHolder {
    /**
     * volatile so the double-checked locking in getInstance publishes a fully constructed instance
     * to other threads.
     */
    public static volatile StringSetHolder instance;

    public static StringSetHolder getInstance() {
        if (instance == null) {
            synchronized (StringSetHolder.class) {
                if (instance == null) {
                    instance = new StringSetHolder();
                }
            }
        }
        return instance;
    }

    /**
     * Threads can read and iterate this set while others add to it, because each write copies the
     * backing array.
     */
    public CopyOnWriteArraySet<String> values = new CopyOnWriteArraySet<>();
}
