/*
 * Remembers which reading-pendant activities were shown in which book, keyed by
 * ShowRecord.buildKey(bookId, id), and mirrors that map to a JSON array file. The constructor
 * loads the file into memory. saveShown adds or refreshes records and rewrites the file only when
 * something changed, and saveToFile drops expired records before writing. isShown answers from
 * memory alone, and clear() empties memory without touching the file.
 */
package app.core;

import app.pendant.ShowRecord;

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

public class ReadingPendantStore {

    public static final String TAG = "readingPendant";

    /**
     * Map from record key to record, filled in the constructor from the file; getDataFromFile
     * returns a new map on every path, so this is not null after construction.
     */
    private Map<String, ShowRecord> shown;

    public ReadingPendantStore() {
        shown = getDataFromFile();
    }

    public void clear() {
        if (shown != null) {
            shown.clear();
        }
    }

    /**
     * The parameter shadows the field, so this.shown is the stored map and shown is the caller's
     * map keyed by activity id.
     */
    public synchronized void saveShown(String bookId, Map<Long, ReadingPendantInfo> shown) {
        if (shown == null || shown.size() <= 0) {
            return;
        }

        boolean changed = false;
        for (Map.Entry<Long, ReadingPendantInfo> entry : shown.entrySet()) {

            ReadingPendantInfo info = entry.getValue();
            String key = ShowRecord.buildKey(bookId, info.id);

            ShowRecord record = this.shown.get(key);
            // A record is written when it is absent or when its endTime differs, e.g. an activity
            // run again with a new end time replaces the old record under the same key.
            if (record == null || record.endTime != info.endTime) {
                ShowRecord add = new ShowRecord(bookId, info.id, info.endTime);
                LOG.I(TAG, "showed" + add.getKey());
                this.shown.put(add.getKey(), add);
                changed = true;
            }
        }

        if (changed) {
            saveToFile();
        }
    }

    public synchronized void removeShown(String bookId, List<ReadingPendantInfo> shown) {
        if (shown == null || shown.size() <= 0) {
            return;
        }
        boolean changed = false;
        for (int i = 0; i < shown.size(); i++) {
            String key = ShowRecord.buildKey(bookId, shown.get(i).id);
            ShowRecord record = this.shown.remove(key);
            if (!changed && record != null) {
                changed = true;
            }
            if (changed) {
                saveToFile();
            }
        }
    }

    private synchronized void saveToFile() {
        JSONArray array = new JSONArray();
        if (this.shown != null && this.shown.size() > 0) {
            Iterator<Map.Entry<String, ShowRecord>> it = this.shown.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, ShowRecord> entry = it.next();
                ShowRecord record = entry.getValue();
                // Expired records are removed from memory as well as left out of the file, so
                // isShown turns false for them after the next save.
                if (record.isExpired()) {
                    it.remove();
                } else {
                    JSONObject obj = record.toJson();
                    if (obj != null) {
                        array.put(obj);
                    }
                }
            }
        }
        String text = array.toString();
        String path = ReadingPendantPaths.getShowedDataFilePath();
        File file = new File(path);
        if (!file.exists()) {
            FILE.createDirWithFile(path);
        }
        LOG.I(TAG, "saveDataToFile:" + text);
        FILE.writeFile(text.getBytes(), path);
    }

    private Map<String, ShowRecord> getDataFromFile() {
        Map<String, ShowRecord> showed = new HashMap<>();
        String path = ReadingPendantPaths.getShowedDataFilePath();
        String data = FILE.read(path);
        // A missing or empty file gives an empty map; on malformed JSON the error is logged and
        // the records parsed before it are kept.
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    ShowRecord record = ShowRecord.fromJson(obj);
                    // Entries for which ShowRecord.fromJson returns null are skipped.
                    if (record != null) {
                        showed.put(record.getKey(), record);
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return showed;
    }

    /**
     * Only the in-memory map is consulted, so a record counts as shown until a save prunes it as
     * expired.
     */
    public boolean isShown(String bookId, long activityId) {
        String key = ShowRecord.buildKey(bookId, activityId);
        return this.shown.containsKey(key);
    }
}
