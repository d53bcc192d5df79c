package com.torbedor.iReader.thirdAuthor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.ThirdAuthCallback;
import app.core.AuthResult;

/**
 * App ids of the third-party platforms (qq, weixin, weibo, ap_share, youdao), their saved
 * authorizations, and the callbacks waiting for ZYAuthorActivity.
 */
public class ThirdAuthorUtil {

    public static final int AUTH_SUCCESS = 1;
    public static final int AUTH_ERROR = 0;
    public static final int AUTH_CANCEL = 2;

    private static final String PREF_NAME = "third_author";
    private static final String KEY_UID = "_uid";
    private static final String KEY_TOKEN = "_token";
    private static final String KEY_EXPIRES = "_expires";

    private static final Map<String, String> APP_IDS = new HashMap<String, String>();
    private static final Map<String, String> APP_SECRETS = new HashMap<String, String>();
    private static final Map<String, String> REDIRECT_URLS = new HashMap<String, String>();

    static {
        APP_IDS.put("qq", "YOUR_QQ_APP_ID");
        APP_IDS.put("weixin", "YOUR_WEIXIN_APP_ID");
        APP_IDS.put("weibo", "YOUR_WEIBO_APP_KEY");
        APP_IDS.put("ap_share", "YOUR_ALIPAY_SHARE_APP_ID");
        APP_IDS.put("youdao", "YOUR_YOUDAO_CLIENT_ID");
        APP_SECRETS.put("youdao", "YOUR_YOUDAO_CLIENT_SECRET");
        REDIRECT_URLS.put("youdao", "YOUR_YOUDAO_REDIRECT_URL");
    }

    private static final List<ThirdAuthCallback> callbacks = new ArrayList<ThirdAuthCallback>();

    public static String getAppId(Context context, String type) {
        String id = APP_IDS.get(type);
        return id == null ? "" : id;
    }

    public static String getPlatformKey(Context context, String platform) {
        return getAppId(context, platform);
    }

    public static String getAppSecret(Context context, String type) {
        String secret = APP_SECRETS.get(type);
        return secret == null ? "" : secret;
    }

    public static String getRedirectUrl(Context context, String type) {
        String url = REDIRECT_URLS.get(type);
        return url == null ? "" : url;
    }

    /**
     * Opens ZYAuthorActivity for the platform; the result goes to callback (may be null).
     */
    public static void launchAuth(Context context, String type, ThirdAuthCallback callback) {
        if (callback != null) {
            synchronized (callbacks) {
                if (!callbacks.contains(callback)) {
                    callbacks.add(callback);
                }
            }
        }
        Intent intent = new Intent(context, ZYAuthorActivity.class);
        intent.putExtra("AuthorType", type);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    public static void removeCallback(ThirdAuthCallback callback) {
        synchronized (callbacks) {
            callbacks.remove(callback);
        }
    }

    public static void notifySuccess(String type, AuthResult result) {
        dispatch(type, AUTH_SUCCESS, result, null);
    }

    public static void notifyError(String type, String error) {
        dispatch(type, AUTH_ERROR, null, error);
    }

    public static void notifyCancel(String type) {
        dispatch(type, AUTH_CANCEL, null, null);
    }

    private static void dispatch(String type, int code, AuthResult result, String description) {
        List<ThirdAuthCallback> waiting;
        synchronized (callbacks) {
            waiting = new ArrayList<ThirdAuthCallback>(callbacks);
            callbacks.clear();
        }
        for (ThirdAuthCallback callback : waiting) {
            callback.onAuthResult(type, code, result, description);
        }
    }

    public static void saveToken(Context context, String type, AuthResult result) {
        if (TextUtils.isEmpty(type) || result == null) {
            return;
        }
        getPrefs(context).edit()
                .putString(type + KEY_UID, result.uid)
                .putString(type + KEY_TOKEN, result.accessToken)
                .putLong(type + KEY_EXPIRES, result.expiresIn)
                .apply();
    }

    public static String getAccessToken(Context context, String type) {
        return getPrefs(context).getString(type + KEY_TOKEN, "");
    }

    /**
     * A saved token whose expiry time (ms, 0 = none given) has not passed.
     */
    public static boolean isAuthorized(Context context, String type) {
        SharedPreferences prefs = getPrefs(context);
        if (TextUtils.isEmpty(prefs.getString(type + KEY_TOKEN, ""))) {
            return false;
        }
        long expires = prefs.getLong(type + KEY_EXPIRES, 0);
        return expires == 0 || System.currentTimeMillis() < expires;
    }

    public static void clearAuthInfo(Context context, String type) {
        getPrefs(context).edit()
                .remove(type + KEY_UID)
                .remove(type + KEY_TOKEN)
                .remove(type + KEY_EXPIRES)
                .apply();
    }

    private static SharedPreferences getPrefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
