/*
 * Sends one HTTP request on HttpURLConnection and returns its status and body as an HttpResult.
 * The caller picks GET or POST in the constructor, and may set form params, a raw body and a gzip
 * header before calling execute. execute rewrites the host through DnsManager, then opens a
 * connection with 5-second timeouts. It configures the method (writing the POST body), reads the
 * status code and the full body, and disconnects in every case. POST params take precedence over
 * the raw body.
 */
package com.torbedor.iReader.Platform.Collection.behavior.repair;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.dns.DnsManager;
import com.torbedor.iReader.tools.Util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import app.core.HttpResult;

public class HttpRequest {

    private static final String CONTENT_TYPE_HEADER = "Content-Type";

    /**
     * Only these two values are accepted; any other method makes execute throw
     * IllegalStateException from configureMethod.
     */
    public static final int METHOD_POST = 1;
    public static final int METHOD_GET = 0;
    /**
     * In milliseconds, and applied to both the connect and the read timeout.
     */
    public static final int TIMEOUT_MS = 5000;

    /**
     * Default encoding for POST parameters.
     */
    public static final String ENCODING = "UTF-8";

    /**
     * When non-empty these are sent instead of postEntry.
     */
    private ArrayMap<String, String> postParams;

    /**
     * A precomputed raw body for POST requests. It is only used when no post params are set
     * and it isn't null.
     */
    private byte[] postEntry;

    /**
     * The constructor always overwrites this default.
     */
    private int method = METHOD_GET;

    /**
     * Adds only the content-encoding header; the body bytes are written exactly as given.
     */
    private boolean supportGzip = false;

    public HttpRequest(int method) {
        this.method = method;
    }

    private void configureMethod(HttpURLConnection connection, int method) throws IOException {

        switch (method) {
            case METHOD_GET:
                connection.setRequestMethod("GET");
                break;

            case METHOD_POST:
                // When no body is available, POST sets nothing here, so the connection keeps
                // HttpURLConnection's default GET method.
                byte[] body = getPostBody();
                if (body != null) {
                    // Prepare output. There is no need to set Content-Length explicitly,
                    // since this is handled by HttpURLConnection using the size of the prepared
                    // output stream.
                    connection.setDoOutput(true);
                    connection.setRequestMethod("POST");
                    // The content type is always form-urlencoded, including when the raw postEntry
                    // is sent.
                    connection.addRequestProperty(CONTENT_TYPE_HEADER, getBodyContentType());

                    if (supportGzip) {
                        connection.addRequestProperty("content-encoding", "gzip");
                    }
                    // The body is written before execute calls getResponseCode, which completes
                    // the request.
                    DataOutputStream out = new DataOutputStream(connection.getOutputStream());
                    out.write(body);
                    out.close();
                }
                break;

            default:
                throw new IllegalStateException("Unknown method type.");
        }
    }

    private HttpURLConnection openConnection(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setUseCaches(false);
        connection.setDoInput(true);
        return connection;
    }

    /**
     * Returns the raw POST body to be sent: the request parameters in
     * application/x-www-form-urlencoded format, or else the raw post entry.
     */
    private byte[] getPostBody() throws UnsupportedEncodingException {
        // Postparams will be used if it is set, otherwise a PostEntry
        // attribute is checked.
        if (postParams != null && postParams.size() > 0) {
            // Form params are encoded in UTF-8 on every call rather than cached.
            return encodeParams(postParams, ENCODING);
        }
        if (postEntry != null) {
            return postEntry;
        }
        return null;
    }

    private byte[] readResponseBody(HttpURLConnection connection) throws IOException {
        ByteArrayOutputStream out = null;
        InputStream in = null;
        try {
            out = new ByteArrayOutputStream();
            in = connection.getInputStream();
            if (in == null) {
                // the stream was null
                throw new IOException("Could not retrieve inputStream from HttpUrlConnection.");
            }

            // Copies the stream in 1 KB chunks until read returns -1.
            byte[] buf = new byte[1024];
            int count = 0;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
            return out.toByteArray();

        } finally {
            // Both streams are closed through Util.close on success or on an exception.
            Util.close(in);
            Util.close(out);
        }
    }

    /**
     * Converts <code>params</code> into an application/x-www-form-urlencoded encoded string.
     */
    private byte[] encodeParams(Map<String, String> params, String paramsEncoding) throws UnsupportedEncodingException {
        StringBuilder encodedParams = new StringBuilder();
        // Pairs are joined with '&' and each key and value is URL-encoded. For example, {a: "x y",
        // b: "1&2"} gives "a=x+y&b=1%262".
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (encodedParams.length() > 0) {
                encodedParams.append("&");
            }
            encodedParams.append(URLEncoder.encode(entry.getKey(), paramsEncoding));
            encodedParams.append('=');
            encodedParams.append(URLEncoder.encode(entry.getValue(), paramsEncoding));
        }
        return encodedParams.toString().getBytes(paramsEncoding);
    }

    public HttpResult execute(String strUrl) throws IOException {
        // The host is replaced before the URL is parsed, so the connection goes to whatever
        // address DnsManager returns.
        strUrl = DnsManager.getInstance().replaceHostWithResolvedIp(strUrl);
        URL url = new URL(strUrl);
        HttpURLConnection connection = openConnection(url);
        try {
            configureMethod(connection, this.method);
            // getResponseCode returns -1 when the reply is not valid HTTP, which is turned into an
            // IOException.
            int statuCode = connection.getResponseCode();
            if(statuCode == -1){
                throw new IOException("Could not retrieve response code from HttpUrlConnection.");
            }

            byte[] body = null;
            // For error statuses, getInputStream throws, so execute throws instead of returning an
            // HttpResult with that status.
            body = readResponseBody(connection);

            HttpResult httpResult = new HttpResult(statuCode, body);

            return httpResult;
        } finally {
            // Runs after success or failure, releasing the connection either way.
            connection.disconnect();
        }
    }

    private String getBodyContentType() {
        // Yields "application/x-www-form-urlencoded; charset=UTF-8".
        return "application/x-www-form-urlencoded; charset=" + ENCODING;
    }

    public void setPostEntry(byte[] postEntry) {
        this.postEntry = postEntry;
    }

    public void setPostParams(ArrayMap<String, String> postParams) {
        this.postParams = postParams;
    }

    public void setSupportGzip(boolean gzip) {
        this.supportGzip = gzip;
    }
}
