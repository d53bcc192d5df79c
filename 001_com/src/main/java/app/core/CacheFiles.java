package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The reading-pendant cache files (one JSON array of ReadingPendantInfo per cache key, under ReadingPendantPaths). */
public class CacheFiles {

    /** Never null: a missing file gives an empty list; expired or id-less entries are skipped. */
    public static List<ReadingPendantInfo> loadPendants(String key) {
        List<ReadingPendantInfo> pendants = new ArrayList<ReadingPendantInfo>();
        String dataCache = FILE.read(ReadingPendantPaths.getFilePath(key));
        if (!TextUtils.isEmpty(dataCache)) {
            try {
                JSONArray jsonArray = new JSONArray(dataCache);
                for (int i = 0; i < jsonArray.length(); i++) {
                    ReadingPendantInfo info = ReadingPendantInfo.fromJson(jsonArray.getJSONObject(i));
                    if (info != null && !info.isExpired()) {
                        pendants.add(info);
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return pendants;
    }

    /** A null or empty list deletes the file. */
    public synchronized static void savePendants(List<ReadingPendantInfo> pendants, String key) {
        if (pendants == null || pendants.isEmpty()) {
            deleteCacheFile(key);
            return;
        }
        String path = ReadingPendantPaths.getFilePath(key);
        FILE.createDirWithFile(path);
        JSONArray list = new JSONArray();
        for (ReadingPendantInfo info : pendants) {
            JSONObject json = info.toJson();
            if (json != null) {
                list.put(json);
            }
        }
        FILE.writeFile(list.toString().getBytes(), path);
    }

    public synchronized static void deleteCacheFile(String key) {
        FILE.delete(ReadingPendantPaths.getFilePath(key));
    }
}
