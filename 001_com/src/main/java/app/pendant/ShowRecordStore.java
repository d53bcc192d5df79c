/*
 * Keeps the show records of all keys in one JSON array file at PendantPaths.getShowedFile, loaded
 * into a map once by the constructor. markShown and removeRecords change the map and rewrite the
 * whole file when something changed, and each rewrite also prunes expired records from memory and
 * disk. isShown answers from memory only, and clear empties memory without touching the file.
 */
package app.pendant;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowRecordStore {

    public static final String TAG = "readingPendant";
    /**
     * Maps ShowRecord.buildKey(fileName, id) to its record. A later record with the same key
     * replaces the earlier one, both on load and when marking.
     */
    public Map<String, ShowRecord> records;

    public ShowRecordStore() {
        records = loadRecords();
    }

    private Map<String, ShowRecord> loadRecords() {
        Map<String, ShowRecord> map = new HashMap<>();
        final String dataCache = FILE.read(PendantPaths.getShowedFile());
        // An absent or empty file gives an empty map, and a parse error keeps the records read
        // before it.
        if (!TextUtils.isEmpty(dataCache)) {
            try {
                JSONArray jsonArray = new JSONArray(dataCache);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ShowRecord data = ShowRecord.fromJson(jsonArray.getJSONObject(i));
                    if (data != null) {
                        map.put(data.getKey(), data);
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
            Iterator<Map.Entry<String, ShowRecord>> iterator = records.entrySet().iterator();
            while (iterator.hasNext()) {
                ShowRecord data = iterator.next().getValue();
                // Expired records are removed from memory here as well, so saving is where they
                // are pruned.
                if (data.isExpired()) {
                    iterator.remove();
                    continue;
                }
                JSONObject json = data.toJson();
                if (json != null) {
                    jsonArray.put(json);
                }
            }
        }
        // Always written, even as an empty array once every record has expired.
        String content = jsonArray.toString();
        String fileName = PendantPaths.getShowedFile();
        File file = new File(fileName);
        if (!file.exists()) {
            FILE.createDirWithFile(fileName);
        }
        LOG.I(TAG, "saveDataToFile:" + content);
        FILE.writeFile(content.getBytes(), fileName);
    }

    /**
     * 标记展示记录
     *
     */
    public synchronized void markShown(String fileName, Map<Long, PendantActivity> map) {
        if (map == null || map.size() <= 0) return;

        boolean changed = false;
        for (Map.Entry<Long, PendantActivity> entry : map.entrySet()) {
            PendantActivity activity = entry.getValue();
            final String key = ShowRecord.buildKey(fileName, activity.activityId);
            ShowRecord data = records.get(key);
            // A new record is written when none exists or the activity's end time changed, so an
            // extended activity keeps its shown state with the new expiry.
            if (data == null || data.endTime != activity.endTime) {
                ShowRecord data2 = new ShowRecord(fileName, activity.activityId, activity.endTime);
                LOG.I(TAG, "showed" + data2.getKey());
                records.put(data2.getKey(), data2);
                if (!changed) {
                    changed = true;
                }
            }
        }
        if (changed) {
            saveRecords();
        }
    }

    /**
     * Clears the in-memory map only. The records stay on disk and return when a new store loads
     * them.
     */
    public void clear() {
        if (records != null) {
            records.clear();
        }
    }

    public boolean isShown(String fileName, long activityId) {
        final String key = ShowRecord.buildKey(fileName, activityId);
        // Matches only the exact fileName and id, with no expiry check, so an expired record still
        // counts until the next save prunes it.
        return records.containsKey(key);
    }

    /**
     * 移除展示记录
     *
     */
    public synchronized void removeRecords(String fileName, List<PendantActivity> list) {
        if (list == null || list.size() <= 0) return;
        boolean changed = false;
        for (int i = 0; i < list.size(); i++) {
            PendantActivity activity = list.get(i);
            final String key = ShowRecord.buildKey(fileName, activity.activityId);
            ShowRecord data = records.remove(key);
            // Tracks whether any key was present. Ids that were never marked are ignored.
            if (!changed && data != null) {
                changed = true;
            }
            if (changed) {
                saveRecords();
            }
        }
    }
}
