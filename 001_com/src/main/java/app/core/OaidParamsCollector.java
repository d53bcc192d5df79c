/*
 * Adds an oaid object, built from the map that OaidHelper returns for the context, to outgoing
 * JSON params, and uses match to report whether it did.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class OaidParamsCollector extends JsonMatcher {
    public final Context context;
    public final SenderConfig senderConfig;

    public OaidParamsCollector(Context context, SenderConfig senderConfig) {
        super(true, false);
        this.context = context;
        this.senderConfig = senderConfig;
    }

    @Override
    public boolean match(JSONObject params) throws JSONException, SecurityException {
        SharedPreferences sharedPreferences = this.senderConfig.preferences;
        Map oaidMap = OaidHelper.getOaidMap(this.context);
        if (oaidMap == null) {
            return false;
        }
        params.put("oaid", new JSONObject(oaidMap));
        return true;
    }
}
