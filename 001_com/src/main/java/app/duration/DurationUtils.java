/*
 * Helpers shared by the duration tracking and upload code. They provide the clocks, action type
 * names, the signed upload JSON, the upload permission check and parsing of the server's reply.
 * They also convert per-hour millisecond totals into rounded-up seconds. The calculator measures
 * with uptime, and toSecondsJson turns its date-to-hour-to-milliseconds map into the sections
 * stored on a ReadSession.
 */
package app.duration;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 阅读时长工具类
 */
public class DurationUtils {
    public static final String TAG = "Duration";

    /**
     * 上传用阅读时长分部最大值
     */
    public static final int SECTION_LIMIT_MS = 5 * 60 * 1000;

    /**
     * 阅读action
     */
    public static final String TYPE_READ = "read";
    /**
     * 阅读action（carton）
     */
    public static final String TYPE_CARTON_READ = "carton_read";
    /**
     * 听书-TTS听书
     */
    public static final String TYPE_TTS = "TTS";
    /**
     * 听书
     */
    public static final String TYPE_LISTEN = "listen";
    /**
     * 听书（俱乐部）
     */
    public static final String TYPE_CLUB = "club";

    /**
     * 从开机时间开始的uptime
     *
     * @return long类型的毫秒
     */
    public static long uptime() {
        // Uptime does not advance during deep sleep, so time the device spends asleep is not
        // counted.
        return SystemClock.uptimeMillis();
    }

    /**
     * 当前服务器或本机毫秒数
     *
     * @return long类型的时间
     */
    public static long serverTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     * 将原始的毫秒数据map转换成JSON格式上传用的秒数据
     *
     * @param msSectionMap 毫秒数据map
     * @return 秒数据map
     */
    public static Map<String, JSONObject> toSecondsJson(
            Map<String, Map<String, Long>> msSectionMap) {
        Map<String, JSONObject> res = new HashMap<>();
        // Each outer key gets its own JSON object, and an empty input gives an empty map.
        if (msSectionMap.size() > 0) {
            for (String key : msSectionMap.keySet()) {
                Map<String, Long> msSection = msSectionMap.get(key);
                JSONObject secSection = new JSONObject();
                for (String sKey : msSection.keySet()) {
                    Long v = msSection.get(sKey);
                    long ms = v;
                    try {
                        // Values round up to whole seconds: 1500 ms gives 2, 1 ms gives 1, and
                        // 60000 ms gives 60.
                        secSection.put(sKey, (int) Math.ceil(1.0f * ms / 1000));
                    } catch (JSONException e) {
                        LOG.e(e);
                    }
                }
                res.put(key, secSection);
            }
        }
        return res;
    }

    /**
     * 创建上传用的json数据
     *
     * @param userName 用户名
     * @param durations 上传的数据
     * @return 上传用的json
     * @throws JSONException  Json异常
     */
    public static String buildUploadJson(String userName, JSONArray durations)
            throws JSONException {
        // Null or empty data returns null, which the uploader treats as nothing to send.
        if (durations == null || durations.length() == 0) {
            return null;
        }
        // The same timestamp goes into both the JSON and the signature, so the two always match.
        long ts = System.currentTimeMillis();
        JSONObject json = new JSONObject();
        json.put("data", durations);
        json.put("userName", userName);
        json.put("timestamp", ts);
        json.put("sign", buildSign(userName, ts));
        return json.toString();
    }

    /**
     * 构建签名
     *
     * @param userName  用户名
     * @param timeStamp 时间戳
     * @return 签名
     */
    public static String buildSign(String userName, long timeStamp) {
        Map<String, String> paramMap = new HashMap<>();
        paramMap.put("userName", userName);
        paramMap.put("channelId", Device.channel);
        paramMap.put("versionId", Device.APP_UPDATE_VERSION);
        paramMap.put("timestamp", String.valueOf(timeStamp));
        // The four parameters (user name, channel, app version, timestamp) are ordered by
        // Util.getSortedParamStr before hashing.
        String sortParamStr = Util.getSortedParamStr(paramMap);
        return Security.hash(sortParamStr);
    }

    /**
     * 可以上传的情况
     * a登录  || b（未登录 的新用户默认有可以上传的权限）
     *
     * @return 可以上传则返回true
     */
    public static boolean canUpload() {
        // True when logged in, or when the new-user flag is set; a flag that was never stored
        // counts as set.
        return PluginRely.isLoginSuccess()
                || SPHelperTemp.getInstance().getBoolean("key_is_new_user", true);
    }

    /**
     * 解析上传结果
     *
     * @param response 响应内容
     * @return true表示上传成功
     */
    public static boolean isUploadSuccess(String response) {
        if (TextUtils.isEmpty(response)) {
            return false;
        }
        // An empty, unparsable or code-less response leaves code at -1 and counts as failure; only
        // code 0 is success.
        int code = -1;
        try {
            JSONObject jsonObject = new JSONObject(response);
            code = jsonObject.getInt("code");
        } catch (JSONException e) {
            LOG.E("LOG", "Task Upload Response JSON Error");
        }
        boolean isSuccess = (code == 0);
        if (!isSuccess) {
            LOG.I("LOG", "Task Upload Response Code:" + code);
        }
        return isSuccess;
    }
}
