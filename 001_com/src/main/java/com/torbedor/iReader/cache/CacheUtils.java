/*
 * Static helpers for the image cache: null-or-empty checks, bitmap validity and recycling, cache
 * keys built from a path and size limits, MD5 and hash-code names, exact-length stream reads and
 * gzip inflation. Each method stands alone, and the hex digit table is the only state they share.
 */
package com.torbedor.iReader.cache;

import android.graphics.Bitmap;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.zip.GZIPInputStream;

public final class CacheUtils {

    public static final boolean isEmpty(String value) {
        return (value == null || value.equals(""));
    }

    /**
     * A bitmap counts as invalid when it is null or already recycled. The loaders treat both as a
     * cache miss and never store such values.
     */
    public static final boolean isInvalidBitmap(Bitmap bitmap) {
        return bitmap == null ||bitmap.isRecycled();
    }

    public static final String buildKey(String key, int maxAllowW,
                                        int maxAllowH) {
        // Concatenation with a separator between the sizes. For example, "a.png" with 12 and 34
        // gives "a.png12x34". A null key starts with "null".
        return key + maxAllowW + "x" + maxAllowH;
    }

    public static final String md5(String value) {
        if (value == null) {
            // A null input gets this fixed string instead of a digest, so callers always receive a
            // non-null name.
            return "123456789";
        }
        MessageDigest digest = null;
        String result = "";
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            return "";
        }
        digest.update(value.getBytes());
        result = digestToHex(digest.digest());
        return result;

    }

    public static char[] HEX_CHARS = new char[] {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * Expects a 16-byte MD5 digest and writes two hex chars per byte. The unsigned shift plus the
     * 0xf mask takes the high nibble even for negative bytes: byte 0xAB (-85) gives 'a', then 'b'.
     */
    private static String digestToHex(byte[] digest) {
        char[] result = new char[32];
        int idx = 0;
        for (int i = 0; i < 16; i++) {
            byte b = digest[i];
            result[idx++] = HEX_CHARS[b >>> 4 & 0xf];
            result[idx++] = HEX_CHARS[b & 0xf];
        }
        return new String(result);
    }

    /**
     * Formats every byte as two lowercase hex digits. Formatter treats a negative Byte as
     * unsigned, so -1 becomes "ff".
     */
    private static String bytesToHex(byte[] retBytes) {
        StringBuffer retHex = new StringBuffer();
        for (int i = 0; i < retBytes.length; i++) {
            retHex.append(String.format("%02x", retBytes[i]));
        }
        return retHex.toString();
    }

    public static void recycleBitmap(Bitmap bitmap) {
        if (isInvalidBitmap(bitmap)) {
            return;
        }

        bitmap.recycle();
    }

    /**
     * Keeps reading because one read may return fewer bytes than asked. For example, length 10
     * with a stream that ends after 6 bytes throws "Expected 10 bytes, read 6 bytes". Length 0
     * returns an empty array without reading.
     */
    public static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] buffer = new byte[length];
        int totalRead = 0;
        while (totalRead < length) {
            int read = in.read(buffer, totalRead, length - totalRead);
            if (read == -1) {
                break;
            }
            totalRead += read;
        }
        if (totalRead != length) {
            throw new IOException("Expected " + length + " bytes, read " + totalRead + " bytes");
        }
        return buffer;
    }


    /**
     * Inflates gzip data in 1024-byte chunks. Any exception is printed and the method returns
     * null; this includes bad or empty input, which the GZIPInputStream constructor rejects.
     */
    public static final byte[] gunzip(byte[] deflated) {
        byte[] inflated = null;
        try {
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(deflated);
            GZIPInputStream gzipInputStream = new GZIPInputStream(byteArrayInputStream);
            try {
                byte[] buffer = new byte[1024];
                int offset = -1;
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                while ((offset = gzipInputStream.read(buffer, 0, 1024)) != -1) {
                    byteArrayOutputStream.write(buffer, 0, offset);
                }

                inflated = byteArrayOutputStream.toByteArray();
                byteArrayOutputStream.flush();
                byteArrayOutputStream.close();
            } finally {
                gzipInputStream.close();
            }
            byteArrayInputStream.close();

        } catch (Exception e) {
            e.printStackTrace();
        }
        return inflated;
    }


    /**
     * Uses String.hashCode as the name, so "a" gives "97". A null url throws inside the try, and
     * "generateName" is returned.
     */
    public static final String safeHashCode(String url) {
        String generatedName = "generateName";
        try {
            generatedName = String.valueOf(url.hashCode());
        } catch (Exception e) {
            // do nothing
        }
        return generatedName;
    }
}
