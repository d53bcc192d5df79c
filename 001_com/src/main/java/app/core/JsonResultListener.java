/*
 * Callback that receives one JSONObject result.
 */
package app.core;

import org.json.JSONObject;

public interface JsonResultListener {
    void onJsonResult(JSONObject json);
}
