/*
 * Reports share results to the page in a WebView by running JavaScript functions. onStatusChanged
 * posts a Runnable through IreaderApplication. On success (status 0) that Runnable calls
 * shareStatus with the message's type, position and attract values as JSON. It then always calls
 * client_share_status.
 */
package com.torbedor.iReader.Platform.Share;

import android.webkit.WebView;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class WebShareStatus extends BookShareStatus {

    private WebView webView;

    public WebShareStatus(WebView view) {
        this.webView = view;
    }

    /**
     * Resets the shared status to Integer.MIN_VALUE first. The page receives '1' only for status
     * 0; any other status, such as -2, sends '0'.
     */
    public void sendShareStatus(final int status) {
        Share.getInstance().setSharedStatus(Integer.MIN_VALUE);
        int for_h5 = status == 0 ? 1 : 0;
        try {
            webView.loadUrl("javascript:client_share_status('" + for_h5 + "')");
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public void onStatusChanged(final MessageReq msg, final int status, String error) {
        super.onStatusChanged(msg, status, error);
        // With no web view, neither JavaScript call runs, and the shared status is not reset.
        if (webView == null) {
            return;
        }
        IreaderApplication.getInstance().post(new Runnable() {

            @Override
            public void run() {
                if (status == 0) {
                    try {
                        final JSONObject json = new JSONObject();
                        json.put("type", msg.mMsgType);
                        json.put("pos", msg.mPos);
                        json.put("attr", msg.mAttract);
                        String result = json.toString();
                        webView.loadUrl("javascript:shareStatus(" + result + ")");
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                }
                sendShareStatus(status);
            }
        });
    }

}
