/*
 * Callback that hands a single int to its implementer through onValue.
 */
package app.core;

public interface ValueCallback {
    void onValue(int value);
}
