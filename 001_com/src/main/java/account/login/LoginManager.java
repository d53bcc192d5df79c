/*
 * Runs the app's login, phone-binding and account-auth flows. Prompts are posted to the UI thread
 * and shown as a dialog on the current ActivityBase, whose confirm button opens LoginActivity;
 * every launch here uses request code 28672. launchLoginActivity stores a pending callback and
 * codes in static fields, loginWithCallback adds a result listener, and onLoginResult later uses
 * them and clears them; both must run on the main thread. checkAuthAndRun decides whether a page
 * needs a server auth check, and requestK12Auth posts it and maps the reply code to running the
 * page, a prompt or a toast.
 */
package account.login;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import page.PageLauncher;
import app.core.StringUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginManager {
    public static final String IDEA_KEY = "idea";
    public static final String BOOKLIST_KEY = "booklist";
    /**
     * Boolean key in the JSON "data" extra that startBindPhoneLogin sends to LoginActivity.
     */
    public static final String LOGIN_FROM_BIND_PHONE_KEY = "loginFromBindPhone";
    /**
     * 用户登录成功后的返回码
     */
    public static int pendingResultCode;
    /**
     * 用户登录成功后的延时时间
     */
    public static int pendingDelay;
    /**
     * 用户登录成功后的回调
     */
    public static Runnable pendingCallback;
    /**
     * 登录结果回调
     */
    public static LoginCallback resultListener;

    /**
     * 提示用户登录
     */
    public static void promptLogin(String message) {
        // An empty message skips the dialog and opens the login page at once (see
        // showLoginPrompt).
        showLoginPrompt(message);
    }

    /**
     * 提示用户绑定手机号
     */
    public static void promptBindPhone(final String message) {
        showBindPhoneDialog(message);
    }

    public static void bindPhone() {
        startBindPhoneLogin();
    }

    public static void startBindPhoneLogin() {
        // The current activity is both the Intent context and the result receiver, so the result
        // goes to whatever screen is in front.
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        // Tags the launch with source JSBindPhone and purpose BIND_PHONE, while launchLoginPage
        // sends only a source.
        intent.putExtra("LauncherBy", LoginSource.JSBindPhone);
        intent.putExtra("LauncherFor", LoginPurpose.BIND_PHONE);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(LOGIN_FROM_BIND_PHONE_KEY, true);
        } catch (JSONException e) {
            LOG.e(e);
        }
        // data carries {"loginFromBindPhone":true} as a JSON string.
        intent.putExtra("data", jsonObject.toString());
        APP.getCurrActivity().startActivityForResult(intent, 28672);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static void showBindPhoneDialog(final String message) {
        // Dialog work is posted to the UI thread so it can be raised from network callbacks such
        // as requestK12Auth's listener.
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content = message;
                // Falls back to the account_bindphone string when no message is given.
                if (StringUtil.isEmpty(content)) {
                    content = APP.getString(R.string.account_bindphone);
                }
                showAlertDialog(APP.getString(R.string.ask_tital), content, R.array.alert_btn_account_bindphone, new Runnable() {
                    @Override
                    public void run() {
                        // Runs only when the dialog reports its confirm event; see
                        // showAlertDialog.
                        bindPhone();
                    }
                });
            }
        });
    }

    public static void promptAccountLevel(final JSONObject result) {
        showAccountLevelDialog(result);
    }

    public static void showAccountLevelDialog(final JSONObject result) {

        IreaderApplication.getInstance().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Dialog text comes from the reply's "msg" and the link from data.url; with no
                // data object url is "" and is still passed to openLink on confirm.
                String message = result.optString("msg");

                JSONObject jsonObject = result.optJSONObject("data");
                final String url = jsonObject != null ? jsonObject.optString("url") : "";

                showAlertDialog(APP.getString(R.string.ask_tital), message, R.array.alert_btn_account_level, new Runnable() {

                    @Override
                    public void run() {
                        openLink(url);
                    }
                });
            }
        });
    }

    public static void openLink(String url) {
        openUrl(url);
    }

    public static void openUrl(String url) {
        PageLauncher.open(url);
    }

    public static void startLogin() {
        launchLoginPage();
    }

    /**
     * Unlike launchLoginActivity this stores no pending callback and has no main-thread check, so
     * a later onLoginResult runs only what an earlier launch left.
     */
    public static void launchLoginPage() {
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LoginSource.Person);
        APP.getCurrActivity().startActivityForResult(intent, 28672);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static void showLoginPrompt(final String message) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content = message;
                // An empty message means no confirmation step: the login page opens directly.
                if (StringUtil.isEmpty(content)) {
                    startLogin();
                } else {
                    showAlertDialog(APP.getString(R.string.login),
                            content, R.array.alert_btn_login, new Runnable() {
                                @Override
                                public void run() {
                                    startLogin();
                                }
                            });
                }
            }
        });
    }

    public static boolean isForceLogin() {
        // Reads a stored flag that is true when it was never written.
        return SPHelper.getInstance().getBoolean("MSG_TASK_ID_THRIDPLATFORM_forceLogin", true);
    }

    public static void loginWithActivity(Activity params) {
        // Launches for result with no callback and rscode 0.
        loginWithActivity(params, null, 0);
    }

    public static void loginWithCallback(Activity params, int rscode, LoginCallback callback) {
        // The listener is kept until onLoginResult calls and clears it; a second loginWithCallback
        // before then replaces it and the first is never told.
        resultListener = callback;
        loginWithActivity(params, null, rscode);
    }

    public static void loginFrom(Activity activity, LoginSource src, Runnable callback) {
        // src becomes the LauncherBy extra; delay and rscode are both 0.
        launchLoginActivity(activity, callback, 0, 0, src, true);
    }

    public static void loginAndRun(Activity activity, Runnable callback) {
        loginWithActivity(activity, callback, 0);
    }

    /**
     * Called once from onLoginResult with the outcome, then dropped.
     */
    public static interface LoginCallback {
        /**
         * 登录结果
         */
        public void onResult(boolean loginResult);
    }

    public static void runAfterLogin(Activity activity, Runnable callback) {
        // Defaults: 500 for msgDelay, rscode 0, started for result, no source.
        runAfterLoginWithOptions(activity, callback, 500, 0, true, null);
    }

    public static void runAfterLoginWithOptions(Activity activity, Runnable callback, int msgDelay, int rscode, boolean forresult, LoginSource src) {
        // Nothing happens when activity or callback is null; a logged-in user gets the callback at
        // once on the calling thread, otherwise it waits for a successful onLoginResult.
        if (activity != null && callback != null) {
            if (PluginRely.isLoginSuccess()) {
                callback.run();
            } else {
                launchLoginActivity(activity, callback, msgDelay, rscode, src, forresult);

            }
        }
    }

    public static void loginWithActivity(Activity activity, Runnable cb, int rscode) {
        launchLoginActivity(activity, cb, rscode, 0, null, true);
    }

    public static void launchLoginActivity(Activity activity, Runnable callback, int delay, int rscode, LoginSource type, boolean forresult) {
        // 校验是否是UI线程调用的方法
        Thread currentThread = Thread.currentThread();
        // Any call from a background thread throws before the shared static fields are touched.
        if (currentThread != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke  methods in main thread");
        }

        // A null activity returns before the pending fields change, so state from an earlier
        // launch stays in place.
        if (activity == null) {
            return;
        }
        // Overwrites any callback still waiting from an earlier launch, which is then lost without
        // running.
        pendingCallback = callback;
        pendingResultCode = delay;
        pendingDelay = rscode;
        // LauncherBy is added only for a non-null type, so a null source sends no such extra.
        Intent intent = new Intent(APP.getAppContext(), LoginActivity.class);
        if (type != null) {
            intent.putExtra("LauncherBy", type);
        }
        // With forresult false startActivity is used and the caller gets no result for request
        // code 28672.
        if (forresult) {
            activity.startActivityForResult(intent, 28672);
        } else {
            activity.startActivity(intent);
        }
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * 登录完回调
     *
     * @param loginResult true:登录成功；false:登录失败
     * @return 登录成功时的返回码，否则为0
     */
    public static int onLoginResult(boolean loginResult) {
        // 校验是否是UI线程调用的方法
        Thread currentThread = Thread.currentThread();
        if (currentThread != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke  methods in main thread");
        }

        // A failed login returns 0 whatever code is stored.
        int resultCode = loginResult ? pendingResultCode : 0;
        // The callback is posted, not run, so it executes on the application handler after this
        // method returns and after resultListener below has been told; with a delay of 0 it runs
        // on a later pass of the main loop.
        if (null != pendingCallback && loginResult) {
            IreaderApplication.getInstance().getHandler().postDelayed(pendingCallback, pendingDelay);
        }
        // The listener hears failure as well as success.
        if (resultListener != null) {
            resultListener.onResult(loginResult);
        }
        // Clearing makes each launch's state single-use: a second call returns 0 and runs nothing.
        pendingCallback = null;
        pendingResultCode = 0;
        resultListener = null;
        return resultCode;
    }

    /**
     * K12接口鉴权检查
     */
    public static void checkAuthAndRun(final String pageType, final Runnable runAfterAuth, final Runnable failRun, final String loginPromptMsg, final String bindPhoneMsg, final String pageClassName, final Runnable code60002Run) {
        // Not logged in: only the login prompt appears; neither runAfterAuth nor failRun runs.
        if (!PluginRely.isLoginSuccess()) {
            showLoginPrompt(loginPromptMsg);
            return;
        }
        // An empty pageType always asks the server; a non-empty one skips the request only when
        // the account is real-name verified and pageClassName is empty.
        if (StringUtil.isEmpty(pageType)) {
            // When Device.getNetType() returns -1, failRun runs and no request is sent.
            if (Device.getNetType() == -1) {
                if (failRun != null) {
                    failRun.run();
                }
            } else {
                requestK12Auth(pageType, runAfterAuth, failRun, loginPromptMsg, bindPhoneMsg, pageClassName, code60002Run);
            }
        } else if (!Account.getInstance().isRealNameVerified() || !TextUtils.isEmpty(pageClassName)) {
            if (Device.getNetType() == -1) {
                if (failRun != null) {
                    failRun.run();
                }
            } else {
                requestK12Auth(pageType, runAfterAuth, failRun, loginPromptMsg, bindPhoneMsg, pageClassName, code60002Run);
            }
        } else {
            // Runs unchecked on the calling thread, so runAfterAuth must be non-null on this path.
            runAfterAuth.run();
        }
    }

    public static void requestK12Auth(String pageType, final Runnable runAfterAuth, final Runnable failRun, final String loginPromptMsg, final String bindPhoneMsg, String pageClassName, final Runnable code60002Run) {
        final CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int what, final Object msg) {
                // Only events 0 and 5 are handled; any other event leaves the progress dialog
                // showing.
                switch (what) {
                    case 0:
                        APP.hideProgressDialog();
                        if (failRun != null) {
                            IreaderApplication.getInstance().runOnUiThread(failRun);
                        }
                        break;
                    case 5:
                        APP.hideProgressDialog();
                        // A null body hides the dialog but runs neither callback.
                        if (msg == null) {
                            return;
                        }
                        // Malformed JSON is swallowed by the catch below, so the user gets no
                        // callback and no toast.
                        try {
                            final JSONObject object = new JSONObject(msg.toString());
                            // A missing "code" becomes -1 and falls to the default toast.
                            int code = object.optInt("code", -1);
                            switch (code) {
                                case 0:
                                    if (runAfterAuth != null) {
                                        IreaderApplication.getInstance().runOnUiThread(runAfterAuth);
                                    }
                                    break;
                                case 50000:// 50000:需要登录
                                    promptLogin(loginPromptMsg);
                                    break;
                                case 50007:// 50007:需要提升账号等级
                                    promptAccountLevel(object);
                                    break;
                                case 50001:// 50001:需要绑定手机号
                                    promptBindPhone(bindPhoneMsg);
                                    break;
                                // Runs only the caller's code60002Run, on the UI thread.
                                case 60002:
                                    if (code60002Run != null) {
                                        IreaderApplication.getInstance().runOnUiThread(code60002Run);
                                    }
                                    break;
                                default:
                                    IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shows the server msg, or account_auth_fail when the
                                            // reply has none.
                                            APP.showToast(object.optString("msg",
                                                    APP.getAppContext().getString(R.string.account_auth_fail)));
                                        }
                                    });
                                    break;
                            }
                        } catch (Exception e) {
                            // Do nothing
                        }
                        break;
                }
            }
        });
        // Example: pageType "math" gives URL_K12_ACCOUNT_AUTH + "&type=topic&source=math" before
        // appendURLParam processes it.
        String url = URL.URL_K12_ACCOUNT_AUTH + "&type=" + "topic";
        if (!StringUtil.isEmpty(pageType)) {
            url += "&source=" + pageType;
        }
        ArrayMap<String, String> params = new ArrayMap<String, String>();
        // pageClassName is sent in the form body as "content" even when it is empty.
        params.put("content", pageClassName);
        url = URL.appendURLParam(url);
        request.postForm(url, params);
        // The dialog appears after the post; cancelling it cancels the request.
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.CancelCallback() {
            @Override
            public void onCancel(Object o) {
                request.cancel();
            }
        });
    }

    /**
     * 显示提示对话框：确定按钮执行提供的operation
     *
     * @param title     提示对话框的标题
     * @param message   提示对话框的提示信息
     * @param btn       提示对话框的按钮
     * @param operation 执行操作
     */
    public static void showAlertDialog(String title, String message, int btn, final Runnable operation) {
        Activity currActivity = APP.getCurrActivity();
        // Only an ActivityBase can show the dialog; with any other current activity, or none,
        // nothing is shown and operation never runs.
        if (currActivity != null && currActivity instanceof ActivityBase) {
            ActivityBase listener = (ActivityBase) currActivity;
            listener.getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int type, Object object) {
                    // operation runs only for footer event type 11; every other event is ignored.
                    if (operation != null && type == 11) {
                        operation.run();
                    }
                }
            });
            // Argument order is message before title.
            listener.getAlertDialogController().showDialog(currActivity, message, title, btn);
        }
    }

}
