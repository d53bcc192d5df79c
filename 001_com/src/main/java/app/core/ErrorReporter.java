/*
 * Generic callback for messages at negative severity levels and for a typed result with a flag.
 */
package app.core;

public interface ErrorReporter<T> {

    int LEVEL_INFO = -10;
    int LEVEL_WARNING = -20;
    int LEVEL_SEVERE = -30;
    public void report(int errorLevel, String message);

    void onResult(T result, boolean flag);
}
