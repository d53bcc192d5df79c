/*
 * Hooks a sign view exposes: availability check, show, close and refresh.
 */
package app.sign;

public interface SignCallback {
    public boolean isAvailable();

    public void onShow();

    public void onClose();

    public void onRefresh();
}
