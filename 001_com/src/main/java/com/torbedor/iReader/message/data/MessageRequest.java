/*
 * Holds the parameters of one message API call and sends them over HTTP. Each constructor stores
 * baseUrl, fills params and then hands the map to AccountLoginBase.signParamsWithHash. requestGet
 * and requestPost encode the same map with Util.getUrledParamStr. Each sends it through a new
 * CacheHttpClient to URL.URL_GET_MSG_NUM_NEW followed by baseUrl. HTTP event 0 becomes onError and
 * event 5 becomes onComplete with the response text.
 */
package com.torbedor.iReader.message.data;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import app.core.HttpEventListener;
import app.core.ResultCallback;

public class MessageRequest {
    /**
     * Each constant is a query string of the form ?ca=ClientApi_Message.Action. The request
     * methods append baseUrl directly after URL.URL_GET_MSG_NUM_NEW.
     */
    public static final String HAS_NEW_URL = "?ca=ClientApi_Message.HasNew";
    public static final String LIST_URL = "?ca=ClientApi_Message.List";
    public static final String DETAIL_URL = "?ca=ClientApi_Message.Detail";
    public static final String DEL_ONE_URL = "?ca=ClientApi_Message.DelOne";
    public static final String READ_ALL_URL = "?ca=ClientApi_Message.ReadAll";
    public static final String DEL_BATCH_URL = "?ca=ClientApi_Message.DelBatch";
    public static final String READ_URL = "?ca=ClientApi_Message.Read";
    public static final String DEL_ALL_URL = "?ca=ClientApi_Message.DelAll";
    /**
     * Only baseUrl is used when building the request URL.
     */
    private String baseUrl;
    private String fullUrl;

    /**
     *  请求参数
     */
    private Map<String, String> params = new HashMap<String, String>();

    /**
     * signParamsWithHash runs only after every parameter has been put, so whatever it derives from
     * the map covers all of them. A parameter added after this call would not be included.
     */
    public MessageRequest(String baseUrl, int id) {
        this.fullUrl = baseUrl + "&id=" + id;
        this.baseUrl = baseUrl;
        // The "" + id concatenation turns the int into its decimal text, so 42 becomes "42".
        params.put("id", "" + id);
        AccountLoginBase.signParamsWithHash(params);
    }

    public MessageRequest(String baseUrl, String type) {
        this.fullUrl = baseUrl + "&type=" + type;
        this.baseUrl = baseUrl;
        params.put("type", type);
        AccountLoginBase.signParamsWithHash(params);
    }

    public MessageRequest(String baseUrl, String type, int id) {
        this.fullUrl = baseUrl + "&id=" + id + "&type=" + type;
        this.baseUrl = baseUrl;
        params.put("type", type);
        params.put("id", "" + id);
        AccountLoginBase.signParamsWithHash(params);
    }

    public MessageRequest(String baseUrl, String type, String ids) {
        this.fullUrl = baseUrl + "&ids=" + ids + "&type=" + type;
        this.baseUrl = baseUrl;
        params.put("type", type);
        // A null ids becomes the literal text "null" through string concatenation.
        params.put("ids", "" + ids);
        AccountLoginBase.signParamsWithHash(params);
    }

    /** 列表 */
    public MessageRequest(String baseUrl, String type, String turnType, int lastId, int pageSize) {
        // A call such as type "x", turnType "t", lastId 0, pageSize 20 stores lastId as "0" and
        // pageSize as "20" alongside type and turnType.
        this.fullUrl = baseUrl + "&type=" + type + "&lastId=" + lastId + "&turnType=" + turnType + "&pageSize=" + pageSize;
        this.baseUrl = baseUrl;
        params.put("type", type);
        params.put("turnType", turnType);
        params.put("lastId", "" + lastId);
        params.put("pageSize", "" + pageSize);
        AccountLoginBase.signParamsWithHash(params);
    }

    /**
     * 以 get 的方式请求。
     */
    public int requestGet(final ResultCallback<String> callback) {
        // The signed map is encoded once into a URL parameter string.
        String param = Util.getUrledParamStr(params);
        CacheHttpClient httpClient = new CacheHttpClient();
        // The listener is attached before the request is sent so that no event is missed. Event
        // values other than 0 and 5 are ignored, and the callback does not run for them.
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel sender, int event, Object msg) {
                if (event == 0) {
                    callback.onError(new NetworkErrorException());
                }
                else if (event == 5) {
                    String resultStr = (String) msg;
                    callback.onComplete(resultStr);
                }
            }
        });
        String url = URL.appendURLParamNoSign(URL.URL_GET_MSG_NUM_NEW + baseUrl);
        // For GET, the encoded parameters are appended with "&" to the URL returned by
        // appendURLParamNoSign.
        url += "&" + param;
        httpClient.get2(url);
        // The return value is always 0 whatever the outcome, so results arrive only through the
        // callback.
        return 0;
    }

    /**
     * 以 post 的方式请求。
     */
    public int requestPost(final ResultCallback<String> callback) {
        String s = Util.getUrledParamStr(params);
        CacheHttpClient httpClient = new CacheHttpClient();
        try {
            httpClient.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel sender, int event, Object msg) {
                    if (event == 0) {
                        callback.onError(new NetworkErrorException());
                    }
                    else if (event == 5) {
                        String resultStr = (String) msg;
                        callback.onComplete(resultStr);
                    }
                }
            });
            // For POST, the same encoded string becomes the UTF-8 request body instead of part of
            // the URL.
            httpClient.postBytes(URL.appendURLParamNoSign(URL.URL_GET_MSG_NUM_NEW + baseUrl), s.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            // An encoding failure is reported through the callback instead of being thrown, so
            // callers always hear back through onError.
            callback.onError(e);
        }
        return 0;
    }
}
