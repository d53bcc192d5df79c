package app.core;

/**
 * Lifecycle callbacks; the boolean methods carry the new state.
 */
public interface StateCallback {
    void onStart();

    void onLoadResult(boolean loaded);

    void onError();

    void onFinish();

    void onReady();

    void onVisibilityChanged(boolean visible);
}
