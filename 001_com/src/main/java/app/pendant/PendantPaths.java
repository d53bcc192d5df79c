/*
 * Builds file paths under the reading-pendant directory from PATH, and builds record keys by
 * joining a start value and an encoded end value with an underscore.
 */
package app.pendant;

import android.support.annotation.NonNull;

import com.torbedor.iReader.app.PATH;

public class PendantPaths {

    public static final String SEPARATOR = "_";

    public static String getRecordFile() {
        return PATH.getReadingPendantDir() + "requestRecord";
    }

    public static String getShowedFile() {
        return PATH.getReadingPendantDir() + "readingPendantShowed";
    }

    public static String getPendantDir() {
        return PATH.getReadingPendantDir() + "readingPendant/";
    }

    public static String getPendantPath(String filename) {
        return getPendantDir() + filename;
    }

    /**
     * For example, start "s" and end "12" give "s_BC".
     */
    public static String buildKey(String start, String end) {
        return start + SEPARATOR + encodeKey(end);
    }

    /**
     * 将数字字符映射为对应的大写字母（'0' -> 'A'）
     */
    @NonNull
    public static String encodeKey(String key) {
        // A null key encodes to an empty string, so buildKey("x", null) yields "x_".
        if (key == null) {
            return "";
        }
        int n = key.length();
        StringBuilder builder = new StringBuilder(n);

        for (int i = 0; i < n; i++) {
            char c = key.charAt(i);
            // Digits shift by the gap between 'A' and '0' and other characters pass through
            // unchanged, so "a1_9" becomes "aB_J".
            if (c >= '0' && c <= '9') {
                c += 'A' - '0';
            }
            builder.append(c);
        }

        return builder.toString();
    }
}
