/*
 * Computes MD5 digests of strings, byte arrays and files, and converts between bytes and
 * hexadecimal text. The string helpers differ mainly in letter case and in what they return on
 * failure: md5LowerHex and md5 encode with their own digit tables, while md5HexOfString and
 * md5HexOfBytes go through toHexString. Strings are turned into bytes with the platform default
 * charset, so the same text hashes differently where the defaults differ.
 */
package app.core;

import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    /**
     * Returns the raw 16-byte digest, or null for null input or when no MD5 provider exists.
     */
    public static byte[] md5Bytes(String source) {
        if (source == null) return null;
        MessageDigest msgDiegest;
        try {
            msgDiegest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
        msgDiegest.update(source.getBytes());
        return msgDiegest.digest();
    }

    /**
     * Each byte becomes exactly two lowercase digits, so 16 digest bytes give 32 characters. A
     * negative byte such as -1 prints as ff, because Formatter treats a Byte as 8 bits.
     */
    public static String toHexString(byte[] b) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            buf.append(String.format("%02x", b[i]));
        }
        return buf.toString();
    }

    /**
     * Any exception is logged and yields an empty string, and that includes a null argument
     * failing at getBytes.
     */
    public static final String md5LowerHex(String s) {
        try {
            MessageDigest instance = MessageDigest.getInstance("MD5");
            instance.update(s.getBytes());
            // encodeHex emits uppercase digits, so lowering the case makes this output match
            // toHexString.
            return encodeHex(instance.digest()).toLowerCase();
        } catch (Exception e) {
            LOG.e(e);
        }
        return "";
    }

    public static String md5HexOfBytes(byte[] source) {
        // Null input returns null, but a missing MD5 provider returns an empty string, so callers
        // must handle both.
        if (source == null) return null;
        MessageDigest msgDiegest;
        try {
            msgDiegest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        msgDiegest.update(source);
        return toHexString(msgDiegest.digest());
    }

    /**
     * Streams the file in 1 KB chunks, so the whole file is never held in memory. Any error is
     * logged and gives null, and the finally block closes the stream whenever it was opened.
     */
    public static byte[] fileMd5(File file) {
        MessageDigest digest = null;
        FileInputStream in = null;
        byte buffer[] = new byte[1024];
        int len;
        try {
            digest = MessageDigest.getInstance("md5");
            in = new FileInputStream(file);
            while ((len = in.read(buffer)) > -1) {
                digest.update(buffer, 0, len);
            }
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            LOG.e(e);
        } catch (FileNotFoundException e) {
            LOG.e(e);
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6', '7', '8',  '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private static final String encodeHex(byte[] data) {
        StringBuilder r = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // The 0xF0 mask comes before the shift so that negative bytes do not sign-extend. For
            // byte 0x3C this gives digit 3 and then digit 12 ('C'). For -1 it gives 0xF0, which
            // shifts down to 15.
            r.append(HEX_DIGITS[(data[i] & 0xF0) >>> 4]).append(HEX_DIGITS[data[i] & 0xF]);
        }
        return r.toString();
    }

    public static String md5HexOfString(String param) {
        // Same result as md5HexOfBytes on the default-charset bytes of param, except that null
        // gives an empty string.
        if (param == null) return "";
        MessageDigest msgDigest;
        try {
            msgDigest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        msgDigest.update(param.getBytes());
        return toHexString(msgDigest.digest());
    }

    /**
     * Parses two hex digits per output byte, so the input must have even length, or the last
     * substring runs past the end. Example: "0aff" gives 10 and -1, because byteValue keeps only
     * the low 8 bits of 255.
     */
    public static byte[] hexStringToBytes(String hexString) {
        StringBuffer hexStrBuf = new StringBuffer(hexString);
        int byteLen = hexStrBuf.length() / 2;
        byte[] resultBytes = new byte[byteLen];
        for (int i = 0; i < hexStrBuf.length(); ) {
            int j = i + 2;
            String s = hexStrBuf.substring(i, j);
            BigInteger n = new BigInteger(s, 16);
            resultBytes[i / 2] = n.byteValue();
            i = j;
        }
        return resultBytes;
    }

    /**
     * Gives lowercase hex like md5LowerHex, but any Throwable, or a null argument, yields null
     * rather than an empty string.
     */
    public static String md5(String s) {
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(s.getBytes());
            byte[] digest = digester.digest();
            if (digest.length > 0) {
                char[] HEX_DIGITS = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
                char[] result = new char[digest.length << 1];
                int k = 0;
                for (byte b : digest) {
                    // The >>> binds tighter than &, so b is sign-extended to an int, shifted, and
                    // then masked to its high nibble. For b = -1 the shift gives 0x0FFFFFFF and
                    // the mask leaves 15.
                    result[k++] = HEX_DIGITS[b >>> 4 & 0xf];
                    result[k++] = HEX_DIGITS[b & 0xf];
                }
                return new String(result);
            }
        } catch (Throwable e) {
        }
        return null;
    }
}
