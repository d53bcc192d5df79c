/*
 * Parses a read-time activity response into a plain record. It returns null for empty input, a
 * nonzero code, a missing body or activityId, or any parse error.
 */
package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class ReadTimeActivityInfo {
    public String activityId;
    public String jumpUrl;
    public int readingTime = 0;
    public int totalTime = -1;

    public static ReadTimeActivityInfo parse(String json) {
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            ReadTimeActivityInfo result = new ReadTimeActivityInfo();
            // {
            //    "code": 0,
            //    "body": {
            //        "activityId": "1",
            //        "jumpUrl": "https://h5/jump/url",
            //        "readingTime":"阅读时长"
            //        "totalTime": "总阅读时长"
            //    }
            //}
            JSONObject object = new JSONObject(json);
            // getInt throws when code is absent or not numeric, and the catch below turns that
            // into a null result.
            int code = object.getInt("code");
            JSONObject body = object.optJSONObject("body");
            if (code != 0 || body == null || body.isNull("activityId")) {
                return null;
            }
            result.activityId = body.optString("activityId");
            result.jumpUrl = body.optString("jumpUrl");
            result.readingTime = body.optInt("readingTime", 0);
            // Absent values fall back to the field defaults: readingTime 0 and totalTime -1.
            result.totalTime = body.optInt("totalTime", -1);
            return result;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }
}
