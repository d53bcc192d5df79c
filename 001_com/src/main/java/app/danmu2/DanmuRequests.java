/*
 * Wraps the bubble and danmu HTTP endpoints; each call builds its own CacheHttpClient and starts
 * its request before returning. The bubble fetches install two handlers. An event listener turns
 * network events into FetchCallback success or failure. A cache checker parses stored JSON and
 * reports success with the cached flag true. Both handlers accept only JSON whose code is 0 and
 * read the payload from body; any other code passes the server code and msg to the failure
 * callback. The danmu list and like calls leave parsing to listeners the caller supplies, and
 * parseDanmuList turns a danmu response into Danmu objects.
 */
package app.danmu2;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import app.core.FetchCallback;
import app.core.CacheChecker;

import bubble.BubbleItem;
import bubble.BubbleListResponse;

/**
 * Static helpers for the bubble and danmu endpoints. Each call builds a new CacheHttpClient.
 */
public class DanmuRequests {

    public static void fetchBubbleProducts(boolean pullCache, final FetchCallback<List<BubbleItem>> callback) {
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpEvent, int what, Object obj) {
                // String.valueOf turns a null payload into "null", which fails JSON parsing and so
                // reaches the failure callback with -1.
                String data = String.valueOf(obj);
                // 0: 请求失败, 5: 返回数据
                switch (what) {
                    // Event codes other than 0 and 5 fall through the switch and never reach the
                    // callback.
                    case 0:
                        Util.onFetchFail(callback, -1, "");
                        break;
                    case 5:
                        try {
                            JSONObject json = new JSONObject(data);
                            int code = json.optInt("code");
                            String body = json.optString("body");
                            // Example: {"code":0,"body":"[...]"} delivers the parsed list with
                            // cached false, while {"code":7,"msg":"x"} reports failure with 7 and
                            // x.
                            if (code == 0) {
                                List<BubbleItem> items = JSON.parseArray(body, BubbleItem.class);
                                Util.onFetchSuccess(callback, items, false);
                            } else {
                                String msg = json.optString("msg");
                                Util.onFetchFail(callback, code, msg);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            Util.onFetchFail(callback, -1, "");
                        }
                        break;
                }
            }
        });

        // Runs on stored response text and returns true only when code is 0 and the list is
        // non-empty, after it has already delivered that list with cached true; an empty cached
        // list is never reported.
        request.setOnHttpCacheAvailableListener(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String cacheInfo) {
                try {
                    JSONObject json = new JSONObject(cacheInfo);
                    int code = json.optInt("code");
                    String body = json.optString("body");
                    if (code != 0) {
                        return false;
                    }

                    List<BubbleItem> items = JSON.parseArray(body, BubbleItem.class);
                    if (items != null && !items.isEmpty()) {
                        Util.onFetchSuccess(callback, items, true);
                        return true;
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                return false;
            }
        });

        CacheHttpClient.CacheStrategy mode = pullCache ? CacheHttpClient.CacheStrategy.CACHE_THEN_NET : CacheHttpClient.CacheStrategy.CACHE_ELSE_NET;
        request.getWithCacheFlags(URL.appendURLParam(URL.URL_DANMU_BUBBLE_PRODUCTS), mode.getRequstType(), 1);
    }

    /**
     * Delivers only the first item of the returned list. A code-0 response with an empty list
     * gives success with null, while the cache checker accepts only a non-empty list. The request
     * always uses CACHE_ELSE_NET.
     */
    public static void fetchBubbleDetail(String id, final FetchCallback<BubbleItem> callback) {
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpEvent, int what, Object obj) {

                switch (what) {
                    case 0:
                        Util.onFetchFail(callback, -1, "");
                        break;
                    case 5:
                        try {
                            // obj.toString() throws on a null payload, and the Throwable catch
                            // turns that into failure with -1.
                            JSONObject json = new JSONObject(obj.toString());
                            int code = json.optInt("code");
                            String body = json.optString("body");

                            if (code == 0) {
                                List<BubbleItem> items = JSON.parseArray(body, BubbleItem.class);
                                if (items == null || items.isEmpty()) {
                                    Util.onFetchSuccess(callback, null, false);
                                } else {
                                    Util.onFetchSuccess(callback, items.get(0), false);
                                }
                            } else {
                                String msg = json.optString("msg", "");
                                Util.onFetchFail(callback, code, msg);
                            }
                        } catch (Throwable e) {
                            LOG.e(e);
                            Util.onFetchFail(callback, -1, "");
                        }
                        break;
                }
            }
        });

        request.setOnHttpCacheAvailableListener(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String cacheInfo) {
                try {
                    JSONObject json = new JSONObject(cacheInfo);
                    int code = json.optInt("code");
                    String body = json.optString("body");
                    if (code != 0) {
                        return false;
                    }

                    List<BubbleItem> items = JSON.parseArray(body, BubbleItem.class);
                    if (items != null && !items.isEmpty()) {
                        Util.onFetchSuccess(callback, items.get(0), true);
                        return true;
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                return false;
            }
        });
        request.getWithCacheFlags(URL.appendURLParam(String.format(URL.URL_DANMU_BUBBLE_DETAIL, id)), CacheHttpClient.CacheStrategy.CACHE_ELSE_NET.getRequstType(),
                1);
    }

    /**
     * Parsing and cache handling are left to the given listeners, and networkMode is passed
     * through as the request type. The query is plain concatenation: bookId "12", chapterId 3 and
     * pageIndex 0 give ?bookId=12&chapterId=3&pages=0.
     */
    public static void fetchDanmuList(String bookId, int chapterId, int pageIndex, int networkMode, HttpEventListener listener, CacheChecker cacheListener) {
        CacheHttpClient request = new CacheHttpClient();
        request.prepare();
        request.setOnHttpEventListener(listener);
        request.setOnHttpCacheAvailableListener(cacheListener);
        request.getBytesWithCache(URL.appendURLParam(URL.URL_CARTOON_DANMU + "?bookId=" + bookId + "&chapterId=" + chapterId + "&pages=" + pageIndex), networkMode, 1);
    }

    /**
     * Unlike the product list, the cache checker here accepts any non-null parsed response,
     * including one with no items.
     */
    public static void fetchBubbleUserList(boolean pullCache, int page, int size, final FetchCallback<BubbleListResponse> callback) {
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpEvent, int what, Object obj) {
                String data = String.valueOf(obj);
                switch (what) {
                    case 0:
                        Util.onFetchFail(callback, -1, "");
                        break;
                    case 5:
                        try {
                            JSONObject json = new JSONObject(data);
                            int code = json.optInt("code");
                            String body = json.optString("body");
                            if (code == 0) {
                                BubbleListResponse response = JSON.parseObject(body, BubbleListResponse.class);
                                Util.onFetchSuccess(callback, response, false);
                            } else {
                                String msg = json.optString("msg");
                                Util.onFetchFail(callback, code, msg);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            Util.onFetchFail(callback, -1, "");
                        }
                        break;
                }
            }
        });

        request.setOnHttpCacheAvailableListener(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String cacheInfo) {
                try {
                    JSONObject json = new JSONObject(cacheInfo);
                    int code = json.optInt("code");
                    String body = json.optString("body");
                    if (code != 0) {
                        return false;
                    }

                    BubbleListResponse response = JSON.parseObject(body, BubbleListResponse.class);
                    if (response != null) {
                        Util.onFetchSuccess(callback, response, true);
                        return true;
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                return false;
            }
        });

        // Cache is used only for the first page when pullCache is set. For example, pullCache true
        // with page 2 gives NET_ONLY, so later pages always come from the network.
        CacheHttpClient.CacheStrategy mode = pullCache && page == 1 ? CacheHttpClient.CacheStrategy.CACHE_THEN_NET : CacheHttpClient.CacheStrategy.NET_ONLY;
        request.getWithCacheFlags(URL.appendURLParam(URL.URL_DANMU_BUBBLE_USER_LIST + "?page=" + page + "&pageSize=" + size), mode.getRequstType(),
                1);
    }

    /**
     * Reads body.barrageList from the response. Bad JSON, a missing level or a null list from
     * fastjson throws, is logged, and gives null rather than an empty list.
     */
    public static ArrayList<Danmu> parseDanmuList(String content) {
        try {
            JSONArray barrages = new JSONObject(content).optJSONObject("body").optJSONArray("barrageList");
            ArrayList<Danmu> result = new ArrayList();
            result.addAll(JSON.parseArray(barrages.toString(), Danmu.class));
            return result;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;
    }

    /**
     * The POST is issued before the client is returned to the caller. An error while encoding or
     * posting is only logged, and the client is returned anyway.
     */
    public static CacheHttpClient buildPublishRequest(String content, String bubbleBoxId, String bookId,
                                                  int chapterId, int pageIndex, float posX, float posY,
                                                  HttpEventListener listener) {
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(listener);

        Map<String, String> params = new HashMap<>();
        params.put("content", content);

        // A box id of "0" or empty means no bubble box, so boxId is left out. For example, "0"
        // sends only content, bookId, chapterId, page, posx and posy.
        if (!TextUtils.isEmpty(bubbleBoxId) && !"0".equals(bubbleBoxId)) {
            params.put("boxId", bubbleBoxId);
        }
        params.put("bookId", bookId);
        params.put("chapterId", String.valueOf(chapterId));
        params.put("page", String.valueOf(pageIndex));
        // Positions go out through String.valueOf, so 0.5f is sent as 0.5.
        params.put("posx", String.valueOf(posX));
        params.put("posy", String.valueOf(posY));

        try {
            request.postBytes(URL.appendURLParam(URL.URL_CARTOON_DANMU_PUBLISH), Util.getUrledParamStr(params).getBytes("UTF-8"));
        } catch (Throwable e) {
            LOG.e(e);
        }
        return request;
    }

    public static void sendLikeRequest(String bookId, int danmuId, int numLikes, int requestMode, HttpEventListener listener,
                                       CacheChecker cacheListener) {
        CacheHttpClient request = new CacheHttpClient();
        request.prepare();
        request.setOnHttpEventListener(listener);
        request.setOnHttpCacheAvailableListener(cacheListener);
        // Example: bookId "12", danmuId 7 and numLikes 1 append ?&bookId=12&busyId=7&like=1 to the
        // like URL; the danmu id travels under busyId, and requestMode is passed through as the
        // request type.
        request.getWithCacheFlags(URL.appendURLParam(new StringBuilder(URL.URL_CARTOON_DANMU_LIKE)
                .append("?&bookId=")
                .append(bookId)
                .append("&busyId=")
                .append(danmuId)
                .append("&like=")
                .append(numLikes)
                .toString()), requestMode, 1);
    }
}
