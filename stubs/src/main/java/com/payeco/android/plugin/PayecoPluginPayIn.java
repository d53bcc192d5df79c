// Stand-in for the Payeco payment plugin (com.payeco.android.plugin.PayecoPluginPayIn): no plugin here, every payment answers unpaid.
package com.payeco.android.plugin;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

public final class PayecoPluginPayIn {
    private PayecoPluginPayIn() {
    }

    public static void doPay(Activity activity, Map<String, String> params, final PayecoPluginPayCallBack callBack) {
        if (callBack == null) {
            return;
        }
        String result;
        try {
            result = new JSONObject().put("respCode", "W101").put("respDesc", "Payeco plugin is not installed").toString();
        } catch (JSONException e) {
            result = "";
        }
        final String answer = result;
        // the plugin answers later, from its own screen, never inside doPay
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callBack.callBack(answer, "W101", "Payeco plugin is not installed");
            }
        });
    }
}
