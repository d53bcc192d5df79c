package app.core;

import org.json.JSONObject;

/**
 * Callback that receives a single JSON result object per call.
 */
public interface JsonCallback2 {
    void onResult(JSONObject jo);
}
