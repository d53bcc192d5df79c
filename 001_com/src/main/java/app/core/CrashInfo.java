/*
 * Record of one crash report, holding error, user, channel, client, device and version details as
 * strings. toJson turns it into a JSONObject.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class CrashInfo {
    public String id;
    //错误原因
    public String errorMsg;
    //用户ID
    public String userId;
    //渠道
    public String channelId;
    //客户版本号
    public String clientVersion;
    //客户端来源
    public String clientSource;
    public String screenInsh;
    public String lcdType;
    //安卓系统版本
    public String systemVersion;
    //手机型号
    public String phoneModel;
    //其他信息
    public String otherMsg;
    //包名
    public String packageName;
    //版本名
    public String versionName;
    //版本号
    public String versionCode;
    //发生的崩溃时间
    public String crashTime;
    //手机ROM
    public String romName;

    /**
     * Builds a new JSONObject on each call; a null field is not written, since org.json's put
     * removes a key given a null value. The system version goes under the key systemVerison
     * exactly as spelled. Any exception is logged and null is returned, so callers must
     * null-check.
     */
    public JSONObject toJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("id", id);
            json.put("errorMsg", errorMsg);
            json.put("clientVersion", clientVersion);
            json.put("systemVerison", systemVersion);
            json.put("phoneModel", phoneModel);
            json.put("otherMsg", otherMsg);
            json.put("packageName", packageName);
            json.put("versionName", versionName);
            json.put("versionCode", versionCode);
            json.put("crashTime", crashTime);
            json.put("romName", romName);
            json.put("otherMsg", otherMsg);
            json.put("clientSource", clientSource);
            json.put("channelId", channelId);
            json.put("lcdType", lcdType);
            json.put("screenInsh", screenInsh);
            json.put("userId", userId);
        } catch (Exception e) {
            LOG.e(e);
            json = null;
        }
        return json;
    }
}
