/*
 * Pays through the Payeco plugin: parseFromJson stores the server's "res" request string, execute
 * posts 632 and passes that string to PayecoPluginPayIn.doPay with the current activity, and the
 * plugin's callback is turned into an app-internal OK or FAIL broadcast.
 */
package com.torbedor.iReader.core.fee;

import android.content.Intent;

import com.payeco.android.plugin.PayecoPluginPayCallBack;
import com.payeco.android.plugin.PayecoPluginPayIn;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayecoFeeChannel extends FeeBase {
    /**
     * Request string from the order's "res" key, null until parseFromJson succeeds.
     */
    private String payRequest;

    @Override
    public boolean parseFromJson(JSONObject jb) {
        try {
            this.payRequest = jb.getString("res");
            return true;
        } catch (Exception e) {
            LOG.E("FeePayeco", "payeco order fail");
            return false;
        }
    }

    @Override
    public void execute() {
        try {
            APP.sendEmptyMessage(632);
            Map<String, String> payParams = new HashMap();
            payParams.put("Environment", "01");
            payParams.put("upPay.Req", this.payRequest);
            payParams.put("thePackageName", APP.getPackageName());
            PayecoPluginPayIn.doPay(APP.getCurrActivity(), payParams, new PayecoPluginPayCallBack() {
                @Override
                public void callBack(String resultStr, String errCode, String errMsg) {
                    LOG.I("FeePayeco", "errCode:" + errCode + "    errMsg:" + errMsg + "    resultStr:" + resultStr);
                    PayecoFeeChannel.handlePayResult(PayecoFeeChannel.this, resultStr, errCode, errMsg);
                }
            });
        } catch (Exception e) {
        }
    }

    public static void handlePayResult(PayecoFeeChannel fee, String resultStr, String errCode, String errMsg) {
        fee.sendResultBroadcast(resultStr, errCode, errMsg);
    }

    private void sendResultBroadcast(String resultStr, String errCode, String errMsg) {
        boolean isSuccess = false;
        // Success needs errCode null or "0000" and a resultStr whose respCode is "0000" and Status
        // "02"; e.g. respCode "0000" with Status "01" broadcasts FAIL, as does a resultStr that is
        // not valid JSON, which is logged.
        if (errCode == null || errCode.equals("0000")) {
            try {
                JSONObject jsonObject = new JSONObject(resultStr);
                String respCode = jsonObject.getString("respCode");
                String status = jsonObject.getString("Status");
                if ("0000".equals(respCode) && "02".equals(status)) {
                    isSuccess = true;
                }
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        Intent resultIntent;
        if (isSuccess) {
            resultIntent = new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_OK");
        } else {
            resultIntent = new Intent("com.torbedor.iReader.RECEIVER_FEE_PAYECO_FAIL");
        }
        // setPackage limits the broadcast to receivers inside this app.
        resultIntent.setPackage(APP.getPackageName());
        APP.getAppContext().sendBroadcast(resultIntent);
    }
}
