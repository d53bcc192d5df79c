/*
 * Posts the body and headers through LogUploader.sendRaw with mode 1 and wraps its text result as
 * a 200 response; get is not implemented and returns null.
 */
package app.core;

import java.util.HashMap;
import java.util.Map;

public class TextHttpClient implements HttpClient2 {
    @Override
    public HttpClientResponse post(String url, byte[] data, Map<String, String> headers) throws Exception {

        // headers that are not a HashMap are copied into one before sending.
        String ret = LogUploader.sendRaw(1, url, headers == null || headers instanceof HashMap
                ? (HashMap<String, String>) headers : new HashMap<String, String>(headers), data);
        // The status is fixed at 200, whatever text sendRaw returned.
        return new HttpClientResponse(200, ret.getBytes());
    }

    @Override
    public HttpClientResponse get(String url, Map<String, String> headers) throws Exception {
        return null;
    }
}
