/*
 * Uploads one local file by HTTP POST as a multipart/form-data body with a single file part. setUp
 * must be called before upload. It records the file, url and form field, takes the file size, and
 * installs the HTTP listener. That listener deletes the file after event 5 when asked to, and
 * forwards every event to the upload listener. upload builds the whole body in memory through
 * buildBody and posts it; if building fails, nothing is sent and no event is raised.
 */
package com.torbedor.iReader.core.download;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;

import app.core.StringUtil;
import app.core.HttpEventListener;
import app.core.UploadEventListener;

/**
 * <p><b>类描述: </b></p>
 * Http文件上传任务，以multipart/form-data方式上传文件，分片大小为1024字节
 */
public class UploadTask {
    /**
     * Piece length used when chunkMode is nonzero; the read offset is always chunkIndex times this
     * value.
     */
    private static final int CHUNK_SIZE = 1024;
    private static final String BOUNDARY = "---------------------------7dc3342271896";
    /**
     * Closing delimiter written after the file bytes; buildBody reserves its char length in body,
     * which equals its UTF-8 byte count because it is plain ASCII.
     */
    private static final String BOUNDARY_END = "\r\n-----------------------------7dc3342271896--\r\n";

    private String filePath;
    private String url;
    private String fieldName;
    private CacheHttpClient httpClient;
    private UploadEventListener uploadListener;
    private boolean deleteOnFinish;
    private byte[] body;

    private int chunkIndex;
    private int chunkSize;
    private int chunkMode;// 0:整个文件一次上传，否则为分片数
    private int lastChunkSize;

    public void setUp(String filePath, String url, String key, boolean deleteOnFinish) {
        this.url = url;
        this.filePath = filePath;
        this.fieldName = key;
        this.deleteOnFinish = deleteOnFinish;
        this.chunkSize = (int) FILE.getSize(filePath);
        httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel client, int event, Object obj) {
                // Deletion waits for event 5 on the last piece: the single post when chunkMode is
                // 0, otherwise the post after which chunkIndex has reached chunkMode.
                if (event == 5
                        && (chunkMode == 0 || chunkMode == chunkIndex)) {
                    if (UploadTask.this.deleteOnFinish) {
                        FILE.delete(UploadTask.this.filePath);
                    }
                }

                if (uploadListener != null) {
                    uploadListener.onUploadEvent(event, obj);
                }
            }
        });
    }

    public void upload() {
        buildBody();

        if (body == null) {
            return;
        }

        httpClient.addRequestHeader("Content-Type", "multipart/form-data;boundary="
                + BOUNDARY);
        httpClient.postBytes(URL.appendURLParam(url), body);
    }

    public void setOnUploadEventListener(UploadEventListener listener) {
        this.uploadListener = listener;
    }

    public void cancel() {
        httpClient.cancel();
    }

    /**
     * Lays out the part header, the file bytes and the closing delimiter in one array. body is
     * reset to null first, so any failure leaves upload with nothing to send.
     */
    private void buildBody() {
        body = null;
        byte[] bodyHead = null;
        StringBuilder sb = new StringBuilder();
        sb.append("--").append(BOUNDARY).append("\r\n");
        sb.append(
                "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\""
                        + getFileName() + "\"\r\n").append("Content-Type: " + getContentType())
                .append("\r\n").append("\r\n");

        try {
            bodyHead = sb.toString().getBytes("UTF-8");
        } catch (Exception e) {
            LOG.E("Upload", "Encoding error 1");
            return;
        }

        int sizeToRead = 0;
        // Example in piece mode with chunkMode 3: index 0 reads 1024 bytes at offset 0, index 1
        // reads 1024 at offset 1024, and index 2 reads lastChunkSize bytes at offset 2048.
        if (chunkMode == 0) {
            sizeToRead = chunkSize;
        } else {// chunk mode
            if (chunkMode == (chunkIndex + 1)) {
                sizeToRead = lastChunkSize;
            } else {
                sizeToRead = CHUNK_SIZE;
            }
        }

        body = new byte[bodyHead.length + sizeToRead + BOUNDARY_END.length()];
        System.arraycopy(bodyHead, 0, body, 0, bodyHead.length);
        int pos = bodyHead.length;

        boolean ret = FILE.readData(filePath, chunkIndex * CHUNK_SIZE, sizeToRead, body, pos);
        if (!ret) {
            body = null;
            return;
        }
        pos += sizeToRead;
        // Advanced only after a successful read, so the next call reads the following piece.
        chunkIndex++;

        byte[] bodyTail = null;
        try {
            bodyTail = BOUNDARY_END.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            body = null;
            LOG.E("Upload", "Encoding error 2");
            return;
        }
        System.arraycopy(bodyTail, 0, body, pos, bodyTail.length);
    }

    /**
     * Only jpg/jpeg, png, gif, bmp and webp, in any letter case, get an image type; everything
     * else, including a file with no extension, is sent as application/octet-stream.
     */
    private String getContentType() {
        String ext = FILE.getExt(filePath);
        if (!StringUtil.isEmpty(ext)) {
            ext = ext.toLowerCase();
            if ("jpg".equals(ext) || "jpeg".equals(ext)) {
                return "image/jpeg";
            }

            if ("png".equals(ext)) {
                return "image/png";
            }

            if ("gif".equals(ext)) {
                return "image/gif";
            }

            if ("bmp".equals(ext)) {
                return "image/bmp";
            }

            if ("webp".equals(ext)) {
                return "image/webp";
            }
        }

        return "application/octet-stream";
    }

    /**
     * A name without an extension gets ".jpg" appended, so a file named cover is sent as
     * cover.jpg, while its Content-Type stays application/octet-stream.
     */
    private String getFileName() {
        String fileName = FILE.getName(filePath);
        String ext = FILE.getExt(filePath);
        if (StringUtil.isEmpty(ext)) {
            fileName += ".jpg";
        }

        return fileName;
    }
}
