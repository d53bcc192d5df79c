/*
 * Contract for foreground state, a name, and registering lifecycle listeners.
 */
package app.core;

public interface ForegroundTracker {

    boolean isForeground();
    String getName();
    void addListener(ForegroundLifecycleListener listener);
    void addCallback(ForegroundLifecycleListener listener);

}
