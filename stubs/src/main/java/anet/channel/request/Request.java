// Stand-in for the ANet request (anet.channel.request.Request).
package anet.channel.request;

import java.util.Map;

public class Request {
    private final String url;
    private final String method;
    private final Map<String, String> headers;
    private final BodyEntry body;

    public Request(String url, String method, Map<String, String> headers, BodyEntry body) {
        this.url = url;
        this.method = method;
        this.headers = headers;
        this.body = body;
    }

    public String getUrlString() {
        return url;
    }

    public String getMethod() {
        return method;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public BodyEntry getBodyEntry() {
        return body;
    }
}
