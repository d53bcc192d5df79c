package app.volley;

import com.torbedor.iReader.cache.base.ErrorAuthFailure;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpResponse;

import app.network.Request;

/**
 * An HTTP stack abstraction.
 */
public interface HttpStack {
    /**
     * Performs an HTTP request with the given parameters.
     */
    HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, ErrorAuthFailure;
}
