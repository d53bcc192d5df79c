/*
 * Holds a download task's install metadata as string key and value pairs, serialized to and from
 * the JSON kept in the database Ext column. fromJson turns an arbitrary JSON object into a fixed
 * set of keys with defaults, configure sets the same keys from typed arguments, and the getters
 * parse them back. notifyInstalled runs on a shared pool thread. It finds the task from
 * getTasks(4) whose package name matches an installed package, deletes its file, and posts a
 * callback through sendCallback.
 */
package com.torbedor.iReader.fileDownload;

import android.text.TextUtils;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.StringUtil;

public class InstallParams {
    /**
     * Every value is a string. ConcurrentHashMap rejects null keys and values, so put, and
     * therefore configure, throws NullPointerException when given a null.
     */
    private Map<String, String> params = new ConcurrentHashMap<String, String>();
    public static final String  KEY_VERSION        = "version";
    public static final String  KEY_VERSION_CODE   = "versioncode";
    public static final String  KEY_APK_PACKAGE_NAME = "ApkPackageName";
    public static final String  KEY_IS2_INFO_NAME    = "Is2Manager";
    public static final String  KEY_IS_INSTALL       = "IsInstall";
    public static final String  KEY_IREADER          = "ireader";
    public static final String  KEY_CALLBACK_URL     = "callback_url";
    public static final String  KEY_CALLBACK_URL_ALT = "callback_url";
    public static final String  KEY_APP_ID           = "appId";
    public static final String  KEY_BOOK_ID          = "bookId";

    /**
     * A null object gives empty params with no keys. Otherwise the result always has IsInstall,
     * package name, Is2Manager, version, versioncode, ireader and callback_url. Example:
     * {"IsInstall":"0","versioncode":12} gives IsInstall "0", versioncode "12", ireader "false"
     * and empty strings for the other keys.
     */
    public static final InstallParams fromJson(JSONObject json) {
        InstallParams p = new InstallParams();
        if (json == null)
            return p;
        String isInstall = "1";
        String pkgName = "";
        String is2Mgr = "";
        String version = "";
        int verCode = 0;
        boolean isIreader = false;
        String callback = "";
        String isDiffUpdate = "";
        String bookId = "";
        String updateURL = "";
        try {
            if (json.has(KEY_IS_INSTALL)) {
                isInstall = json.optString(KEY_IS_INSTALL, isInstall);
            }
            if (json.has(KEY_APK_PACKAGE_NAME)) {
                pkgName = json.optString(KEY_APK_PACKAGE_NAME, "");
            }
            if (json.has(KEY_IS2_INFO_NAME)) {
                is2Mgr = json.optString(KEY_IS2_INFO_NAME, "");
            }
            if (json.has(KEY_VERSION)) {
                version = json.optString(KEY_VERSION);
            }
            if (json.has(KEY_VERSION_CODE)) {
                verCode = json.optInt(KEY_VERSION_CODE);
            }
            if (json.has(KEY_IREADER)) {
                isIreader = json.optBoolean(KEY_IREADER, false);
            }
            if (json.has(KEY_CALLBACK_URL)) {
                callback = json.optString(KEY_CALLBACK_URL, "");
            }
            if (json.has(KEY_BOOK_ID)) {
                bookId = json.optString(KEY_BOOK_ID, "");
                if (!TextUtils.isEmpty(bookId)) {
                    p.put(KEY_BOOK_ID, bookId);
                }
            }
            // optString returns an empty string for a missing key, so updateURL is added only
            // together with a non-empty isDiffUpdate.
            isDiffUpdate = json.optString("isDiffUpdate");
            if (!TextUtils.isEmpty(isDiffUpdate)) {
                p.put("isDiffUpdate", isDiffUpdate);
                updateURL = json.optString("updateURL");
                p.put("updateURL", updateURL);
            }
            p.put(KEY_IS_INSTALL, isInstall);
            p.put(KEY_APK_PACKAGE_NAME, pkgName);
            p.put(KEY_IS2_INFO_NAME, is2Mgr);
            p.put(KEY_VERSION, version);
            p.put(KEY_VERSION_CODE, String.valueOf(verCode));
            p.put(KEY_VERSION, version);
            p.put(KEY_IREADER, String.valueOf(isIreader));
            p.put(KEY_CALLBACK_URL, callback);
        } catch (Exception e) {
            LOG.e(e);
        }
        return p;
    }

    /**
     * A blank package name returns at once; the search then runs off the calling thread. The loop
     * stops at the first task whose package matches: if that task has no callback URL, nothing is
     * sent and later tasks are not checked. Exceptions are swallowed.
     */
    public static final void notifyInstalled(final String packName) {
        if (StringUtil.isBlank(packName))
            return;
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                try {
                    FileDownloadManager mgr = FileDownloadManager.getInstance();
                    ArrayList<FileDownload> finishDownloadTasks = mgr
                            .getTasks(4);
                    int size = finishDownloadTasks == null ? 0 : finishDownloadTasks.size();
                    for (int i = 0; i < size; i++) {
                        FileDownload task = finishDownloadTasks.get(i);
                        if (task.mFileProperty == null || task.mFileProperty.extra == null)
                            continue;
                        InstallParams p = task.mFileProperty.extra;
                        String pack = p.getPackName();
                        if (StringUtil.isEmpty(pack) || !pack.equals(packName))
                            continue;

                        // The downloaded file is deleted before the URL check, so it is removed
                        // even when no callback goes out.
                        FILE.delete(task.mFileProperty.downloadInfo.filePathName);
                        String url = task.mFileProperty.extra.get(KEY_CALLBACK_URL);
                        String appId = task.mFileProperty.extra.get(KEY_APP_ID);
                        if (StringUtil.isBlank(url))
                            return;
                        InstallParams.sendCallback(url, appId, pack, "install");
                        return;
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Builds a form with flag set to type, the device IMEI, the package name, the display width
     * and height, and appId when it is non-empty. It signs the map and posts it to the URL after
     * appendURLParam. The listener ignores every event, so the result is never observed. A blank
     * URL sends nothing.
     */
    public static final void sendCallback(final String url, final String appId,
            final String pkgName, String type) {
        if (StringUtil.isBlank(url))
            return;
        Map<String, String> map = new HashMap<String, String>();
        map.put("flag", type);
        map.put("imei", DeviceInfor.getOriginIMEI());
        map.put("pkgName", pkgName);
        map.put("displayW", String.valueOf(DeviceInfor.DisplayWidth()));
        map.put("displayH", String.valueOf(DeviceInfor.DisplayHeight()));
        if (!TextUtils.isEmpty(appId))
            map.put(KEY_APP_ID, appId);
        AccountLoginBase.signParamsWithHash(map);
        CacheHttpClient http = new CacheHttpClient();
        http.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel http, int eventType, Object param) {
            }
        });
        http.postForm(URL.appendURLParam(url), map);
    }

    /**
     * @return : 如果找不到key，则返回""，不是null
     */
    public String get(String key) {
        if (StringUtil.isEmpty(key))
            return "";
        boolean b = params.containsKey(key);
        if (b) {
            return params.get(key);
        }
        return "";
    }

    /**
     * True only for the exact string "1", the form that configure writes.
     */
    public boolean isIs2Manager() {
        return params.containsKey(KEY_IS2_INFO_NAME)
                && params.get(KEY_IS2_INFO_NAME).equals("1");
    }

    public boolean isInstall() {
        return params.containsKey(KEY_IS_INSTALL)
                && params.get(KEY_IS_INSTALL).equals("1");
    }

    /**
     * Returns an empty object when there are no params. It returns null only if json.put throws,
     * which is caught and logged.
     */
    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            if (params == null || params.isEmpty())
                return json;
            for (Map.Entry<String, String> e : params.entrySet()) {
                json.put(e.getKey(), e.getValue());
            }
            return json;
        } catch (Exception e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * The case-insensitive "true" matches String.valueOf(boolean), which both fromJson and
     * configure use for this key.
     */
    public boolean isIreader() {
        return params.containsKey(KEY_IREADER)
                && params.get(KEY_IREADER).equalsIgnoreCase("true");
    }

    public String getPackName() {
        if (params.containsKey(KEY_APK_PACKAGE_NAME))
            return params.get(KEY_APK_PACKAGE_NAME);
        else
            return "";
    }

    /**
     * parseInt throws NumberFormatException on a non-numeric value. fromJson and configure always
     * store the text of an int here.
     */
    public int getVersionCode() {
        if (params.containsKey(KEY_VERSION_CODE))
            return Integer.parseInt(params.get(KEY_VERSION_CODE));
        else
            return 0;
    }

    public void remove(String key) {
        params.remove(key);
    }

    /**
     * Overwrites the fixed keys. IsInstall and Is2Manager become "1" or "0" and ireader becomes
     * "true" or "false", the forms the boolean getters test for.
     */
    public final void configure(String callback, String pkgName, String version, int verCode,
            boolean isIreader, boolean isInstall, boolean is2Mgr) {
        put(KEY_IS_INSTALL, isInstall ? "1" : "0");
        put(KEY_APK_PACKAGE_NAME, pkgName);
        put(KEY_IS2_INFO_NAME, is2Mgr ? "1" : "0");
        put(KEY_VERSION, version);
        put(KEY_VERSION_CODE, String.valueOf(verCode));
        put(KEY_VERSION, version);
        put(KEY_IREADER, String.valueOf(isIreader));
        put(KEY_CALLBACK_URL, callback);
    }

    public void put(String key, String val) {
        params.put(key, val);
    }
}
