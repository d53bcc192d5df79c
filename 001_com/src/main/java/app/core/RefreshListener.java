/*
 * Callback with a JSON-plus-flag notification and a parameterless ready signal.
 */
package app.core;

import org.json.JSONObject;

public interface RefreshListener {

    void onRefresh(JSONObject jSONObject, boolean z);

    void onReady();

}
