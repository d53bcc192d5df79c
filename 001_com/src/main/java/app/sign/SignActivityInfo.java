/*
 * Parses a sign activity response into an activity id, a jump url, a reading time and a total
 * time.
 */
package app.sign;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class SignActivityInfo {

    public String activityId; // 活动id
    /**
     * Stays -1 when the response gives no totalTime.
     */
    public int totalTime = -1;
    public int readingTime = 0;
    public String jumpUrl; // 跳转url

    public SignActivityInfo() {

    }

    public static SignActivityInfo parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            SignActivityInfo data = new SignActivityInfo();
            JSONObject ret = new JSONObject(json);
            int code = ret.getInt("code");
            JSONObject body = ret.optJSONObject("body");
            // Only a zero code with a body holding a non-null activityId produces a result. Any
            // other response, including a missing code or bad JSON, returns null.
            if (code == 0 && body != null && !body.isNull("activityId")) {
                data.activityId = body.optString("activityId");
                data.jumpUrl = body.optString("jumpUrl");
                data.readingTime = body.optInt("readingTime", 0);
                data.totalTime = body.optInt("totalTime", -1);
                return data;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }
}
