/*
 * Runs a single sign-in with QQ, WeChat or Weibo, chosen by the "AuthorType" intent extra, and
 * reports the outcome through ThirdAuthorUtil. onCreate reads the type and builds the QQ listener,
 * then startAuth dispatches to a per-provider starter. QQ and Weibo results come back through
 * onActivityResult into their listeners, which save the token and call the static bridge methods
 * that finish the activity and notify. The WeChat starter only sends its request and finishes, so
 * no WeChat result is reported from here. Each notifying helper calls finish() before it notifies.
 */
package com.torbedor.iReader.thirdAuthor;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;

import com.baidu.mobstat.IIgnoreAutoEvent;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.openapi.IWBAPI;
import com.sina.weibo.sdk.openapi.WBAPIFactory;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AuthResult;
import app.core.StatusBarHelper;
import app.core.WxApiHelper;

/**
 * 用于qq、微信和微博的授权验证
 */
public class ZYAuthorActivity extends Activity implements IIgnoreAutoEvent {

    /**
     * Created with the activity. As an inner class it reaches the activity directly rather than
     * through a weak reference.
     */
    private WeiboAuthListener weiboListener = new WeiboAuthListener();
    /**
     * Assigned in onCreate only after authType is known to be non-empty. It stays null if onCreate
     * returns early, and it is built even when the type is weixin or weibo.
     */
    private IUiListener qqListener;
    /**
     * Set only by startWeiboAuth and cleared by finish(), so onActivityResult forwards Weibo
     * callbacks only while a Weibo sign-in is still pending.
     */
    private IWBAPI weiboApi;
    /**
     * Taken from the intent and passed unchanged as the provider key to the notify and saveToken
     * calls.
     */
    private String authType;

    /**
     * Static bridges like this one let the listeners, including the static QqListener, reach the
     * private finish helpers.
     */
    public static void cancelFromListener(ZYAuthorActivity activity) {
        activity.finishAsCancelled();
    }

    private void finishAsCancelled() {
        finish();
        ThirdAuthorUtil.notifyCancel(authType);
    }

    private void finishWithError(String error) {
        finish();
        ThirdAuthorUtil.notifyError(authType, error);
    }

    public static void errorFromListener(ZYAuthorActivity activity, String error) {
        activity.finishWithError(error);
    }

    private void finishWithToken(AuthResult result) {
        finish();
        ThirdAuthorUtil.notifySuccess(authType, result);
    }

    /**
     * The empty check repeats onCreate's guard. Any value other than the three exact lowercase
     * names ends with a parameter error; for example, "wechat" or "QQ" reaches
     * finishWithParamError.
     */
    private void startAuth() {
        if (TextUtils.isEmpty(authType)) {
            finishWithParamError();
            return;
        }

        if (authType.equals("qq")) {
            startQqAuth();
        } else if (authType.equals("weixin")) {
            startWeixinAuth();
        } else if (authType.equals("weibo")) {
            startWeiboAuth();
        } else {
            finishWithParamError();
        }
    }

    private void startQqAuth() {

        String key = ThirdAuthorUtil.getAppId(getApplicationContext(), "qq");
        Tencent api = Tencent.createInstance(key, getApplicationContext());
        String scope = "get_user_info,get_simple_userinfo,get_user_profile,get_app_friends,"
                + "add_share,add_topic,list_album,upload_pic,add_album,set_user_face,"
                + "get_vip_info,get_vip_rich_info,get_intimate_friends_weibo,match_nick_tips_weibo";
        if (api != null) {
            // The login result is delivered through onActivityResult, which hands it to
            // qqListener. If createInstance returns null, no login is started.
            api.login(this, scope, qqListener, true);
        }
    }

    private void startWeiboAuth() {
        // authType is "weibo" on this path, so this is the same lookup as passing the literal.
        String key = ThirdAuthorUtil.getAppId(getApplicationContext(), authType);
        LOG.I("Author", "Author Key:" + key);
        AuthInfo authInfo = new AuthInfo(this, key, "http://", "follow_app_official_microblog");
        weiboApi = WBAPIFactory.createWBAPI(this);
        weiboApi.registerApp(this, authInfo);
        // Failures to start authorization are only logged. No cancel or error notification is
        // sent, and the activity stays open.
        try {
            weiboApi.authorize(this, weiboListener);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void startWeixinAuth() {
        String appId = ThirdAuthorUtil.getAppId(getApplicationContext(), "weixin");
        IWXAPI api = WXAPIFactory.createWXAPI(getApplicationContext(), appId);
        // Both capability checks must pass. If either fails, the error is reported with an empty
        // message and a toast explains why.
        if (!WxApiHelper.supportsPayApi(this, api) || !WxApiHelper.supportsTimeline(this, api)) {
            finishWithError("");
            APP.showToast(R.string.weixin_not_install_or_support);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_message,snsapi_userinfo,snsapi_friend";
        req.state = "ZY_iReader";
        // The request is handed to the WeChat app and the activity closes right away without
        // notifying, because no WeChat callback reaches this class.
        api.sendReq(req);
        finish();
    }

    private void finishWithParamError() {
        finish();
        ThirdAuthorUtil.notifyError(authType, "Params is Error!");
    }

    public static void finishWithTokenFromListener(ZYAuthorActivity activity, AuthResult result) {
        activity.finishWithToken(result);
    }

    public static String getAuthType(ZYAuthorActivity activity) {
        return activity.authType;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        // Clearing the reference after finishing stops onActivityResult from passing later results
        // to Weibo.
        weiboApi = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // QQ 登录的请求码
        if (requestCode == 11101) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        }
        // Weibo receives every result regardless of request code, including QQ's, while a Weibo
        // sign-in is pending.
        if (weiboApi != null) {
            weiboApi.authorizeCallback(this, requestCode, resultCode, data);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Portrait is locked on phones only, and never on API level 26.
        if (!Util.isTabletDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        super.onCreate(savedInstanceState);
        // Status bar styling is applied only when the helper reports version 2 or later.
        if (StatusBarHelper.version >= 2) {
            StatusBarHelper.setStatusBarStyle(this, 0, 0);
            StatusBarHelper.setStatusCover(this, ThemeUtil.needAddStatusCover());
        }
        Intent intent = getIntent();
        if (intent != null) {
            authType = intent.getStringExtra("AuthorType");
        }
        // A missing intent or extra leaves authType null, so the error is reported with a null
        // type.
        if (TextUtils.isEmpty(authType)) {
            finishWithParamError();
            return;
        }
        qqListener = new QqListener(this, authType);
        startAuth();
    }

    /**
     * Holds the activity weakly. Each callback returns silently once the activity has been
     * collected, so no notification is sent in that case.
     */
    public static class QqListener implements IUiListener {

        private WeakReference<ZYAuthorActivity> activityRef;
        private String authType;


        public QqListener(ZYAuthorActivity activity, String authType) {
            this.activityRef = new WeakReference<>(activity);
            this.authType = authType;
        }

        /**
         * Returns the referent, or null when the reference or its referent is gone.
         */
        private ZYAuthorActivity getZyAuthorActivity() {
            return activityRef != null && activityRef.get() != null ? activityRef.get() : null;
        }

        @Override
        public void onCancel() {
            ZYAuthorActivity activity = getZyAuthorActivity();
            if (activity == null)
                return;
            cancelFromListener(activity);
        }

        @Override
        public void onComplete(Object response) {
            ZYAuthorActivity activity = getZyAuthorActivity();
            if (activity == null)
                return;
            try {
                JSONObject jsonResponse = (JSONObject) response;
                if (!"0".equals(jsonResponse.getString("ret"))) {
                    throw new JSONException(jsonResponse.optString("msg", ""));
                }
                String openId = jsonResponse.getString("openid");
                String accessToken = jsonResponse.getString("access_token");
                String expires = jsonResponse.getString("expires_in");
                String key = ThirdAuthorUtil.getAppId(activity.getApplicationContext(), "qq");
                // A fresh Tencent instance is loaded with the token and openid, and the result
                // fields are read back from it rather than from the raw JSON.
                Tencent tencent = Tencent.createInstance(key, activity.getApplicationContext());
                tencent.setAccessToken(accessToken, String.valueOf(expires));
                tencent.setOpenId(openId);

                AuthResult authResult = new AuthResult("qq");
                authResult.uid = tencent.getOpenId();
                authResult.accessToken = tencent.getQQToken().getAccessToken();
                authResult.expiresIn = tencent.getExpiresIn();

                // The token is stored before finishing, so it is already saved when notifySuccess
                // fires.
                ThirdAuthorUtil.saveToken(activity.getApplicationContext(), authType, authResult);
                finishWithTokenFromListener(activity, authResult);
            } catch (JSONException e) {
                errorFromListener(activity, e.getMessage());
            }
        }

        @Override
        public void onError(UiError e) {
            ZYAuthorActivity activity = getZyAuthorActivity();
            if (activity == null)
                return;
            // A null UiError is reported with a null message.
            errorFromListener(activity, e == null ? null : e.errorMessage);
        }
    }

    /**
     * Unlike QqListener, it has no null checks, because it always refers to its own activity.
     */
    public class WeiboAuthListener implements WbAuthListener {

        private WeiboAuthListener() {
        }

        @Override
        public void onCancel() {
            cancelFromListener(ZYAuthorActivity.this);
        }

        @Override
        public void onComplete(final Oauth2AccessToken token) {

            // The result is built and delivered on the UI thread, so finish() and the success
            // notification run there. getAuthType yields "weibo" on this path.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AuthResult authResult = new AuthResult("weibo");
                    authResult.uid = token.getUid();
                    authResult.accessToken = token.getAccessToken();
                    authResult.expiresIn = token.getExpiresTime();

                    ThirdAuthorUtil.saveToken(getApplicationContext(), getAuthType(ZYAuthorActivity.this), authResult);
                    finishWithTokenFromListener(ZYAuthorActivity.this, authResult);
                }
            });
        }

        @Override
        public void onError(com.sina.weibo.sdk.common.UiError uiError) {
            // Only the SDK's error message is forwarded; no error code is passed on.
            errorFromListener(ZYAuthorActivity.this, uiError.errorMessage);
        }
    }
}
