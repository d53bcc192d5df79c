/*
 * Wraps one SharedPreferences file behind a lazily created singleton that offers typed getters and
 * putters. Every access first makes sure the preferences and a single shared Editor exist, opening
 * them from the application instance. setContext can open them from a given Context instead, but
 * only if nothing is open yet. Writes go through apply, so they reach memory at once and disk
 * asynchronously.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

public class PreferenceStore {
    public static final String PREFS_NAME = "com.torbedor.iReader.SharedPreferences.tmpBook";
    private static PreferenceStore instance;
    private SharedPreferences.Editor editor;
    private SharedPreferences preferences;

    /**
     * Opens the file only once; the editor is created alongside it and reused for all later
     * writes.
     */
    @SuppressLint("CommitPrefEdits")
    private void ensurePrefs() {
        if (this.preferences == null) {
            this.preferences = IreaderApplication.getInstance().getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
            this.editor = this.preferences.edit();
        }
    }

    @SuppressLint("CommitPrefEdits")
    private void initPrefs(Context context) {
        if (this.preferences == null) {
            this.preferences = context.getSharedPreferences(PREFS_NAME, APP.getPreferenceMode());
            this.editor = this.preferences.edit();
        }
    }

    public static PreferenceStore getInstance() {
        if (instance == null) {
            instance = new PreferenceStore();
        }
        return instance;
    }

    public synchronized long getLong(String key, long defValue) {
        ensurePrefs();
        return this.preferences.getLong(key, defValue);
    }

    public synchronized String getString(String key, String defValue) {
        ensurePrefs();
        return this.preferences.getString(key, defValue);
    }

    /**
     * Opens the file eagerly instead of waiting for the first read or write.
     */
    public void init() {
        ensurePrefs();
    }

    public synchronized int getInt(String key, int defValue) {
        ensurePrefs();
        return this.preferences.getInt(key, defValue);
    }

    public void setContext(Context context) {
        initPrefs(context);
    }

    public synchronized void remove(String key) {
        ensurePrefs();
        this.editor.remove(key);
        this.editor.apply();
    }

    /**
     * Returns null until some access, init or setContext has opened the file.
     */
    public SharedPreferences getSharedPreferences() {
        return this.preferences;
    }

    public synchronized void putFloat(String key, float value) {
        ensurePrefs();
        this.editor.putFloat(key, value);
        this.editor.apply();
    }

    public synchronized void putBoolean(String key, boolean value) {
        ensurePrefs();
        this.editor.putBoolean(key, value);
        this.editor.apply();
    }

    public synchronized void putInt(String key, int value) {
        ensurePrefs();
        this.editor.putInt(key, value);
        this.editor.apply();
    }

    public synchronized float getFloat(String key, float defValue) {
        ensurePrefs();
        return this.preferences.getFloat(key, defValue);
    }

    public synchronized void putLong(String key, long value) {
        ensurePrefs();
        this.editor.putLong(key, value);
        this.editor.apply();
    }

    public synchronized void putString(String key, String value) {
        ensurePrefs();
        this.editor.putString(key, value);
        this.editor.apply();
    }

    public synchronized boolean getBoolean(String key, boolean defValue) {
        ensurePrefs();
        this.preferences.getBoolean(key, defValue);
        return this.preferences.getBoolean(key, defValue);
    }
}
