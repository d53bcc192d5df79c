package app.core;

import org.json.JSONObject;

/**
 * One-method callback that delivers a JSONObject result. A single method, so a lambda can
 * implement it.
 */
public interface JsonObjectCallback {
    public void onResult(JSONObject result);
}
