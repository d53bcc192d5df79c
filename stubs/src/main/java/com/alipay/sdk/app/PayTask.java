// Stand-in for the Alipay payment SDK (com.alipay.sdk.app.PayTask): no Alipay here, every payment answers unpaid (user cancelled).
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    /** Blocks like the real call and returns its result string; resultStatus 6001 is "cancelled by user". */
    public synchronized String pay(String orderInfo, boolean showLoading) {
        return "resultStatus={6001};memo={Alipay is not installed};result={}";
    }
}
