package app.core;

import org.json.JSONObject;

/**
 * Receives one JSON object as a result.
 */
public interface JsonCallback3 {
    void onJsonResult(JSONObject json);
}
