/*
 * Turns a response body into a String and hands it to the listener. The charset comes from the
 * response headers, and if that charset is not supported the platform default is used, so parsing
 * never yields an error response. Cache data from the headers goes with the success result.
 */
package app.volley;

import com.torbedor.iReader.cache.base.NetworkResponse;
import com.torbedor.iReader.cache.base.Response;

import java.io.UnsupportedEncodingException;

import app.network.BaseRequest;

/**
 * A canned request for retrieving the response body at a given URL as a String.
 */
public class StringRequest extends BaseRequest<String> {
    public final Response.Listener<String> listener;
    public StringRequest(int method, String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
    }

    public StringRequest(String url, Response.Listener<String> listener,
                         Response.ErrorListener errorListener) {
        // Method 0 is the default when none is given.
        this(0, url, listener, errorListener);
    }

    @Override
    public Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            parsed = new String(response.data, HeaderParser.parseCharset(response.headers));
        } catch (UnsupportedEncodingException e) {
            // Decoding with the platform default charset keeps the body instead of failing the
            // request.
            parsed = new String(response.data);
        }
        return Response.success(parsed, HeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void deliverResponse(String response) {
        listener.onResponse(response);
    }

    @Override
    public String getUrl() {
        return null;
    }
}
