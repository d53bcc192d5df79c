/*
 * Builds one HTTP request and returns its response body parsed as a JSON object. A static factory
 * fixes the method, and chained calls fill three maps: headers, query parameters that buildUrl
 * appends to the URL, and body parameters that buildBody joins as key=value pairs. execute applies
 * the headers before connecting, writes the body only for POST, PUT and PATCH, and wraps every
 * failure in a NocketException. Nothing is cleared afterwards, so the same instance can be
 * executed again.
 */
package app.core;

import com.torbedor.nocket.core.NocketException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Helper class that simplifies HTTP URL connection requests.
 */
public class HttpRequest {
    private String method;
    private String url;

    private Map<String, String> headers = new HashMap<String, String>();
    /**
     * Each key holds a list so a parameter can repeat, as in tag=a&tag=b; HashMap iteration
     * decides the order of pairs in the output, not insertion order.
     */
    private Map<String, List<String>> queryParams = new HashMap<String, List<String>>();
    private Map<String, List<String>> bodyParams = new HashMap<String, List<String>>();

    public HttpRequest(String method, String url) {
        this.method = method;
        this.url = url;
    }

    public static HttpRequest delete(String url) {
        return new HttpRequest("DELETE", url);
    }

    public static HttpRequest get(String url) {
        return new HttpRequest("GET", url);
    }

    public static HttpRequest head(String url) {
        return new HttpRequest("HEAD", url);
    }

    public static HttpRequest options(String url) {
        return new HttpRequest("OPTIONS", url);
    }

    public static HttpRequest patch(String url) {
        return new HttpRequest("PATCH", url);
    }

    public static HttpRequest post(String url) {
        return new HttpRequest("POST", url);
    }

    public static HttpRequest put(String url) {
        return new HttpRequest("PUT", url);
    }

    /**
     * Replaces any list stored under the key, whereas addBodyParam appends; the given list is
     * stored by reference, so later changes to it reach the body.
     */
    public HttpRequest setBodyParams(String key, List<String> params) {
        this.bodyParams.put(key, params);
        return this;
    }

    public HttpRequest setHeader(String key, String value) {
        this.headers.put(key, value);
        return this;
    }

    /**
     * Returns the live map rather than a copy, so edits through it change what execute sends; the
     * other map getters behave the same way.
     */
    public Map<String, String> getHeaders() {
        return headers;
    }

    public String getMethod() {
        return method;
    }

    private String urlEncode(String s) {
        try {
            return URLEncoder.encode(s, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return "unknown";
        }
    }

    public HttpRequest addBodyParam(String key, String value) {
        List<String> params = bodyParams.get(key);
        if (params == null) {
            params = new ArrayList<String>(1);
            bodyParams.put(key, params);
        }
        params.add(value);
        return this;
    }

    public HttpRequest addQueryParam(String key, String value) {
        List<String> params = queryParams.get(key);
        if (params == null) {
            params = new ArrayList<String>(1);
            queryParams.put(key, params);
        }
        params.add(value);
        return this;
    }

    public Map<String, List<String>> getQueryParams() {
        return queryParams;
    }

    public HttpRequest setQueryParams(String key, List<String> params) {
        this.queryParams.put(key, params);
        return this;
    }

    /**
     * Only values are URL-encoded; keys go in as given. Example: key a holding [1, 2] yields
     * "a=1&a=2" once the trailing '&' is cut. With no body params the result is an empty array, so
     * a POST then writes zero bytes.
     */
    private byte[] buildBody() {
        if (bodyParams.isEmpty()) {
            return new byte[0];
        }

        StringBuilder builder = new StringBuilder();
        for (Map.Entry<String, List<String>> entry : bodyParams.entrySet()) {
            for (String values : entry.getValue()) {
                builder.append(entry.getKey());
                builder.append('=');
                builder.append(urlEncode(values));
                builder.append('&');
            }
        }
        return builder.substring(0, builder.length() - 1).getBytes(SqlStrings.CHARSET);
    }

    private String buildUrl() {
        if (queryParams.isEmpty()) {
            return url;
        }

        StringBuilder builder = new StringBuilder(url);
        if (url.lastIndexOf("?") < 0) {
            builder.append('?');
        } else if (!url.endsWith("?") && !url.endsWith("&")) {
            // the url already carries a query, separate the new parameters
            builder.append('&');
        }

        for (Map.Entry<String, List<String>> entry : queryParams.entrySet()) {
            for (String values : entry.getValue()) {
                builder.append(entry.getKey());
                builder.append('=');
                builder.append(urlEncode(values));
                builder.append('&');
            }
        }
        return builder.substring(0, builder.length() - 1);
    }

    public JSONObject execute() {
        HttpURLConnection connection = null;
        InputStream is = null;
        try {
            connection = (HttpURLConnection) new URL(buildUrl()).openConnection();
            connection.setUseCaches(false);
            // Connecting may take up to 5 seconds and each read up to 30 seconds; a timeout throws
            // and surfaces as a NocketException.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(30000);
            connection.setDoInput(true);
            connection.setRequestMethod(method);
            // Only these three methods send a body; for any other method buildBody is never called
            // and body params are ignored.
            if ("POST".equals(method) || "PUT".equals(method) || "PATCH".equals(method)) {
                connection.setDoOutput(true);
            } else {
                connection.setDoOutput(false);
            }

            // headers have to be set before the connection is opened
            for (Map.Entry<String, String> entries : headers.entrySet()) {
                connection.setRequestProperty(entries.getKey(), entries.getValue());
            }
            connection.connect();
            if (connection.getDoOutput()) {
                connection.getOutputStream().write(buildBody());
            }

            // getInputStream throws for HTTP error statuses, so a 4xx or 5xx reply ends in the
            // catch; otherwise the whole body is buffered in memory 1024 bytes at a time.
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            is = connection.getInputStream();
            byte[] buffer = new byte[1024];
            int len = -1;
            while ((len = is.read(buffer)) != -1) {
                data.write(buffer, 0, len);
            }
            connection.disconnect();

            // The reply must be a JSON object; an array or an empty body makes the constructor
            // throw, which the catch also wraps.
            return new JSONObject(data.toString("UTF-8"));
        } catch (Throwable e) {
            // Every Throwable, Errors included, is rethrown as a NocketException with the original
            // as its cause.
            throw new NocketException("http client request failed", e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    public String getUrl() {
        return url;
    }

    public Map<String, List<String>> getBodyParams() {
        return bodyParams;
    }
}
