/*
 * Holds one request record, made of a file name and the time in seconds it was requested. The
 * record converts to and from JSON for persistence and checks its age against a lifetime shared by
 * all records.
 */
package app.pendant;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestRecord {
    public static final String TAG = "readingPendant";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_REQUEST_TIME = "requestTime";
    /**
     * Lifetime in seconds, read once from SPHelper when the class loads, with a default of 28800
     * (eight hours).
     */
    public static long CACHE_TIME = SPHelper.getInstance().getLong("request_record_cache_time", 3600 * 8);
    public String fileName;
    public long requestTime;

    public RequestRecord(String fileName) {
        this.fileName = fileName;
        // The record is stamped with the current time in seconds, so its expiry counts from
        // creation.
        this.requestTime = Util.currentTimeSecond();
    }

    public RequestRecord() {
    }

    public static RequestRecord fromJson(JSONObject jsonObject) {
        if (jsonObject != null) {
            RequestRecord record = new RequestRecord();
            record.fileName = jsonObject.optString(KEY_FILE_NAME);
            // Missing fields give an empty file name and a requestTime of 0.
            record.requestTime = jsonObject.optLong(KEY_REQUEST_TIME);
            return record;
        }
        return null;
    }

    public boolean isExpired() {
        long currentTime = Util.currentTimeSecond();
        long elapseTime = currentTime - requestTime;
        // The bound is inclusive: with a lifetime of 28800, a record aged exactly 28800 seconds is
        // already expired.
        return elapseTime >= CACHE_TIME;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(KEY_FILE_NAME, fileName);
            jsonObject.put(KEY_REQUEST_TIME, requestTime);
            return jsonObject;
        } catch (JSONException e) {
            LOG.e(e);
        }
        // Returns null when put fails, and callers must skip that result.
        return null;
    }
}
