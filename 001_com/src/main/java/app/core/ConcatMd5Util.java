/*
 * Computes the MD5 of several strings joined end to end and returns it as lowercase hex. Each
 * string's bytes in the platform default charset are fed to one digest in argument order, so
 * md5("ab") and md5("a", "b") give the same result.
 */
package app.core;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ConcatMd5Util {

    private static final char[] HEX_DIGITS = new char[]{
            '0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9',
            'a', 'b', 'c', 'd', 'e', 'f'};

    public static String md5(String first, String... rest) {
        MessageDigest messageDigest = null;
        try {
            messageDigest = MessageDigest.getInstance("md5");
        } catch (NoSuchAlgorithmException ignored) {
        }

        messageDigest.update(first.getBytes());
        for (String s : rest)
            messageDigest.update(s.getBytes());
        byte[] digest = messageDigest.digest();
        // Resets the digest after use; the instance is local, so this only clears its buffered
        // state.
        messageDigest.reset();
        return toHex(digest);
    }

    private static String toHex(byte[] a) {
        // Two hex characters per byte, so a 16-byte MD5 digest gives a 32-character string.
        char[] c = new char[a.length << 1];

        for (int i = 0, j = 0, v; i < a.length; i++) {
            v = a[i];
            // The masks undo sign extension: byte 0xAB becomes int -85, and (v & 0xf0) >>> 4 is 10
            // ('a') while v & 0x0f is 11 ('b').
            c[j++] = HEX_DIGITS[(v & 0xf0) >>> 4];
            c[j++] = HEX_DIGITS[v & 0x0f];
        }

        return new String(c);
    }

}
