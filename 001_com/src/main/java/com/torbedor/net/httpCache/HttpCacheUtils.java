/*
 * Static helpers for the page cache: reading headers (gzip encoding, charset), a little-endian
 * binary format for ints, longs, length-prefixed UTF-8 strings and header maps, stream reads that
 * fail on short input, gzip inflation and quiet closing. The read and write helpers are pairs:
 * writeInt/readInt, writeLong/readLong, writeString/readString and writeHeaders/readHeaders must
 * be called in the same order on both sides for a stream to read back what was written.
 */
package com.torbedor.net.httpCache;

import android.graphics.Bitmap;

import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

public class HttpCacheUtils {
    // 千
    public static final int THOUSAND = 1000;
    // 字节
    public static final int INT_BYTES = 4;
    public static final int BUFFER_SIZE = 4096;


    /**
     * Returns true only when the map has an entry under the lowercased key "content-encoding"
     * whose value contains "gzip", e.g. "gzip, deflate". A null or empty map gives false.
     */
    public static boolean isGzipEncoded(Map<String, String> header) {
        if (header == null ||
                header.isEmpty()) {
            return false;
        }

        String contentEncoding = header.get("Content-Encoding".toLowerCase());
        return contentEncoding != null && contentEncoding.indexOf("gzip") >= 0;
    }

    /**
     * A null bitmap counts the same as a recycled one, so one call covers both cases where the
     * bitmap can't be used.
     */
    public static final boolean isBitmapRecycled(Bitmap bitmap) {
        if (bitmap == null ||
                bitmap.isRecycled()) {
            return true;
        }

        return false;
    }

    /**
     * Besides null and "", the literal text "null" in any letter case counts as empty, so a key
     * such as "NULL" is rejected too.
     */
    public static final boolean isNullOrEmptyString(String key) {
        // 检测是否为空字符串
        return key == null ||
                key.equalsIgnoreCase("null") ||
                key.length() == 0;
    }

    /**
     * InputStream.read() returns -1 at end of stream. Turning that into EOFException stops the
     * multi-byte readers below on truncated data, instead of letting them OR -1 into their result.
     */
    public static int readUnsignedByte(InputStream is) throws IOException {
        int byteValue = is.read();
        if (byteValue == -1) {
            throw new EOFException();
        }
        return byteValue;
    }

    /**
     * Takes the charset from the "Content-Type" value by splitting on ';' and scanning the
     * parameters after the media type, e.g. "text/html; charset=UTF-8" gives "UTF-8". It falls
     * back to ISO-8859-1 when the header is missing, or when no parameter is exactly "charset"
     * (case-sensitive) with a single '='.
     */
    public static String getCharset(Map<String, String> header) {
        String defaultCharset = "ISO-8859-1";
        if (header == null || header.isEmpty()) {
            return defaultCharset;
        }

        String contentType = header.get("Content-Type");
        String[] params;
        if (contentType != null) {
            params = contentType.split(";");
        } else {
            return defaultCharset;
        }

        // The index starts at 1 because params[0] is the media type itself.
        for (int i = 1; i < params.length; i++) {
            String[] pair = params[i].trim().split("=");
            if (pair.length == 2) {
                if (pair[0].equals("charset")) {
                    return pair[1];
                }
            }
        }

        return defaultCharset;
    }

    /**
     * Little-endian: the first byte read is the lowest. The bytes 0x21 0x01 0x15 0x20 give
     * 0x20150121. Each byte is 0..255, so nothing is sign-extended before the shifts.
     */
    public static final int readInt(InputStream is) throws IOException {
        int n = 0;
        n |= (readUnsignedByte(is) << 0);
        n |= (readUnsignedByte(is) << 8);
        n |= (readUnsignedByte(is) << 16);
        n |= (readUnsignedByte(is) << 24);
        return n;
    }

    /**
     * Same byte order as readInt, over eight bytes. The 0xFFL mask widens each byte to long before
     * the shift, so shifts of 32 and above keep their bits.
     */
    public static final long readLong(InputStream is) throws IOException {
        long n = 0;
        n |= ((readUnsignedByte(is) & 0xFFL) << 0);
        n |= ((readUnsignedByte(is) & 0xFFL) << 8);
        n |= ((readUnsignedByte(is) & 0xFFL) << 16);
        n |= ((readUnsignedByte(is) & 0xFFL) << 24);
        n |= ((readUnsignedByte(is) & 0xFFL) << 32);
        n |= ((readUnsignedByte(is) & 0xFFL) << 40);
        n |= ((readUnsignedByte(is) & 0xFFL) << 48);
        n |= ((readUnsignedByte(is) & 0xFFL) << 56);

        return n;
    }

    /**
     * Reads the eight-byte length that writeString wrote, then exactly that many bytes, and
     * decodes them as UTF-8. The length is cast to int before the read.
     */
    public static final String readString(InputStream is) throws IOException {
        int n = (int) readLong(is);
        byte[] b = readFully(is, n);

        return new String(b, "UTF-8");
    }

    /**
     * Reads the count that writeHeaders wrote, then that many key/value string pairs, interning
     * each one. A count of 0 returns an immutable empty map, so callers must not add to it.
     */
    public static final Map<String, String> readHeaders(InputStream is) throws IOException {
        int size = readInt(is);
        Map<String, String> result = (size == 0) ? Collections.<String, String> emptyMap()
                : new HashMap<String, String>(size);
        for (int i = 0; i < size; i++) {
            String key = readString(is).intern();
            String value = readString(is).intern();
            result.put(key, value);

        }
        return result;
    }

    /**
     * Loops because read may return fewer bytes than asked for. It stops when n bytes have arrived
     * or the stream ends, and throws if the total is short, so callers never get a partly filled
     * array. With n = 0 it returns an empty array without reading.
     */
    public static final byte[] readFully(InputStream is, int n) throws IOException {
        byte[] b = new byte[n];
        int m = 0;
        int count = -1;
        while (m < n && (count = is.read(b, m, n - m)) != -1) {
            m += count;
        }
        if (m != n) {
            throw new IOException("Expected " + n + " bytes, read " + m
                    + " bytes");
        }
        return b;
    }

    /**
     * Inflates gzip data in 1024-byte chunks. Any exception, including input that isn't gzip, is
     * printed and null is returned, so callers must handle null.
     */
    public static final byte[] gunzip(byte[] data) {
        GZIPInputStream gzip = null;
        byte[] retbytes = null;
        ByteArrayInputStream bais = null;
        try {
            bais = new ByteArrayInputStream(data);
            gzip = new GZIPInputStream(bais);

            byte[] buf = new byte[1024];
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            while (true) {
                int rc = gzip.read(buf, 0, 1024);
                if (rc == -1) {
                    break;
                }
                baos.write(buf, 0, rc);
            }

            retbytes = baos.toByteArray();
            baos.flush();
            baos.close();
            bais.close();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The gzip stream is closed here on every path; the byte-array streams hold no system
            // resources.
            closeQuietly(gzip);
        }
        return retbytes;
    }

    /**
     * The parts are joined with no separator, e.g. ("a/b", 0, 100) gives "a/b0100".
     */
    public static final String buildKey(String url, int begin, int end) {
        return url + begin + end;
    }

    /**
     * Writes the four bytes low to high, as readInt expects.
     */
    public static final void writeInt(OutputStream os, int n) throws IOException {
        os.write((n >> 0) & 0xff);
        os.write((n >> 8) & 0xff);
        os.write((n >> 16) & 0xff);
        os.write((n >> 24) & 0xff);
    }

    /**
     * Eight bytes, low first, matching readLong. The unsigned shift and the byte cast keep only
     * the bits of each byte.
     */
    public static final void writeLong(OutputStream os, long n) throws IOException {
        os.write((byte) (n >>> 0));
        os.write((byte) (n >>> 8));
        os.write((byte) (n >>> 16));
        os.write((byte) (n >>> 24));
        os.write((byte) (n >>> 32));
        os.write((byte) (n >>> 40));
        os.write((byte) (n >>> 48));
        os.write((byte) (n >>> 56));
    }

    /**
     * The length prefix is the UTF-8 byte count, not the char count, written as an eight-byte long
     * for readString.
     */
    public static final void writeString(OutputStream os, String s)
            throws IOException {
        byte[] b = s.getBytes("UTF-8");
        writeLong(os, b.length);
        os.write(b, 0, b.length);
    }

    /**
     * A null map is written as count 0, which readHeaders reads back as an empty map, so null and
     * empty come back the same.
     */
    public static final void writeHeaders(Map<String, String> headers, OutputStream os)
            throws IOException {
        if (headers != null) {
            writeInt(os, headers.size());
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                writeString(os, entry.getKey());
                writeString(os, entry.getValue());
            }
        } else {
            writeInt(os, 0);
        }
    }


    /**
     * Close errors are logged, not thrown, so this can sit in finally blocks without hiding an
     * earlier exception. A null argument is ignored.
     */
    public static final void closeQuietly(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            LOG.E("log", e.getMessage());
        }
    }

}
