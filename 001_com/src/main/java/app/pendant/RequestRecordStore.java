/*
 * Keeps an in-memory map of request records keyed by file name, loaded from the record file when
 * the store is built and written back as a JSON array. Adding a new name triggers a save. The save
 * also prunes expired records and deletes their pendant cache. shouldRequest reports that a name
 * needs fetching when it is unknown or its record has expired.
 */
package app.pendant;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestRecordStore {

    public static final String TAG = "readingPendant";
    /**
     * Loaded during field initialization. A missing, empty or unparsable file yields an empty map.
     */
    public Map<String, RequestRecord> records = loadRecords();

    private synchronized Map<String, RequestRecord> loadRecords() {
        Map<String, RequestRecord> map = new HashMap<>();
        String json = FILE.read(PendantPaths.getRecordFile());
        if (!TextUtils.isEmpty(json)) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); i++) {
                    RequestRecord record = RequestRecord.fromJson(jsonArray.optJSONObject(i));
                    if (record != null) {
                        // If the array holds a file name twice, the later entry wins.
                        map.put(record.fileName, record);
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return map;
    }

    private synchronized void saveRecords() {
        JSONArray jsonArray = new JSONArray();
        if (records != null && records.size() > 0) {
            Iterator<Map.Entry<String, RequestRecord>> iterator = records.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, RequestRecord> entry = iterator.next();
                RequestRecord record = entry.getValue();
                // Expired entries are removed through the iterator, which avoids modifying the map
                // while iterating, and their cached file is deleted along with them.
                if (record.isExpired()) {
                    PendantCache.deleteCache(record.fileName);
                    iterator.remove();
                } else {
                    JSONObject jsonObject = record.toJson();
                    if (jsonObject != null) {
                        jsonArray.put(jsonObject);
                    }
                }
            }
        }
        String json = jsonArray.toString();


        String recordFile = PendantPaths.getRecordFile();
        // Creates the file and its parent directories before the first write.
        if (!new File(recordFile).exists()) {
            FILE.createDirWithFile(recordFile);
        }
        LOG.I(TAG, "R_saveDataToFile:" + json);
        FILE.writeFile(json.getBytes(), recordFile);
    }

    public void add(RequestRecord record) {
        // An existing name is not replaced, so its original requestTime keeps counting, and no
        // save happens.
        if (record != null && !records.containsKey(record.fileName)) {
            records.put(record.fileName, record);
            saveRecords();
        }
    }

    public void clear() {
        if (records != null) {
            // Clears memory only; the file keeps its contents until the next save.
            records.clear();
        }
    }

    public boolean shouldRequest(String name) {
        RequestRecord record = records.get(name);
        if (record == null) {
            return true;
        }
        boolean isExpired = record.isExpired();
        if (isExpired) {
            // The expired entry leaves memory but stays in the file, and its cache is not deleted
            // here.
            records.remove(name);
        }
        return isExpired;
    }
}
