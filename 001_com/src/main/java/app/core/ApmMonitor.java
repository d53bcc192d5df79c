/*
 * Static entry points for monitoring: device id lookup, log upload over a time range, custom event
 * and network reports, a recovery template hook and shared common params. Most methods forward in
 * one line to AlogStats, the Analytics dispatcher, RecoveryManager or ParamStore, and the log
 * upload methods differ only in the tag string they pass.
 */
package app.core;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bytedance.apm.alog.IALogActiveUploadCallback;
import com.bytedance.apm.core.ActivityLifeObserver;
import com.monitor.cloudmessage.agent.ITemplateConsumer;

import java.util.Map;

import org.json.JSONObject;

public class ApmMonitor {
    public static String getDid() {
        // A missing header gives null; if device_id is absent, getString throws, the catch below
        // prints it and null is returned, so the aid fallback runs only when device_id is present
        // but empty.
        JSONObject header = ApiConfig.getHeader();
        if (header == null) {
            return null;
        }
        try {
            String deviceId = header.getString("device_id");
            if (!TextUtils.isEmpty(deviceId)) {
                return deviceId;
            }
            String appId = header.getString("aid");
            // Falls back to the reporter registered for this aid; with no such reporter the caller
            // gets an empty string, not null.
            if (!TextUtils.isEmpty(appId) && ApmReporter.getInstance(appId) != null) {
                return ApmReporter.getInstance(appId).getDid();
            }
            return "";
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void uploadApmPlusAlog(long beginTime, long endTime, IALogActiveUploadCallback callback) {
        AlogStats.activeUpload(beginTime, endTime, callback, "alog_apmplus");
    }

    public static void uploadApmAlog(long beginTime, long endTime, IALogActiveUploadCallback callback) {
        AlogStats.activeUpload(beginTime, endTime, callback, "apmplus");
    }

    public static void uploadAlog(long beginTime, long endTime) {
        AlogStats.activeUpload(beginTime, endTime, null, "alog");
    }

    public static void uploadAlogWithCallback(long beginTime, long endTime, IALogActiveUploadCallback callback) {
        AlogStats.activeUpload(beginTime, endTime, callback, "alog");
    }

    public static void reportEvent(String logType, Map<String, String> categoryMap, Map<String, Double> metricMap) {
        Analytics.instance.dispatcher.dispatch(new MonitorEvent(logType, categoryMap, metricMap, null));
    }

    public static void reportEventWithExtra(String logType, Map<String, String> categoryMap, Map<String, Double> metricMap, JSONObject extraMap) {
        Analytics.instance.dispatcher.dispatch(new MonitorEvent(logType, categoryMap, metricMap, extraMap));
    }

    public static void reportNetworkRecord(JSONObject networkRecord) {
        if (networkRecord != null) {
            // Missing fields default to 0 or an empty string through the opt getters, the fifth
            // argument is always empty, and the whole record is passed along too; a null record is
            // ignored.
            AlogStats.reportNetworkCall(networkRecord.optLong("duration"), networkRecord.optLong("timestamp"), networkRecord.optString("uri"), networkRecord.optString("ip"), "", networkRecord.optInt("status"), networkRecord);
        }
    }

    public static void setRecoveryTemplate(ITemplateConsumer consumer) {
        // Before RecoveryManager is initialized the consumer is only stored in its pending static
        // field, replacing any consumer stored there earlier.
        if (RecoveryManager.initialized) {
            RecoveryManager.getInstance().setTemplateConsumer(consumer);
        } else {
            RecoveryManager.pendingTemplateConsumer = consumer;
        }
    }

    public static void init(Application application) {
        ActivityLifeObserver.init(application);
    }

    public static void clearMonitorNetConfig() {
        try {
            // Overwrites the cached config with an empty string rather than removing the key,
            // commits synchronously and ignores any failure.
            PrefsFactory.getSharedPreferences(ApiConfig.context, "monitor_config").edit().putString("monitor_net_config", "").commit();
        } catch (Exception e) {
        }
    }

    public static void putCommonParam(@NonNull String key, @NonNull String value) {
        ParamStore.getInstance().commonParams.put(key, value);
    }

    public static void removeCommonParam(@NonNull String key, @Nullable String value) {
        if (value == null) {
            ParamStore.getInstance().commonParams.remove(key);
        } else {
            // The two-argument remove deletes the entry only while key still maps to value; a null
            // value removes the key whatever it maps to.
            ParamStore.getInstance().commonParams.remove(key, value);
        }
    }
}
