/*
 * Helpers for reading-time reporting: signing and building the upload body, judging the server
 * reply, deciding when a running span must be saved, and turning accumulated milliseconds into
 * whole seconds. Two clocks are used. SystemClock uptime measures spans, and server-or-phone time
 * labels the hour in GMT+8.
 */
package com.torbedor.iReader.duration;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DurationUtil {

    public static final String TAG = "Duration";
    //读书
    public static final String TYPE_READ = "read";
    //听听
    public static final String TYPE_LISTEN = "listen";

    public static final String TYPE_CARTON_READ = "carton_read";

    public static final String TYPE_CLUB = "club";

    public static final String TYPE_TTS = "TTS";


    /**
     * Signs the user name, channel, app version and timestamp. The map is first turned into a
     * sorted parameter string, so the order of keys does not change the hash. buildUploadJson
     * passes the same millis it puts in the body.
     */
    public static String buildSign(String userName, long currentTime) {
        Map<String, String> map = new HashMap<String, String>();// 构造签名需要的信息
        //添加用户名和渠道号参数
        map.put("userName", userName);
        map.put("channelId", Device.channel);
        //添加版本号参数
        map.put("versionId", Device.APP_UPDATE_VERSION);
        //添加时间戳
        map.put("timestamp", String.valueOf(currentTime));
        //对参数进行签名
        String sign = Security.hash(Util.getSortedParamStr(map));
        return sign;
    }

    public static boolean canReport() {
        // True for a logged-in user, or when the stored new-user flag is set; a missing flag
        // counts as true.
        return PluginRely.isLoginSuccess() || SPHelperTemp.getInstance().getBoolean("key_is_new_user", true);
    }

    /**
     * Compares only hour-of-day strings, so the same hour on another day counts as unchanged.
     */
    public static boolean isHourChanged(String currentHour) {
        String now = getCurrentHour();
        return !now.equals(currentHour);
    }

    /**
     * Returns null, not an empty string, when there is nothing to send.
     */
    public static String buildUploadJson(String userName, JSONArray data) throws JSONException {
        if (data == null || data.length() == 0) {
            return null;
        }

        long currentTimeMillis = System.currentTimeMillis();
        JSONObject jsonObjectParam = new JSONObject();
        jsonObjectParam.put("data", data);
        jsonObjectParam.put("userName", userName);
        jsonObjectParam.put("timestamp", currentTimeMillis);
        jsonObjectParam.put("sign", buildSign(userName, currentTimeMillis));
        return jsonObjectParam.toString();
    }


    /**
     * 300 × 1000 = 300000 ms.
     */
    public static final int UPLOAD_INTERVAL_MS = 300 * 1000;

    /**
     * 任务结果上报成功
     */
    public static boolean isUploadSuccess(String response) {
        // An empty reply, unparsable JSON or a missing code all leave code at -1 and give false.
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        int code = -1;
        boolean isSuccess = false;
        try {
            JSONObject responseJsonObject = new JSONObject(response);
            code = responseJsonObject.getInt("code");
        } catch (JSONException e) {
            LOG.E("LOG", "Task Upload Response JSON Error");
        }
        isSuccess = (code == 0);
        if (!isSuccess) {
            LOG.I("LOG", "Task Upload Response Code:" + code);
        }
        return isSuccess;
    }

    /**
     * Uptime in milliseconds does not count deep sleep and is unaffected by changes to the wall
     * clock, so spans are measured with it.
     */
    public static long getCpuMills() {
        return SystemClock.uptimeMillis();
    }

    /**
     * A span that started (cpu millis) at least UPLOAD_INTERVAL_MS ago is flushed, since one span
     * counts at most five minutes.
     */
    public static boolean shouldSave(long startTime) {
        // A start time of 0 or below means no span is running, so it never triggers a save.
        return startTime > 0 && getCpuMills() - startTime >= UPLOAD_INTERVAL_MS;
    }

    public static long getCurrent() {
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     * Turns key → inner key → milliseconds into key → JSON of inner key → seconds, rounding up, so
     * 1500 ms becomes 2 and 1 ms becomes 1. The division is done in float.
     */
    public static Map<String, JSONObject> buildFinalDurationJsons(Map<String, Map<String, Long>> durationMap) {
        Map<String, JSONObject> finalDurationMap = new HashMap<>();
        if (durationMap.size() <= 0) {
            return finalDurationMap;
        }
        Set<String> durationKeys = durationMap.keySet();
        for (String key : durationKeys) {
            Map<String, Long> durationResMap = durationMap.get(key);
            JSONObject jsonObject = new JSONObject();
            Set<String> keys = durationResMap.keySet();
            for (String key1 : keys) {
                Long duration = durationResMap.get(key1);
                try {
                    jsonObject.put(key1, (int) Math.ceil(duration * 1.0f / 1000));
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            finalDurationMap.put(key, jsonObject);
        }
        return finalDurationMap;
    }

    public static String getCurrentHour() {
        // Hour of day, 0–23, in the fixed GMT+8 zone whatever the device zone is.
        Calendar instance = Calendar.getInstance(TimeZone.getTimeZone("GMT+8"));
        instance.setTimeInMillis(getCurrent());
        return String.valueOf(instance.get(Calendar.HOUR_OF_DAY));
    }

}
