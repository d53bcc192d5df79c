/*
 * Wraps a Flutter module's JSON as an event payload with log type and service "flutter". It is
 * always valid and sampled, and never custom or immediate.
 */
package app.core;

import androidx.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class FlutterLogEntry implements EventPayload {
    public JSONObject flutterModule;

    public FlutterLogEntry(final JSONObject flutterModule) {
        this.flutterModule = flutterModule;
    }

    @Override
    public boolean isValid() {
        return true;
    }

    @Override
    public boolean isSampled() {
        return true;
    }

    @Override
    public boolean isCustom() {
        return false;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public String getLogType() {
        return "flutter";
    }

    @Override
    public String getServiceName() {
        return "flutter";
    }

    @Nullable
    @Override
    public JSONObject toJson() {
        // Builds a new object on each call, with the wrapped module under flutter_module. Any
        // JSONException returns null instead, as the Nullable annotation warns.
        JSONObject data = new JSONObject();
        try {
            data.put("log_type", "flutter");
            data.put("service", "flutter");
            data.put("flutter_module", flutterModule);
        } catch (JSONException e) {
            return null;
        }
        return data;
    }
}
