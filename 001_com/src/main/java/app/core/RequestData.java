/*
 * Holds a request as URL, header map and raw body bytes. The constructor stores the references it
 * is given.
 */
package app.core;

import java.util.Map;

public class RequestData {
    public String url;
    public Map<String, String> headers;
    public byte[] body;

    public RequestData(String url, Map<String, String> headers, byte[] body) {
        this.url = url;
        this.headers = headers;
        this.body = body;
    }
}
