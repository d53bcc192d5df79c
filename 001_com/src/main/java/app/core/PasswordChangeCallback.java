package app.core;

/**
 * Callback pair: onStart when work begins, onResult with the outcome.
 */
public interface PasswordChangeCallback {
    void onStart();

    /**
     * failCode and msg come with the success flag in one call.
     */
    void onResult(boolean success, int failCode, String msg);
}
