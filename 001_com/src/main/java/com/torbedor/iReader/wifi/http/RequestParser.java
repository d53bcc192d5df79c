package com.torbedor.iReader.wifi.http;

import android.text.TextUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import app.core.CaseInsensitiveMultiMap;
import app.core.HttpConnection;
import app.core.UploadFileInfo;

/**
 * Reads the multipart/form-data body of an upload request from the connection and writes each
 * file part to the stream the callback opens for it.
 */
public class RequestParser {

    private final HttpConnection connection;
    private InputStream in;
    private long readCount;
    private long total;

    public RequestParser(HttpConnection connection) {
        this.connection = connection;
    }

    /** The files of the body; empty when onHeaders refuses the upload or the body is not multipart. */
    public List<UploadFileInfo> readFiles(UploadCallback callback) throws Exception {
        List<UploadFileInfo> files = new ArrayList<UploadFileInfo>();
        CaseInsensitiveMultiMap headers = new CaseInsensitiveMultiMap();
        total = connection.getContentLength();
        headers.put("Content-length", String.valueOf(total));
        String contentType = connection.getContentType();
        if (contentType != null) {
            headers.put("Content-Type", contentType);
        }
        if (callback.onHeaders(headers)) {
            return files;
        }
        String boundary = boundaryOf(contentType);
        in = connection.getBodyStream();
        if (boundary == null || in == null) {
            return files;
        }
        byte[] delimiter = ("\r\n--" + boundary).getBytes("ISO-8859-1");
        // The body starts with the first delimiter line, without the leading CRLF.
        String line = readLine();
        while (line != null && !line.equals("--" + boundary)) {
            line = readLine();
        }
        while (line != null) {
            String fileName = null;
            while ((line = readLine()) != null && line.length() > 0) {
                String lower = line.toLowerCase();
                if (lower.startsWith("content-disposition")) {
                    fileName = paramOf(line, "filename");
                }
            }
            if (line == null) {
                break;
            }
            OutputStream out = null;
            if (!TextUtils.isEmpty(fileName)) {
                UploadFileInfo info = new UploadFileInfo(fileName);
                out = callback.openOutputStream(info);
                files.add(info);
            }
            boolean last = copyPart(delimiter, out, callback);
            if (out != null) {
                out.close();
            }
            if (last) {
                break;
            }
        }
        callback.onProgress(readCount, total, 0);
        return files;
    }

    /** Copies one part up to the delimiter; true when the closing delimiter ("--") follows. */
    private boolean copyPart(byte[] delimiter, OutputStream out, UploadCallback callback) throws IOException {
        int matched = 0;
        int b;
        byte[] chunk = new byte[8192];
        int chunkLen = 0;
        while ((b = readByte()) != -1) {
            if (b == (delimiter[matched] & 0xff)) {
                matched++;
                if (matched == delimiter.length) {
                    break;
                }
                continue;
            }
            if (matched > 0) {
                // The bytes that looked like the delimiter belong to the content.
                for (int i = 0; i < matched; i++) {
                    chunkLen = put(chunk, chunkLen, delimiter[i], out, callback);
                }
                matched = 0;
                if (b == (delimiter[0] & 0xff)) {
                    matched = 1;
                    continue;
                }
            }
            chunkLen = put(chunk, chunkLen, (byte) b, out, callback);
        }
        if (out != null && chunkLen > 0) {
            out.write(chunk, 0, chunkLen);
        }
        if (b == -1) {
            return true;
        }
        int next1 = readByte();
        int next2 = readByte();
        return next1 == '-' && next2 == '-';
    }

    private int put(byte[] chunk, int len, byte value, OutputStream out, UploadCallback callback) throws IOException {
        chunk[len++] = value;
        if (len == chunk.length) {
            if (out != null) {
                out.write(chunk, 0, len);
            }
            callback.onProgress(readCount, total, 0);
            return 0;
        }
        return len;
    }

    private int readByte() throws IOException {
        if (total > 0 && readCount >= total) {
            return -1;
        }
        int b = in.read();
        if (b != -1) {
            readCount++;
        }
        return b;
    }

    /** A line without its CRLF, or null at the end of the body. */
    private String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = readByte()) != -1) {
            if (b == '\n') {
                byte[] bytes = line.toByteArray();
                int len = bytes.length > 0 && bytes[bytes.length - 1] == '\r' ? bytes.length - 1 : bytes.length;
                return new String(bytes, 0, len, "UTF-8");
            }
            line.write(b);
        }
        return line.size() > 0 ? line.toString("UTF-8") : null;
    }

    private static String boundaryOf(String contentType) {
        if (contentType == null) {
            return null;
        }
        String boundary = paramOf(contentType, "boundary");
        return TextUtils.isEmpty(boundary) ? null : boundary;
    }

    /** The value of name=... or name="..." in a header line. */
    private static String paramOf(String header, String name) {
        for (String part : header.split(";")) {
            String p = part.trim();
            if (p.toLowerCase().startsWith(name + "=")) {
                String value = p.substring(name.length() + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }
}
