/*
 * Runs the login screen and its account variants (change password, bind phone, change phone,
 * identity check, safe binding) for a LoginFragment. It sends user actions to a LoginModel or a
 * BindPhoneHelper, and turns their callbacks back into view updates. onViewCreated reads launchFor
 * from the fragment arguments. That value then picks both the layout drawn by
 * updateViewByLaunchFor and the request that submit and sendSmsCode send. Completion goes out as
 * an ordered "MSG_NOTIFIY_LOGIN_FINISH" broadcast, which the receiver registered in the
 * constructor also listens for. Many callbacks check isViewAttached because they can fire after
 * the fragment has detached.
 */
package com.torbedor.iReader.ui.presenter;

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
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountAction;
import com.torbedor.iReader.account.BindPhoneHelper;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.SendCodeManager;
import com.torbedor.iReader.account.Login.model.LoginBroadReceiver;
import com.torbedor.iReader.account.Login.model.LoginModel;
import com.torbedor.iReader.account.Login.ui.ThirdLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.thirdAuthor.QrCodeAuth;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.LoginForgetpwdFragment;
import com.torbedor.iReader.ui.fragment.LoginFragment;
import com.torbedor.iReader.ui.fragment.LoginSetpwdFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ConnectionListener;
import app.core.PageRouter;
import app.core.StringUtil;
import app.core.WxApiHelper;

public class LoginPresenter extends FragmentPresenter<LoginFragment>
        implements LoginModel.LoginListener, LoginBroadReceiver.LoginReceiverListener, LoginModel.LoadingListener,
        LoginModel.PcodeListener, ConnectionListener {
    /**
     * Created once per presenter, with this presenter registered as its binding, pcode, loading
     * and login listener.
     */
    private final LoginModel loginModel;
    /**
     * Defaults to LOGIN in onViewCreated and changes to CHANGE_PHONE_NEW after the original phone
     * is verified. It must be set before updateViewByLaunchFor runs, because a switch on a null
     * enum throws.
     */
    private AccountAction launchFor;
    private LoginEntrySource launcherBy;
    /**
     * The last number passed to submit, forwarded to the follow-up fragment that onLoginFailed
     * opens.
     */
    private String loginUserName = "";
    /**
     * Read from the "LoginPhoneNum" argument and shown by the change-password and identity views.
     */
    private String phoneNum;
    /**
     * Read from the "LoginUserName" argument. It replaces the third submit value in the
     * NEED_VERIFY and NEED_BIND flows.
     */
    private String userName;
    private LoginBroadReceiver loginReceiver;
    /**
     * Created lazily the first time the weixin QR scan path is taken, then reused.
     */
    private QrCodeAuth wxAuthHelper;
    private QrCodeAuth.QrAuthCallback wxAuthListener;
    /**
     * Set to true once sendSmsCode sends a request, which makes onBackPressedWithDialog ask for
     * confirmation before leaving.
     */
    private boolean pcodeVerifying;
    /**
     * Bound to the looper of the thread that constructs the presenter, so completion work posted
     * by onLoginCompleted runs on that thread.
     */
    private Handler handler = new Handler(Looper.myLooper());
    /**
     * Written by the view. While false, LOGIN submits, SMS requests and third-party logins only
     * shake the bottom layout and show a toast.
     */
    public boolean agreedToTerms;

    public LoginPresenter(LoginFragment loginFragment) {
        super(loginFragment);
        // The model is built from the fragment's activity, so the fragment must already be
        // attached when the presenter is constructed.
        loginModel = new LoginModel(loginFragment.getActivity());
        loginModel.setBundingCallback(this);
        loginModel.setOnGetPcodeListener(this);
        loginModel.setOnLoadingListener(this);
        loginModel.setOnLoginListener(this);
        loginReceiver = new LoginBroadReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("MSG_NOTIFIY_LOGIN_FINISH");
        // With priority 3, this receiver gets the ordered finish broadcast before
        // LoginSetpwdPresenter's receiver, which uses priority 1.
        filter.setPriority(3);
        ActionManager.registerBroadcastReceiver(loginReceiver, filter);
        // Resets the shared static send counter each time a login presenter is created.
        SendCodeManager.requestTimes = 0;
    }

    /**
     * Returns body.phone from the JSON text. It returns "" for empty text, malformed JSON, a
     * missing body or a missing phone; for example {"body":{"phone":"X"}} gives "X", and
     * {"head":{}} gives "".
     */
    private String parsePhone(String data) {
        if (TextUtils.isEmpty(data)) return "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONObject body = jsonObject.optJSONObject("body");
            if (body != null) {
                return body.optString("phone", "");
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return "";
    }

    /**
     * Cancelling the activity's progress dialog calls onDestroy on the model, which ends its
     * pending work. The activity must be an ActivityBase.
     */
    private void setupDialogListener() {
        if (!isViewAttached()) return;
        ((ActivityBase) getView().getActivity()).setDialogListener(new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object obj) {
                getLoginController(LoginPresenter.this).onDestroy();
            }
        }, null);
    }

    /**
     * Builds one callback instance and reuses it for every QR auth attempt made by wxAuthHelper.
     */
    private QrCodeAuth.QrAuthCallback getWxScanAuthListener() {
        if (wxAuthListener == null) {
            wxAuthListener = new QrCodeAuth.QrAuthCallback() {

                @Override
                public void onQrCodeReady(String url, Bitmap bitmap) {
                    if (!isViewAttached()) return;
                    APP.hideProgressDialog();
                    // The progress dialog is hidden before the QR code dialog is shown, so the two
                    // never appear together.
                    getView().showQrcodeDialog(bitmap);
                }

                @Override
                public void onQrcodeScanned() {
                    if (!isViewAttached()) return;
                    getView().showWechatLoading(true);
                }

                @Override
                public void onAuthFinish(String openId, String token) {
                    if (!isViewAttached()) return;
                    getView().showWechatLoading(false);
                    // The openId and token from the finished scan are sent to the model's weixin
                    // login.
                    getLoginController(LoginPresenter.this).loginWithWeixin(openId, token);
                }

                @Override
                public void onAuthFail(int errorCode, String msg) {
                    // The listed negative codes clear the loading state and show the scan-invalid
                    // state so the user can scan again. Any other code only shows a toast saying
                    // the QR code could not be fetched.
                    switch (errorCode) {
                        case -11:
                        case -6:
                        case -5:
                        case -4:
                        case -3:
                        case -2:
                        case -1:
                            if (!isViewAttached()) return;
                            APP.hideProgressDialog();
                            getView().showWechatLoading(false);
                            getView().showScanInvalid();
                            break;
                        default:
                            if (!isViewAttached()) return;
                            APP.hideProgressDialog();
                            APP.showToast("获取二维码失败，请稍后重试");
                            break;
                    }
                }
            };
        }
        return wxAuthListener;
    }

    /**
     * These static accessors let the anonymous callbacks reach private state and methods.
     * setLaunchFor returns the value it stored.
     */
    public static LoginModel getLoginController(LoginPresenter loginPresenter) {
        return loginPresenter.loginModel;
    }

    public static AccountAction setLaunchFor(LoginPresenter loginPresenter, AccountAction accountAction) {
        loginPresenter.launchFor = accountAction;
        return accountAction;
    }

    public static void refreshViewState(LoginPresenter loginPresenter) {
        loginPresenter.updateViewByLaunchFor();
    }

    public static Handler getLoginHandler(LoginPresenter loginPresenter) {
        return loginPresenter.handler;
    }

    private void updateViewByLaunchFor() {
        // The default branch covers LOGIN and any action not listed below, and picks the layout
        // from K12Rely.isLandscape().
        switch (launchFor) {
            default:
                if (K12Rely.isLandscape()) {
                    getView().showLoginLandscape();
                    getView().updateInputViews();
                } else {
                    getView().showLoginPortrait();
                    getView().updateInputViews();
                }
                break;
            case CHANGE_PWD:
                getView().showChangePwdView(phoneNum);
                getView().updateInputViews();
                break;
            case BIND_PHONE:
                getView().showBindPhoneView();
                getView().updateInputViews();
                getView().refreshPcodeView();
                break;
            case CHANGE_PHONE_ORIGIN:
                getView().showChangePhoneView();
                break;
            case CHANGE_PHONE_NEW:
                // Stops the countdown left running from the original-phone step, so the new-phone
                // view starts with a fresh code button.
                loginModel.cancelCountDown();
                getView().showChangePhoneNewView();
                break;
            case NEED_VERIFY:
                getView().showIdentifyView(phoneNum);
                break;
            case NEED_BIND:
                getView().showSafeBindView();
                break;
        }
    }

    /**
     * Reads the boolean "loginFromBindPhone" from the JSON string in "data" and passes it to
     * setKipSetPwd. A missing, empty or malformed value gives false. A null bundle skips the call
     * entirely.
     */
    private void readBindPhoneFlag(Bundle bundle) {
        if (loginModel == null || bundle == null) {
            return;
        }
        String json = bundle.getString("data");
        boolean loginFromBindPhone = false;
        if (!StringUtil.isEmpty(json)) {
            try {
                loginFromBindPhone = new JSONObject(json)
                        .optBoolean("loginFromBindPhone", false);
            } catch (JSONException e) {
                LOG.e(e);
            }
        }
        loginModel.setKipSetPwd(loginFromBindPhone);
    }

    /**
     * Picks the request from launchFor. CHANGE_PWD, NEED_VERIFY, NEED_BIND, a BIND_PHONE submit
     * made while logged out, and LOGIN with terms agreed all end in loginWithAccount with the
     * adjusted type. The logged-in BIND_PHONE flow and both change-phone flows call
     * BindPhoneHelper and return early. LOGIN without agreement sends nothing.
     */
    public void submit(LoginType loginType, String number, String str2, String str3) {
        // Recorded before branching, so onLoginFailed can forward it whichever flow failed.
        loginUserName = number;
        if(launchFor==AccountAction.CHANGE_PWD){
            loginModel.setFlag(2);
            loginType = LoginType.ChangePwd;
        }else if (this.launchFor == AccountAction.BIND_PHONE) {
            // Binding goes through BindPhoneHelper only for a logged-in user. Otherwise the branch
            // falls through to a plain phone login.
            if (PluginRely.isLoginSuccess()) {
                loginModel.setFlag(4);
                loginType = LoginType.BundPhone;
                BindPhoneHelper bindPhoneHelper = new BindPhoneHelper();
                bindPhoneHelper.setBindPhoneCallback(new BindPhoneHelper.BindPhoneCallback() {
                    @Override
                    public void onBindResult(boolean success, String desc) {
                        if (success) {
                            // The account's phone is updated before the view check, so it is
                            // stored even if the screen has gone.
                            Account.getInstance().setUserPhone(number);
                            if (!isViewAttached()) return;
                            APP.showToast("绑定完成");
                            getView().setResult(18);
                            getView().finish();
                        } else {
                            if (!isViewAttached()) return;
                            APP.showToast(desc);
                            getLoginController(LoginPresenter.this).cancelCountDown();
                            // Showing the get-code button again is posted with runOnUiThread, so
                            // the view change happens on the UI thread whichever thread delivers
                            // the result.
                            IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (!isViewAttached()) return;
                                    getView().setGetCodeVisible(View.VISIBLE);
                                }
                            });
                        }
                    }
                });
                bindPhoneHelper.requestBindPhone(number, str2);
                return;
            }
            loginType = LoginType.Phone;
        } else if (this.launchFor == AccountAction.NEED_VERIFY) {
            loginType = LoginType.NeedVerify;
            // The user name from the arguments replaces whatever the view passed as the third
            // value.
            str3 = this.userName;

            EventMapData event = new EventMapData();
            event.page_type = "account_code";
            event.page_name = "验证码校验账号";
            event.cli_res_type = "confirm";
            Util.clickEvent(event);
        } else if (this.launchFor == AccountAction.NEED_BIND) {
            loginType = LoginType.NeedBindPhone;
            str3 = this.userName;
            loginModel.setFlag(4);

            EventMapData event = new EventMapData();
            event.page_type = "account_phone";
            event.page_name = "手机号校验账号";
            event.cli_res_type = "confirm";
            Util.clickEvent(event);
        } else if (this.launchFor == AccountAction.CHANGE_PHONE_ORIGIN) {
            showLoading("请稍候……");
            BindPhoneHelper bindPhoneHelper = new BindPhoneHelper();
            // Event 2 verifies the current phone. On success the screen moves to the new-phone
            // step instead of finishing.
            bindPhoneHelper.setEvent(2);
            bindPhoneHelper.setBindPhoneCallback(new BindPhoneHelper.BindPhoneCallback() {
                @Override
                public void onBindResult(boolean success, String desc) {
                    hideLoading();
                    if (success) {
                        setLaunchFor(LoginPresenter.this, AccountAction.CHANGE_PHONE_NEW);
                        // launchFor is switched first and the redraw is posted to the UI thread,
                        // so updateViewByLaunchFor renders CHANGE_PHONE_NEW.
                        IreaderApplication.getInstance().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                refreshViewState(LoginPresenter.this);
                            }
                        });
                    } else {
                        APP.showToast(desc);
                    }
                }
            });
            bindPhoneHelper.requestBindPhone(number, str2);
            return;
        } else if (this.launchFor == AccountAction.CHANGE_PHONE_NEW) {
            showLoading("正在绑定中，请稍候……");
            BindPhoneHelper bindPhoneHelper = new BindPhoneHelper();
            // Event 3 binds the new phone. On success it stores the number on the account and
            // closes the screen.
            bindPhoneHelper.setEvent(3);
            bindPhoneHelper.setBindPhoneCallback(new BindPhoneHelper.BindPhoneCallback() {
                @Override
                public void onBindResult(boolean success, String desc) {
                    hideLoading();
                    if (success) {
                        Account.getInstance().setUserPhone(number);
                        if (!isViewAttached()) return;
                        APP.showToast("绑定完成");
                        getView().finish();
                    } else {
                        APP.showToast(desc);
                    }
                }
            });
            bindPhoneHelper.requestBindPhone(number, str2);
            return;
        } else if (this.launchFor == AccountAction.LOGIN && !agreedToTerms) {
            Util.hideSoftInputWindow((BaseFragment) getView());
            getView().shakeBottomLayout();
            PluginRely.showToast(APP.getString(R.string.assert_agree_login));
            return;
        }
        loginModel.loginWithAccount(loginType, number, str2, str3);
    }

    @Override
    public void onStop() {
    }

    public void openUserAgreement() {
        OnlineLauncher.openUrl("https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/70d249a5-2455-45a0-a832-a0527fab46c5.html");
    }

    public void onOrientationChanged(Configuration configuration) {
        // Only LOGIN switches between full landscape and portrait layouts. The three phone-binding
        // actions only toggle the header foreground, and other actions ignore the rotation.
        if (launchFor == AccountAction.LOGIN) {
            if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                getView().showLoginLandscape();
            } else {
                getView().showLoginPortrait();
            }
        } else if (launchFor == AccountAction.BIND_PHONE ||
                launchFor == AccountAction.CHANGE_PHONE_ORIGIN ||
                launchFor == AccountAction.NEED_BIND) {
            getView().applyHeadForeground(configuration.orientation == Configuration.ORIENTATION_LANDSCAPE);
        }
    }

    public void cancelWxAuth() {
        // Does nothing until the weixin QR flow has created the helper.
        if (wxAuthHelper != null) {
            wxAuthHelper.requestSign();
        }
    }

    @Override
    public void updateResendButton(boolean enabled, boolean refresh, String code) {
        if (!isViewAttached()) return;
        getView().updatePcodeState(enabled, refresh, code);
    }

    @Override
    public void onEvent2(boolean success, int ret, String msg) {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
        // On success this runs the same completion path as a normal login. On failure it shows the
        // authorization-failure toast.
        if (success) {
            onLoginCompleted(success);
        } else {
            APP.showToast(R.string.authorize_failure);
        }
    }

    @Override
    public void onLoginSuccess(boolean success) {
        if (success && isViewAttached()) {
            // Opens the set-password fragment with the model's SMS session id and false, so the
            // next screen treats this as a login rather than a forgotten password.
            getView().getCoverFragmentManager().startFragment(LoginSetpwdFragment.newInstance(loginModel.getPcodeSid(),
                    false));
        }
    }

    @Override
    public void onStart3() {
        if (isViewAttached()) {
            getView().showProgressDialog(APP.getString(R.string.progressing));
        }
    }

    @Override
    public void hideLoading() {
        if (isViewAttached()) {
            getView().hideProgressDialog();
        }
    }

    @Override
    public void onPcodeReceived(String code) {
        // A received SMS code is written into the view and submitted straight away.
        getView().setSmsCodeAndSubmit(code);
    }

    @Override
    public void onLoginFinished(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragment(((BaseFragment) getView()));
        }
    }

    @Override
    public void showLoading(String msg) {
        if (isViewAttached()) {
            getView().showProgressDialog(msg);
        }
    }

    @Override
    public void onLoginFailed(int errorCode, final String msg, final String data) {
        // Only the first two cases use the bundle. Each builds a new LoginFragment that carries
        // the submitted user name.
        Bundle bundle = new Bundle();
        switch (errorCode) {
            // Reopens the login fragment in NEED_BIND mode.
            case 30055:
                bundle.putSerializable("LauncherFor", AccountAction.NEED_BIND);
                bundle.putString("LoginUserName", loginUserName);
                LoginFragment bindFragment = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(bindFragment);
                break;
            case 30054:
                bundle.putSerializable("LauncherFor", AccountAction.NEED_VERIFY);
                bundle.putString("LoginUserName", loginUserName);
                // The phone number is added only when the response body contains one, so the
                // verify view may get no number.
                String phoneNum = parsePhone(data);
                if (!TextUtils.isEmpty(phoneNum)) {
                    bundle.putString("LoginPhoneNum", phoneNum);
                }
                LoginFragment verifyFragment = LoginFragment.newInstance(bundle);
                getView().getCoverFragmentManager().startFragment(verifyFragment);
                break;
            case 26003:
                APP.showDialog("", msg, R.array.alert_logoff_dialog, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int i, Object TAG) {
                        // Only button 12 acts. It opens the user-claim page for body.userName, and
                        // a missing body or malformed data is logged and ignored.
                        if (i == 12) {
                            if (!TextUtils.isEmpty(data)) {
                                try {
                                    JSONObject jsonObject = new JSONObject(data);
                                    JSONObject body = jsonObject.optJSONObject("body");
                                    if (body != null) {
                                        String userName = body.optString("userName", "");
                                        PageRouter.openUrlWithNewActivity(getView().getActivity(), URL.appendURLParam(URL.URL_USER_CLAIM + userName), null, -1, true);
                                    }
                                } catch (Throwable e) {
                                    LOG.e(e);
                                }
                            }
                        }
                    }
                }, null);
                break;
            default:
                // An empty message shows nothing.
                if (!TextUtils.isEmpty(msg)) {
                    APP.showToast(msg);
                }
                break;
        }
    }

    @Override
    public void onPcodeFailed(int ret) {
        if (!isViewAttached()) return;
        getView().showCodeFailVisible();
    }

    @Override
    public void onLoginCompleted(final boolean success) {
        if (!isViewAttached()) return;

        // LoginLauncher.onLoginFinished returns a delay in milliseconds. The broadcast waits that
        // long and asks for the finish animation only when it is 0; for example 0 broadcasts on
        // the next loop pass with needFinishAnimation true, and 300 waits 300 ms and sends false.
        handler.post(new Runnable() {
            @Override
            public void run() {
                final int delay = LoginLauncher.onLoginFinished(success);
                // The view is checked again in each posted step, because the fragment can detach
                // between posts.
                if (!isViewAttached()) return;
                getLoginHandler(LoginPresenter.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isViewAttached()) return;
                        Intent intent = new Intent("MSG_NOTIFIY_LOGIN_FINISH");
                        intent.putExtra("loginSuccess", success);
                        intent.putExtra("needFinishAnimation", delay == 0);
                        ActionManager.sendOrderedBroadcast(intent);
                    }
                }, delay);
            }
        });
    }

    @Override
    public void onDestroy() {
        // Hides the dialog, runs the base teardown, then unregisters the receiver and releases the
        // model's outstanding requests.
        hideLoading();
        super.onDestroy();
        ActionManager.unregisterBroadcastReceiver(loginReceiver);
        if (loginModel != null) {
            loginModel.releaseRequests();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // Defaults used when there are no arguments, or when either key is absent.
        launcherBy = LoginEntrySource.Unknow;
        launchFor = AccountAction.LOGIN;

        Bundle arguments = getView().getArguments();
        if (arguments != null) {
            Object launcherOf = arguments.getSerializable("LauncherBy");
            Object launcherFor = arguments.getSerializable("LauncherFor");
            launcherBy = (launcherOf != null) ? ((LoginEntrySource) launcherOf) : LoginEntrySource.Unknow;
            launchFor = (launcherFor != null) ? ((AccountAction) launcherFor) : AccountAction.LOGIN;
            phoneNum = arguments.getString("LoginPhoneNum");
            userName = arguments.getString("LoginUserName");
            // Must run after the arguments are read, because updateViewByLaunchFor uses phoneNum
            // and launchFor.
            readBindPhoneFlag(arguments);
        }
        updateViewByLaunchFor();
        setupDialogListener();
        // Stores the current time under "login_remind_time" each time the login view is created.
        SPHelper.getInstance().setLong("login_remind_time", System.currentTimeMillis());
    }

    public void stopWxAuth() {
        if (wxAuthHelper != null) {
            wxAuthHelper.cancel();
        }
    }

    public void openUnbindPage() {
        OnlineLauncher.openUrl(URL.URL_UNBIND_PAGE);

        // Sent with the same page fields as the NEED_VERIFY confirm event, but with cli_res_type
        // "change".
        EventMapData event = new EventMapData();
        event.page_type = "account_code";
        event.page_name = "验证码校验账号";
        event.cli_res_type = "change";
        Util.clickEvent(event);
    }

    @Override
    public void onLoginFinishedWithAnimation(boolean success) {
        if (isViewAttached()) {
            getView().getCoverFragmentManager().finishFragmentWithAnimation(((BaseFragment) getView()));
        }
    }

    public boolean onBackPressedWithDialog() {
        // ask before leaving while an SMS code verification is pending
        if (pcodeVerifying && isViewAttached() && getView().getActivity() instanceof ActivityBase) {
            ((ActivityBase) (getView().getActivity())).
                    setDialogEventListener(new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object Tag) {
                    // Button 11 leaves the screen and reports a failed login. Any other button
                    // keeps the user on the screen.
                    boolean isLeft = which==11;
                    if (isLeft&& isViewAttached()) {
                        getView().finish();
                        LoginLauncher.onLoginFinished(false);
                    }
                }
            }, null);
            // Message 3103 carries the title and text in obj and the button set in arg1. The
            // activity's handler then shows the dialog that the listener above answers.
            Message msg = Message.obtain();
            String[] arrStr = new String[2];
            arrStr[0] = "登录提醒";
            arrStr[1] = "未完成验证，是否退出";
            msg.what = 3103;
            msg.arg1 = R.array.alert_btn_tip_exit_pcode;
            msg.arg2 = 0;
            msg.obj = arrStr;
            ((ActivityBase) (getView().getActivity())).getHandler().sendMessage(msg);
            // Returning true consumes the back press. The false path reports a failed login and
            // lets the caller handle back as usual.
            return true;
        }
        LoginLauncher.onLoginFinished(false);
        return false;
    }

    public void goBack() {
        getView().getActivity().onBackPressed();
    }

    public void verifyCode(String number, String password) {
        loginModel.loginWithPassword(number, password);
    }

    public void openForgetPassword() {
        if (getView() != null) {
            // The forgotten-password fragment is started for a result with request code 1.
            getView().getCoverFragmentManager().startFragmentForResult(new LoginForgetpwdFragment(), 1);
        }
    }

    /**
     * Type codes: CHANGE_PWD "1" (also setting flag 2), logged-in BIND_PHONE "4",
     * CHANGE_PHONE_ORIGIN "2", CHANGE_PHONE_NEW "3", and "1" otherwise. For example, BIND_PHONE
     * while logged out sends "1". It returns false only when LOGIN is blocked by missing
     * agreement.
     */
    public boolean sendSmsCode(String number, int cseid) {
        String type = "1";
        if (this.launchFor == AccountAction.CHANGE_PWD) {
            loginModel.setFlag(2);
            type = "1";
        }else if (this.launchFor == AccountAction.BIND_PHONE && PluginRely.isLoginSuccess()) {
            type = "4";
        } else if (this.launchFor == AccountAction.CHANGE_PHONE_ORIGIN) {
            type = "2";
        } else if (this.launchFor == AccountAction.CHANGE_PHONE_NEW) {
            type = "3";
        } else if (this.launchFor == AccountAction.LOGIN && !agreedToTerms) {
            Util.hideSoftInputWindow((BaseFragment) getView());
            getView().shakeBottomLayout();
            PluginRely.showToast(APP.getString(R.string.assert_agree_sms_code));
            return false;
        }
        pcodeVerifying = true;
        loginModel.requestPcode(number, cseid, type);
        return true;
    }

    public void loginWithThird(ThirdLogin.Platform loginType) {
        if (!agreedToTerms) {
            Util.hideSoftInputWindow( (BaseFragment) getView());
            getView().shakeBottomLayout();
            PluginRely.showToast(APP.getString(R.string.assert_agree_login));
            return;
        }
        // Weixin uses the QR scan flow when the SDK check fails, and bindPhone("weixin")
        // otherwise. sina and qq map to "weibo" and "qq", and other platforms do nothing.
        switch (loginType) {
            case weixin:
                IWXAPI wxApi = WxApiHelper.registerWxApi(APP.getAppContext());
                if (!WxApiHelper.supportsPayApi(APP.getAppContext(),wxApi)) {
                    if (wxAuthHelper == null) {
                        wxAuthHelper = new QrCodeAuth(getWxScanAuthListener());
                    }
                    // The helper is created once, but start runs on every call, so each tap begins
                    // a new QR attempt.
                    wxAuthHelper.start();
                    return;
                } else {
                    loginModel.bindPhone("weixin");
                    return;
                }
            case sina:
                loginModel.bindPhone("weibo");
                return;
            case qq:
                loginModel.bindPhone("qq");
                return;
            default:
                return;
        }
    }

    public void openPrivacyAgreement() {
        OnlineLauncher.openUrl("https://agreement.example/agreement-service/formal/kindergarten_through_twelfth_grade/17bc4686-0740-4b7d-9a98-113b7d99e50d.html");
    }
}
