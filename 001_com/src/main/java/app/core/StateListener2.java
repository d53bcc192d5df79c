package app.core;

/**
 * Callback pair: onStart when work begins, onResult with the outcome.
 */
public interface StateListener2 {
    void onStart();

    /**
     * failCode and msg come with the success flag in one call.
     */
    void onResult(boolean success, int failCode, String msg);
}
