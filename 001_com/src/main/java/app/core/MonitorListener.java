package app.core;

import okhttp3.Request;
import okhttp3.Response;

public interface MonitorListener {
    void onRequest(Request request);

    void onResponse(Response response);
}
