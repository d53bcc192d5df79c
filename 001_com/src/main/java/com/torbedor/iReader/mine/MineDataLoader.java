/*
 * Loads the "mine" tab data with a signed POST and delivers either a parsed MineData or a failure
 * through LoadCallback. loadMineData guards against overlapping requests with a static flag, posts
 * the URL-encoded user name plus sign parameters, and in its listener clears the flag before
 * handing the response text to parse. parseResponse checks the envelope's code field, maps the
 * body with fastjson on code 0 and otherwise reports a failure, with a JSONCodeException only for
 * code 50000.
 */
package com.torbedor.iReader.mine;

import android.accounts.NetworkErrorException;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * 我的tab 数据加载类
 */
public class MineDataLoader {

    public final static String MINE_URL = PluginRely.URL_BASE_PHP + "/zyapi/bookstore/user/mytab";
    /**
     * Cleared on the failure event, on the response event and when posting throws; while it is
     * set, loadMineData returns at once without calling the callback.
     */
    private static boolean isLoading = false;

    public static boolean setLoading(boolean loading) {
        isLoading = loading;
        return loading;
    }

    public static void loadMineData(final LoadCallback callback) {
        if (isLoading) return;
        setLoading(true);
        Map<String, String> requestP = new HashMap<>();
        requestP.put("usr", PluginRely.getUserName());
        PluginRely.addUserSignParam(requestP);
        String postData = Util.getUrledParamStr(requestP); // url编码
        PluginRely.IPluginHttpListener mListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object url, Object... objs) {
                // 事件 0：请求失败；事件 5：收到响应
                if (event == 0) {
                    setLoading(false);
                    if (callback != null) {
                        callback.onLoadFail(new NetworkErrorException());
                    }
                } else if (event == 5) {
                    setLoading(false);
                    // On the response event the response text arrives in the second argument,
                    // which is turned into the string to parse.
                    String json = String.valueOf(url);
                    parse(json, callback);
                    LOG.I("mine", json);
                }
            }
        };
        try {
            String urlPath = PluginRely.appendURLParam(MINE_URL);
            PluginRely.postUrlString(false, urlPath, mListener, null, postData);
        } catch (Throwable e) {
            // If posting throws, the flag is reset and the error only logged; the callback is not
            // called in that case.
            setLoading(false);
            LOG.e(e);
        }
    }

    public static boolean parse(String json, LoadCallback callback) {
        return parseResponse(json, callback);
    }

    private static boolean parseResponse(String json, LoadCallback callback) {
        String jsonStr = String.valueOf(json);
        try {
            JSONObject object = new JSONObject(jsonStr);
            // A missing or non-integer code becomes -1, which takes the failure branch and ends in
            // onLoadFail(null).
            int code = object.optInt("code", -1);
            String message = object.optString("msg", "");
            if (code == 0) {
                JSONObject jsonBody = object.optJSONObject("body");
                MineData data = null;
                Exception parseError = null;
                try {
                    // An absent body leaves jsonBody null, and the resulting exception is kept as
                    // parseError, so the caller gets onLoadFail with that cause instead of a
                    // success.
                    data = JSON.parseObject(jsonBody.toString(), MineData.class);
                } catch (Exception e) {
                    LOG.e(e);
                    parseError = e;
                }
                if (data != null) {
                    callback.onLoadSuccess(data);
                } else {
                    callback.onLoadFail(parseError);
                }
                return true;
            } else {
                if (callback != null) {
                    if (code == 50000) {
                        callback.onLoadFail(new JSONCodeException(code, message));
                    } else {
                        callback.onLoadFail(null);
                    }

                }
            }
            // Returns true whenever the envelope itself parses, whatever its code; false only when
            // an exception reaches the outer catch, such as text that is not JSON.
            return true;
        } catch (Exception e) {
            LOG.e(e);
            if (callback != null) {
                callback.onLoadFail(e);
            }
        }
        return false;
    }

    public interface LoadCallback {
        void onLoadSuccess(MineData data);

        /**
         * May receive null, which is what a non-zero code other than 50000 produces.
         */
        void onLoadFail(final Exception e);
    }

}
