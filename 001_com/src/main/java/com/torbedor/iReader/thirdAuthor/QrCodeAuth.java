package com.torbedor.iReader.thirdAuthor;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.tencent.mm.opensdk.diffdev.DiffDevOAuthFactory;
import com.tencent.mm.opensdk.diffdev.IDiffDevOAuth;
import com.tencent.mm.opensdk.diffdev.OAuthErrCode;
import com.tencent.mm.opensdk.diffdev.OAuthListener;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.net.HttpsClient;

import org.json.JSONObject;

import app.core.NetCallback;

/** WeChat login by a QR code scanned on another device: the server signs, WeChat shows the code. */
public class QrCodeAuth implements OAuthListener {

    public interface QrAuthCallback {
        void onQrCodeReady(String url, Bitmap bitmap);

        void onQrcodeScanned();

        void onAuthFinish(String openId, String token);

        void onAuthFail(int errorCode, String msg);
    }

    private static final String SCOPE = "snsapi_userinfo";

    private final QrAuthCallback callback;
    private final IDiffDevOAuth oauth = DiffDevOAuthFactory.getDiffDevOAuth();
    private HttpsClient request;
    private String appId;

    public QrCodeAuth(QrAuthCallback callback) {
        this.callback = callback;
    }

    public void start() {
        oauth.stopAuth();
        requestSign();
    }

    public void requestSign() {
        appId = ThirdAuthorUtil.getAppId(APP.getAppContext(), "weixin");
        request = new HttpsClient(new NetCallback() {
            @Override
            public void onResult(int type, Object result) {
                if (type == 5) {
                    onSignResult((String) result);
                } else if (type == 0) {
                    callback.onAuthFail(-100, String.valueOf(result));
                }
            }
        });
        request.get(URL.appendURLParam(URL.URL_WEIXIN_SCAN_SIGN), null);
    }

    private void onSignResult(String json) {
        int code = -100;
        String msg = null;
        try {
            JSONObject root = new JSONObject(json);
            code = root.optInt("code", -100);
            msg = root.optString("msg");
            JSONObject body = root.optJSONObject("body");
            if (code == 0 && body != null) {
                oauth.auth(body.optString("appid", appId), SCOPE, body.optString("noncestr"),
                        body.optString("timestamp"), body.optString("signature"), this);
                return;
            }
        } catch (Exception e) {
            msg = e.getMessage();
        }
        callback.onAuthFail(code, msg);
    }

    public void cancel() {
        if (request != null) {
            request.cancel();
        }
        oauth.stopAuth();
        oauth.removeAllListeners();
    }

    @Override
    public void onAuthGotQrcode(String qrcodeImgPath, byte[] imgBuf) {
        Bitmap bitmap = imgBuf == null ? null : BitmapFactory.decodeByteArray(imgBuf, 0, imgBuf.length);
        callback.onQrCodeReady(qrcodeImgPath, bitmap);
    }

    @Override
    public void onQrcodeScanned() {
        callback.onQrcodeScanned();
    }

    @Override
    public void onAuthFinish(OAuthErrCode errCode, String authCode) {
        if (errCode == OAuthErrCode.WechatAuth_Err_OK) {
            callback.onAuthFinish(appId, authCode);
        } else {
            callback.onAuthFail(errCode.getCode(), errCode.toString());
        }
    }
}
