package app.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An HTTP request sent through the push socket (HttpProxyRequestMessage); its answer comes back by request id. */
public class ApiRequest {
    private final long requestId;
    private final String method;
    private final String url;
    private final String body;
    private final Map<String, String> headers = new HashMap<String, String>();
    private final Map<String, List<String>> queryParameters = new HashMap<String, List<String>>();
    private final Map<String, List<String>> formParameters = new HashMap<String, List<String>>();
    private StatusResult response;

    public ApiRequest(long requestId, String method, String url, String body) {
        this.requestId = requestId;
        this.method = method;
        this.url = url;
        this.body = body == null ? "" : body;
    }

    public long getRequestId() {
        return requestId;
    }

    public String getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    public String getBody() {
        return body;
    }

    public Map<String, String> getHeaders() {
        return headers;
    }

    public Map<String, List<String>> getQueryParameters() {
        return queryParameters;
    }

    public Map<String, List<String>> getFormParameters() {
        return formParameters;
    }

    /** The socket's answer; wakes a thread waiting on this request. */
    public synchronized void setResponse(StatusResult response) {
        this.response = response;
        notifyAll();
    }
}
