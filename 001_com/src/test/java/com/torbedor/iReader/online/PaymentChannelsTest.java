package com.torbedor.iReader.online;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.CustomWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

/** Orders sent by a store page through its bridge reach their pay channel and come back unpaid to that page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentChannelsTest {

    @Test
    public void everyChannelAnswersThePageUnpaid() {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(RuntimeEnvironment.getApplication(), ActivityOnline.class);
        shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
                .setTasks(Collections.singletonList(top));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActivityOnline.class);
        intent.putExtra("url", "http://127.0.0.1:1/store.html");
        ActivityOnline screen = Robolectric.buildActivity(ActivityOnline.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        CustomWebView web = webView(screen.getWindow().getDecorView());
        JavascriptAction js = (JavascriptAction) shadowOf(web).getJavascriptInterface("TorbeDorJS");

        String[][] orders = {
                {"\"ChargingType\":\"weixin\",\"Charging\":{\"OrderInfo\":{\"appid\":\"wx1\",\"prepayid\":\"p1\"}}", "javascript:wx_status(false,"},
                {"\"ChargingType\":\"alipay\",\"Charging\":{\"OrderInfo\":\"partner=1&sign=x\"}", "javascript:alipay_status(false,"},
                {"\"ChargingType\":\"qqwallet\",\"Charging\":{\"OrderInfo\":{\"tokenId\":\"t1\"}}", "javascript:qq_wallet_status(false,{\"code\":-9000"},
                {"\"ChargingType\":\"UnionPay\",\"ChargingChannel\":{\"Channel\":\"1\",\"ChannelData\":{\"tn\":\"123\"}}", "javascript:smsSendConfirm(false)"},
                {"\"ChargingType\":\"payeco\",\"Charging\":{\"res\":\"r1\"}", "javascript:payeco_status(false)"},
        };
        for (String[] order : orders) {
            js.do_command("{\"Action\":\"recharge\",\"Data\":{" + order[0] + "}}");
            for (int i = 0; i < 20 && !shadowOf(web).getLastLoadedUrl().startsWith(order[1]); i++) {
                ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
            }
            assertEquals(order[1], shadowOf(web).getLastLoadedUrl().substring(0, order[1].length()));
        }
    }

    private static CustomWebView webView(View v) {
        if (v instanceof CustomWebView) return (CustomWebView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                CustomWebView w = webView(((ViewGroup) v).getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }
}
