/*
 * JsonMatcher subclass whose constructor ignores its arguments and passes fixed flags upward. Its
 * load leaves the JSON unchanged and always returns true.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public class HardwareIdsCollector extends JsonMatcher {

    public HardwareIdsCollector(Context context, SenderConfig configModule, SessionState statesMonitor) {
        super(true, false);
    }

    @SuppressLint("HardwareIds")
    @Override
    public boolean load(JSONObject source) throws JSONException {
        return true;
    }

}
