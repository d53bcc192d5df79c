/*
 * Serves static web pages, scripts, styles and images bundled in the app's assets for request URLs
 * that carry no action parameter. handle strips the query string and maps the last path segment to
 * an assets subfolder by its extension. It then reads the whole asset into memory with readAll and
 * writes a complete HTTP/1.1 response, headers then body, to the connection's output stream.
 * Exceptions are only printed, so nothing is written back when an asset cannot be opened.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import app.core.HttpConnection;

public class AssetHandler implements RequestHandler {
    /**
     * Copies the stream into a byte array in 1 KB chunks until read returns 0 or -1; the caller
     * still owns and closes the stream.
     */
    public static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        int c = -1;
        byte[] buffer = new byte[1024];
        while ((c = is.read(buffer)) > 0) {
            bos.write(buffer, 0, c);
        }
        return bos.toByteArray();
    }

    @Override
    public boolean canHandle(String url) {
        // Refuses any URL carrying action= or doAction=, so upload and other action requests are
        // left to other handlers; "/?action=addBook" is false here.
        return !url.contains("action=") && !url.contains("doAction=");
    }

    @Override
    public void handle(String urltmp, HttpConnection connection) throws Exception {
        try {
            String fileName = "";
            String filepath = "";
            int index = urltmp.indexOf("?");
            LOG.E("devTest", "index:" + index);
            // index > 0 leaves a query at position 0 untouched; e.g. "/js/app.js?v=2" becomes
            // "/js/app.js".
            if (index > 0) {
                urltmp = urltmp.substring(0, index);
            }

            LOG.E("devTest", "indexhander uriSub:" + urltmp);

            OutputStream os = connection.getOutputStream();
            // A URL ending in ":10123" or ":10123/", or exactly "/", serves the index page.
            if (urltmp.endsWith(":10123") || urltmp.endsWith(":10123/") || urltmp.equals("/")) {
                filepath = "wifi/index.html";
                fileName = "index.html";
            } else {
                // Takes the last path segment, e.g. "/css/main.css" gives "main.css"; a URL ending
                // in "/" yields an empty name, and the request then gets no response.
                fileName = urltmp.substring(urltmp.lastIndexOf("/") + 1);
                if (TextUtils.isEmpty(fileName)) {
                    return;
                }

                if (fileName.endsWith(".css")) {
                    filepath = "wifi/css/" + fileName;
                } else if (fileName.endsWith(".js") || fileName.endsWith(".swf")) {
                    filepath = "wifi/js/" + fileName;
                } else if (fileName.endsWith(".html")) {
                    filepath = "wifi/" + fileName;
                } else if (fileName.endsWith(".png") || fileName.endsWith(".jpg")) {
                    filepath = "wifi/i/" + fileName;
                }
            }

            InputStream is = APP.getAppContext().getAssets().open(filepath);
            byte[] content = readAll(is);
            is.close();

            PrintStream ps = new PrintStream(os);

            ps.print("HTTP/1.1 200 OK" + "\r\n");
            ps.print("Accept-Ranges:none" + "\r\n");
            ps.print("Connection:close" + "\r\n");
            // Content-Length is the exact asset size, because the whole body was buffered before
            // any header was written.
            ps.print("Content-Length:" + content.length + "\r\n");
            if (fileName.endsWith(".css")) {
                ps.print("Content-Type:text/css" + "\r\n");
            } else if (fileName.endsWith(".js")) {
                ps.print("Content-Type:text/javascript" + "\r\n");
            } else if (fileName.endsWith(".html")) {
                ps.print("Content-Type:text/html" + "\r\n");
            } else if (fileName.endsWith(".png")) {
                ps.print("Content-Type:image/png" + "\r\n");
            } else if (fileName.endsWith(".jpg")) {
                ps.print("Content-Type:image/jpeg" + "\r\n");
            } else if (fileName.endsWith(".swf")) {
                ps.print("Content-Type:application/x-shockwave-flash" + "\r\n");
            } else {
                ps.print("Content-Type:text/plain" + "\r\n");
            }
            ps.print("Server:liteserver" + "\r\n");
            ps.print("\r\n");
            ps.write(content);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
