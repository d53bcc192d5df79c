/*
 * Mutable holder for an HTTP status code, a header map and raw body bytes, all set by the
 * constructor.
 */
package app.core;

import java.util.Map;

public class RawHttpResponse {
    public int statusCode;
    public Map<String, String> headers;
    public byte[] body;

    public RawHttpResponse(int statusCode, Map<String, String> headers, byte[] body) {
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
}
