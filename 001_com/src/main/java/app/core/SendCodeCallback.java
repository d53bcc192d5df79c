package app.core;

public interface SendCodeCallback {
    void onStart();

    /**
     * current and total report position, for example 3 of 10.
     */
    void onProgress(boolean success, int status, String message, int current, int total);
}
