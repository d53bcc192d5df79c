package app.volley;

import com.torbedor.iReader.cache.base.ErrorParse;
import com.torbedor.iReader.cache.base.NetworkResponse;
import com.torbedor.iReader.cache.base.Response;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request for retrieving a {@link JSONObject} response body at a given URL, allowing for an
 * optional {@link JSONObject} to be passed in as part of the request body.
 */
public class JsonObjectRequest extends JsonRequest<JSONObject> {

    /**
     * Creates a new request.
     * @param method the HTTP method to use
     * @param url URL to fetch the JSON at
     * @param jsonRequest A {@link JSONObject} to post with the request. Null is allowed and
     *   indicates no body will be sent along with request.
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener
     */
    public JsonObjectRequest(int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // A null jsonRequest stays null so no body is sent; otherwise the object is serialized to
        // its JSON text.
        super(method, url, (jsonRequest == null) ? null : jsonRequest.toString(), listener, errorListener);
    }

    /**
     * A convenience constructor that uses method 0 when jsonRequest is null, otherwise method 1.
     * @param url URL of the request to make
     * @param listener Listener to receive the JSON response
     * @param errorListener Error listener
     */
    public JsonObjectRequest(String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The method follows from whether there is a body: 0 with none, 1 with one.
        this(jsonRequest == null ? 0 : 1, url, jsonRequest, listener, errorListener);
    }

    @Override
    public Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the response headers. An unsupported charset and malformed
            // JSON both end as an ErrorParse response rather than an exception.
            String jsonString = new String(response.data , HeaderParser.parseCharset(response.headers));
            return Response.success(new JSONObject(jsonString), HeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return Response.error(new ErrorParse(e));
        } catch (JSONException je) {
            return Response.error(new ErrorParse(je));
        }
    }

    @Override
    public String getUrl() {
        return null;
    }
}
