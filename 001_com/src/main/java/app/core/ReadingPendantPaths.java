/*
 * Builds file paths under PATH.getReadingPendantDir(), and cache keys made of a book id and a user
 * name joined by "_".
 */
package app.core;

import androidx.annotation.NonNull;

import com.torbedor.iReader.app.PATH;

public class ReadingPendantPaths {

    public static final String SEPARATOR = "_";

    // Replaces the digits 0-9 with the letters A-J.
    @NonNull
    private static String shiftDigits(String input) {
        // Null gives "", so the key still ends with its separator.
        if (input == null) {
            return "";
        }
        int length = input.length();
        StringBuilder result = new StringBuilder(length);

        for (int i = 0; i < length; i++) {
            char c = input.charAt(i);
            if (c >= 48 && c <= 57) {
                c += 17;
            }
            result.append(c);
        }

        return result.toString();
    }

    public static String getDataDir() {
        // Plain concatenation; no separator is added between the base dir and the name.
        return PATH.getReadingPendantDir() + "readingPendant/";
    }

    public static String getRequestRecordFilePath() {
        return PATH.getReadingPendantDir() + "requestRecord";
    }

    public static String getShowedDataFilePath() {
        return PATH.getReadingPendantDir() + "readingPendantShowed";
    }

    /**
     * Example: bookId "42" and userName "u07" give "42_uAH"; a null userName gives "42_".
     */
    public static String buildCacheKey(String bookId, String userName) {
        return bookId + SEPARATOR + shiftDigits(userName);
    }

    public static String getFilePath(String key) {
        return getDataDir() + key;
    }
}
