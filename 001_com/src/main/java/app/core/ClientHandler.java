package app.core;

import android.webkit.MimeTypeMap;

import com.torbedor.iReader.tools.LOG;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Serves one request of the local book server: reads the request line and the Range header and
 * lets the open book (the StreamWriter) write the response. The static helpers write the parts
 * of an HTTP response.
 */
public class ClientHandler extends Thread {
    private static final String CRLF = "\r\n";

    private final StreamWriter server;
    private final Socket socket;

    public ClientHandler(StreamWriter server, Socket socket) {
        super("ClientHandler");
        this.server = server;
        this.socket = socket;
    }

    @Override
    public void run() {
        OutputStream os = null;
        try {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
            String requestLine = in.readLine();
            if (requestLine == null) {
                return;
            }
            // GET /path?query HTTP/1.1
            String[] parts = requestLine.split(" ");
            String url = parts.length > 1 ? parts[1] : "/";
            int start = -1;
            int end = -1;
            String line;
            while ((line = in.readLine()) != null && line.length() > 0) {
                if (line.regionMatches(true, 0, "Range:", 0, 6)) {
                    int[] range = parseRange(line.substring(6).trim());
                    start = range[0];
                    end = range[1];
                }
            }
            os = socket.getOutputStream();
            if (!server.supportsRange()) {
                start = -1;
                end = -1;
            }
            server.handleRequest(os, url, start, end);
            os.flush();
        } catch (IOException e) {
            LOG.e(e);
        } finally {
            try {
                socket.close();
            } catch (IOException e) {
                LOG.e(e);
            }
        }
    }

    /** "bytes=100-199" gives {100, 200}: the first byte and the one after the last; -1 where absent. */
    private static int[] parseRange(String value) {
        int[] range = {-1, -1};
        if (!value.startsWith("bytes=")) {
            return range;
        }
        String[] bounds = value.substring(6).split("-", -1);
        try {
            if (bounds.length > 0 && bounds[0].length() > 0) {
                range[0] = Integer.parseInt(bounds[0].trim());
            }
            if (bounds.length > 1 && bounds[1].length() > 0) {
                range[1] = Integer.parseInt(bounds[1].trim()) + 1;
            }
        } catch (NumberFormatException e) {
            range[0] = -1;
            range[1] = -1;
        }
        if (range[0] >= 0 && range[1] < 0) {
            range[1] = Integer.MAX_VALUE;
        }
        return range;
    }

    /** The MIME type for a file name, from its extension; application/octet-stream when unknown. */
    public static String getMimeType(String path) {
        String name = path == null ? "" : path;
        int query = name.indexOf('?');
        if (query >= 0) {
            name = name.substring(0, query);
        }
        int dot = name.lastIndexOf('.');
        String ext = dot >= 0 ? name.substring(dot + 1).toLowerCase() : "";
        if (ext.equals("htm") || ext.equals("html") || ext.equals("xhtml") || ext.equals("xht")) {
            return "text/html";
        }
        if (ext.equals("css")) {
            return "text/css";
        }
        if (ext.equals("js")) {
            return "application/x-javascript";
        }
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return mime == null ? "application/octet-stream" : mime;
    }

    public static String getContentType(String path) {
        return getMimeType(path);
    }

    public static void writeHeader(OutputStream os, int length, String mimeType) throws IOException {
        String header = "HTTP/1.1 200 OK" + CRLF
                + "Content-Type: " + mimeType + CRLF
                + "Content-Length: " + length + CRLF
                + "Accept-Ranges: bytes" + CRLF
                + "Connection: close" + CRLF + CRLF;
        os.write(header.getBytes("UTF-8"));
    }

    /**
     * A 206 header for the bytes start (inclusive) to end (exclusive), length of them;
     * availableAfterStart is what the resource holds from start on, so the total is start plus it.
     */
    public static void writeRangeHeader(OutputStream os, int length, String mimeType, int start, int end,
            int availableAfterStart) throws IOException {
        int total = start + availableAfterStart;
        String header = "HTTP/1.1 206 Partial Content" + CRLF
                + "Content-Type: " + mimeType + CRLF
                + "Content-Length: " + length + CRLF
                + "Accept-Ranges: bytes" + CRLF
                + "Content-Range: bytes " + start + "-" + (end - 1) + "/" + total + CRLF
                + "Connection: close" + CRLF + CRLF;
        os.write(header.getBytes("UTF-8"));
    }

    public static void writeData(OutputStream os, byte[] data) throws IOException {
        os.write(data);
    }

    public static void writeNotFound(OutputStream os, String url) throws IOException {
        byte[] body = ("Not found: " + url).getBytes("UTF-8");
        String header = "HTTP/1.1 404 Not Found" + CRLF
                + "Content-Type: text/plain; charset=utf-8" + CRLF
                + "Content-Length: " + body.length + CRLF
                + "Connection: close" + CRLF + CRLF;
        os.write(header.getBytes("UTF-8"));
        os.write(body);
        os.flush();
    }

    /** The answer to a request that names no resource. */
    public static void writeResponse(OutputStream os, String url) throws IOException {
        writeNotFound(os, url);
    }
}
