/*
 * Keeps a map, shared across threads, from collection id strings to row ids and mirrors it to a
 * JSON file in the app's private data directory. The constructor, run once through getInstance,
 * loads the file; each change made through add, remove or removeByValue rewrites the whole file
 * with saveAll. The file holds an array of objects with the id under "c" and the row id under "r".
 */
package com.torbedor.iReader.bookshelf.manager;

import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CollectionIdManager {


    //collectionId 保存json格式key
    public static final String KEY_COLLECTION_ID = "c";
    public static final String KEY_ROWID = "r";

    /**
     * volatile lets the double-checked locking in getInstance publish a fully constructed instance
     * to other threads.
     */
    private static volatile CollectionIdManager instance;
    public ConcurrentHashMap<String, Long> mBeans;
    /**
     * Scratch list used only inside the synchronized removeByValue and cleared at its end.
     */
    public ArrayList<String> mToBeDelKeys = new ArrayList<String>();


    private CollectionIdManager() {
        mBeans = new ConcurrentHashMap<String, Long>();

        // A null, empty or whitespace-only file leaves the map empty; a malformed entry stops
        // loading there but keeps the entries read before it.
        String json = FILE.readPathContent(getFilePath());
        if (json == null || TextUtils.isEmpty(json.trim())) {
            return;
        }

        JSONArray ary;
        try {
            ary = new JSONArray(json);
            int size = ary.length();
            for (int i = 0; i < size; i++) {
                JSONObject jsonObject = ary.getJSONObject(i);
                String key = jsonObject.optString(KEY_COLLECTION_ID);
                // optLong yields 0 when "r" is absent.
                long value = jsonObject.optLong(KEY_ROWID);
                mBeans.put(key, value);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public static CollectionIdManager getInstance() {
        if (instance == null) {
            synchronized (CollectionIdManager.class) {
                if (instance == null) {
                    instance = new CollectionIdManager();
                }
            }
        }
        return instance;
    }

    public void add(String key, long value) {
        // The file is written only when the key is new or its row id changed; adding ("x", 5)
        // twice saves once.
        Long beforValue = mBeans.put(key, value);
        if (beforValue == null || (value != beforValue)) {
            saveAll();
        }
    }

    public String getFilePath() {
        // Fixed file under the app's data directory, built from the package name.
        String path = "/data/data/" + PluginRely.getAppContext().getPackageName() + "/values/-1197378117";
        return path;
    }

    public Long getValue(String key) {
        return mBeans.get(key);
    }

    public boolean hasKey(String key) {
        // An empty key returns false without a map lookup.
        if (TextUtils.isEmpty(key) || mBeans == null || mBeans.size() == 0)
            return false;
        return mBeans.containsKey(key);
    }

    public void remove(String key) {
        if (key == null) {
            return;
        }
        // Saves only when a mapping actually existed.
        Long value = mBeans.remove(key);
        if (value != null) {
            saveAll();
        }
    }

    public synchronized void removeByValue(long value) {
        // Matching keys are gathered first and removed afterwards, so several ids sharing one row
        // id are all dropped and the file is written once.
        Set<String> keyList = mBeans.keySet();
        Iterator<String> iteratorKey = keyList.iterator();
        while (iteratorKey.hasNext()) {
            String key = iteratorKey.next();
            Long rowId = mBeans.get(key);
            if (rowId != null && (rowId == value)) {
                mToBeDelKeys.add(key);
            }
        }


        if (mToBeDelKeys.size() > 0) {
            Iterator<String> iteratorTemp = mToBeDelKeys.iterator();
            while (iteratorTemp.hasNext()) {
                String key = iteratorTemp.next();
                mBeans.remove(key);
            }
            saveAll();
        }
        mToBeDelKeys.clear();
    }

    public void saveAll() {

        JSONArray jsonArray = new JSONArray();

        // Iterates the concurrent map directly, so each call serializes every entry present during
        // iteration and replaces the whole file.
        for (Map.Entry<String, Long> entry : mBeans.entrySet()) {
            String key = entry.getKey();
            Long value = entry.getValue();
            JSONObject obj = new JSONObject();
            try {
                obj.put(KEY_COLLECTION_ID, key);
                obj.put(KEY_ROWID, value);
            } catch (JSONException e) {
                LOG.e(e);
            }
            jsonArray.put(obj);
        }
        FILE.writePathContent(getFilePath(), jsonArray.toString());
    }
}
