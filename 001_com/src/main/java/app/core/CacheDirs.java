package app.core;

import android.content.SharedPreferences;

/** Builds the strings and paths of the log and report caches. */
public class CacheDirs {

    public static StringBuilder newBuilder(String start) {
        return new StringBuilder(start);
    }

    public static StringBuilder prefixBuilder(String prefix) {
        return new StringBuilder(prefix);
    }

    public static StringBuilder buildPath(String dir) {
        return new StringBuilder(dir);
    }

    /** Appends first and second to sb and gives the whole text. */
    public static String concat(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second).toString();
    }

    public static void putString(SharedPreferences pref, String key, String value) {
        pref.edit().putString(key, value).apply();
    }
}
