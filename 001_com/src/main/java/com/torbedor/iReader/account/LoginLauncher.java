/*
 * Static entry points that open LoginActivity, or prompt the user, before an action that needs a
 * logged-in account. Most paths either run the caller's Runnable at once or launch LoginActivity
 * with request code 0x7000. launchLoginActivity stores the pending action, result code and delay
 * in static fields that onLoginFinished later reads and clears, so only one login flow is tracked
 * at a time, and both methods must run on the main thread. checkLoginAndRun and requestAuthAndRun
 * add a server check: a form post whose reply code chooses between running the action, a login
 * dialog, a bind-phone dialog, a level alert or a toast. Dialogs go through the current
 * ActivityBase's alert controller.
 */
package com.torbedor.iReader.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.text.TextUtils;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.DB.SPHelper;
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
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;
import app.core.StringUtil;

public class LoginLauncher {

    public static final String EXTRA_LOGIN_FROM_BIND_PHONE = "loginFromBindPhone";
    public static final String SOURCE_IDEA                 = "idea";
    public static final String SOURCE_BOOKLIST             = "booklist";

    /**
     * Action to post after a successful login; launchLoginActivity sets it, and onLoginFinished
     * clears it whatever the outcome.
     */
    private static Runnable      pendingAction  = null;
    /**
     * Set only by startLoginForResult and cleared after a single onLoginFinished call.
     */
    private static LoginResultCallback loginResultCallback;
    /**
     * Value that onLoginFinished returns on success; it starts at 0, which equals
     * Activity.RESULT_CANCELED, and is reset to that value afterwards.
     */
    private static int             resultCode     = 0;
    /**
     * Milliseconds to wait before posting pendingAction after a successful login.
     */
    private static int             loginDelay     = 0;

    public interface LoginResultCallback {
        void onLoginFinished(boolean loginSuccess);
    }

    public static void startPersonLogin() {

        launchPersonLoginActivity();
    }

    /**
     * Marks the launch as LoginEntrySource.Person and sends the result back to the current
     * activity under request code 0x7000. Unlike launchLoginActivity, it leaves pendingAction,
     * resultCode and loginDelay untouched.
     */
    private static void launchPersonLoginActivity() {

        Activity currActivity = APP.getCurrActivity();
        Intent i = new Intent(currActivity, LoginActivity.class);
        i.putExtra("LauncherBy", LoginEntrySource.Person);
        currActivity.startActivityForResult(i, 0x7000);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);

    }

    /**
     * Posts to the UI thread so that it can be called from a network callback. An empty msg opens
     * the login screen at once; otherwise a dialog asks first, and only its confirm button opens
     * the screen.
     */
    private static void showLoginDialog(final String msg) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (StringUtil.isEmpty(msg)) {
                    startPersonLogin();
                } else {
                    showAlertDialog(APP.getString(R.string.login), msg, R.array.alert_btn_login, new Runnable() {
                        @Override
                        public void run() {
                            startPersonLogin();
                        }
                    });
                }
            }
        });
    }

    public static void showLoginDialogFor(String msg) {
        showLoginDialog(msg);
    }

    public static void startBindPhone() {
        launchBindPhoneActivity();
    }

    /**
     * Same launch as the person login, but tagged as a phone-binding request and carrying a JSON
     * data extra whose loginFromBindPhone flag is true.
     */
    private static void launchBindPhoneActivity() {
        Activity currActivity = APP.getCurrActivity();
        Intent i = new Intent(currActivity, LoginActivity.class);
        i.putExtra("LauncherBy", LoginEntrySource.JSBindPhone);
        i.putExtra("LauncherFor", AccountAction.BIND_PHONE);
        JSONObject d = new JSONObject();
        try {
            d.put(EXTRA_LOGIN_FROM_BIND_PHONE, true);
        } catch (JSONException e) {
            // A failure here is only logged; the intent is still sent with whatever the object
            // holds.
            LOG.e(e);
        }
        i.putExtra("data", d.toString());
        currActivity.startActivityForResult(i, 0x7000);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);

    }

    /**
     * Shows a dialog in both cases, falling back to the account_bindphone string when msg is
     * empty; confirming opens the bind-phone screen.
     */
    private static void showBindPhoneDialog(final String msg) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msgFor = msg;
                if (StringUtil.isEmpty(msgFor)) {
                    msgFor = APP.getString(R.string.account_bindphone);
                }

                showAlertDialog(APP.getString(R.string.ask_tital), msgFor, R.array.alert_btn_account_bindphone, new Runnable() {
                    @Override
                    public void run() {
                        startBindPhone();
                    }

                });
            }
        });
    }

    public static void showBindPhoneDialogFor(String msg) {
        showBindPhoneDialog(msg);
    }

    private static void openEntranceUrl(String url) {
        com.torbedor.iReader.Entrance.CloudLauncher.openUrl(url);
    }

    /**
     * Reads msg and data.url from the server reply. With no data object the url is empty, and
     * confirming still calls openUrl with it.
     */
    private static void showLevelDialog(final JSONObject json) {
        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String msg = json.optString("msg");
                JSONObject obj = json.optJSONObject("data");
                final String url = obj != null ? obj.optString("url") : "";
                showAlertDialog(APP.getString(R.string.ask_tital), msg, R.array.alert_btn_account_level, new Runnable() {
                    @Override
                    public void run() {
                        openUrl(url);
                    }
                });
            }
        });

    }

    public static void openUrl(String url) {
        openEntranceUrl(url);
    }

    public static void showLevelAlert(JSONObject json) {
        showLevelDialog(json);
    }

    /**
     * Shows nothing when the current activity is missing or is not an ActivityBase. The listener
     * is set on the activity's shared controller before showDialog. onConfirm runs only for event
     * 11, so other button events do nothing here.
     */
    public static void showAlertDialog(String title, String msg, int buttonsId, final Runnable onConfirm) {

        Activity act = APP.getCurrActivity();
        if (act != null && act instanceof ActivityBase) {
            ((ActivityBase) act).getAlertDialogController().setListenerResult(new IDefaultFooterListener() {
                @Override
                public void onEvent(int what, Object msg) {

                    // 11: confirm button
                    if (onConfirm != null && what == 11) {
                        onConfirm.run();
                    }
                }
            });
            ((ActivityBase) act).getAlertDialogController().showDialog(act, msg, title, buttonsId);
        }
    }

    /**
     * Decides whether to run the action locally, ask the user to log in, or ask the server first.
     * Without a plugin login it only shows the login prompt. With an empty budId, an offline
     * device (net type -1) runs netRunnable; otherwise a server check follows. With a budId,
     * runnable runs directly only when Account reports a login and json is empty; otherwise the
     * same offline test and server check follow.
     */
    public static void checkLoginAndRun(String budId, final Runnable runnable, final Runnable netRunnable, final String loginMsg, final String phoneMsg, final String json, final Runnable level) {

        if (!PluginRely.isLoginSuccess()) {
            showLoginDialog(loginMsg);
        } else {

            if (StringUtil.isEmpty(budId)) {
                if (Device.getNetType() == -1) {
                    if (netRunnable != null) {
                        netRunnable.run();
                    }
                } else {
                    requestAuthAndRun(budId, runnable, netRunnable, loginMsg, phoneMsg, json, level);
                }
            } else {

                if (Account.getInstance().isLoggedIn() && TextUtils.isEmpty(json)) {
                    runnable.run();
                } else {
                    if (Device.getNetType() == -1) {

                        if (netRunnable != null) {
                            netRunnable.run();
                        }
                    } else {

                        requestAuthAndRun(budId, runnable, netRunnable, loginMsg, phoneMsg, json, level);
                    }
                }
            }
        }


    }

    /**
     * Passes 500 as the success result code, with no delay, no entry source and a launch that
     * expects a result.
     */
    public static void runAfterLogin(Activity activity, Runnable runnable) {
        runAfterLoginOrLaunch(activity, runnable, 500, 0, true, null);
    }

    /**
     * Does nothing when activity or runnable is null. reqCode is passed on as resultCode, the
     * value onLoginFinished returns on success; startActivityForResult still uses 0x7000.
     */
    public static void runAfterLoginOrLaunch(final Activity activity, final Runnable runnable, int reqCode, int delay, final boolean forResult, final LoginEntrySource loginEntrySource) {
        if (activity != null && runnable != null) {
            if (PluginRely.isLoginSuccess()) {
                runnable.run();
            } else {
                launchLoginActivity(activity, runnable, reqCode, delay, loginEntrySource, forResult);
            }

        }
    }

    /**
     * Posts json as the content form field and shows a progress dialog whose cancel aborts the
     * request. Example: budId b1 gives URL_K12_ACCOUNT_AUTH followed by &type=topic&source=b1; an
     * empty budId omits source. The reply is handled in the HTTP listener, so the caller's actions
     * are posted to the UI thread.
     */
    public static void requestAuthAndRun(String budId, final Runnable runnable, final Runnable netRunnable, final String loginMsg, final String phoneMsg, final String json, final Runnable level) {
        final CacheHttpClient mRequest = new CacheHttpClient();
        HttpEventListener mListener = new HttpEventListener() {

            @Override
            public void onHttpEvent(com.torbedor.net.HttpChannel client, int event, Object msg) {
                switch (event) {
                case 0: // error
                    APP.hideProgressDialog();
                    if (netRunnable != null) {
                        IreaderApplication.getInstance().runOnUiThread(netRunnable);
                    }
                    break;
                case 5: // response
                    APP.hideProgressDialog();
                    // A null response body hides the progress dialog and stops without running
                    // anything.
                    if (null == msg) return;
                    try {
                        JSONObject obj = new JSONObject(msg.toString());
                        // A missing code reads as -1 and falls into the toast branch. 0 runs the
                        // action, 50000 asks the user to log in, 50001 asks for phone binding,
                        // 50007 shows the level alert with the whole reply, and 60002 runs level.
                        final int code = obj.optInt("code", -1);
                        if (code == 0) {
                            if (runnable != null) {
                                IreaderApplication.getInstance().runOnUiThread(runnable);
                            }
                        } else if (code == 50000) {
                            showLoginDialogFor(loginMsg);
                        } else if (code == 50001) {
                            showBindPhoneDialogFor(phoneMsg);
                        } else if (code == 50007) {
                            showLevelAlert(obj);
                        } else if (code == 60002) {
                            if (level != null) {
                                IreaderApplication.getInstance().runOnUiThread(level);
                            }
                        } else {
                            IreaderApplication.getInstance().runOnUiThread(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            // Shows the server's msg, or the account_auth_fail
                                            // string when msg is absent.
                                            APP.showToast(obj.optString("msg", APP.getAppContext().getString(R.string.account_auth_fail)));
                                        }
                                    });
                        }

                    } catch (Exception e) {
                        // Reached on unparsable JSON or on an exception thrown inside the branches
                        // above.
                        LOG.e(e);
                        IreaderApplication.getInstance().runOnUiThread(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(APP.getAppContext().getString(R.string.account_auth_fail));
                                    }
                                });
                    }
                    break;
                }

            }
        };

        String url = URL.URL_K12_ACCOUNT_AUTH + "&type=topic";
        if (!StringUtil.isEmpty(budId)) {
            url += "&source=" + budId;
        }
        final String u = url;
        ArrayMap<String, String> map = new ArrayMap<>();
        map.put("content", json);
        mRequest.setOnHttpEventListener(mListener);
        mRequest.postForm(URL.appendURLParam(u), map);
        // Shown after postForm has been issued; both the error event and the response event hide
        // it again.
        APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {

            @Override
            public void onCancel(Object tag) {
                mRequest.cancel();
            }
        });
    }

    /**
     * Reads a stored flag and defaults to true when it has never been written.
     */
    public static boolean isForceLogin() {
        return SPHelper.getInstance().getBoolean("MSG_TASK_ID_THRIDPLATFORM_forceLogin", true);
    }

    public static void startLogin(Activity activity) {
        LoginLauncher.startLoginActivity(activity, null, 0);
    }

    /**
     * The callback goes into a static field, so a second call before onLoginFinished replaces the
     * first one. reqCode becomes the success result code.
     */
    public static void startLoginForResult(Activity activity, int reqCode, LoginResultCallback loginResultCallback) {
        LoginLauncher.loginResultCallback = loginResultCallback;
        LoginLauncher.startLoginActivity(activity, null, reqCode);
    }

    /**
     * Launches with the entry source and pending action, a success result code of 0 and no delay.
     */
    public static void startLoginWithLauncher(Activity activity, LoginEntrySource loginEntrySource, Runnable pendingAction) {
        launchLoginActivity(activity, pendingAction, 0, 0, loginEntrySource, true);
    }

    public static void startLoginWithCallback(Activity activity, Runnable pendingAction) {
        LoginLauncher.startLoginActivity(activity, pendingAction, 0);
    }

    /**
     * The third argument is the success result code, not a request code; this launch expects a
     * result.
     */
    public static void startLoginActivity(Activity activity, Runnable pendingAction, int resultCode) {
        launchLoginActivity(activity, pendingAction, resultCode, 0, null, true);
    }

    /**
     * Throws IllegalMonitorStateException off the main thread before any state is touched. A null
     * activity returns without changing the stored state. Otherwise the pending action, result
     * code and delay overwrite whatever an unfinished earlier launch stored.
     */
    public static void launchLoginActivity(Activity activity, Runnable pendingAction, int resultCode, int loginDelay, LoginEntrySource loginEntrySource, boolean isForResult) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke  methods in main thread");
        }
        if (activity == null) {
            return;
        }
        LoginLauncher.pendingAction = pendingAction;
        LoginLauncher.resultCode = resultCode;
        LoginLauncher.loginDelay = loginDelay;
        // The intent is built from the application context but started from the given activity, so
        // with isForResult the result returns to that activity under 0x7000.
        Intent i = new Intent(APP.getAppContext(), LoginActivity.class);
        if (loginEntrySource != null) {
            i.putExtra("LauncherBy", loginEntrySource);
        }
        if (isForResult) {
            activity.startActivityForResult(i, 0x7000);
        } else {
            activity.startActivity(i);
        }
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * Called when the login screen finishes. Example: after startLoginActivity(a, r, 3), a success
     * posts r after loginDelay ms and returns 3, while a failure drops r and returns
     * RESULT_CANCELED.
     */
    public static int onLoginFinished(boolean loginSuccess) {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            throw new IllegalMonitorStateException("must invoke  methods in main thread");
        }

        int loginResult = loginSuccess ? resultCode : Activity.RESULT_CANCELED;

        if (pendingAction != null && loginSuccess) {
            // Posted on the application handler with the stored delay instead of being run inline.
            IreaderApplication.getInstance().getHandler().postDelayed(pendingAction, loginDelay);
        }

        if (loginResultCallback != null) {
            loginResultCallback.onLoginFinished(loginSuccess);
        }

        // Cleared on every call, so a repeated call runs nothing and returns RESULT_CANCELED until
        // the next launch; loginDelay is not reset.
        pendingAction = null;
        resultCode = Activity.RESULT_CANCELED;
        loginResultCallback = null;

        return loginResult;
    }

}
