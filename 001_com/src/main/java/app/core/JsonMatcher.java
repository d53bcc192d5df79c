/*
 * Base for rules that test a JSON object through match(). Each rule carries enabled, offline and
 * strict flags set at construction, while required stays false until assigned.
 */
package app.core;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonMatcher {
    public boolean offline;
    public boolean required;
    public boolean enabled;
    public boolean isStrict;

    /**
     * This two-flag form always leaves isStrict false.
     */
    public JsonMatcher(boolean enabled, boolean isOffline) {
        this.enabled = enabled;
        this.offline = isOffline;
        this.isStrict = false;
    }

    public JsonMatcher(boolean enabled, boolean isOffline, boolean isStrict) {
        this.enabled = enabled;
        this.offline = isOffline;
        this.isStrict = isStrict;
    }

    public abstract boolean match(JSONObject json) throws JSONException, SecurityException;
}
