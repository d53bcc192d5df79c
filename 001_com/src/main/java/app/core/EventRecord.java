/*
 * Builds one analytics event as JSON. Each constructor takes parameters either as a map or as a
 * ready JSON string. toJson adds the type, the stored session id, a fresh timestamp, the inherited
 * eventId as sequence number, the event name and the parameters. getEventString serializes that
 * object.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventRecord extends AnalyticsEvent {

    // 事件名称
    private String eventName;
    // 事件参数, 使用Map传输
    private Map<String, String> params;
    // 事件参数, 使用JSON字符串传输
    private String paramsJson;

    public EventRecord(String type, String eventName, Map<String, String> params) {
        super(type);
        this.eventName = eventName;
        this.params = params;
    }

    public EventRecord(String type, String eventName, String paramsJson) {
        super(type);
        this.eventName = eventName;
        this.paramsJson = paramsJson;
    }

    @Override
    public String getEventString() {
        return toJson().toString();
    }

    @Override
    public JSONObject toJson() {
        JSONObject event = new JSONObject();
        try {
            event.put("type", name);
            event.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            // The timestamp is taken on each call, so serializing the same record twice gives
            // different "ts" values.
            event.put("ts", System.currentTimeMillis());
            event.put("sn", eventId);
            event.put("name", eventName);
            // A JSON string is stored as a plain string value, not as a nested object. A map
            // becomes a nested object. With neither, "para" is the string "{}".
            if (paramsJson != null) {
                event.put("para", paramsJson);
            } else if (params != null) {
                JSONObject p = new JSONObject();
                Iterator<String> iter = params.keySet().iterator();
                for (String key; iter.hasNext(); ) {
                    key = iter.next();
                    // Entries with null or empty keys are dropped.
                    if (!TextUtils.isEmpty(key)) {
                        p.put(key, params.get(key));
                    }
                }
                event.put("para", p);
            } else {
                event.put("para", "{}");
            }
        } catch (JSONException e) {
            // On failure the error is only logged and the partly filled object is still returned.
            LOG.e("prepareEventJSON::", e);
        }
        return event;
    }

}
