/*
 * Lazily created process-wide store of string key-value parameters in a concurrent map, which
 * toJson copies into a fresh JSONObject.
 */
package app.core;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.json.JSONException;
import org.json.JSONObject;

public class ParamStore {

    /**
     * volatile lets the double-checked locking in getInstance publish a fully built instance to
     * other threads.
     */
    public volatile static ParamStore sInstance;

    public ConcurrentHashMap<String, String> params;

    public ParamStore() {
        new CopyOnWriteArraySet<>();
        params = new ConcurrentHashMap<>();
    }

    public static ParamStore getInstance() {
        if (sInstance == null) {
            synchronized (ParamStore.class) {
                if (sInstance == null) {
                    sInstance = new ParamStore();
                }
            }
        }
        return sInstance;
    }

    /**
     * Iterating the ConcurrentHashMap tolerates concurrent writes, so entries changed mid-copy may
     * or may not appear; an empty map gives an empty object.
     */
    public JSONObject toJson(){

        JSONObject jsonObject = new JSONObject();
        try {
            Iterator<Map.Entry<String, String>> it = params.entrySet().iterator();
            Map.Entry<String, String> entry;
            while(it.hasNext()){
                entry = it.next();
                jsonObject.put(entry.getKey(), entry.getValue());
            }
        } catch (JSONException ignored) {
        }

        return jsonObject;
    }
}
