/*
 * Callback invoked with a single string message.
 */
package app.core;

public interface StringCallback {
    void onMessage(String message);
}
