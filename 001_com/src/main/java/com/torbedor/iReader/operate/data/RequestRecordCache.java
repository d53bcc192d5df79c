/*
 * Keeps request records in memory keyed by file name, loaded from a JSON array file when
 * constructed. Adding a new record rewrites the whole file. Each save first drops expired records
 * and deletes their cached files. isRecordExpired and clear change only the in-memory map, so
 * their effect reaches the file at the next save.
 */
package com.torbedor.iReader.operate.data;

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

import app.core.CacheFiles;
import app.core.ReadingPendantPaths;

public class RequestRecordCache {
    public static final String TAG = "readingPendant";

    /**
     * Keyed by fileName; if the file has duplicate names, the later entry wins.
     */
    private Map<String, RequestRecord> records;

    public RequestRecordCache() {
        records = getDataFromFile();
    }

    /**
     * The written array replaces the old file contents, so an empty map writes an empty array.
     */
    private synchronized void saveToFile() {
        JSONArray array = new JSONArray();
        if (records != null && records.size() > 0) {
            Iterator<Map.Entry<String, RequestRecord>> it = records.entrySet().iterator();
            while (it.hasNext()) {
                RequestRecord info = it.next().getValue();
                if (info.isExpired()) {
                    CacheFiles.deleteCacheFile(info.fileName);
                    it.remove();
                    continue;
                }
                JSONObject jsonObject = info.toJson();
                if (jsonObject != null) {
                    array.put(jsonObject);
                }
            }
        }

        String json = array.toString();
        String path = ReadingPendantPaths.getRequestRecordFilePath();
        if (!new File(path).exists()) {
            // Creates the missing directories and file before the write.
            FILE.createDirWithFile(path);
        }
        LOG.I(TAG, "R_saveDataToFile:" + json);
        FILE.writeFile(json.getBytes(), path);
    }

    /**
     * An empty or unreadable file yields an empty map. If parsing fails, the error is logged and
     * an empty map is returned.
     */
    private synchronized Map<String, RequestRecord> getDataFromFile() {
        Map<String, RequestRecord> result = new HashMap<>();
        String path = ReadingPendantPaths.getRequestRecordFilePath();
        String data = FILE.read(path);
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONArray array = new JSONArray(data);
                for (int i = 0; i < array.length(); i++) {
                    RequestRecord info = RequestRecord.fromJson(array.optJSONObject(i));
                    if (info != null) {
                        result.put(info.fileName, info);
                    }
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        return result;
    }

    public boolean isRecordExpired(String key) {
        // An unknown key counts as expired, so the caller treats it as needing a fresh request.
        boolean isExpired = true;
        RequestRecord record = records.get(key);
        if (record != null) {
            isExpired = record.isExpired();
            if (isExpired) {
                // The removal is not saved until the next add triggers a save.
                records.remove(key);
            }

        }
        return isExpired;
    }

    public void clear() {
        if (records != null) {
            records.clear();
        }
    }

    /**
     * 添加记录并保存到文件，保存时清除过期记录
     */
    public void add(RequestRecord info) {

        // An existing name is not replaced, so its old request time stays until isRecordExpired
        // removes it and a later add stores a fresh one.
        if (info != null && !records.containsKey(info.fileName)) {
            records.put(info.fileName, info);
            saveToFile();
        }
    }
}
