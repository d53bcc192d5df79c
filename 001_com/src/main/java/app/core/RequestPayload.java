package app.core;

import java.util.Map;

/**
 * Holds the URL, headers and body of one request. The constructor stores the references it is
 * given, nulls included.
 */
public class RequestPayload {

    public Map<String,String> headers;
    public byte[] body;
    public String url;

    public RequestPayload(String url,Map<String,String> headers, byte[] body) {
        this.url = url;
        this.headers = headers;
        this.body = body;
    }
}
