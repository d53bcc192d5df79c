/*
 * Process-wide store of string settings in one SharedPreferences file, opened lazily on first use.
 * Writes are refused once the file on disk passes a size limit, and clear removes both the file
 * and the in-memory entries.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

public final class ServerConfigStore {
    private static ServerConfigStore instance = null;
    public static final String FILE_NAME = "iReaderServer.xml";
    private SharedPreferences.Editor editor;
    private SharedPreferences prefs;

    @SuppressLint({"CommitPrefEdits"})
    private void ensurePrefs() {
        if (this.prefs == null) {
            this.prefs = IreaderApplication.getInstance().getSharedPreferences("iReaderServer.xml", APP.getPreferenceMode());
            this.editor = this.prefs.edit();
        }
    }

    public static ServerConfigStore getInstance() {
        ServerConfigStore serverConfigStore;
        synchronized (ServerConfigStore.class) {
            if (instance == null) {
                instance = new ServerConfigStore();
            }
            serverConfigStore = instance;
        }
        return serverConfigStore;
    }

    public synchronized boolean putValue(String key, String value) {
        ensurePrefs();
        // Refuse writes once the prefs file has grown past 2048 bytes
        if (FILE.getSize(PATH.getSharePrefsDir() + FILE_NAME) > 2048) {
            // Returns false so callers can tell the value was dropped; apply writes to disk
            // asynchronously, so the size checked is that of the last flush.
            return false;
        }
        this.editor.putString(key, value);
        this.editor.apply();
        return true;
    }

    public void init() {
        ensurePrefs();
    }

    public synchronized String getValue(String key, String defaultValue) {
        ensurePrefs();
        return this.prefs.getString(key, defaultValue);
    }

    @SuppressLint({"ApplySharedPref"})
    public void clear() {
        try {
            FILE.delete(PATH.getSharePrefsDir() + FILE_NAME);
            // Uses this.prefs directly, so init or another accessor must have run first; otherwise
            // it is null and the exception is swallowed after the file delete.
            this.prefs.edit().clear().commit();
        } catch (Exception e) {
        }
    }
}
