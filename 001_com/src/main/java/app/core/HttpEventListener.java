package app.core;

import com.torbedor.net.HttpRequest;

/**
 * Single callback carrying the request, its status code and an untyped payload.
 */
public interface HttpEventListener {
    void onHttpEvent(
            final HttpRequest request,
            final int statusCode,
            final Object data
    );
}
