/*
 * Callback that receives an HTTP channel, a status code and a payload of any type.
 */
package app.core;

import com.torbedor.net.HttpChannel;

public interface HttpEventListener {
    void onHttpEvent(
            final HttpChannel request,
            final int statusCode,
            final Object data
    );
}
