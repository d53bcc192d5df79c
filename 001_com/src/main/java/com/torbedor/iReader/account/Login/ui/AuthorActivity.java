/*
 * Runs an authorization screen for another installed app. It checks the requesting package from
 * the intent extras and makes sure a user is logged in, opening LoginActivity when allowed. It
 * then shows both apps and the user and requests a token or an auth code. Completion is a two-bit
 * handshake in completedSteps: one bit comes from the result callback or worker thread, the other
 * from the submit button or a 3000 ms timeout, and only both together finish with success. Every
 * exit goes through finishAuth, which hands the result to AccountService under its authLock and
 * wakes one waiting thread before closing the activity.
 */
package com.torbedor.iReader.account.Login.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountService;
import com.torbedor.iReader.account.AuthCodeFetcher;
import com.torbedor.iReader.account.AuthToken;
import com.torbedor.iReader.account.AuthTokenManager;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.uploadicon.AvatartFrameView;
import com.torbedor.read.edu.R;

import app.core.AuthCallback;

public class AuthorActivity extends ActivityBase {


    public static final String EXTRA_AUTH_FLAG = "authFlag";
    public static final String EXTRA_APP_ID = "appId";
    public static final String EXTRA_PACKAGE_SIGN = "packageSign";
    public static final String EXTRA_PACKAGE_NAME = "packageName";
    private static final int MSG_AUTH_TIMEOUT = 0x30000;
    private static final String TINGREADER_PACKAGE = "com.torbedor.tingreader";
    private static final String EMPTY_VALUE = "";
    private static final int AUTH_TIMEOUT_DELAY = 3000;
    // 需要重新登录的错误码
    private static final int ERRNO_NEED_LOGIN = 6;
    public static final String EXTRA_SHOW_LOGIN = "showLogin";
    /**
     * The timeout counts as the user pressing submit: it sets only STATE_APP_READY.
     */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_AUTH_TIMEOUT:
                    advanceStep(STATE_APP_READY);
                    break;
            }
        }
    };
    private AuthToken authToken;
    private ImageView appIconView;
    private AvatartFrameView avatarView;
    private ImageView ireaderIconView;
    private TextView appNameView;
    private TextView nickNameView;
    private Button submitButton;
    /**
     * Bitmask of STATE_* steps, guarded by synchronized(this) in advanceStep because steps arrive
     * from the main thread and from the authCode thread.
     */
    private int completedSteps;

    public static final int STATE_NONE = 0x00;
    public static final int STATE_ACCOUNT_READY = 0x04;
    public static final int STATE_APP_READY = 0x01;
    public static final int STATE_RESULT_RECEIVED = STATE_APP_READY<<1;
    /**
     * STATE_DONE is 0x03, so both STATE_APP_READY (0x01) and STATE_RESULT_RECEIVED (0x02) must be
     * set.
     */
    public static final int STATE_DONE = STATE_RESULT_RECEIVED | STATE_APP_READY;
    private int authFlag;
    private boolean authStarted;
    private String packageName;
    private String appId;
    private String packageSign;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        boolean showLogin = true;
        // These defaults hold when there is no intent; with an intent but no flag extra, authFlag
        // becomes 1 and showLogin stays true.
        this.authFlag = 0;
        this.appId = null;
        this.packageSign = null;
        this.packageName = null;
        this.authToken = new AuthToken();
        Intent i = getIntent();
        if (i != null) {
            this.appId = i.getStringExtra(EXTRA_APP_ID);
            this.packageSign = i.getStringExtra(EXTRA_PACKAGE_SIGN);
            this.packageName = i.getStringExtra(EXTRA_PACKAGE_NAME);
            showLogin = i.getBooleanExtra(EXTRA_SHOW_LOGIN, true);
            this.authFlag = i.getIntExtra(EXTRA_AUTH_FLAG, 1);
        }
        setContentView(R.layout.account_author);
        appIconView = (ImageView)findViewById(R.id.icon_app);
        avatarView = (AvatartFrameView)findViewById(R.id.icon_avatar);
        ireaderIconView = (ImageView)findViewById(R.id.icon_ireader);
        appNameView = (TextView)findViewById(R.id.tex_author_app_name);
        nickNameView = (TextView)findViewById(R.id.tex_account_nick);
        submitButton = (Button)findViewById(R.id.btn_author_submit);

        // Any missing extra ends with error -104 before the timeout is queued, so no timeout
        // message follows.
        if (TextUtils.isEmpty(packageName) || TextUtils.isEmpty(appId) || TextUtils.isEmpty(packageSign)) {
            authToken.setErrorNo(-104);
            finishAuth(false);
            return;
        }

        // Queued before the login check, so it may fire while LoginActivity is open; alone it
        // cannot finish the screen without a result.
        timeoutHandler.sendEmptyMessageDelayed(MSG_AUTH_TIMEOUT, AUTH_TIMEOUT_DELAY);

        if (!PluginRely.isLoginSuccess()) {
            if (showLogin) {
                openLoginPage();
            } else {
                authToken.setErrorNo(-11);
                finishAuth(false);
            }
        } else {
            prepareAuthorization();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 28672 is the request code used by openLoginPage; a login that does not return RESULT_OK
        // ends with error -12.
        if (requestCode == 28672) {
            if (resultCode == RESULT_OK) {
                prepareAuthorization();
            } else {
                authToken.setErrorNo(-12);
                finishAuth(false);
            }
        }
    }

    private void openLoginPage() {
        Intent intent = new Intent(this, LoginActivity.class);
        intent.putExtra("LauncherBy", LoginEntrySource.OpenAuthor);
        startActivityForResult(intent, 28672);
    }

    private void prepareAuthorization() {
        PackageInfo info = Util.getPackageInfoByPackageName(this, packageName);
        // A package that cannot be resolved ends with -104, the same as missing extras.
        if (info == null || info.applicationInfo == null) {
            authToken.setErrorNo(-104);
            finishAuth(false);
            return;
        }
        String url = Account.getInstance().getUserAvatar();
        // A 48x48 cached copy of the avatar; when it is null the view keeps its layout image.
        Bitmap iconBitmap = VolleyLoader.getInstance().get(PATH.getUsrHeadPicPath(url), 48, 48);
        Drawable appIcon = null;
        // Failures while loading the icon or label are swallowed, leaving the layout defaults in
        // place.
        try {
            appIcon = info.applicationInfo.loadIcon(getPackageManager());
            appNameView.setText(info.applicationInfo.loadLabel(getPackageManager()));
        } catch (Exception e) {
        }


        ireaderIconView.setImageResource(R.mipmap.icon);
        nickNameView.setText(Account.getInstance().getNickName());
        if (iconBitmap != null) {
            avatarView.setImageBitmap(iconBitmap);
        }
        if (appIcon != null) {
            appIconView.setImageDrawable(appIcon);
        }
        submitButton.setOnClickListener(submitClickListener);
        // Set before startAuth so a failing result can take the re-login branch in authCallback.
        authStarted = true;
        startAuth(appId, packageName, packageSign, authFlag);

    }
    private View.OnClickListener submitClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Pressing submit sets the same bit as the timeout; it finishes only if the result has
            // already arrived.
            advanceStep(STATE_APP_READY);
        }
    };

    @Override
    public void onBackPressed() {
        // The pending timeout is removed, error -10 recorded and the waiting thread released
        // before the activity is closed.
        if (timeoutHandler != null)
            timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
        if (authToken != null)
            authToken.setErrorNo(-10);
        finishAuth(false);
        try {
            // IllegalStateException from the base back handling is only logged, since finishAuth
            // has already called finish.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            LOG.e(e);
        }
    }

    @Override
    public void onNavigationClick(View v) {
        timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
        authToken.setErrorNo(-10);
        finishAuth(false);
    }

    private void advanceStep(int step) {
        boolean done;
        synchronized (this) {
            // Example: the result arrives first (mask 0x02), then the timeout fires (0x03), and
            // that second call finishes with success; done is computed inside the lock but
            // finishAuth runs outside it.
            completedSteps |= step;
            done = (completedSteps & STATE_DONE) == STATE_DONE;
        }
        if (done)
            finishAuth(true);
    }

    private void finishAuth(boolean success) {
        // Notifying one waiter under authLock publishes lastAuthResult together with, on success,
        // the token keyed by appId; a failure stores no token.
        synchronized (AccountService.authLock) {
            AccountService.lastAuthResult = success;
            AccountService.authLock.notify();
            if (success && authToken != null) {
                AccountService.pendingTokens.put(appId, authToken);
            }
        }
        finish();
    }

    private void startAuth(final String authAppId,
                           final String authPackageName,
                           final String authPackageSign,
                           final int authFlag) {
        // Bit 0 set requests a token through AuthTokenManager; otherwise an auth code is fetched
        // on a separate thread named authCode.
        if ((authFlag & 1) == 1) {
            AuthTokenManager authTokenManager = new AuthTokenManager();
            authTokenManager.requestToken(authAppId, authPackageName, authPackageSign, authCallback);
        } else if ((authFlag & 0) == 0) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AuthCodeFetcher authCodeTask = new AuthCodeFetcher();
                    String authCode = authCodeTask.fetchAuthCode(authAppId, authPackageName, authPackageSign);
                    // The code and the current user name go into the shared authToken before the
                    // result bit is set.
                    authToken.setToken(authCode);
                    authToken.setUid(Account.getInstance().getUserName());
                    advanceStep(STATE_RESULT_RECEIVED);
                }
            }, "authCode").start();
        }
    }
    private AuthCallback authCallback = new AuthCallback() {

        @Override
        public void onStart() {

        }

        @Override
        public void onAuthResult(boolean success, int error, AuthToken token, String data) {
            // On success the returned token replaces authToken, so finishAuth stores that object.
            if (success) {
                authToken = token;
                advanceStep(STATE_RESULT_RECEIVED);
            } else if (!success && authStarted && Device.getNetType() != -1) {
                if (token != null && getAuthToken() != null)
                    getAuthToken().setErrorNo(token.getErrorNo());
                if (token != null && token.getErrorNo() == ERRNO_NEED_LOGIN) {
                    startLoginScreen();
                } else {
                    advanceStep(STATE_RESULT_RECEIVED);
                }
            } else {
                // Any other failure also copies the error number and sets the result bit, so the
                // outcome still follows the step mask, with the error carried in authToken.
                if (token != null && getAuthToken() != null) {
                    getAuthToken().setErrorNo(token.getErrorNo());
                }
                advanceStep(STATE_RESULT_RECEIVED);
            }
        }
    };

    private LoginStateListener loginStateListener = new LoginStateListener() {
        @Override
        public void onStateChanged(Action action) {
            // Only the left action ends the flow, with error -10 as for a back press.
            if (action == LoginStateListener.Action.left) {
                timeoutHandler.removeMessages(MSG_AUTH_TIMEOUT);
                authToken.setErrorNo(-10);
                finishAuthWith(false);
            }
        }
    };

    private void startLoginScreen() {
        openLoginPage();
    }

    private AuthToken getAuthToken() {
        return authToken;
    }

    private void finishAuthWith(boolean result) {
        finishAuth(result);
    }

}
