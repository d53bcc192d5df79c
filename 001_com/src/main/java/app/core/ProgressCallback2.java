package app.core;

public interface ProgressCallback2 {
    void onStart();

    /**
     * current and total report position, for example 3 of 10.
     */
    void onProgress(boolean success, int status, String message, int current, int total);
}
