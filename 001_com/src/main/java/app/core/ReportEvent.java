/*
 * Builds one analytics log line of four tab-separated fields: a formatted local time, the action,
 * a JSON string of common account, device and network fields, and the event detail. The detail is
 * either given as a string or built as JSON from a map. The common fields are collected again on
 * every getEventString call.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.LOG;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportEvent extends AnalyticsEvent {

    private int eventType;
    private String eventAction;
    private String eventDetail;

    public ReportEvent(String pageName, int eventType, String eventAction, String eventDetail) {
        super(pageName);
        this.eventAction = eventAction;
        this.eventDetail = eventDetail;
        this.eventType = eventType;
    }

    /**
     * A null or empty map gives "{}"; entries with an empty key or a null value are dropped.
     */
    public ReportEvent(String pageName, int eventType, String eventAction, Map<String, String> map) {
        super(pageName);
        this.eventAction = eventAction;
        this.eventDetail = buildDetailParams(map);
        this.eventType = eventType;
    }

    /**
     * On a JSONException the error is logged and "" is returned, leaving the third field empty.
     */
    private String buildPublicParams() {
        try {
            JSONObject jo = new JSONObject();
            jo.put("user_id", Account.getInstance().getUserName());
            jo.put("device_id", DeviceInfoUtil.getUtdid(BEvent.getAppContext()));
            jo.put("inner_version", Device.APP_UPDATE_VERSION);
            jo.put("network", "" + DeviceInfor.getNetAndApnType(BEvent.getAppContext()));
            jo.put("channel_id", Device.channel);
            jo.put("app_platform", "501603");
            // Epoch milliseconds as a string, separate from the formatted time at the start of the
            // line.
            jo.put("ts", "" + System.currentTimeMillis());
            jo.put("model", DeviceInfor.mBrand + " " + DeviceInfor.mModelNumber);
            jo.put("version_code", String.valueOf(14091953));
            jo.put("ip", DnsUtils.getRadomDNSServer());
            // IMEI is added only while mIsReportImei is false, and the flag is then set, so later
            // lines omit it.
            if (com.vellelor.iReader.ui.activity.WelcomeDialogHelper.isNetWarnEnabled() && !DeviceInfor.mIsReportImei) {
                jo.put("imei", DeviceInfor.getOriginIMEI());
                DeviceInfor.mIsReportImei = true;
            }
            jo.put("os_ver", DeviceInfor.mAndroidVersion);
            jo.put("os_type", "android");
            return jo.toString();
        } catch (JSONException e) {
            LOG.e("buildPublicParams fail::", e);
        }
        return "";
    }

    /**
     * Any exception while building falls back to "{}".
     */
    private String buildDetailParams(Map<String, String> detail) {
        try {
            JSONObject jo = new JSONObject();
            if (null != detail && !detail.isEmpty()) {
                Iterator<Map.Entry<String, String>> iterator = detail.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, String> entry = iterator.next();
                    if (!TextUtils.isEmpty(entry.getKey()) && entry.getValue() != null) {
                        jo.put(entry.getKey(), entry.getValue());
                    }
                }
            }
            return jo.toString();
        } catch (Exception e) {
        }
        return "{}";
    }

    @Override
    public JSONObject toJson() {
        return null;
    }

    @Override
    public String getEventString() {
        // Pattern yyyy-MM-dd HH:mm:ss in the default time zone; a new formatter is made per call,
        // so none is shared between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String dataStr = format.format(System.currentTimeMillis());
        if (eventType != 2 && eventType != 3) {
            return dataStr + '\t' + eventAction + '\t' + buildPublicParams() + '\t' + eventDetail;
        }
        return dataStr + '\t' + eventAction + '\t' + buildPublicParams() + '\t' + eventDetail;
    }

}
