/*
 * Reads and writes one named SharedPreferences file, opened on the first get or set with
 * APP.getPreferenceMode(). The typed getters and setters are synchronized on the instance. Each
 * setter puts one key and commits at once. putStringChained only stages a value on the shared
 * editor, and that value is written by the next commit() or setter, since they commit the same
 * editor.
 */
package app.core;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import com.torbedor.iReader.app.APP;

public class PrefsStore {
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;
    private String prefsName;
    private Context context;

    public PrefsStore(Context c, String name) {
        this.context = c;
        this.prefsName = name;
    }

    /**
     * prefs and the single editor are created together, and every write reuses that editor, so
     * staged values travel with its next commit.
     */
    @SuppressLint("CommitPrefEdits")
    private void ensureEditor() {
        if (prefs == null) {
            prefs = context.getSharedPreferences(this.prefsName, APP.getPreferenceMode());
            editor = prefs.edit();
        }
    }

    public synchronized float getFloat(String key, float dfault) {
        ensureEditor();
        return prefs.getFloat(key, dfault);
    }

    public synchronized long getLong(String key, long dfault) {
        ensureEditor();
        return prefs.getLong(key, dfault);
    }

    public synchronized String getString(String key, String dfault) {
        ensureEditor();
        return prefs.getString(key, dfault);
    }

    public synchronized boolean getBoolean(String key, boolean dfault) {
        ensureEditor();
        return prefs.getBoolean(key, dfault);
    }

    public synchronized int getInt(String key, int dfault) {
        ensureEditor();
        return prefs.getInt(key, dfault);
    }

    /**
     * Commits everything staged by putStringChained.
     */
    public void commit() {
        editor.commit();
    }

    public synchronized void setFloat(String key, float value) {
        ensureEditor();
        editor.putFloat(key, value);
        editor.commit();
    }

    public synchronized void setBoolean(String key, boolean value) {
        ensureEditor();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public synchronized void setInt(String key, int value) {
        ensureEditor();
        editor.putInt(key, value);
        editor.commit();
    }

    public synchronized void setLong(String key, long value) {
        ensureEditor();
        editor.putLong(key, value);
        editor.commit();
    }

    public synchronized void setString(String key, String value) {
        ensureEditor();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Stages the value without committing and returns this, so several puts can be chained before
     * commit().
     */
    public PrefsStore putStringChained(String key, String value) {
        ensureEditor();
        editor.putString(key, value);
        return this;
    }
}
