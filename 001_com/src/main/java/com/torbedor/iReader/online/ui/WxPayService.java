package com.torbedor.iReader.online.ui;

import android.app.Activity;
import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.WxApiHelper;

/**
 * Hands the order the server signed (JSON) to the WeChat client; the outcome comes back through
 * WXPayEntryActivity as the RECEIVER_FEE_WX_REGISTER_OK / _FAIL broadcast.
 */
public class WxPayService {

    public void pay2(Activity activity, String payInfo, int requestType, int requestId) {
        IWXAPI api = WxApiHelper.registerWxApi(activity);
        if (!WxApiHelper.isWxAppInstalled(activity, api) || !WxApiHelper.supportsPayApi(activity, api)) {
            notifyFail(activity);
            return;
        }
        try {
            JSONObject json = new JSONObject(payInfo);
            PayReq req = new PayReq();
            req.appId = json.optString("appid");
            req.partnerId = json.optString("partnerid");
            req.prepayId = json.optString("prepayid");
            req.packageValue = json.optString("package");
            req.nonceStr = json.optString("noncestr");
            req.timeStamp = json.optString("timestamp");
            req.sign = json.optString("sign");
            if (!api.sendReq(req)) {
                notifyFail(activity);
            }
        } catch (JSONException e) {
            LOG.e(e);
            notifyFail(activity);
        }
    }

    private void notifyFail(Activity activity) {
        Intent intent = new Intent("com.torbedor.iReader.RECEIVER_FEE_WX_REGISTER_FAIL");
        intent.putExtra("KEY_PAY_RESULT_JSON", OnlineHelper.getPayResultJson(-8000));
        activity.sendBroadcast(intent);
    }
}
