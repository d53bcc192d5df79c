/*
 * Persists a per-key list of activities as one JSON array file located by
 * PendantPaths.getPendantPath, and reads back only entries that parse and have not ended. Saving a
 * null or empty list deletes the file instead of writing an empty array.
 */
package app.pendant;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PendantCache {

    public static List<PendantActivity> loadActivities(String bookId) {
        String dataCache = FILE.read(PendantPaths.getPendantPath(bookId));

        List<PendantActivity> activities = new ArrayList();

        // A missing or empty file yields an empty list. A malformed array is logged, and the
        // entries added before the failing element are still returned.
        if (!TextUtils.isEmpty(dataCache)) {
            try {
                JSONArray jsonArray = new JSONArray(dataCache);

                for (int i = 0; i < jsonArray.length(); i++) {
                    PendantActivity data = PendantActivity.fromJson(jsonArray.getJSONObject(i));
                    if (data != null && !data.isEnded()) {
                        activities.add(data);
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return activities;
    }

    /**
     * saveActivities and deleteCache share the class lock, so a write and a delete never
     * interleave. loadActivities does not take that lock.
     */
    public synchronized static void deleteCache(String bookId) {
        FILE.delete(PendantPaths.getPendantPath(bookId));
    }

    public synchronized static void saveActivities(List<PendantActivity> activities, String key) {
        if (activities == null || activities.isEmpty()) {
            deleteCache(key);
            return;
        }

        final String path = PendantPaths.getPendantPath(key);
        FILE.createDirWithFile(path);

        JSONArray list = new JSONArray();
        for (int i = 0; i < activities.size(); i++) {
            PendantActivity data = activities.get(i);
            JSONObject json = data.toJson();
            if (json != null) {
                list.put(json);
            }
        }
        String result = list.toString();
        FILE.writeFile(result.getBytes(), path);
    }
}
