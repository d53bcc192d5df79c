/*
 * Collects a multipart/form-data body in an in-memory buffer and POSTs it in one request. The
 * constructor sets the headers and wraps the buffer as gzipStream or plainStream. execute() first
 * lets the superclass run, then sends the buffered bytes to url with those headers.
 */
package app.core;

import android.text.TextUtils;

import com.bytedance.services.apm.api.HttpResponse;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

/**
 * 以multipart/form-data方式提交数据
 */
public class MultipartRequest extends MultipartWriter {

    public final String url;
    public final ByteArrayOutputStream buffer = new ByteArrayOutputStream(8 * 1024);
    public final Map<String, String> headers = new HashMap<>();

    public MultipartRequest(String url, String submitUrl, Map<String, String> headers, boolean useGzip) throws IOException {
        super(submitUrl, useGzip);
        this.url = url;
        if (headers != null && !headers.isEmpty()) {
            this.headers.putAll(headers);
        }
        // This is set after the caller's headers are copied, so a caller-supplied Content-Type is
        // replaced. The boundary comes from the superclass.
        this.headers.put("Content-Type", "multipart/form-data; boundary=" + this.boundary);
        // aid and x-auth-token are added only when the token is non-empty, and they also override
        // caller values of the same name.
        if (!TextUtils.isEmpty(ApiConfig.getAuthToken())) {
            this.headers.put("aid", ApiConfig.getAid());
            this.headers.put("x-auth-token", ApiConfig.getAuthToken());
        }
        if (useGzip) {
            this.gzipStream = new GZIPOutputStream(this.buffer);
            this.headers.put("Content-Encoding", "gzip");
        } else {
            this.plainStream = new DataOutputStream(this.buffer);
        }
    }

    @Override
    public HttpResponse execute() throws IOException {
        // Runs first; the posted body is whatever the buffer holds once this returns.
        super.execute();
        try {
            // Any exception from the post is passed on as an IOException; the buffer is closed in
            // every case.
            return ApiConfig.httpClient.doPost(url, buffer.toByteArray(), headers);
        } catch (Exception e) {
            throw e instanceof IOException ? (IOException) e : new IOException(e);
        } finally {
            AlogStats.closeQuietly(buffer);
        }
    }


}
