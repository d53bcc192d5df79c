/*
 * Callback interface delivering one message string per call.
 */
package app.core;

public interface MessageCallback {
    void onMessage(String message);
}
