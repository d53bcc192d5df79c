/*
 * Receives the result of a named action together with its JSON response.
 */
package app.core;

import org.json.JSONObject;

public interface JsonCallback {
    void onJsonResult(String action, JSONObject responseJson);
}
