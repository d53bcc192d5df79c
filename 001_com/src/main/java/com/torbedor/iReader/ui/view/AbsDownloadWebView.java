package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.online.ui.CustomWebView;

import org.json.JSONObject;

/**
 * A web view whose page can follow downloads: book download status (registerDownloadBookJS) and
 * the progress of one apk (registerApkMethod).
 */
public class AbsDownloadWebView extends WebView {

    private RegisterApkMethod registerApkMethod;
    private boolean downloadJSRegistered;

    public AbsDownloadWebView(Context context) {
        super(context);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AbsDownloadWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /** Download events are passed to this page while registered. */
    public void registerDownloadBookJS(boolean register) {
        if (!register) {
            unregisterDownloadJS();
            return;
        }
        if (this instanceof CustomWebView) {
            DownloadReceiver.getIntance().setWebView((CustomWebView) this);
        }
        if (!downloadJSRegistered) {
            DownloadReceiver.getIntance().register(getContext());
            downloadJSRegistered = true;
        }
    }

    public void unregisterDownloadJS() {
        if (downloadJSRegistered) {
            DownloadReceiver.getIntance().unregister(getContext());
            downloadJSRegistered = false;
        }
    }

    public boolean isEnableDownloadBookJS() {
        return downloadJSRegistered;
    }

    public void registerApkMethod(RegisterApkMethod method) {
        registerApkMethod = method;
    }

    public RegisterApkMethod getRegisterApkMethod() {
        return registerApkMethod;
    }

    /** The page function told about an apk's status, and the package it is limited to. */
    public static class RegisterApkMethod {
        public String callback;
        public String packageName;

        public void parse(JSONObject json) {
            callback = json.optString("Callback", "");
            packageName = json.optString("packName", "");
        }

        public boolean isValid() {
            return !TextUtils.isEmpty(callback);
        }
    }
}
