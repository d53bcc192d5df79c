package app.core;

import java.util.HashMap;
import java.util.Map;

public class TextHttpClient implements HttpClient2 {
    @Override
    public HttpResponse3 post(String url, byte[] data, Map<String, String> headers) throws Exception {

        // headers must really be a HashMap, or this cast throws ClassCastException.
        String ret = LogUploader.sendRaw(1, url, (HashMap<String, String>) headers, data);
        // The status is always 200 here.
        return new HttpResponse3(200, ret.getBytes());
    }

    @Override
    public HttpResponse3 get(String url, Map<String, String> headers) throws Exception {
        // get always returns null.
        return null;
    }
}
