/*
 * OkHttp interceptor that copies the request URL's host, path and scheme onto the EventInfo
 * carried as the request tag, reports 300 to 303 redirects, and adjusts response caching. A
 * response keeps its headers only when it already has a Cache-Control header and a JSON
 * Content-Type. Every other response is rebuilt with Cache-Control set to no-store, max-age=0.
 */
package app.core;

import android.text.TextUtils;

import java.io.IOException;

import okhttp3.Headers;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import com.torbedor.net.NetworkClient;

public class CacheControlInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        // The request proceeds first, so the event fields below are filled in only after the
        // network call returns.
        Response response1 = chain.proceed(request);
        EventInfo event = (EventInfo) request.tag();
        if (request.url() != null) {
            event.targetName = request.url().host();
            event.stackInfo = request.url().encodedPath();
            event.tagName = request.url().scheme();
        }
        if (event.marked) {
            event.flags |= 8;
        }
        if (response1.code() == 302 || response1.code() == 300 || response1.code() == 301 || response1.code() == 303) {
            // The redirect status itself, for example 302, is stored in retryCount before the
            // event is reported.
            event.retryCount = response1.code();
            NetworkClient.reportRedirect(event);
            event.onRedirect();
        }
        Headers header = response1.headers();
        boolean isHasCacheControl = false;
        boolean isExpiresJsonData = false;
        for (String str : header.names()) {
            String values = header.get(str);
            if (!TextUtils.isEmpty(str) && "Cache-Control".equalsIgnoreCase(str)) {
                isHasCacheControl = true;
            }
            if (!TextUtils.isEmpty(str) && "Content-Type".equalsIgnoreCase(str) && !TextUtils.isEmpty(values) && values.contains("application/json")) {
                isExpiresJsonData = true;
            }
        }
        // Both flags must be true to skip the rewrite; a JSON response without Cache-Control, or
        // any non-JSON response, falls through to the builder below, whose header call replaces
        // any existing Cache-Control value.
        if (isHasCacheControl && isExpiresJsonData)
            return response1;
        return response1.newBuilder()
                .header("Cache-Control", "no-store, max-age=0")
                .build();

    }
}
