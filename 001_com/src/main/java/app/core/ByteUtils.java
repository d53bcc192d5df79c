/*
 * Converts strings to UTF-8 bytes. Also holds a global enabled flag and a replaceable Checker,
 * whose default always answers false.
 */
package app.core;

import android.content.Context;

import java.io.UnsupportedEncodingException;

public final class ByteUtils {

    public static boolean enabled;

    public static Checker checker = new DefaultChecker();

    public static byte[] toBytes(String str) {
        // Both null and empty strings give null, not an empty array.
        byte[] result = null;
        if (str == null) {
            return result;
        }
        try {
            if (str != null && str.length() > 0) {
                result = (str).getBytes("UTF-8");
            }
        } catch (UnsupportedEncodingException e) {
            // Falls back to the platform default charset if UTF-8 is reported unsupported.
            result = str.getBytes();
        }

        return result;
    }

    public static class DefaultChecker implements Checker {

        @Override
        public boolean check(Context context) {
            return false;
        }
    }

    public interface Checker {
        boolean check(Context context);
    }
}
