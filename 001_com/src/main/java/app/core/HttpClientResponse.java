/*
 * Immutable-style holder for an HTTP result: status code, raw body bytes and, with the
 * three-argument constructor, a header map.
 */
package app.core;

import java.util.Map;

public class HttpClientResponse {
    public Map<String, String> headers;
    public int statusCode;
    public byte[] responseBytes;

    /**
     * Leaves headers null, so getHeaders returns null for responses built this way.
     */
    public HttpClientResponse(int statusCode, byte[] responseBytes) {
        this.statusCode = statusCode;
        this.responseBytes  = responseBytes;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public byte[] getResponseBytes() {
        return responseBytes;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Stores the given header map itself, not a copy.
     */
    public HttpClientResponse(int statusCode, Map<String, String> headers, byte[] responseBytes) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.responseBytes = responseBytes;
    }
}
