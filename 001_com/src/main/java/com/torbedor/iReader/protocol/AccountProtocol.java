/*
 * Turns JSON action requests from web pages into account operations. These include launching a
 * companion listening app or loading its download page, starting weibo or qq authorization,
 * opening the in-app login screen for login, phone binding or password change, and storing a
 * token. The weibo and qq flows are posted to the application handler with an AuthCallback built
 * from the same request JSON; on success, that callback may finish the current activity and open
 * the page's Url. Every LoginActivity launch here uses request code 28672 and the same enter and
 * exit animations.
 */
package com.torbedor.iReader.protocol;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountAction;
import com.torbedor.iReader.account.AccountInfoRequester;
import com.torbedor.iReader.account.AccountRegister;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.PlatformLoginRequest;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import org.json.JSONObject;

import app.core.ConnectionListener;
import app.core.LoginCallback;
import app.core.PackageUtil;
import app.core.StringUtil;

public class AccountProtocol {

    /**
     * Launches the package with the page's data when its installed version meets minVersion;
     * otherwise it shows downloadUrl in the given WebView. getInt and getString throw when a key
     * is missing, so any absent field lands in the catch, which shows a failure toast and launches
     * nothing.
     */
    public static final void startTtsPlugin(final Activity activity, final WebView webView,
        JSONObject actionData) {
        try {
            final int minVersion = actionData.getInt("minVersion");
            final String packageName = actionData.getString("packageName");
            final String downloadUrl = actionData.getString("downloadUrl");
            final String data = actionData.getString("data");

            if (PackageUtil.isVersionInstalled(activity, packageName,
                minVersion)) {
                PackageUtil.launchApp(activity, packageName, data);
            }
            else {
                // WebView calls must run on the UI thread, so the load is posted there instead of
                // being made directly.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        webView.loadUrl(downloadUrl);
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            APP.showToast("启动听书失败");
        }
    }

    /**
     * Both hooks return true, so this callback never vetoes an account change; each request built
     * in this class gets this same shared instance.
     */
    private static IAccountChangeCallback defaultAccountCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String uid, String token) {
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String uid, String token) {
            return true;
        }
    };

    public static IAccountChangeCallback getAccountChangeCallback() {
        return defaultAccountCallback;
    }

    /**
     * Dispatches on the case-insensitive "Type" field. A missing Type defaults to the empty
     * string, and that or any unknown value does nothing.
     */
    public void author(Activity activity, final JSONObject object) {
        final String type = object.optString("Type", "");
        if (type.equalsIgnoreCase("weibo")) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PlatformLoginRequest request = new PlatformLoginRequest();
                    // AuthCallback re-parses the whole request JSON for ActionType, Url and
                    // NavIndex, which it uses once authorization succeeds.
                    request.setBundingCallback(new AuthCallback(object.toString()));
                    request.setAccountChangeCallback(getAccountChangeCallback());
                    new ThirdAuthorLogin(request).startAuthorize(APP.getAppContext(), "weibo");

                }
            });
        } else if (type.equalsIgnoreCase("qq")) {
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    PlatformLoginRequest request = new PlatformLoginRequest();
                    request.setBundingCallback(new AuthCallback(object.toString()));
                    request.setAccountChangeCallback(getAccountChangeCallback());
                    new ThirdAuthorLogin(request).startAuthorize(APP.getAppContext(), "qq");

                }
            });
        } else if (type.equalsIgnoreCase("ireader")) {
            // optBoolean yields false when BySwitchUser is absent, so the source falls back to
            // JSAuthor.
            boolean bySwitchUser = object.optBoolean("BySwitchUser");
            LoginEntrySource source = bySwitchUser ? LoginEntrySource.JSSwitchUser : LoginEntrySource.JSAuthor;
            Intent intent = new Intent(activity, LoginActivity.class);
            intent.putExtra("data", object.toString());
            intent.putExtra("LauncherBy", source);
            // The login screen's result returns to this activity's onActivityResult under request
            // code 28672.
            activity.startActivityForResult(intent, 28672);
            Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
            // User info is requested with a null callback right after the screen starts, whatever
            // the login later returns.
            Account.getInstance().requestUserInfo(null);
        }
    }

    /**
     * A null object is allowed; the intent then carries no data extra, only the source and
     * BIND_PHONE action.
     */
    public void bindPhone(Activity activity, JSONObject object) {
        LoginEntrySource source = LoginEntrySource.JSBindPhone;
        AccountAction action = AccountAction.BIND_PHONE;
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("LauncherBy", source);
        intent.putExtra("LauncherFor", action);
        if (object != null) {
            intent.putExtra("data", object.toString());
        }
        activity.startActivityForResult(intent, 28672);
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public void bindPhoneNum(JSONObject object) {
        // Uses whatever activity APP reports as current, since this entry point receives no
        // activity.
        bindPhone(APP.getCurrActivity(), object);
    }

    public void autoRegister(JSONObject object) {
        // The JSON argument is not read; registration takes no input from the page.
        new AccountRegister().registerAccount();
    }

    /**
     * Drops the saved third-party (SDK) authorisation of the platform the page names.
     */
    public void clearSdkOauth(JSONObject object) {
        if (object != null) {
            // A missing platform key passes the empty string.
            ThirdAuthorUtil.clearAuthInfo(APP.getAppContext(), object.optString("platform", ""));
        }
    }

    public void modifyPassword(Activity activity, JSONObject object) {
        changePassword(activity, object);
    }

    /**
     * Requires a successful login, then queries the account asynchronously. The password screen
     * opens only once the query succeeds, so the bound phone number can be prefilled.
     */
    public void changePassword(final Activity activity, final JSONObject object) {
        if (!PluginRely.isLoginSuccess()) {
            // 未登录
            APP.showToast(R.string.please_login);
            return;
        }
        // 查询账号信息，获取绑定的手机号
        AccountInfoRequester accountInfoRequester = new AccountInfoRequester();
        accountInfoRequester.setAccountQueryCallback(new LoginCallback() {
            @Override
            public void onStart() {
                // The progress dialog opened here is hidden as the first step of onResult, on
                // success and on failure alike.
                APP.showProgressDialog(APP.getString(R.string.progressing));
            }

            @Override
            public void onResult(boolean succeed, Bundle bundle) {
                APP.hideProgressDialog();
                if (succeed) {
                    // 检验成功
                    LoginEntrySource source = LoginEntrySource.JSChangePwd;
                    AccountAction action = AccountAction.CHANGE_PWD;
                    // When the bindPhone key is absent or empty, the LoginPhoneNum extra is left
                    // off rather than sent empty.
                    String loginPhoneNum = bundle.getString("bindPhone");
                    Intent intent = new Intent(activity, LoginActivity.class);
                    intent.putExtra("LauncherBy", source);
                    intent.putExtra("LauncherFor", action);
                    if (object != null) {
                        intent.putExtra("data", object.toString());
                    }
                    if (!TextUtils.isEmpty(loginPhoneNum)) {
                        intent.putExtra("LoginPhoneNum", loginPhoneNum);
                    }
                    activity.startActivityForResult(intent, 28672);
                    Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);

                } else {
                    // 检验失败
                    String tip = bundle.getString("errmsg");
                    if (TextUtils.isEmpty(tip)) {
                        APP.showToast(R.string.tip_net_error);
                    } else {
                        APP.showToast(tip);
                    }
                }
            }
        });
        // Only starts the request; the callback above does the rest.
        accountInfoRequester.getAccountInfo();
    }

    /**
     * 第三方登录授权
     */
    public void thirdAuthorLogin(JSONObject js) {
        // Any exception from launching authorization is swallowed, so the page gets no failure
        // signal.
        try {
            String platform = js.optString("platform", "");
            ThirdAuthorUtil.launchAuth(APP.getAppContext(), platform, null);
        } catch (Exception e) {
        }
    }

    /**
     * 存token
     */
    public void setToken(JSONObject b) {
        // The whole JSON text, not a field of it, is treated as the token string; a null object
        // leaves it empty, and nothing is parsed.
        String token = "";
        if (b != null && !b.toString().equals("")) {
            token = b.toString();
        }
        if (!StringUtil.isEmpty(token)) {
            Account.getInstance().parseLoginResponse(token, false);
        }
    }

    public boolean shouldIntercept(JSONObject actionData) {
        // Always false, so this protocol never claims interception.
        return false;
    }

    public boolean isEnabled(JSONObject actionData) {
        // Always true for every action.
        return true;
    }

    /**
     * Captures the page's follow-up navigation when the object is built and acts on it only after
     * a successful third-party authorization; failures and the start and stop events do nothing.
     */
    public static class AuthCallback implements ConnectionListener {
        private String url;
        private String navIndex;
        private String actionType;

        public AuthCallback(String data) {
            // If data is not valid JSON, the exception is swallowed and all three fields stay
            // null.
            try {
                JSONObject dataJson = new JSONObject(data);
                actionType = dataJson.optString("ActionType", "");
                url = dataJson.optString("Url", "");
                // NavIndex defaults to "0", so only an explicit "-1" selects the
                // open-in-web-activity branch below.
                navIndex = dataJson.optString("NavIndex", "0");
            } catch (Exception e) {
            }
        }

        @Override
        public void onStart3() {
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onEvent2(boolean isSeccess, int netReturnType, String errorMessage) {
            if (isSeccess)
            {
                APP.showToast(APP.getString(R.string.authorize_sucess));
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The current activity is read once here and reused to open the next
                            // page, even after the current activity is finished below.
                            Activity activity = APP.getCurrActivity();
                            if (actionType.equalsIgnoreCase("goUrl")) {
                                if (!TextUtils.isEmpty(url)) {
                                    // Unless the bookshelf is on top, the current screen is
                                    // finished first. With NavIndex "-1", the Url then opens in a
                                    // web activity. For any other value, it opens as an online
                                    // page, except when the bookshelf is current, in which case
                                    // nothing opens.
                                    if (!(APP.getCurrActivity() instanceof ActivityBookShelf)) {
                                        APP.getCurrActivity().finish();
                                    }

                                    if (navIndex.equalsIgnoreCase("-1"))// 完成后当前页面后退，同时打开下一个页面
                                    {
                                        if (activity != null) {
                                            com.torbedor.iReader.Entrance.CloudLauncher.openWebActivity(activity, url, false);
                                        }
                                    } else {
                                        if (APP.getCurrActivity() instanceof ActivityBookShelf) {
                                            ActivityBookShelf bookShelf = (ActivityBookShelf) APP.getCurrActivity();
                                        } else {
                                            com.torbedor.iReader.Entrance.CloudLauncher.openOnlinePageWithRight(activity, url, "");
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        }


        /**
         * Static accessors expose the parsed fields; any of them is null when the constructor's
         * parse failed.
         */
        public static String getUrl(AuthCallback authCallback) {
            return authCallback.url;
        }

        public static String getNavIndex(AuthCallback authCallback) {
            return authCallback.navIndex;
        }

        public static String getActionType(AuthCallback authCallback) {
            return authCallback.actionType;
        }


    }

}
