/*
 * Callback taking one JSONObject result, implemented by JsonDispatcher in this package.
 */
package app.core;

import org.json.JSONObject;

public interface JsonResultReceiver {
    void onResult(JSONObject jo);
}
