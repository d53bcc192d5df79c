package com.torbedor.iReader.thirdAuthor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * A web page's payment: the pay URL of its signed request is handed to the payment app that opens
 * it. Nothing here pays or learns that a payment was made: when the page shows again, a handed-on
 * payment is reported to the page's callback as not completed ("cancel"), and one that no payment
 * app could take as "fail"; the order state on the server is what counts.
 */
public class WebPayHelper {
    private static final String TAG = "WebPayHelper";

    private static String payCallback;
    private static boolean payHandedOn;
    private static WeakReference<WebView> payPage;

    /** A page opened with a "callback" parameter wants the outcome of the payment it starts. */
    public static void handlePayUrl(Uri uri, WebView webView) {
        if (uri == null || !uri.isHierarchical()) {
            return;
        }
        String callback = uri.getQueryParameter("callback");
        if (!TextUtils.isEmpty(callback)) {
            payCallback = callback;
            payPage = new WeakReference<WebView>(webView);
        }
    }

    /** The page's signed pay request: its "payUrl" is opened by the app that handles it. */
    public static void signAndPay(JSONObject json) {
        if (json == null) {
            return;
        }
        String callback = json.optString("callback");
        if (!TextUtils.isEmpty(callback)) {
            payCallback = callback;
        }
        String payUrl = json.optString("payUrl");
        Activity activity = APP.getCurrActivity();
        payHandedOn = false;
        if (!TextUtils.isEmpty(payUrl) && activity != null) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(payUrl));
                if (intent.resolveActivity(activity.getPackageManager()) != null) {
                    activity.startActivity(intent);
                    payHandedOn = true;
                    return;
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        LOG.I(TAG, "no payment app for " + payUrl);
        final WebView page = payPage == null ? null : payPage.get();
        if (page != null && !TextUtils.isEmpty(payCallback)) {
            final String script = "javascript:" + payCallback + "('fail')";
            page.post(new Runnable() {
                @Override
                public void run() {
                    page.loadUrl(script);
                }
            });
        }
    }

    /** Back on the page after a payment was handed on: no payment app answered here, so it is reported as not completed. */
    public static void notifyPayResult(WebView webView) {
        if (!payHandedOn || webView == null || TextUtils.isEmpty(payCallback)) {
            return;
        }
        payHandedOn = false;
        webView.loadUrl("javascript:" + payCallback + "('cancel')");
    }
}
