// Stand-in for the Weibo SDK factory (com.sina.weibo.sdk.openapi.WBAPIFactory): no Weibo client here, so share and sign-in report "not installed".
package com.sina.weibo.sdk.openapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WbAuthListener;
import com.sina.weibo.sdk.common.UiError;
import com.sina.weibo.sdk.share.WbShareCallback;

public final class WBAPIFactory {
    private WBAPIFactory() {
    }

    public static IWBAPI createWBAPI(Context context) {
        return new Api();
    }

    private static final class Api implements IWBAPI {
        private static final String TAG = "WBAPI";
        private static final String NOT_INSTALLED = "Weibo is not installed";
        private AuthInfo authInfo;
        private boolean logEnabled;
        private WbAuthListener authListener;

        @Override
        public void registerApp(Context context, AuthInfo authInfo) {
            this.authInfo = authInfo;
        }

        @Override
        public void setLoggerEnable(boolean enable) {
            logEnabled = enable;
        }

        @Override
        public void shareMessage(Activity activity, WeiboMultiMessage message, boolean clientOnly) {
            if (logEnabled) {
                Log.i(TAG, "shareMessage: " + NOT_INSTALLED);
            }
            // The share result goes to the activity when it listens for one.
            if (activity instanceof WbShareCallback) {
                ((WbShareCallback) activity).onError(new UiError(-1, NOT_INSTALLED, null));
            }
        }

        /** Reads the result the Weibo client puts in its answer: 0 done, 1 cancelled, anything else failed. */
        @Override
        public void doResultIntent(Intent intent, WbShareCallback callback) {
            if (intent == null || callback == null || !intent.hasExtra("_weibo_resp_errcode")) {
                return;
            }
            int code = intent.getIntExtra("_weibo_resp_errcode", -1);
            if (code == 0) {
                callback.onComplete();
            } else if (code == 1) {
                callback.onCancel();
            } else {
                callback.onError(new UiError(code, intent.getStringExtra("_weibo_resp_errstr"), null));
            }
        }

        @Override
        public void authorize(Activity activity, WbAuthListener listener) {
            authListener = listener;
            if (authInfo == null) {
                listener.onError(new UiError(-1, "app not registered", null));
                return;
            }
            listener.onError(new UiError(-1, NOT_INSTALLED, null));
        }

        @Override
        public void authorizeCallback(Activity activity, int requestCode, int resultCode, Intent data) {
            if (authListener != null && resultCode == Activity.RESULT_CANCELED) {
                authListener.onCancel();
                authListener = null;
            }
        }
    }
}
