/*
 * Drives the login fragment through several account flows, chosen by the LoginPurpose passed in
 * the fragment arguments: password or SMS login, third-party login, phone binding, a two-stage
 * phone change, second-step verification and password change. The constructor registers this
 * presenter as every callback the LoginManager accepts. Requests go out through loginModel, and
 * results come back through onError, onSuccess, onTick2 and the other callback methods, which
 * touch the fragment only while it is attached. launcherFor is set in onViewCreated and read by
 * updateView, requestSmsCode, submitAccount and onConfigurationChanged. The phone-change flow
 * rewrites launcherFor from its first stage to its second. A successful login ends in an ordered
 * login-finish broadcast, and onDestroy unregisters the receiver and releases the manager.
 */
package app.login;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import account.login.AuthListener;
import account.login.BindPhoneTask;
import account.login.LoginConfig;
import account.login.LoginPurpose;
import account.login.LoginResultHandler;
import account.login.LoginSource;
import account.login.LoginStep;
import app.callback2.SharePlatformListener;
import app.login2.LoginManager;
import app.page.PageLauncher;
import app.core.StringUtil;
import app.thirdauth.WeixinApi;
import app.thirdauth.WechatAuthHelper;
import app.web.WebLauncher;

/**
 * 登录 通过账号或者二维码登录  绑定手机号
 */
public class LoginPresenter extends FragmentPresenter<LoginFragment>
        implements LoginManager.TimerCallback, AuthListener, LoginManager.Callback2, LoginManager.ResultCallback,
        LoginBroadReceiver.LoginCallback {
    /**
     * Built in the constructor with this presenter set as its auth, timer, step and result
     * callback; released in onDestroy.
     */
    public LoginManager loginModel;
    /**
     * Registered for the login-finish action at priority 3, higher than the priority 1 that
     * LoginSetpwdPresenter uses for the same action.
     */
    public LoginBroadReceiver loginReceiver;
    /**
     * Account id from the latest submitAccount call; onError forwards it as LoginUserName when it
     * opens a NEED_BIND or NEED_VERIFY screen.
     */
    public String userName = "";
    /**
     * QR-code WeChat helper, created only when the WeChat app is not installed; startWechatLogin
     * and stopWechatLogin do nothing until it exists.
     */
    public WechatAuthHelper wechatLogin;
    /**
     * Gate for SMS requests in the LOGIN purpose, for every third-party login and for LOGIN
     * submits; while false, each of these shows a toast and sends nothing.
     */
    public boolean agreementAccepted;
    /**
     * Set by the first successful requestSmsCode call; after that, confirmExit asks for
     * confirmation before the screen closes.
     */
    public boolean smsRequested;
    /**
     * From the LoginPhoneNum argument; shown on the verification and change-password screens.
     */
    public String loginPhoneNum;
    /**
     * From the LoginUserName argument; submitAccount sends it as the data for the NEED_VERIFY and
     * NEED_BIND steps.
     */
    public String loginUserName;
    public LoginSource launcherBy;
    /**
     * Defaults to LOGIN in onViewCreated; it must be set before updateView runs, because a switch
     * on a null enum throws.
     */
    public LoginPurpose launcherFor;
    public WechatAuthHelper.WechatCallback wechatCallback;
    public Handler handler;

    public LoginPresenter(LoginFragment fragment) {
        super(fragment);

        // Bound to the constructing thread's looper, so the presenter must be built on a thread
        // that has one; onSuccess posts its result work through this handler.
        handler = new Handler(Looper.myLooper());

        loginModel = new LoginManager(fragment.getActivity());

        loginModel.setAuthCallback(this);
        loginModel.setTimerCallback(this);
        loginModel.setCallback(this);
        loginModel.setResultCallback(this);

        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        intentFilter.setPriority(3);// 设置优先级
        ActionManager.registerBroadcastReceiver(loginReceiver, intentFilter);
        // Resets the shared static login flag each time a login presenter is created.
        LoginConfig.loginFlag = 0;
    }

    /**
     * Returns body.phone from a JSON string. Empty input, a missing body object, a missing phone
     * field or malformed JSON (which is logged) each give "". For example,
     * {"body":{"phone":"123"}} gives "123".
     */
    private String getPhone(String body) {
        String phone = "";
        if (!TextUtils.isEmpty(body)) {
            try {
                JSONObject jsonObject = new JSONObject(body);
                JSONObject bodyObject = jsonObject.optJSONObject("body");
                if (bodyObject != null) {
                    phone = bodyObject.optString("phone", "");
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return phone;
    }

    /**
     * Cancelling a dialog on the host activity calls loginModel.onDestroy(). The cast assumes the
     * activity is an ActivityBase.
     */
    private void setupDialogListener() {
        if (!isViewAttached())
            return;
        APP.CancelCallback callback = new APP.CancelCallback() {
            @Override
            public void onCancel(Object obj) {
                loginModel.onDestroy();
            }
        };
        ((ActivityBase) getView().getActivity()).setDialogListener(callback, null);
    }

    /**
     * Builds the WeChat QR callback once and reuses it. Each method checks attachment because the
     * helper reports back after the view may be gone.
     */
    private WechatAuthHelper.WechatCallback getWechatCallback() {
        if (wechatCallback == null) {
            wechatCallback = new WechatAuthHelper.WechatCallback() {
                @Override
                public void onQrcodeReady(String orderId, Bitmap bitmap) {
                    if (!isViewAttached())
                        return;
                    APP.hideProgressDialog();
                    getView().showQrcode(bitmap);
                }

                @Override
                public void onQrcodeScanned() {
                    if (!isViewAttached())
                        return;
                    getView().showScanLoading(true);
                }

                @Override
                public void onWechatError(int errCode, String errMsg) {
                    // Codes -1 to -6 and -11 mark the shown QR code as invalid and clear the scan
                    // spinner. Any other code only hides the progress dialog and shows a
                    // fetch-failure toast.
                    switch (errCode) {
                        case -11:
                        case -6:
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            if (!isViewAttached())
                                return;
                            APP.hideProgressDialog();
                            getView().showScanLoading(false);
                            getView().showScanInvalid();
                            break;
                        default:
                            if (!isViewAttached())
                                return;
                            APP.hideProgressDialog();
                            APP.showToast("获取二维码失败，请稍后重试");
                            break;
                    }
                }

                @Override
                public void onWechatCode(String code, String status) {
                    if (!isViewAttached())
                        return;
                    getView().showScanLoading(false);
                    // The scanned auth code and status go to loginModel; its outcome returns
                    // through onAuthResult, onError or onSuccess.
                    loginModel.loginWeixin(code, status);
                }
            };
        }
        return wechatCallback;
    }

    /**
     * Shows the layout that matches launcherFor. It runs again after the first phone-change stage
     * switches launcherFor to CHANGE_PHONE_NEW.
     */
    private void updateView() {
        switch (launcherFor) {
            case BIND_PHONE:
                getView().showPhoneBind();
                getView().autoFillPhone();
                getView().refreshPcodeLogin();
                break;
            case CHANGE_PHONE_ORIGIN://换手机，验证原手机号
                getView().showChangePhoneBind();
                break;
            case CHANGE_PHONE_NEW://换手机，输入新号码
                // Stops the SMS countdown left over from the original-number stage before the
                // new-number input appears.
                loginModel.cancelTimer();
                getView().showPhoneNewInput();
                break;
            case NEED_VERIFY://需要二次验证
                getView().showIdentify(loginPhoneNum);
                break;
            case NEED_BIND://需要绑定手机
                getView().showSafeBind();
                break;
            case CHANGE_PWD:
                getView().showChangePwd(loginPhoneNum);
                getView().autoFillPhone();
                break;
            case LOGIN:
            default:
                // LOGIN and any purpose not listed share this branch; K12Rely.isLandscape() picks
                // between the landscape and portrait password layouts.
                if (K12Rely.isLandscape()) {
                    getView().showLandscapeLogin();
                    getView().autoFillPhone();
                } else {
                    getView().showPasswordLogin();
                    getView().autoFillPhone();
                }
                break;
        }
    }

    /**
     * Reads the "data" argument as JSON and passes its loginFromBindPhone flag to
     * loginModel.setLoading. Missing, empty or malformed data gives false; for example,
     * {"loginFromBindPhone":true} calls setLoading(true).
     */
    private void applyLoginArguments(Bundle args) {
        if (loginModel != null && args != null) {
            boolean fromBind = false;
            String str = args.getString("data");
            if (!StringUtil.isEmpty(str)) {
                try {
                    JSONObject jsonObject = new JSONObject(str);
                    fromBind = jsonObject.optBoolean("loginFromBindPhone", false);
                } catch (JSONException e) {
                    LOG.e(e);
                }
            }
            loginModel.setLoading(fromBind);
        }
    }

    /**
     * Maps launcherFor to the clue level sent with the SMS request. CHANGE_PWD gives "1" and also
     * sets flag 2. BIND_PHONE while logged in gives "4". The two phone-change stages give "2" and
     * "3". LOGIN without the agreement returns false and sends nothing. Every other case,
     * including BIND_PHONE while logged out, gives "1".
     */
    public boolean requestSmsCode(String phoneNumber, int plugin) {
        String clueLevel = "";
        if (launcherFor == LoginPurpose.CHANGE_PWD) {
            loginModel.setFlags(2);//重置密码
            clueLevel = "1";
        } else if (launcherFor == LoginPurpose.BIND_PHONE && PluginRely.isLoginSuccess()) {//绑定手机  and  已经登录
            clueLevel = "4";
        } else if (launcherFor == LoginPurpose.CHANGE_PHONE_ORIGIN) {//换手机，验证原手机号
            clueLevel = "2";
        } else if (launcherFor == LoginPurpose.CHANGE_PHONE_NEW) {//换手机，输入新号码
            clueLevel = "3";
        } else if (launcherFor == LoginPurpose.LOGIN && !agreementAccepted) {
            Util.hideSoftInputWindow((BaseFragment) getView());
            PluginRely.showToast(APP.getString(R.string.assert_agree_sms_code));
            return false;
        } else {
            clueLevel = "1";
        }
        // Set only on the paths that actually send a request, so the exit confirmation appears
        // only after a code was requested.
        smsRequested = true;
        loginModel.requestLogin(phoneNumber, plugin, clueLevel);
        return true;
    }

    /**
     * Checks the agreement before any platform. WeChat falls back to the QR helper when the app is
     * missing and otherwise uses token login; Weibo and QQ always use token login. Platforms not
     * listed do nothing.
     */
    public void loginWithThirdParty(SharePlatformListener.SharePlatform platform) {
        if (!agreementAccepted) {
            Util.hideSoftInputWindow((BaseFragment) getView());
            PluginRely.showToast(APP.getString(R.string.assert_agree_login));
            return;
        }
        switch (platform) {
            case weixin:
                IWXAPI api = WeixinApi.createApi(APP.getAppContext());
                boolean isWXAppInstalled = WeixinApi.isInstalled(APP.getAppContext(), api);
                //show weixin ercode
                if (!isWXAppInstalled) {
                    if (wechatLogin == null) {
                        wechatLogin = new WechatAuthHelper(getWechatCallback());
                    }
                    // The helper is reused across taps; its QR and scan events arrive at the
                    // callback from getWechatCallback().
                    wechatLogin.launch();
                } else {
                    loginModel.loginWithToken("weixin");
                }
                break;
            case sina:
                loginModel.loginWithToken("weibo");
                break;
            case qq:
                loginModel.loginWithToken("qq");
                break;
        }
    }

    /**
     * Opens the unbind page and records a click event with the result type "change".
     */
    public void openUnbindPage() {
        PageLauncher.open(URL.URL_UNBIND_PAGE);
        EventMapData data = new EventMapData();
        data.page_type = "account_code";
        data.page_name = "验证码校验账号";
        data.cli_res_type = "change";
        Util.clickEvent(data);

    }

    public void openUserProtocol() {
        PageLauncher.open(URL.URL_USER_PROTOCOL);
    }

    /**
     * Starts the forgot-password screen with request code 1, only while a view is present.
     */
    public void openForgetPassword() {
        if (getView() != null) {
            getView().getCoverFragmentManager().startFragmentForResult(new LoginForgetpwdFragment(), 1);
        }
    }

    public void openPrivacyPage() {
        PageLauncher.open(URL.URL_USER_PRIVACY);
    }

    /**
     * 点击（取消、关闭）按钮，是否要走关闭的流程，
     */
    public boolean confirmExit() {
        // Returns true when an exit confirmation is posted instead of closing. That happens only
        // after an SMS request and while the view is attached to an ActivityBase. Otherwise a
        // failed login result is reported at once and false is returned.
        if (smsRequested && isViewAttached() && getView().getActivity() instanceof ActivityBase) {
            IDefaultFooterListener exitDialogListener = new IDefaultFooterListener() {
                @Override
                public void onEvent(int buttonCount, Object obj) {
                    // A button value of 11 counts as confirming the exit; the fragment then
                    // finishes and a failed login result is reported.
                    boolean isOK = buttonCount == 11;
                    if (isOK && isViewAttached()) {
                        getView().finish();
                        LoginResultHandler.onLoginResult(false);
                    }
                }
            };
            ((ActivityBase) getView().getActivity()).setDialogEventListener(exitDialogListener, null);

            // The request reaches the activity handler as message 3103, carrying the title and
            // body pair and the exit-button array. The listener above is registered first, so it
            // is in place when the message is handled.
            Message msg = Message.obtain();
            String[] contents = {"登录提醒", "未完成验证，是否退出"};
            msg.what = 3103;
            msg.arg1 = R.array.alert_btn_tip_exit_pcode;
            msg.arg2 = 0;
            msg.obj = contents;
            ((ActivityBase) getView().getActivity()).getHandler().sendMessage(msg);
            return true;
        } else {
            LoginResultHandler.onLoginResult(false);
            return false;
        }
    }

    public void goBack() {
        getView().getActivity().onBackPressed();
    }

    /**
     * Rewrites the step type and data according to launcherFor before anything is sent. BIND_PHONE
     * while logged in and both phone-change stages call BindPhoneTask directly and return. LOGIN
     * without the agreement returns after a toast. Every other case ends in
     * loginModel.requestBind. userName is stored first so that onError can forward it.
     */
    public void submitAccount(LoginStep type, String sid, String code, String data) {
        userName = sid;
        if (launcherFor == LoginPurpose.CHANGE_PWD) {
            loginModel.setFlags(2);//重置密码
            // A password change always sends the ChangePwd step with flag 2, whatever type the
            // caller passed.
            type = LoginStep.ChangePwd;
        } else if (launcherFor == LoginPurpose.BIND_PHONE) {
            if (PluginRely.isLoginSuccess()) {
                loginModel.setFlags(4);
                type = LoginStep.BundPhone;

                // When logged in, the bind goes straight to BindPhoneTask. On success the phone is
                // saved on the account before the attachment check, then result 18 is set and the
                // screen closes.
                BindPhoneTask bindPhoneTask = new BindPhoneTask();
                bindPhoneTask.setCallback(new BindPhoneTask.BindPhoneCallback() {
                    @Override
                    public void onResult(boolean success, String message) {
                        if (success) {
                            Account.getInstance().setUserPhone(sid);
                            if (!isViewAttached()) {
                                return;
                            }
                            APP.showToast("绑定完成");
                            getView().setResult(18);
                            getView().finish();
                        } else {
                            if (!isViewAttached()) {
                                return;
                            }
                            APP.showToast(message);
                            // On failure the SMS timer is cancelled and the countdown display is
                            // reset to 0 on the UI thread.
                            loginModel.cancelTimer();
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isViewAttached()) {
                                        return;
                                    }
                                    getView().setCountdown(0);
                                }
                            });
                        }
                    }
                });
                bindPhoneTask.requestBind(sid, code);
                return;
            } else {
                // When not logged in, binding continues as an ordinary Phone step through
                // requestBind.
                type = LoginStep.Phone;
            }
        } else if (launcherFor == LoginPurpose.NEED_VERIFY) {
            type = LoginStep.NeedVerify;
            // The caller's data is replaced by the account name from the arguments.
            data = loginUserName;
            EventMapData data2 = new EventMapData();
            data2.page_type = "account_code";
            data2.page_name = "验证码校验账号";
            data2.cli_res_type = "confirm";
            Util.clickEvent(data2);
        } else if (launcherFor == LoginPurpose.NEED_BIND) {
            type = LoginStep.NeedBindPhone;
            data = loginUserName;
            loginModel.setFlags(4);
            EventMapData data2 = new EventMapData();
            data2.page_type = "account_phone";
            data2.page_name = "手机号校验账号";
            data2.cli_res_type = "confirm";
            Util.clickEvent(data2);
        } else if (launcherFor == LoginPurpose.CHANGE_PHONE_ORIGIN) {//换手机，验证原手机号
            // First phone-change stage: checks the original number in mode 2. Both outcomes hide
            // the progress dialog through onStart2. On success, launcherFor moves to
            // CHANGE_PHONE_NEW and the view is redrawn on the UI thread, so the next submit takes
            // the new-number branch.
            onPhoneSent("请稍候……");
            BindPhoneTask bindPhoneTask = new BindPhoneTask();
            bindPhoneTask.setMode(2);
            bindPhoneTask.setCallback(new BindPhoneTask.BindPhoneCallback() {
                @Override
                public void onResult(boolean success, String message) {
                    onStart2();
                    if (success) {
                        launcherFor = LoginPurpose.CHANGE_PHONE_NEW;
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateView();
                            }
                        });
                    } else {
                        APP.showToast(message);
                    }
                }
            });
            bindPhoneTask.requestBind(sid, code);
            return;
        } else if (launcherFor == LoginPurpose.CHANGE_PHONE_NEW) {//换手机，输入新号码
            // Second stage: binds the new number in mode 3. Success saves it on the account and
            // closes the screen; failure only shows the server message.
            onPhoneSent("正在绑定中，请稍候……");
            BindPhoneTask bindPhoneTask = new BindPhoneTask();
            bindPhoneTask.setMode(3);
            bindPhoneTask.setCallback(new BindPhoneTask.BindPhoneCallback() {
                @Override
                public void onResult(boolean success, String message) {
                    onStart2();
                    if (success) {
                        Account.getInstance().setUserPhone(sid);
                        if (!isViewAttached()) {
                            return;
                        }
                        APP.showToast("绑定完成");
                        getView().finish();
                    } else {
                        APP.showToast(message);
                    }
                }
            });
            bindPhoneTask.requestBind(sid, code);
            return;
        } else if (launcherFor == LoginPurpose.LOGIN && !agreementAccepted) {//登录需要
            Util.hideSoftInputWindow((BaseFragment) getView());
            PluginRely.showToast(APP.getString(R.string.assert_agree_login));
            return;
        }
        // Reached by LOGIN with the agreement accepted, CHANGE_PWD, BIND_PHONE while logged out,
        // NEED_VERIFY and NEED_BIND, each with the type and data chosen above.
        loginModel.requestBind(type, sid, code, data);
    }

    public void loginWithCode(String number, String code) {
        loginModel.requestSmsCode(number, code);
    }

    /**
     * Only LOGIN swaps between the landscape and portrait layouts. BIND_PHONE, CHANGE_PHONE_ORIGIN
     * and NEED_BIND only switch the header foreground; other purposes ignore rotation.
     */
    public void onConfigurationChanged(Configuration newConfig) {
        if (launcherFor == LoginPurpose.LOGIN) {
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getView().showLandscapeLogin();
            } else {
                getView().showPasswordLogin();
            }
        } else if (launcherFor == LoginPurpose.BIND_PHONE ||
                launcherFor == LoginPurpose.CHANGE_PHONE_ORIGIN ||
                launcherFor == LoginPurpose.NEED_BIND) {
            getView().setHeadForeground(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public void startWechatLogin() {
        if (wechatLogin != null) {
            wechatLogin.start();
        }
    }

    public void stopWechatLogin() {
        if (wechatLogin != null) {
            wechatLogin.stop();
        }
    }

    @Override
    public void finishWithAnimation(boolean needPrompt) {
        if (!isViewAttached()) {
            return;
        }
        getView().getCoverFragmentManager().finishFragmentWithAnimation((BaseFragment) getView());
    }

    @Override
    public void onAuthDone() {

    }

    @Override
    public void showLoading() {
        if (!isViewAttached()) {
            return;
        }
        getView().showProgressDialog(APP.getString(R.string.progressing));
    }

    /**
     * Passes the SMS countdown state straight to the view.
     */
    @Override
    public void onTick2(boolean canResend, boolean needTip, String countText) {
        if (!isViewAttached()) {
            return;
        }
        getView().setPcodeState(canResend, needTip, countText);
    }

    /**
     * The progress dialog is hidden whenever the view is attached. A successful third-party auth
     * then follows the same onSuccess path as other logins, with needFinishAnimation true.
     */
    @Override
    public void onAuthResult(boolean success, int source, String message) {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
        if (success) {
            onSuccess(success);
        } else {
            APP.showToast(R.string.authorize_failure);
        }
    }

    private static final String ACTION_LOGIN_FINISH = "MSG_NOTIFIY_LOGIN_FINISH";

    /**
     * When loading turns on, opens the password-setting screen for the phone that loginModel
     * holds.
     */
    @Override
    public void onLoadingChanged(boolean loading) {
        if (loading && isViewAttached()) {
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getPhone(), false));
        }
    }

    @Override
    public void onStart2() {
        if (!isViewAttached()) {
            return;
        }
        getView().hideProgressDialog();
    }

    /**
     * Puts the phone number back into the view when the SMS countdown ends.
     */
    @Override
    public void onTimerEnd(String phoneNumber) {
        getView().resetPhone(phoneNumber);
    }

    @Override
    public void onPhoneSent(String message) {
        if (!isViewAttached()) {
            return;
        }
        getView().showProgressDialog(message);
    }

    @Override
    public void finishWithoutAnimation(boolean clear) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment((BaseFragment) getView());
        }
    }

    /**
     * Code 26003 shows a dialog; pressing button 12 opens the claim page for body.userName found
     * in data. Code 30055 opens a new NEED_BIND login screen, and 30054 a NEED_VERIFY one, each
     * carrying userName. Any other code shows the message as a toast when it is not empty.
     */
    @Override
    public void onError(int code, String message, String data) {
        Bundle bundle;
        switch (code) {
            case 26003:
                APP.showDialog("", message, R.array.alert_logoff_dialog, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int buttonCount, Object obj) {
                        if (buttonCount == 12 && !TextUtils.isEmpty(data)) {
                            try {
                                JSONObject jsonObject = new JSONObject(data);
                                JSONObject bodyObject = jsonObject.optJSONObject("body");
                                if (bodyObject != null) {
                                    String userName = bodyObject.optString("userName", "");
                                    WebLauncher.openUrl(getView().getActivity(), URL.appendURLParam(URL.URL_USER_CLAIM + userName), null, -1, true);
                                }
                            } catch (Throwable e) {
                                LOG.e(e);
                            }
                        }
                    }
                }, null);
                break;
            case 30055://绑定账号
                bundle = new Bundle();
                bundle.putSerializable("LauncherFor", LoginPurpose.NEED_BIND);
                bundle.putString("LoginUserName", userName);
                LoginFragment loginFragment2 = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(loginFragment2);
                break;
            case 30054://验证二次需要手机验证码
                bundle = new Bundle();
                bundle.putSerializable("LauncherFor", LoginPurpose.NEED_VERIFY);
                bundle.putString("LoginUserName", userName);
                // The phone comes from the error data and is added to the bundle only when
                // present.
                String phone = getPhone(data);
                if (!TextUtils.isEmpty(phone)) {
                    bundle.putString("LoginPhoneNum", phone);
                }
                LoginFragment loginFragment = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(loginFragment);
                break;
            default:
                if (!TextUtils.isEmpty(message)) {
                    APP.showToast(message);
                }
                break;
        }
    }

    @Override
    public void onFailed(int authState) {
        if (isViewAttached()) {
            getView().hideCodeInput();
        }
    }

    /**
     * Posts to the handler so that LoginResultHandler.onLoginResult runs on the handler's thread.
     * The delay it returns, in milliseconds, is how long to wait before the login-finish
     * broadcast. needFinishAnimation is true only when the delay is 0; for example, a delay of 300
     * sends the broadcast 300 ms later with needFinishAnimation false.
     */
    @Override
    public void onSuccess(boolean needFinishAnimation) {
        if (!isViewAttached()) {
            return;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                final int delay = LoginResultHandler.onLoginResult(needFinishAnimation);
                if (!isViewAttached()) {
                    return;
                }
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) {
                            return;
                        }
                        Intent intent = new Intent(ACTION_LOGIN_FINISH);
                        // loginSuccess carries this method's needFinishAnimation argument, not the
                        // flag derived from the delay.
                        intent.putExtra("loginSuccess", needFinishAnimation);
                        intent.putExtra("needFinishAnimation", delay == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, delay);
            }
        });
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // These defaults stay in place when there are no arguments; otherwise the argument values
        // replace them.
        launcherBy = LoginSource.Unknow;
        launcherFor = LoginPurpose.LOGIN;

        Bundle args = getView().getArguments();

        if (args != null) {
            Serializable origin = args.getSerializable("LauncherBy");
            Serializable desti = args.getSerializable("LauncherFor");
            launcherBy = origin == null ? LoginSource.Unknow : (LoginSource) origin;
            // Non-null values are cast directly, so an argument of another type throws
            // ClassCastException.
            launcherFor = desti == null ? LoginPurpose.LOGIN : (LoginPurpose) desti;
            loginPhoneNum = args.getString("LoginPhoneNum");
            loginUserName = args.getString("LoginUserName");

            applyLoginArguments(args);
        }
        updateView();

        setupDialogListener();

        //记录弹出登录框时间
        SPHelper.getInstance().setLong("login_remind_time", System.currentTimeMillis());
    }

    /**
     * Hides any progress dialog before tearing down, then unregisters the receiver and releases
     * the manager if one was created.
     */
    @Override
    public void onDestroy() {
        onStart2();
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
        if (loginModel != null) {
            loginModel.release();
        }
    }

}
