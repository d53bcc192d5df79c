/*
 * Callback receiving one string key and its string value per call.
 */
package app.core;

public interface KeyValueCallback {
    void onCallback(String key, String value);
}
