/*
 * Fetches the user's gift record from the server and reports it only after its image has loaded.
 * requestGift issues a GET, and parseResponse accepts a body whose code is "0" and turns it into a
 * GiftInfo. It clears the per-user closed flag when the gift is marked opened, then deliverGift
 * posts a GiftImageLoadTask to the application handler. Any other code, an empty image URL or a
 * parse failure ends quietly, and in those cases the callback is never called.
 */
package com.torbedor.iReader.account.gift;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import org.json.JSONObject;

import app.core.OnGiftLoadListener;
import app.core.GiftInfo;
import app.core.GiftPopupHelper;
import app.core.HttpEventListener;
import app.core.StringUtil;

/**
 * 负责请求服务器 gift 数据的工作类
 */

public class GiftRequest {

    /**
     * 请求用户 gift 数据
     * @param callback 请求结果的回调
     */
    public static void requestGift(final OnGiftLoadListener callback) {
        CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object data) {
                // 事件 5 携带服务器返回的数据
                if (event == 5) {
                    if (data == null) {
                        return;
                    }

                    // Only event 5 with non-null data gets this far; every other event is ignored.
                    parseResponse(data, callback);
                }
            }
        });
        httpClient.get2(URL.appendURLParam(URL.URL_USER_GIFT));
    }

    private static void parseResponse(Object data, OnGiftLoadListener callback) {
        try {
            // A payload that is not a String, a missing code field or a null GiftInfo throws here
            // or just below, and the catch only logs it.
            JSONObject jsonObject = new JSONObject((String)data);

            if("0".equals(jsonObject.getString("code"))) {
                GiftInfo giftInfo = GiftPopupHelper.parseGiftInfo(jsonObject);
                if (giftInfo.isOpened) {
                    String key = "gift_close_" + Account.getInstance().getUserName();
                    SPHelper.getInstance().setBoolean(key, false);
                }
                deliverGift(giftInfo, callback);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * 由回调返回结果
     * @param gift gift 信息
     * @param callback 结果回调
     */
    private static void deliverGift(GiftInfo gift, OnGiftLoadListener callback) {
        if(gift == null || StringUtil.isEmpty(gift.imageUrl)){
            return;
        }

        // The image load is posted rather than run in place, so it starts on the handler's thread.
        IreaderApplication.getInstance().getHandler().post(new GiftImageLoadTask(gift, callback));
    }
}
