/*
 * Builds and sends the danmu and bubble-style requests, each through a new CacheHttpClient. A
 * cache strategy, passed in or derived here, picks cache or network, a CacheChecker decides
 * whether a cached body can serve in place of the network, and an HttpEventListener handles the
 * network reply. The JSON replies share code, msg and body fields. When code is 0 the body is
 * parsed with fastjson, and results go to Util.onFetchSuccess, whose boolean marks cache versus
 * network, or to Util.onFetchFail. publishDanmu is the only call that posts a form, and the only
 * one that returns its client, so the caller can cancel it.
 */
package com.torbedor.iReader.cartoon.danmu.loader;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CacheChecker;
import app.core.DefaultStyle;
import app.core.FetchCallback;
import app.core.HttpEventListener;
import app.core.PagedList;

/**
 * 获取，更新，发布弹幕加载器
 */
public class DanmuLoader {

    /**
     * 拉取弹幕列表
     *
     * @param bookId   书籍id
     * @param cid      章节id
     * @param pages    当前页
     * @param type     读取缓存还是网络
     * @param listener 网络请求成功/失败回调
     * @param checker  缓存状态回调
     */
    public static void fetchDanmuList(String bookId, int cid, int pages, int type, HttpEventListener listener, final CacheChecker checker) {
        // The query is built by hand without encoding, for example bookId 123, chapter 4 and page
        // 2 give "?bookId=123&chapterId=4&pages=2". It then goes through URL.appendURLParam and is
        // fetched as bytes, not text. type is a request type taken from
        // CacheStrategy.getRequstType.
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_CARTOON_DANMU);
        sb.append("?");
        sb.append("bookId");
        sb.append("=");
        sb.append(bookId);
        sb.append("&");
        sb.append("chapterId");
        sb.append("=");
        sb.append(cid);
        sb.append("&");
        sb.append("pages");
        sb.append("=");
        sb.append(pages);
        String url = URL.appendURLParam(sb.toString());
        CacheHttpClient client = new CacheHttpClient();
        client.prepare();
        client.setOnHttpEventListener(listener);
        client.setOnHttpCacheAvailableListener(checker);
        client.getUrlBytes(url, type, 1);
    }

    /**
     * 弹幕点赞
     *
     * @param bookId   书籍id
     * @param busyId   弹幕id
     * @param like     点赞状态
     * @param type     读取缓存还是网络
     * @param listener 网络请求成功/失败回调
     * @param checker  缓存状态回调
     */
    public static void likeDanmu(String bookId, int busyId, int like, int type, HttpEventListener listener, final CacheChecker checker) {
        // The "?" is followed straight by "&", so the query reads "?&bookId=…&busyId=…&like=…".
        // The reply is fetched as a string.
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_CARTOON_DANMU_LIKE);
        sb.append("?");
        sb.append("&" + "bookId" + "=" + bookId);
        sb.append("&" + "busyId" + "=" + busyId);
        sb.append("&" + "like" + "=" + like);
        String url = URL.appendURLParam(sb.toString());
        CacheHttpClient client = new CacheHttpClient();
        client.prepare();
        client.setOnHttpEventListener(listener);
        client.setOnHttpCacheAvailableListener(checker);
        client.getUrlString(url, type, 1);
    }

    /**
     * 发布弹幕
     *
     * @param message  弹幕内容
     * @param danmuId  弹幕类型id
     * @param bookId   书籍ID
     * @param chapterId    章节id
     * @param pages    页码
     * @param percentX X百分比
     * @param percentY Y百分比
     * @param listener 网络请求成功/失败回调
     */
    public static CacheHttpClient publishDanmu(String message, String danmuId, String bookId, int chapterId, int pages, float percentX, float percentY, HttpEventListener listener) {
        // boxId is sent only when danmuId is non-empty and not "0". Positions are sent with
        // String.valueOf, so 0.5f becomes "0.5". The parameters are form-encoded by
        // Util.getUrledParamStr and posted as UTF-8 bytes.
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(listener);
        Map<String, String> param = new HashMap<String, String>();
        param.put("content", message);
        if (!TextUtils.isEmpty(danmuId) && !"0".equals(danmuId)) {
            param.put("boxId", danmuId);
        }
        param.put("bookId", bookId);
        param.put("chapterId", String.valueOf(chapterId));
        param.put("page", String.valueOf(pages));
        param.put("posx", String.valueOf(percentX));
        param.put("posy", String.valueOf(percentY));
        // Errors from building or posting are logged, and the client is still returned, so the
        // caller's cancel reference is never null.
        try {
            String url = URL.appendURLParam(URL.URL_CARTOON_DANMU_PUBLISH);
            client.post(url, Util.getUrledParamStr(param).getBytes("UTF-8"));
        } catch (Throwable e) {
            LOG.e(e);
        }
        return client;
    }

    /**
     * Expects {"body":{"barrageList":[…]}}. A missing body or list, or bad JSON, throws inside the
     * try, so the method returns null instead of throwing. An empty array gives an empty list, not
     * null. Callers use null to mean the result cannot be used.
     */
    public static ArrayList<Danmu> parseDanmuList(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            JSONObject body = jsonObject.optJSONObject("body");
            JSONArray barrageList = body.optJSONArray("barrageList");
            ArrayList<Danmu> list = new ArrayList<Danmu>();
            list.addAll(JSON.parseArray(barrageList.toString(), Danmu.class));
            return list;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;

    }

    /**
     * recentShown picks CACHE_THEN_NET when true and CACHE_ELSE_NET when false, the same rule that
     * DanmuViewController applies to pages.
     */
    public static void fetchBubbleProducts(boolean recentShown, final FetchCallback<List<DefaultStyle>> callback) {
        CacheHttpClient cacheHttpClient = new CacheHttpClient();
        cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpClient, int event, Object msg) {
                // String.valueOf turns a null message into the text "null". That fails JSON
                // parsing in case 5 and is then reported as a failure with -1.
                String respJson = String.valueOf(msg);
                switch (event) {
                    case 5:
                        try {
                            JSONObject jsonObj = new JSONObject(respJson);
                            int code = jsonObj.optInt("code");
                            String body = jsonObj.optString("body");
                            // Code 0 parses body as a DefaultStyle array and reports it as a
                            // network result. Any other code passes the server's code and msg to
                            // onFetchFail. Exceptions report -1 with an empty message.
                            if (code == 0) {
                                List<DefaultStyle> list = JSON.parseArray(body, DefaultStyle.class);
                                Util.onFetchSuccess(callback, list, false);
                            } else {
                                String msg1 = jsonObj.optString("msg");
                                Util.onFetchFail(callback, code, msg1);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            Util.onFetchFail(callback, -1, "");
                        }
                        break;
                    case 0:
                        Util.onFetchFail(callback, -1, "");
                        break;
                    default:
                        break;
                }
            }
        });
        // A cached reply is accepted only with code 0 and a non-empty list. An empty list returns
        // false so that the network gets asked, and only an accepted cache calls onFetchSuccess
        // with true.
        cacheHttpClient.setOnHttpCacheAvailableListener(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String body) {
                try {
                    JSONObject jsonObj = new JSONObject(body);
                    int code = jsonObj.optInt("code");
                    String bodyData = jsonObj.optString("body");
                    if (code == 0) {
                        List<DefaultStyle> list = JSON.parseArray(bodyData, DefaultStyle.class);
                        if (list == null || list.isEmpty()) {
                            return false;
                        }
                        Util.onFetchSuccess(callback, list, true);
                        return true;
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                return false;
            }
        });
        CacheHttpClient.CacheStrategy cacheStrategy = recentShown ? CacheHttpClient.CacheStrategy.CACHE_THEN_NET : CacheHttpClient.CacheStrategy.CACHE_ELSE_NET;
        String url = URL.appendURLParam(URL.URL_DANMU_BUBBLE_PRODUCTS);
        cacheHttpClient.getUrlString(url, cacheStrategy.getRequstType(), 1);
    }

    /**
     * productId is put into URL_DANMU_BUBBLE_DETAIL with String.format. The strategy is always
     * CACHE_ELSE_NET, and only the first element of the body array is delivered.
     */
    public static void fetchBubbleDetail(String productId, final FetchCallback<DefaultStyle> callback) {
        CacheHttpClient cacheHttpClient = new CacheHttpClient();
        cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpClient, int event, Object msg) {
                switch (event) {
                    case 5:
                        try {
                            JSONObject object = new JSONObject(msg.toString());
                            int code = object.optInt("code");
                            String body = object.optString("body");
                            if (code == 0) {
                                List<DefaultStyle> list = JSON.parseArray(body, DefaultStyle.class);
                                // On the network path an empty or null list still counts as
                                // success, with a null result. The return leaves the listener just
                                // as the break would.
                                if (list == null || list.isEmpty()) {
                                    Util.onFetchSuccess(callback, null, false);
                                    return;
                                }
                                Util.onFetchSuccess(callback, list.get(0), false);

                            } else {
                                String errmsg = object.optString("msg", "");
                                Util.onFetchFail(callback, code, errmsg);
                            }
                        } catch (Throwable e) {
                            LOG.e(e);
                            Util.onFetchFail(callback, -1, "");
                        }
                        break;
                    case 0:
                        Util.onFetchFail(callback, -1, "");
                        break;
                    default:
                        break;
                }
            }
        });
        // Unlike the network path, the cache path refuses an empty list, so a cached empty reply
        // never reaches the callback and the network is tried.
        cacheHttpClient.setOnHttpCacheAvailableListener(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String body) {
                try {
                    JSONObject jsonObj = new JSONObject(body);
                    int code = jsonObj.optInt("code");
                    String bodyData = jsonObj.optString("body");
                    if (code == 0) {
                        List<DefaultStyle> list = JSON.parseArray(bodyData, DefaultStyle.class);
                        if (list == null || list.isEmpty()) {
                            return false;
                        }
                        Util.onFetchSuccess(callback, list.get(0), true);
                        return true;
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                return false;
            }
        });
        String url = URL.appendURLParam(String.format(URL.URL_DANMU_BUBBLE_DETAIL,
                productId));
        cacheHttpClient.getUrlString(url, CacheHttpClient.CacheStrategy.CACHE_ELSE_NET.getRequstType(), 1);
    }

    /**
     * The body is parsed as a single PagedList object, not an array. page goes into both the query
     * and the strategy choice.
     */
    public static void fetchBubbleUsers(boolean isRefreshAction, final int page, int pageSize, final FetchCallback<PagedList> callback) {
        CacheHttpClient cacheHttpClient = new CacheHttpClient();
        cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpClient, int event, Object msg) {
                switch (event) {
                    case 5:
                        try {
                            String respJson = String.valueOf(msg);
                            JSONObject jsonObj = new JSONObject(respJson);
                            int code = jsonObj.optInt("code");
                            String body = jsonObj.optString("body");
                            if (code == 0) {
                                PagedList list = JSON.parseObject(body, PagedList.class);
                                Util.onFetchSuccess(callback, list, false);
                            } else {
                                String msg1 = jsonObj.optString("msg");
                                Util.onFetchFail(callback, code, msg1);
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                            Util.onFetchFail(callback, -1, "");
                        }
                        break;
                    case 0:
                        Util.onFetchFail(callback, -1, "");
                        break;
                    default:
                        break;
                }
            }
        });
        // Any non-null PagedList from a code 0 cached body is accepted, even one with no entries.
        // A parse error or a nonzero code returns false.
        cacheHttpClient.setOnHttpCacheAvailableListener(new CacheChecker() {
            @Override
            public boolean isCacheAvailable(String body) {
                try {
                    JSONObject jsonObj = new JSONObject(body);
                    int code = jsonObj.optInt("code");
                    String bodyData = jsonObj.optString("body");
                    if (code == 0) {
                        PagedList list = JSON.parseObject(bodyData, PagedList.class);
                        if (list != null) {
                            Util.onFetchSuccess(callback, list, true);
                            return true;
                        }
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
                return false;
            }
        });
        // Only a refresh of page 1 uses CACHE_THEN_NET. Loading page 2, or page 1 without a
        // refresh, uses NET_ONLY, so later pages never come from the cache.
        CacheHttpClient.CacheStrategy cacheStrategy =
                (!isRefreshAction || page != 1)
                        ? CacheHttpClient.CacheStrategy.NET_ONLY : CacheHttpClient.CacheStrategy.CACHE_THEN_NET;
        // For page 3 and pageSize 20 the path ends in "?page=3&pageSize=20" before appendURLParam.
        String url = URL.appendURLParam(URL.URL_DANMU_BUBBLE_USER_LIST + "?page=" + page + "&pageSize=" + pageSize);
        cacheHttpClient.getUrlString(url, cacheStrategy.getRequstType(), 1);
    }
}
