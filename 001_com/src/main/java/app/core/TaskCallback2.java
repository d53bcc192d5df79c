package app.core;

/**
 * Three hooks with no arguments, so no result or error detail reaches the listener.
 */
public interface TaskCallback2 {
    void onStart();

    void onSuccess();

    void onFailure();
}
