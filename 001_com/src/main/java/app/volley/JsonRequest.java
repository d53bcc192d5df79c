package app.volley;

import com.torbedor.iReader.cache.base.NetworkResponse;
import com.torbedor.iReader.cache.base.Response;

import java.io.UnsupportedEncodingException;

import app.network.BaseRequest;
import app.network.NetLog;

/**
 * A request for retrieving a T type response body at a given URL that also
 * optionally sends along a JSON body in the request specified.
 * 
 * @param <T>
 *            JSON type of response expected
 */
public abstract class JsonRequest<T> extends BaseRequest<T> {
    /**
     * The content type is built from this constant, so the header always names the charset that
     * encodeRequestBody() uses: "application/json; charset=utf-8".
     */
    public static final String PROTOCOL_CHARSET = "utf-8";
    public static final String PROTOCOL_CONTENT_TYPE = String.format("application/json; charset=%s",
            PROTOCOL_CHARSET);

    public final Response.Listener<T> listener;
    public final String requestBody;

    /**
     * Creates a request with the method value -1.
     */
    public JsonRequest(String url, String requestBody, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        // This constructor always passes method -1.
        this(-1, url, requestBody, listener, errorListener);
    }

    @Override
    public void deliverResponse(T response) {
        listener.onResponse(response);
    }

    /**
     * Encodes the request body as utf-8, or returns null when there is none.
     */
    @Override
    public byte[] encodeRequestBody() {
        try {
            // A null body encodes to null, so the request carries no body.
            return requestBody == null ? null : requestBody.getBytes(PROTOCOL_CHARSET);
        } catch (UnsupportedEncodingException uee) {
            // Every Java platform must support utf-8, so this path should not run. If it does, it
            // logs and sends no body instead of throwing.
            NetLog.wtf(
                    "Unsupported Encoding while trying to get the bytes of %s using %s",
                    requestBody, PROTOCOL_CHARSET);
            return null;
        }
    }

    @Override
    public String getContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // The body and its content type both delegate, so subclasses change encoding in one place.
        return encodeRequestBody();
    }

    @Override
    public String getBodyContentType() {
        return getContentType();
    }

    public JsonRequest(int method, String url, String requestBody, Response.Listener<T> listener,
                       Response.ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    public abstract Response<T> parseNetworkResponse(NetworkResponse response);


    @Override
    public String getUrl() {
        return null;
    }
}
