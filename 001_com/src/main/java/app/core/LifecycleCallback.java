package app.core;

/**
 * Notified when the list is pulled past its top (onOverScrollTop) or bottom (onOverScrollBottom).
 */
public interface LifecycleCallback {
    void onOverScrollTop();

    void onOverScrollBottom();
}
