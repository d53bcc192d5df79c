/*
 * Plugin descriptor built from a JSON string and written back to JSON by toString under the same
 * keys. Besides name and version strings it carries package names, files with their MD5 values,
 * and enterList, which maps entry keys to values with mainClass as the fallback. enterList is
 * transient, so writeObject and readObject carry it as a HashMap after the default fields.
 */
package app.core;

import android.text.TextUtils;

import androidx.collection.ArrayMap;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginConfig implements Serializable {
    /**
     * JSON key names, matching the literals read by the parsing constructor and written by
     * toString.
     */
    public static final String KEY_CFG_NAME = "cfgName";
    public static final String KEY_DEPENDENCIES = "dependencies";
    public static final String KEY_ENTER_LIST = "enterlist";
    public static final String KEY_FILE_LIST = "fileList";
    public static final String KEY_FILE_MD5 = "fileMD5";
    public static final String KEY_FILE_NAME = "fileName";
    public static final String KEY_MAIN_CLASS = "mainClass";
    public static final String KEY_MAX_VERSION = "maxVersion";
    public static final String KEY_MIN_VERSION = "minVersion";
    public static final String KEY_NAME = "name";
    public static final String KEY_OTHER_INFO = "otherInfo";
    public static final String KEY_PACKAGE_NAMES = "packageNames";
    public static final String KEY_VERSION = "version";
    public String cfgName;
    public ArrayList<FileEntry> fileList;
    public String mainClass;
    public String maxVersion;
    public String minVersion;
    public String name;
    public String otherInfo;
    public ArrayList<String> packageNames;
    public String version;
    public HashMap<String, Double> dependencies;
    /**
     * Skipped by default serialization; the custom hooks below carry it instead.
     */
    public transient ArrayMap<String, String> enterList;

    /**
     * One plugin file, holding empty strings rather than null when no name or MD5 is set.
     */
    public static class FileEntry implements Serializable {
        public String fileMd5;
        public String fileName;

        public FileEntry() {
            this.fileName = "";
            this.fileMd5 = "";
        }
    }

    /**
     * Empty strings and empty lists let callers read these fields without null checks; enterList
     * stays null.
     */
    public PluginConfig() {
        this.name = "";
        this.cfgName = "";
        this.minVersion = "";
        this.maxVersion = "";
        this.version = "";
        this.mainClass = "";
        this.otherInfo = "";
        this.packageNames = new ArrayList<>();
        this.fileList = new ArrayList<>();
    }

    public ArrayList<String> getPackageNames() {
        return this.packageNames;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
        // Written after the default fields as a HashMap copy, or null; readObject must read in
        // this same order.
        out.writeObject(this.enterList == null ? null : new HashMap<String, String>(this.enterList));
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        // A null marker leaves enterList null, as it was when written.
        HashMap<String, String> map = (HashMap<String, String>) in.readObject();
        if (map != null) {
            this.enterList = new ArrayMap<>();
            this.enterList.putAll(map);
        }
    }

    public Double getVersion() {
        // Parses version as a double with 0.0 for an empty or unparsable string: "1.5" gives 1.5,
        // "abc" gives 0.0.
        Double valueOf = 0.0;
        if (!TextUtils.isEmpty(this.version)) {
            try {
                return Double.valueOf(this.version);
            } catch (Throwable unused) {
            }
        }
        return valueOf;
    }

    public String getEnterValue(String key) {
        // An empty key or no enterList returns mainClass; otherwise the lookup result, which is
        // null for an unknown key.
        return (TextUtils.isEmpty(key) || this.enterList == null) ? this.mainClass : this.enterList.get(key);
    }

    @Override
    public String toString() {
        JSONObject configObj = new JSONObject();
        try {
            configObj.put("name", this.name);
            configObj.put("cfgName", this.cfgName);
            configObj.put("minVersion", this.minVersion);
            configObj.put("maxVersion", this.maxVersion);
            configObj.put("version", this.version);
            configObj.put("mainClass", this.mainClass);
            configObj.put("otherInfo", this.otherInfo);
            // Empty lists and maps are left out of the JSON; fileMd5 goes out under "fileMD5", the
            // key the parser reads back.
            if (this.packageNames != null && this.packageNames.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                Iterator it = this.packageNames.iterator();
                while (it.hasNext()) {
                    jsonArray.put((String)it.next());
                }
                configObj.put("packageNames", jsonArray);
            }
            if (this.fileList != null && this.fileList.size() > 0) {
                JSONArray jsonArray = new JSONArray();
                Iterator it = this.fileList.iterator();
                while (it.hasNext()) {
                    FileEntry entry = (FileEntry) it.next();
                    JSONObject entryObj = new JSONObject();
                    entryObj.put("fileName", entry.fileName);
                    entryObj.put("fileMD5", entry.fileMd5);
                    jsonArray.put(entryObj);
                }
                configObj.put("fileList", jsonArray);
            }
            if (this.enterList != null && this.enterList.size() > 0) {
                JSONObject enterObj = new JSONObject();
                Iterator it = this.enterList.keySet().iterator();
                while (it.hasNext()) {
                    String key = (String) it.next();
                    enterObj.put(key, this.enterList.get(key));
                }
                configObj.put("enterlist", enterObj);
            }
        } catch (JSONException e) {
            // A put failure is only printed, and whatever was added so far is still returned.
            e.printStackTrace();
        }
        return configObj.toString();
    }

    public PluginConfig(String jsonConfig) {
        JSONArray jsonArray;
        // Defaults first, so fields not yet parsed keep these values when a JSONException aborts
        // the parse below.
        this.name = "";
        this.cfgName = "";
        this.minVersion = "";
        this.maxVersion = "";
        this.version = "";
        this.mainClass = "";
        this.otherInfo = "";
        this.packageNames = new ArrayList<>();
        this.fileList = new ArrayList<>();
        try {
            JSONObject config = new JSONObject(jsonConfig);
            // Missing keys become empty strings through optString, so these fields are never null.
            this.name = config.optString("name");
            this.cfgName = config.optString("cfgName");
            this.minVersion = config.optString("minVersion");
            this.maxVersion = config.optString("maxVersion");
            this.version = config.optString("version");
            this.mainClass = config.optString("mainClass");
            this.otherInfo = config.optString("otherInfo");
            jsonArray = config.optJSONArray("packageNames");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    String pkg = jsonArray.optString(i);
                    // Empty package names are dropped.
                    if (!TextUtils.isEmpty(pkg)) {
                        this.packageNames.add(pkg);
                    }
                }
            }
            jsonArray = config.optJSONArray("fileList");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    FileEntry fileEntry = new FileEntry();
                    // getJSONObject throws for an element that is not an object, and that
                    // exception ends the whole parse through the outer catch.
                    if (jsonArray.getJSONObject(i) != null) {
                        fileEntry.fileName = jsonArray.getJSONObject(i).optString("fileName", "");
                        fileEntry.fileMd5 = jsonArray.getJSONObject(i).optString("fileMD5", "");
                        this.fileList.add(fileEntry);
                    }
                }
            }
            try {
                // The object form maps each key to its string value; any failure here is swallowed
                // so the array forms below still get a chance.
                JSONObject enterObj = config.optJSONObject("enterlist");
                if (enterObj != null) {
                    this.enterList = new ArrayMap<>();
                    Iterator<String> it = enterObj.keys();
                    while (it.hasNext()) {
                        String key = it.next();
                        this.enterList.put(key, enterObj.optString(key));
                    }
                }
            } catch (Exception e) {
            }
            // Fall back to an array of key/value entries under "enterlist", then under "mEnterList"
            if (this.enterList == null || this.enterList.size() == 0) {
                // Array form under the same key, each element an object with key and value
                // strings: [{"key":"read","value":"x.Y"}] gives read mapped to x.Y.
                jsonArray = config.optJSONArray("enterlist");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    this.enterList = new ArrayMap<>();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        // getString throws when an entry lacks key or value, which aborts the rest
                        // of the parse, though entries already put are kept.
                        String key = item.getString("key");
                        String value = item.getString("value");
                        this.enterList.put(key, value);
                    }
                }
            }
            // Reached only when neither enterlist form gave any entries; same key/value layout,
            // read from mEnterList.
            if (this.enterList == null || this.enterList.size() == 0) {
                jsonArray = config.optJSONArray("mEnterList");
                if (jsonArray != null) {
                    int len = jsonArray.length();
                    this.enterList = new ArrayMap<>();
                    for (int i = 0; i < len; i++) {
                        JSONObject item = jsonArray.getJSONObject(i);
                        String key = item.getString("key");
                        String value = item.getString("value");
                        this.enterList.put(key, value);
                    }
                }
            }
        } catch (JSONException e) {
            // Malformed input is only printed; the object stays usable with whatever was parsed
            // before the failure.
            e.printStackTrace();
        }
    }
}
