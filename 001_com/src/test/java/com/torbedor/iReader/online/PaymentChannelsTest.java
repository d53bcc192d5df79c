package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;

import com.alipay.android.app.IAlixPay;
import com.alipay.android.app.IRemoteServiceCallback;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Orders sent by a store page through its bridge reach their pay channel and come back unpaid to that page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentChannelsTest {

    @Test
    public void everyChannelAnswersThePageUnpaid() throws Exception {
        ActivityOnline screen = WebBridgeTest.open(); // a store page in the app's web screen
        CustomWebView web = WebBridgeTest.webView(screen.getWindow().getDecorView());
        JavascriptAction js = (JavascriptAction) shadowOf(web).getJavascriptInterface("TorbeDorJS");

        // the Alipay app is installed and its user cancels: with no binder, the bind's answer raced the pay thread's wait
        IAlixPay alipay = new IAlixPay.Stub() {
            @Override public String Pay(String orderInfo) { return "resultStatus={6001};memo={cancelled};result={}"; }
            @Override public void registerCallback(IRemoteServiceCallback callback) { }
            @Override public void unregisterCallback(IRemoteServiceCallback callback) { }
        };
        for (String action : new String[] {"com.alipay.android.app.IAlixPay", "com.eg.android.AlipayGphone.IAlixPay"}) {
            Intent bind = new Intent(action).setPackage(action.substring(0, action.lastIndexOf('.')));
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                    bind, new ComponentName(bind.getPackage(), action), alipay.asBinder());
        }
        String[][] orders = {
                {"\"ChargingType\":\"weixin\",\"Charging\":{\"OrderInfo\":{\"appid\":\"wx1\",\"prepayid\":\"p1\"}}", "javascript:wx_status(false,"},
                {"\"ChargingType\":\"alipay\",\"Charging\":{\"OrderInfo\":\"partner=1&sign=x\"}", "javascript:alipay_status(false,"},
                {"\"ChargingType\":\"qqwallet\",\"Charging\":{\"OrderInfo\":{\"tokenId\":\"t1\"}}", "javascript:qq_wallet_status(false,{\"code\":-9000"},
                {"\"ChargingType\":\"UnionPay\",\"ChargingChannel\":{\"Channel\":\"1\",\"ChannelData\":{\"tn\":\"123\"}}", "javascript:smsSendConfirm(false)"},
                {"\"ChargingType\":\"payeco\",\"Charging\":{\"res\":\"r1\"}", "javascript:payeco_status(false)"},
        };
        for (String[] order : orders) {
            js.do_command("{\"Action\":\"recharge\",\"Data\":{" + order[0] + "}}");
            for (int i = 0; i < 100 && !shadowOf(web).getLastLoadedUrl().startsWith(order[1]); i++) {
                ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(50); // a channel's answer may come from another thread
            }
            assertEquals(order[1], shadowOf(web).getLastLoadedUrl().substring(0, order[1].length()));
        }
    }
}
