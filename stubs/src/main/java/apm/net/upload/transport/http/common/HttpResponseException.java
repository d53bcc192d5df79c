// Stand-in for the APM upload HTTP error (apm.net.upload.transport.http.common.HttpResponseException).
package apm.net.upload.transport.http.common;

import java.io.IOException;

public class HttpResponseException extends IOException {
    public final int statusCode;

    public HttpResponseException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }
}
