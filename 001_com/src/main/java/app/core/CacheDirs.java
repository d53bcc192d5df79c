package app.core;

import android.content.SharedPreferences;

/** Builds the strings and paths of the log and report caches. */
public class CacheDirs {

    public static StringBuilder buildPath(String dir) {
        return new StringBuilder(dir);
    }

    public static void putString(SharedPreferences pref, String key, String value) {
        pref.edit().putString(key, value).apply();
    }
}
