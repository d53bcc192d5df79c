/*
 * Refreshes the logged-in user's coin balance from the user-asset endpoint, stores it on Account
 * and then posts app message 930001. Static volatile flags allow one request at a time and, unless
 * forced, keep requests at least five minutes apart on the uptime clock. The clock is stamped only
 * after a response with code 0 and a body, so failed attempts do not start the wait.
 */
package com.torbedor.iReader.mine;

import android.os.SystemClock;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import app.core.HttpEventListener;

@VersionCode(14070753)
public class UserCoinFetcher {
    public final static int NEWS_FETCH_DIVIDE_TIME = 5 * 60 * 1000;
    private static volatile boolean isFetchingUsrCoinInfo = false;
    private static volatile long mLastRequestTime = 0;

    public static void fetch(final boolean force) {
        if (!PluginRely.isLoginSuccess()) {
            return;
        }
        if (isFetchingUsrCoinInfo) {
            return;
        }
        if (!force) {
            // Example: with the last success at uptime 1,000,000 ms, a call at 1,200,000 is
            // 200,000 ms later, under 300,000, and returns; while the stamp is still 0 this check
            // passes.
            if (mLastRequestTime != 0 && SystemClock.uptimeMillis() - mLastRequestTime < NEWS_FETCH_DIVIDE_TIME) {
                return;
            }
        }
        isFetchingUsrCoinInfo = true;
        CacheHttpClient http = new CacheHttpClient();
        http.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel httpClient, int event, Object data) {
                // 事件 0：请求失败；事件 5：收到响应
                if (event == 0) {
                    isFetchingUsrCoinInfo = false;
                    return;
                }
                // Events other than 0 and 5 are ignored and leave the in-flight flag set.
                if (event != 5) {
                    return;
                }
                isFetchingUsrCoinInfo = false;

                try {
                    JSONObject jsonObject = new JSONObject(data.toString());
                    int code = jsonObject.optInt("code");
                    if (code == 0) {
                        JSONObject body = jsonObject.optJSONObject("body");
                        if (body != null) {
                            // A missing amount is stored as 0 and still stamps the request time.
                            int amount = body.optInt("amount", 0);
                            mLastRequestTime = SystemClock.uptimeMillis();
                            Account.getInstance().setUserCoin(amount);
                            APP.sendEmptyMessage(930001);
                        }
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        });
        http.get2(URL.appendURLParam(URL.URL_USER_ASSERT));
    }

}
