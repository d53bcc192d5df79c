// Stand-in for the QQ Connect SDK entry (com.tencent.tauth.Tencent): no QQ client here, so share and login report "not installed".
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    public static final int ERROR_QQ_NOT_INSTALLED = -6;
    /** Request codes of the SDK's own activities: sign-in, and the share/API range from 10100. */
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_API = 10100;
    private static final String NOT_INSTALLED = "QQ is not installed";

    private final QQToken token;

    private Tencent(String appId) {
        token = new QQToken(appId);
    }

    public static Tencent createInstance(String appId, Context context) {
        if (appId == null || context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    public int login(Activity activity, String scope, IUiListener listener, boolean qrcode) {
        return notInstalled(listener);
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        notInstalled(listener);
    }

    private static int notInstalled(IUiListener listener) {
        if (listener != null) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, NOT_INSTALLED, null));
        }
        return -1;
    }

    /** Hands a QQ activity result to the listener: cancel, the JSON answer under "key_response", or an error. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        boolean qqRequest = requestCode == REQUEST_LOGIN || (requestCode >= REQUEST_API && requestCode <= REQUEST_API + 10);
        if (listener == null || !qqRequest) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED || data == null) {
            listener.onCancel();
            return true;
        }
        String response = data.getStringExtra("key_response");
        if (response == null) {
            listener.onError(new UiError(ERROR_QQ_NOT_INSTALLED, NOT_INSTALLED, null));
            return true;
        }
        try {
            listener.onComplete(new JSONObject(response));
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "json error", response));
        }
        return true;
    }

    public void setAccessToken(String accessToken, String expiresIn) {
        token.setAccessToken(accessToken, expiresIn);
    }

    public void setOpenId(String openId) {
        token.setOpenId(openId);
    }

    public String getOpenId() {
        return token.getOpenId();
    }

    public QQToken getQQToken() {
        return token;
    }

    public long getExpiresIn() {
        return token.getExpireTimeMs();
    }
}
