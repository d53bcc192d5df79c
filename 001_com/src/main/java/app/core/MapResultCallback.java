/*
 * Callback receiving one HashMap from string keys to RetryState values.
 */
package app.core;

import java.util.HashMap;

public interface MapResultCallback {
    void onResult(HashMap<String, RetryState> map);
}
