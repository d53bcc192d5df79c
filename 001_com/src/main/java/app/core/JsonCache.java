/*
 * Lazily created singleton that holds JSONObjects by key in a concurrent map. getJson hands out a
 * copy of a cached object, or a new empty one. Keys added to or removed from the copy leave the
 * cached entry unchanged, but nested objects and arrays are still shared because the copy is
 * shallow.
 */
package app.core;

import androidx.annotation.NonNull;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class JsonCache {
    public volatile static JsonCache instance;
    /**
     * The field is volatile, so the double-checked lock publishes the fully built instance to
     * other threads.
     */
    public static JsonCache getInstance() {
        if (instance == null) {
            synchronized (JsonCache.class) {
                if (instance == null) {
                    instance = new JsonCache();
                }
            }
        }
        return instance;
    }
    public ConcurrentHashMap<String, JSONObject> cache = new ConcurrentHashMap<>();

    public String getAppId() {
        ForegroundTracker tracker = ServiceRegistry.getService(ForegroundTracker.class);
        // Returns an empty string when no ForegroundTracker is registered.
        return tracker == null ? "" : tracker.getAppId();
    }

    /**
     * Never returns null: a missing key, or an object whose keys iterator is null, gives a new
     * empty object. If building the copy throws, the cached object itself is returned.
     */
    @NonNull
    public JSONObject getJson(String ein) {
        JSONObject jObj = cache.get(ein);
        if (jObj != null) {
            LinkedList<String> strList = new LinkedList<>();
            Iterator<String> keys = jObj.keys();
            if (keys != null) {
                while (keys.hasNext()) {
                    strList.add(keys.next());
                }
                try {
                    jObj = new JSONObject(jObj, strList.toArray(new String[0]));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                jObj = null;
            }
        }
        return jObj == null ? new JSONObject() : jObj;
    }

}
