/*
 * Process-wide holder for a set of Listener2 objects.
 */
package app.core;

import java.util.concurrent.CopyOnWriteArraySet;

public class ListenerRegistry {

    /**
     * Volatile so the double-checked creation below publishes a fully built instance.
     */
    public static volatile ListenerRegistry instance;

    /**
     * Copy-on-write: iterating is unaffected by concurrent adds or removes, and duplicates are
     * ignored.
     */
    public CopyOnWriteArraySet<Listener2> listeners = new CopyOnWriteArraySet<>();

    public static ListenerRegistry getInstance() {
        if (instance == null) {
            synchronized (ListenerRegistry.class) {
                if (instance == null) {
                    instance = new ListenerRegistry();
                }
            }
        }
        return instance;
    }
}
