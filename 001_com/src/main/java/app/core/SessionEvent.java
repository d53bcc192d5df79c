/*
 * Builds the JSON payload for a "sessions" analytics event from stored preferences, the account,
 * device fields and the package name, and serializes it through getEventString.
 */
package app.core;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

public class SessionEvent extends AnalyticsEvent {

    public SessionEvent() {
        super("sessions");

        // Runs once per event object, before toJson reads "session_id".
        DeviceInfoUtil.generateSessionId(BEvent.getAppContext());
    }

    @Override
    public String getEventString() {
        return toJson().toString();
    }

    /**
     * Builds a fresh object on each call, so ts takes the current time per call and repeated
     * getEventString calls differ. A JSONException is logged and the partly filled object is still
     * returned.
     */
    @Override
    public JSONObject toJson() {

        JSONObject event = new JSONObject();
        try {
            event.put("type", "sessions");
            event.put("session_id", SPHelperTemp.getInstance().getString("session_id", ""));
            event.put("ts", System.currentTimeMillis());
            event.put("sn", eventId);
            event.put("package_name", DeviceInfoUtil.getPackageName(BEvent.getAppContext()));
            event.put("app_version", Device.APP_UPDATE_VERSION);
            event.put("device_id", Account.getInstance().getUserID());
            event.put("user_id", Account.getInstance().getUserName());
            event.put("rgt", "7");
            event.put("channel_id", Device.channel);
            event.put("channel_id2", "");
            event.put("channel_inner", "");

        } catch (JSONException e) {
            LOG.e("prepareEventJSON::", e);
        }

        return event;

    }

}
