/*
 * Records that one activity was shown under a file key, stored as fileName + "_" + recordId. It
 * carries the activity's end time so that the record can expire together with the activity.
 * fromJson and toJson round-trip the three fields through the shared show-record file.
 */
package app.pendant;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 挂件中展示记录实体类
 */
public class ShowRecord {

    public static final String FILE_NAME_KEY = "fileName";
    public static final String ID_KEY = "id";
    public static final String END_TIME_KEY = "end_time";
    public String fileName;
    public long recordId;
    public long endTime;

    public ShowRecord() {

    }

    /**
     * Example: fileName "k" and recordId 42 give "k_42", and ShowRecordStore uses this string as
     * its map key.
     */
    public static String buildKey(String fileName, Long recordId) {
        return fileName + "_" + recordId;
    }

    public static ShowRecord fromJson(JSONObject json) {
        if (json != null) {
            ShowRecord data = new ShowRecord();
            data.fileName = json.optString(FILE_NAME_KEY);
            // A missing id falls back to -1, which rejects the whole record.
            data.recordId = json.optLong(ID_KEY, -1);
            data.endTime = json.optLong(END_TIME_KEY);
            if (data.recordId == -1) {
                return null;
            }
            return data;
        }

        return null;
    }

    public String getKey() {
        return buildKey(fileName, recordId);
    }

    /**
     * 是否过期
     *
     */
    public boolean isExpired() {
        // Uses the same clock rule as PendantActivity.isEnded, so a record expires exactly when an
        // activity with the same endTime ends.
        return Util.getServerTimeOrPhoneTime() >= Util.convertTimeStampSecToMsec(endTime);
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(FILE_NAME_KEY, fileName);
            json.put(ID_KEY, recordId);
            json.put(END_TIME_KEY, endTime);
        } catch (JSONException e) {
            LOG.e(e);
            json = null;
        }
        return json;
    }

    public ShowRecord(String fileName, long recordId, long endTime) {
        this.fileName = fileName;
        this.recordId = recordId;
        this.endTime = endTime;
    }
}
