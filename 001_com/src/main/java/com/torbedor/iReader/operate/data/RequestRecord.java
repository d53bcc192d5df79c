/*
 * Holds one request record, a file name plus the epoch second it was requested, and converts it to
 * and from a JSON object keyed by the two name constants. Expiry compares the elapsed seconds
 * against a cache duration that all records share.
 */
package com.torbedor.iReader.operate.data;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

class RequestRecord {
    public static final String TAG = "readingPendant";
    public String fileName;
    public long requestTime;

    public static final String REQUEST_TIME_KEY = "requestTime";
    public static final String FILE_NAME_KEY = "fileName";
    /**
     * Read from preferences once, when the class loads; the default is 8*60*60 = 28800 seconds.
     */
    public static long cacheTime = SPHelper.getInstance().getLong("request_record_cache_time", 8 * 60 * 60);

    public RequestRecord() {
    }

    /**
     * Returns null only for a null object; missing keys give an empty name and a request time of
     * 0, so such a record counts as expired.
     */
    public static RequestRecord fromJson(JSONObject jsonObject) {
        RequestRecord info = null;
        if (jsonObject != null) {
            info = new RequestRecord();
            info.fileName = jsonObject.optString(FILE_NAME_KEY);
            info.requestTime = jsonObject.optLong(REQUEST_TIME_KEY);
        }
        return info;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(FILE_NAME_KEY, fileName);
            jsonObject.put(REQUEST_TIME_KEY, requestTime);
        } catch (JSONException e) {
            LOG.e(e);
            // A null result tells callers to skip this record.
            jsonObject = null;
        }
        return jsonObject;
    }

    /**
     * The boundary is inclusive: with requestTime 1000 and cacheTime 28800, the record is expired
     * from second 29800 on.
     */
    public boolean isExpired() {
        long currentTime = Util.currentTimeSecond();
        // 调试信息，拼接后未输出
        new StringBuilder().append("isExpire:currentTime:").append(currentTime).append(",mRequestTime:")
                .append(requestTime).append(",CACHE_TIME:").append(cacheTime).append(",isExpire:")
                .append(currentTime - requestTime >= cacheTime);
        return currentTime - requestTime >= cacheTime;
    }

    /**
     * Stamps the record with the current second, which starts its cache period.
     */
    public RequestRecord(String fileName) {
        this.fileName = fileName;
        this.requestTime = Util.currentTimeSecond();
    }
}
