// Stand-in for the Payeco payment plugin (com.payeco.android.plugin.PayecoPluginPayIn): no plugin here, every payment answers unpaid.
package com.payeco.android.plugin;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class PayecoPluginPayIn {
    private PayecoPluginPayIn() {
    }

    public static void doPay(Activity activity, Map<String, String> params, PayecoPluginPayCallBack callBack) {
        if (callBack == null) {
            return;
        }
        String result;
        try {
            result = new JSONObject().put("respCode", "W101").put("respDesc", "Payeco plugin is not installed").toString();
        } catch (JSONException e) {
            result = "";
        }
        callBack.callBack(result, "W101", "Payeco plugin is not installed");
    }
}
