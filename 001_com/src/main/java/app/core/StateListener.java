/*
 * Callback told that the boolean state under a string key has changed.
 */
package app.core;

public interface StateListener {
    void onStateChanged(String key, boolean state);
}
