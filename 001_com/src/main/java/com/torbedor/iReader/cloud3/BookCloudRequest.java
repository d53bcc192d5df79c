/*
 * Sends a POST of the book ids and types to a signed cloud URL and reports the outcome through
 * Callback. fetch installs an HttpEventListener on a fresh CacheHttpClient, so cancel has
 * something to stop only after fetch has run. cancel also drops the client, so a second cancel
 * does nothing. Event index 0 is forwarded as result code 0 and event 5 as result code 5, each
 * with the stored bookIds and bookId; all other events are ignored.
 */
package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

import app.core.HttpEventListener;

public class BookCloudRequest {
    private CacheHttpClient httpClient;
    private String bookIds;
    private String bookId;
    private String types;
    private Callback listener;

    public BookCloudRequest(String bookIds, String bookId, String types) {
        this.bookIds = bookIds;
        this.bookId = bookId;
        this.types = types;
    }

    public void cancel() {
        if (httpClient != null) {
            httpClient.cancel();
        }
        httpClient = null;
    }

    public void fetch(Callback call) {
        this.listener = call;
        // With null or empty bookIds no request is made and the callback gets code 0 at once, the
        // same code that event 0 produces.
        if (bookIds != null && bookIds.length() != 0) {

            httpClient = new CacheHttpClient();
            httpClient.setOnHttpEventListener(new HttpEventListener() {

                @Override
                public void onHttpEvent(HttpChannel httpClient, int eventIndex, Object obj) {
                    if (eventIndex != 0) {
                        if (eventIndex == 5 && listener != null) {
                            listener.onResult(5, bookIds, bookId);
                        }
                    } else if (listener != null) {
                        listener.onResult(0, bookIds, bookId);
                    }
                }
            });
            try {
                String params = "bookIds=" + bookIds + "&types=" + types;
                // Exceptions from building or posting the request are only logged, so the callback
                // is not called in that case.
                httpClient.postBytes(URL.appendURLParam(getUrl()), params.getBytes(Charset.forName("UTF-8")));
            } catch (Exception e) {

                LOG.e(e);
            }
        } else {
            if (listener != null) {

                listener.onResult(0, bookIds, bookId);
            }
        }
    }

    public String getUrl() {
        String userName = Account.getInstance().getUserName();
        Map<String, String> params = new HashMap<String, String>();
        params.put("usr", userName);
        params.put("timestamp", System.currentTimeMillis() + "");
        // The map is passed to signParamsWithHash before it is serialized, so the query string is
        // built from the map as it stands after signing; the timestamp makes each generated URL
        // differ.
        AccountLoginBase.signParamsWithHash(params);
        return URL.URL_CLOUD_DEL_ALBUM + Util.getUrledParamStr(params, "usr");
    }

    public interface Callback {

        public void onResult(int resultCode, String bookIds, String bookId);
    }
}
