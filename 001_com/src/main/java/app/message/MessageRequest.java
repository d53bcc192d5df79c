/*
 * Builds and sends one signed request to the message API. A constructor chooses which fields go
 * into params (type, paging, id or ids) and then signs them. sendPost or sendGet then encodes
 * params with Util.getUrledParamStr and sends them through a new CacheHttpClient to
 * URL.URL_GET_MSG_NUM_NEW followed by baseUrl. Each send maps the client's events onto the
 * HttpCallback, so the reply arrives through the listener rather than as the return value.
 */
package app.message;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

public class MessageRequest {

    /**
     * Each action constant begins with "?ca=", so when passed as baseUrl it opens the query string
     * that sendGet extends with "&".
     */
    public static final String listParam = "?ca=ClientApi_Message.List";
    public static final String detailParam = "?ca=ClientApi_Message.Detail";
    public static final String readParam = "?ca=ClientApi_Message.Read";
    public static final String hasNewParam = "?ca=ClientApi_Message.HasNew";
    public static final String readAllParam = "?ca=ClientApi_Message.ReadAll";
    public static final String delOneParam = "?ca=ClientApi_Message.DelOne";
    public static final String delAllParam = "?ca=ClientApi_Message.DelAll";
    public static final String delBatchParam = "?ca=ClientApi_Message.DelBatch";

    public String url;
    public String baseUrl;
    /**
     * Request fields sent as the form body or the query; every value is a string, and ints are
     * converted with + "".
     */
    public Map<String, String> params = new HashMap<String, String>();

    public int sendPost(final HttpCallback<String> callback) {
        String formData = Util.getUrledParamStr(params);
        CacheHttpClient req = new CacheHttpClient();
        try {
            req.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpChannel event, int eventType, Object param) {
                    // Event type 0 becomes onFailure with a fresh NetworkErrorException, and event
                    // type 5 delivers param, cast to String, to onComplete. Any other event type
                    // is ignored.
                    if (eventType == 0) {
                        callback.onFailure(new NetworkErrorException());
                    } else if (eventType == 5) {
                        callback.onComplete((String) param);
                    }
                }
            });
            // Params travel as the UTF-8 body, while the address only goes through
            // appendURLParamNoSign.
            req.postBytes(URL.appendURLParamNoSign(URL.URL_GET_MSG_NUM_NEW + baseUrl), formData.getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            LOG.e(e);
            callback.onFailure(e);
        }
        return 0;
    }

    public int sendGet(final HttpCallback<String> callback) {
        String formData = Util.getUrledParamStr(params);
        CacheHttpClient req = new CacheHttpClient();
        req.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel event, int eventType, Object param) {
                if (eventType == 0) {
                    callback.onFailure(new NetworkErrorException());
                } else if (eventType == 5) {
                    callback.onComplete((String) param);
                }
            }
        });
        // The form string is appended after "&", so baseUrl must already open a query with "?" for
        // the address to be well formed.
        req.get2(URL.appendURLParamNoSign(URL.URL_GET_MSG_NUM_NEW + baseUrl) + "&" + formData);
        return 0;
    }

    /**
     * Paging constructor. Example: (base, "sys", "next", 42, 20) puts type=sys, turnType=next,
     * lastId=42 and pageSize=20 into params before signing.
     */
    public MessageRequest(String baseUrl, String type, String turnType, int lastId, int pageSize) {
        url = baseUrl + "&type=" + type + "&lastId=" + lastId + "&turnType=" + turnType + "&pageSize=" + pageSize;
        this.baseUrl = baseUrl;
        params.put("type", type);
        params.put("turnType", turnType);
        params.put("lastId", lastId + "");
        params.put("pageSize", pageSize + "");
        // Signing runs last, after every field is in params; entries added to params later are not
        // part of that call.
        AccountLoginBase.signParams(params);
    }

    public MessageRequest(String baseUrl, String type) {
        url = baseUrl + "&type=" + type;
        this.baseUrl = baseUrl;
        params.put("type", type);
        AccountLoginBase.signParams(params);
    }

    public MessageRequest(String baseUrl, int id) {
        url = baseUrl + "&id=" + id;
        this.baseUrl = baseUrl;
        params.put("id", id + "");
        AccountLoginBase.signParams(params);
    }

    /**
     * This constructor and the (String, String, String) one differ only in the type of the third
     * argument, which picks a single id or an ids string.
     */
    public MessageRequest(String baseUrl, String type, int id) {
        url = baseUrl + "&id=" + id + "&type=" + type;
        this.baseUrl = baseUrl;
        params.put("type", type);
        params.put("id", id + "");
        AccountLoginBase.signParams(params);
    }

    public MessageRequest(String baseUrl, String type, String ids) {
        url = baseUrl + "&ids=" + ids + "&type=" + type;
        this.baseUrl = baseUrl;
        params.put("type", type);
        // ids goes in as one string, and a null ids becomes the text "null" through ids + "".
        params.put("ids", ids + "");
        AccountLoginBase.signParams(params);
    }
}
