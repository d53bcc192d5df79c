package app.core;

/**
 * Notified when the owner becomes visible (onShow) or hidden (onHide).
 */
public interface LifecycleCallback {
    void onShow();

    void onHide();
}
