/*
 * Runs a payment through the payment SDK's PayTask on a background thread, because pay blocks
 * until the user finishes. It parses the returned string into a status and posts message 614 on
 * status "9000" or message 615 otherwise, the failure message carrying a result JSON built from a
 * mapped error code. The request type and id are stored in fields by pay2 and read by the thread
 * when it reports.
 */
package com.torbedor.iReader.online.ui;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.alipay.sdk.app.PayTask;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.online.OnlineHelper;
import com.torbedor.iReader.tools.LOG;

public class AlipaySdkPay {

    public static final String  ALIPAY_PAY_PACKAGE    = "com.alipay.android.app.pay";
    public static final String  MOBILEPAY_PACKAGE     = "com.alipay.mobilepay.android";
    /**
     * Result status compared against the parsed payment result to decide success.
     */
    public static final String  SUCCESS_CODE          = "9000";
    public static final String  PAY_SUCCESS_ACTION    = "com.alipay.android.app.pay.ACTION_PAY_SUCCESS";
    
    public AlipaySdkPay() {
    }

    /**
     * The thread reads these fields when it reports, not values captured at start, so a later pay2
     * call changes what an earlier payment reports.
     */
    private int requestType;
    private int requestId;

    public void pay2(final Activity activity, final String payInfo, int requestType, int requestId) {
        this.requestType = requestType;
        this.requestId = requestId;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // 构造PayTask 对象
                PayTask alipay = new PayTask(activity);
                // 调用支付接口，获取支付结果
                String result = alipay.pay(payInfo,true);

                AlipayResult payResult =null;
                try{
                    // If parsing throws, payResult stays null and the payment is treated as
                    // failed.
                    payResult = new AlipayResult(result);
                }catch (Exception e){
                    LOG.e(e);
                }
                // 支付结果解析：
                int what =615;
                // TextUtils.equals also accepts a null status and then simply reports not equal.
                if (payResult!=null&&TextUtils.equals(payResult.getResultStatus(), SUCCESS_CODE)) {
                    what = 614;
                }

                if (what == 614) {
                    APP.sendMessage(what, AlipaySdkPay.this.requestType, AlipaySdkPay.this.requestId);
                } else {
                    // 通知支付界面支付失败
                    Message msg = Message.obtain();
                    msg.what = what;
                    msg.arg1 = AlipaySdkPay.this.requestType;
                    msg.arg2 = AlipaySdkPay.this.requestId;
                    // The error code is mapped from the status and wrapped as the payment result
                    // JSON in obj.
                    msg.obj = OnlineHelper.getPayResultJson(getAlipayError(payResult.getResultStatus()));
                    APP.sendMessage(msg);
                }

            }
        }).start();

    }

    /**
     * Maps "6001" to -9000 and "6002" to -9001; any other status, such as "4000", falls through to
     * -8000.
     */
    private int getAlipayError(String code) {
        int error = -8000;
        switch (code) {
            case "6001":
                error = -9000;
                break;
            case "6002":
                error = -9001;
                break;
        }
        return error;
    }

}
