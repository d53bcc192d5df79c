/*
 * Receives a book file uploaded as a multipart form POST and stores it in the book directory.
 * handle first reads the multipart part headers character by character through the connection's
 * channel reader and takes the file name from the second Content-Disposition line. It then copies
 * exactly the computed file-body length from the body stream into a .tmp file. When the byte count
 * matches, the file is renamed into place, a report and broadcast are posted to the main thread,
 * and a JSON success response is written; otherwise the temp file is deleted and a 500 JSON
 * response with code 1 is sent.
 */
package com.torbedor.iReader.wifi.liteserver;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import app.core.HttpConnection;

public class BookUploadHandler implements RequestHandler {
    /**
     * Bound to the main looper, so notifyBookReceived runs its reporting and broadcast on the UI
     * thread rather than on the server worker thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public boolean canHandle(String url) {
        // Matches only URLs containing ?action=addBook, so action must be the first query
        // parameter.
        return url.contains("?action=addBook");
    }

    /**
     * Called only after the upload has been renamed into place; posts a behavior report and an
     * ACTION_WIFI_RECEIVE_FILE broadcast carrying the full path and the sanitized name.
     */
    private void notifyBookReceived(final String filePath, final String fileName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // 上报用户行为
                EventMapData tempData = new EventMapData();
                tempData.page_type = "transfer_wifi";
                tempData.page_name = "wifi传书";
                tempData.cli_res_type = "send_success";
                SimpleArrayMap ext = new ArrayMap();
				ext.put("source", "0");
				tempData.ext = ext;
                Util.clickEvent(tempData);

                Intent intent = new Intent("ACTION_WIFI_RECEIVE_FILE");
                intent.putExtra("file", filePath);
                intent.putExtra("fileName", fileName);
                ActionManager.sendBroadcast(intent);
            }
        });
    }

    /**
      --------------------------7d930d2f57dcbec
      Content-Disposition: form-data; name="Filename"
  
      test.txt
      --------------------------7d930d2f57dcbec
      Content-Disposition: form-data; name="file"; filename="test.txt"
      Content-Type: text/plain
   */
    @Override
    public void handle(String url, HttpConnection connection) throws Exception {
        int contentLength = 0;
        // Header names are matched case-insensitively; if Content-Length is missing, contentLength
        // stays 0.
        for (Map.Entry<String, String> pair : connection.getRequestHeaders().getHeaderPairs()) {
            if (pair.getKey().equalsIgnoreCase("Content-Length")) {
                contentLength = Integer.parseInt(pair.getValue());
            }
        }

        List<String> infoList = new ArrayList<String>();
        Reader channelReader = connection.getChannelReader();
        ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();
        // lineLength counts every character consumed from the part headers, so it can be
        // subtracted from Content-Length to find the bytes left for the file body.
        int lineLength = 0;
        String preLine = "";
        boolean bHasParseHead = false;
        boolean headEnd = false;
        // Collects the CRLF-terminated lines of the multipart preamble: boundary,
        // Content-Disposition lines, the form value and Content-Type. Reading stops at the first
        // empty line that follows a Content-Type line, which is just before the file bytes.
        while (true) {
            int character = channelReader.read();
            if (character == -1) {
                break;
            }

            lineLength++;
            streamBuffer.write((byte) character);
            // bHasParseHead records that the previous character was CR, so only a CR immediately
            // followed by LF ends a line.
            if (character == '\r') {
                bHasParseHead = true;
            } else if (character == '\n') {
                if (bHasParseHead) {
                    bHasParseHead = false;
                    String tempString = new String(streamBuffer.toByteArray());
                    streamBuffer = new ByteArrayOutputStream();
                    // Drops the trailing CRLF; an empty result means a blank separator line.
                    String tmp2 = tempString.substring(0, tempString.length() - 2);
                    if (!TextUtils.isEmpty(tmp2)) {
                        LOG.E("devTest", "tmp2:" + tmp2);
                        infoList.add(tmp2);
                    } else {
                        if (!TextUtils.isEmpty(preLine)) {
                            if (preLine.startsWith("Content-Type")) {
                                headEnd = true;
                            }
                        }
                    }

                    LOG.E("devTest", "lastTmp:" + tmp2);
                    preLine = tmp2;
                }
            } else {
                bHasParseHead = false;
            }

            if (headEnd) {
                break;
            }
        }

        int fileTag = 0;
        String bookNameTmp = "";
        // Skips the first Content-Disposition (the Filename field) and keeps the second, which
        // carries the file's filename attribute.
        for (int j = 0; j < infoList.size(); j++) {
            String tmp = infoList.get(j);
            if (tmp.startsWith("Content-Disposition")) {
                if (fileTag != 0) {
                    bookNameTmp = infoList.get(j);
                    break;
                } else {
                    fileTag++;
                }
            }
        }

        // take the quoted filename from the second Content-Disposition line
        int index = bookNameTmp.indexOf("filename=\"");
        // 10 is the length of filename=" so the substring starts after the opening quote and drops
        // the closing one; e.g. filename="test.txt" gives test.txt.
        bookNameTmp = bookNameTmp.substring(index + 10, bookNameTmp.length() - 1);
        bookNameTmp = Util.getLegalFileName(bookNameTmp);

        LOG.E("devTest", "upload fileName:" + bookNameTmp);
        final String filePosition = PATH.getBookDir() + bookNameTmp;
        byte[] buff = new byte[1024 * 10];

        // Rebuilds the bytes that follow the file body: CRLF, the boundary (first collected line),
        // the Upload field with value Submit Query, and the closing boundary ending in --. One
        // more CRLF is added to its length below.
        String beginString = "\r\n" + infoList.get(0) + "\r\n" + "Content-Disposition: form-data; name=\"Upload\"\r\n" + "\r\n" + "Submit Query" + "\r\n" + infoList.get(0) + "--";
        int endBoundaryLength = beginString.getBytes().length + "\r\n".getBytes().length;
        // Worked example: Content-Length 5000, 200 header characters read and 150 trailing bytes
        // give 4650 file bytes, so the first read asks for min(10240, 4650) = 4650.
        int needReadLength = (contentLength - lineLength - endBoundaryLength);
        int count = buff.length > needReadLength ? (needReadLength) : buff.length;
        File file = new File(filePosition + ".tmp");
        // A leftover temp file with the same name is removed before writing.
        if (file.exists()) {
            file.delete();
        }

        BufferedInputStream bufferedInputStream = new BufferedInputStream(connection.getBodyStream());
        OutputStream os = new FileOutputStream(filePosition + ".tmp");
        int totalRead = 0;
        try {
            // Reads until the expected byte count is reached or the stream ends, never asking for
            // more than the remaining bytes, so the trailing boundary is not written into the
            // file.
            while (true) {
                int read = bufferedInputStream.read(buff, 0, count);
                if (read == -1) {
                    break;
                }

                totalRead += read;
                os.write(buff, 0, read);
                if (totalRead >= needReadLength) {
                    break;
                }

                count = needReadLength - totalRead;
                if (count > buff.length) {
                    count = buff.length;
                }
            }
        } catch (Exception e) {
            FILE.close(os);
            file.delete();
            throw e;
        }

        try {
            os.flush();
            os.close();
        } catch (Exception e) {
            LOG.e(e);
        }

        // response
        String serverInfo = "";
        String jsonString = "";
        // Only an exact match means the whole body arrived; a stream that ends early leads to the
        // failure branch.
        if (totalRead == needReadLength) {
            FILE.rename(filePosition + ".tmp", filePosition);
            notifyBookReceived(filePosition, bookNameTmp);

            LOG.E("devTest", "upload success");
            serverInfo = "HTTP/1.1 200 OK\r\n";
            serverInfo += "Accept-Ranges:none\r\n";
            serverInfo += "Connection:close\r\n";
            serverInfo += "Content-Type:application/json\r\n";
            serverInfo += "Server: liteserver 1.0\r\n";
            serverInfo += "Accept-Ranges:none\r\n";
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("code", 0);
                jObject.put("msg", "upload success");
                jsonString = jObject.toString();
            } catch (Exception e) {
            }

            // Content-Length is measured on the encoded JSON bytes, so it matches what is written
            // below.
            serverInfo += "Content-Length:" + jsonString.getBytes().length + "\r\n";
            serverInfo += "\r\n";
        } else {
            LOG.E("devTest", "upload failed");
            file.delete();
            serverInfo = "HTTP/1.1 500 error\r\n";
            serverInfo += "Accept-Ranges:none\r\n";
            serverInfo += "Connection:close\r\n";
            serverInfo += "Server: liteserver 1.0\r\n";
            serverInfo += "Content-Type:application/json\r\n";
            serverInfo += "Accept-Ranges:none\r\n";
            try {
                JSONObject jObject = new JSONObject();
                jObject.put("code", 1);
                jObject.put("msg", "length error");
                jsonString = jObject.toString();
            } catch (Exception e) {
            }

            serverInfo += "Content-Length:" + jsonString.getBytes().length + "\r\n";
            serverInfo += "\r\n";
        }

        try {
            String content = serverInfo + jsonString;
            LOG.E("devTest", "response:" + content);
            OutputStream os1 = connection.getOutputStream();
            os1.write(content.getBytes());
        } catch (Exception e) {
            LOG.e(e);
        }
    }
}
