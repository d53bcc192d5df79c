package app.core;

import org.json.JSONObject;

/**
 * One-method callback that delivers a JSONObject result.
 */
public interface JsonCallback4 {
    public void onResult(JSONObject result);
}
