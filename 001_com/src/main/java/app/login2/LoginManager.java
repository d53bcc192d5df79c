/*
 * Drives several login flows: SMS or voice code requests, phone binding, account login, and
 * platform login by OAuth or by token. Each flow creates a task object and wires it to one of the
 * listener fields. The listeners turn task results into calls on callbacks the UI sets beforehand,
 * mostly posted to a main-looper handler. None of them checks those callbacks for null, so
 * setCallback, setResultCallback and setTimerCallback must precede the matching request. The flags
 * bit set selects error texts and success branches, a successful bind or switch stores the phone,
 * and account-login results can start a resend countdown that cancelTimer or release stops.
 */
package app.login2;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import account.login.AccountLoginTask;
import account.login.AuthListener;
import account.login.AuthorCallbackBundler;
import account.login.LoginCallback;
import account.login.LoginListener;
import account.login.LoginResultCallback;
import account.login.LoginStep;
import account.login.PhoneLoginTask;
import account.login.PlatformLoginTask;
import account.login.SmsLoginTask;

public class LoginManager {

    public static final int FLAG_CHANGE_PWD = 0x00000002;
    public static final int FLAG_BIND_PHONE = 0x00000004;
    public static final int FLAG_SWITCH = 0x00000001;
    /**
     * Bit set built from the FLAG_ constants. For example, FLAG_CHANGE_PWD | FLAG_BIND_PHONE gives
     * 0x6.
     */
    public int flags;

    /**
     * Progress hooks: onPhoneSent gets a progress text when a task starts, and onStart2 is called
     * first whenever a task reports a result.
     */
    public interface Callback2 {
        void onStart2();
        void onPhoneSent(String message);
    }

    /**
     * Outcome hooks; smsListener calls onSuccess directly on the reporting thread, while
     * loginListener posts it through the main handler.
     */
    public interface ResultCallback {
        void onSuccess(boolean needTip);
        void onLoadingChanged(boolean isLoading);
        void onError(int code, String message, String userId);
    }

    /**
     * Countdown hooks driven by thirdPartyListener: onTick2 carries the remaining-seconds text,
     * and onFailed gets the error code, or -1 when the countdown runs out.
     */
    public interface TimerCallback {
        void onTick2(boolean to, boolean loading, String message);
        void onTimerEnd(String msg);
        void onFailed(int code);
    }

    /**
     * Listener for the SmsLoginTask from requestSmsCode and requestVoiceCode. onResult calls
     * onStart2 on the reporting thread, then posts either onSuccess(true) or a toast with the
     * mapped error to the main thread.
     */
    public LoginCallback loginListener = new LoginCallback() {

        @Override
        public void onStart() {
            getCallback(LoginManager.this).onPhoneSent(APP.getString(R.string.progressing));
        }

        @Override
        public void onResult(final boolean success, final int extra, final String arg2) {
            getCallback(LoginManager.this).onStart2();
            getHandler(LoginManager.this).post(new Runnable() {

                @Override
                public void run() {
                    if (success) {
                        getResultCallback(LoginManager.this).onSuccess(true);
                    } else {
                        APP.showToast(getErrorMessage(LoginManager.this, extra, arg2));
                    }
                }
            });
        }
    };
    /**
     * Listener for the AccountLoginTask from requestLogin; onStart posts resetState, which runs
     * the empty onReset.
     */
    public LoginResultCallback thirdPartyListener = new LoginResultCallback() {

        @Override
        public void onStart() {
            getHandler(LoginManager.this).post(new Runnable() {

                @Override
                public void run() {
                    resetState(LoginManager.this);
                }
            });
        }

        @Override
        public void onResult(final boolean success, final int code, final String msg, final int todo, final int seconds) {
            // Failure is any non-zero code or a false success flag. The toast is skipped only for
            // code 30023 while FLAG_SWITCH is set; either way the countdown is cancelled and
            // onFailed gets the code.
            if (code != 0 || !success) {
                getHandler(LoginManager.this).post(new Runnable() {

                    @Override
                    public void run() {
                        if(!hasSwitchFlag() || code != 30023) {
                            APP.showToast(getErrorMessage(LoginManager.this, code, msg));
                        }
                        cancelTimer();
                        getTimerCallback(LoginManager.this).onFailed(code);
                    }
                });
            } else if (todo != 1) {
                getHandler(LoginManager.this).post(new Runnable() {

                    @Override
                    public void run() {
                        // Cancelling first keeps a single countdown running when results arrive
                        // back to back.
                        cancelTimer();
                        // Example: seconds 60 gives 60000 ms ticking every 1000 ms, and a tick
                        // with 59500 ms left shows 59 because arg0 / 1000 truncates.
                        countDownTimer = new CountDownTimer(seconds * 1000, 1000) {

                            // When the countdown runs out, the onCountdownFinish hook runs and the
                            // timer callback receives onFailed(-1).
                            @Override
                            public void onFinish() {
                                LOG.E("LOG", "CountDownTimer onFinish");
                                onCountdownFinish();
                                getTimerCallback(LoginManager.this).onFailed(-1);
                            }

                            @Override
                            public void onTick(long arg0) {
                                LOG.E("LOG", "CountDownTimer onTick:" + arg0);
                                getTimerCallback(LoginManager.this).onTick2(true, false, String.valueOf(arg0 / 1000) + "秒后可重新发送");
                            }
                        };
                        countDownTimer.start();
                    }
                });
            }
        }
    };

    /**
     * Listener for the PhoneLoginTask from requestBind. onStart2 always runs first, then only the
     * first matching case below applies, in order.
     */
    public LoginListener smsListener = new LoginListener() {

        @Override
        public void onStart() {
            getCallback(LoginManager.this).onPhoneSent(APP.getString(R.string.loading));
        }

        @Override
        public void onResult(boolean success, String userId, int code, final String message, String phone, boolean needBind, final boolean fromSwitch) {
            getCallback(LoginManager.this).onStart2();
            // Success with a phone while switching accounts or changing the password: the phone is
            // saved and onLoadingChanged(true) is posted.
            if (success && !TextUtils.isEmpty(phone) && (hasSwitchFlag() || hasChangePwdFlag())) {
                savePhone(LoginManager.this, phone);
                getHandler(LoginManager.this).post(new Runnable() { // 切换账号或修改密码替换成功
                                                    @Override
                                                    public void run() {
                                                        getResultCallback(LoginManager.this).onLoadingChanged(true);
                                                    }
                                                });
            } else if (success && !TextUtils.isEmpty(phone) && needBind && !isLoading(LoginManager.this)) {
                // Same outcome when a bind is needed, but only while loading is false.
                savePhone(LoginManager.this, phone);
                getHandler(LoginManager.this).post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        getResultCallback(LoginManager.this).onLoadingChanged(true);
                                                    }
                                                });
            } else if (success) {
                // Any other success calls onSuccess(true) directly on the reporting thread,
                // without the handler.
                getResultCallback(LoginManager.this).onSuccess(true);
            } else if(code != 0) {
                // Failure with a non-zero code posts onError with the mapped message; failure with
                // code 0 produces no callback.
                getHandler(LoginManager.this).post(new Runnable() {

                    @Override
                    public void run() {
                        String message2 = getErrorMessage(LoginManager.this, code, message);
                        getResultCallback(LoginManager.this).onError(code, message2, userId);
                    }
                });
            }
        }
    };

    public AccountLoginTask       accountApi;
    public PhoneLoginTask         thirdPartyApi;
    public CountDownTimer         countDownTimer;
    public AuthorCallbackBundler   loginApi;
    public PlatformLoginTask           weixinApi;
    public SmsLoginTask           smsApi;
    public Context                context;
    public Handler                handler;
    public TimerCallback          timerCallback;
    public Callback2              callback   ;
    public ResultCallback         resultCallback;

    public boolean                loading;
    public String                 phone;
    public String                 accountName;
    public AuthListener authCallback;

    /**
     * The context argument is ignored and the application context is stored instead. The handler
     * is bound to the main looper, so posted callbacks run on the UI thread.
     */
    public LoginManager(Context context) {
        this.context = APP.getAppContext();
        this.handler = new Handler(Looper.getMainLooper());
    }


    /**
     * Maps -1 to a fixed string, and -2 to bind-phone or change-password failure text depending on
     * FLAG_BIND_PHONE; every other code returns arg2 unchanged, null or empty included.
     */
    private String getErrorMessageFor(int extra, String arg2) {
        switch (extra) {
            case -1:
                arg2 = APP.getString(R.string.login_errno__1);
                break;
            case -2:
                if(hasBindPhoneFlag()) {
                    arg2 = APP.getString(R.string.login_bind_phone_fail_switch);
                } else {
                    arg2 = APP.getString(R.string.login_change_pwd_fail_switch);
                }
                break;
            default:
                break;
        }
        return arg2;
    }

    /**
     * Empty hook run when the resend countdown finishes; being public and non-final, a subclass
     * can override it.
     */
    public void onCountdownFinish() {

    }

    /**
     * Static accessors like this one let the anonymous listeners reach this instance's fields.
     */
    public static boolean isLoading(LoginManager target) {
        return target.loading;
    }

    public static Handler getHandler(LoginManager target) {
        return target.handler;
    }

    public static ResultCallback getResultCallback(LoginManager target) {
        return target.resultCallback;
    }

    public static Callback2 getCallback(LoginManager callback) {
        return callback.callback;
    }

    public static String getErrorMessage(LoginManager target, int extra, String arg2) {
        return target.getErrorMessageFor(extra, arg2);
    }

    public static String savePhone(LoginManager target, String phone) {
        target.phone = phone;
        return phone;
    }

    public static TimerCallback getTimerCallback(LoginManager target) {
        return target.timerCallback;
    }

    public static void resetState(LoginManager target) {
        target.onReset();
    }

    public static CountDownTimer getTimer(LoginManager target) {
        return target.countDownTimer;
    }

    /**
     * Empty; resetState reaches it from thirdPartyListener.onStart.
     */
    private void onReset() {
    }

    public static CountDownTimer setTimer(LoginManager target, CountDownTimer timer) {
        target.countDownTimer = timer;
        return timer;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setTimerCallback(TimerCallback timerCallback) {
        this.timerCallback = timerCallback;
    }

    public void setCallback(Callback2 callback) {
        this.callback = callback;
    }

    public void setResultCallback(ResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    /**
     * Ignored when Util.inQuickClick(200) reports a quick repeat. Each call builds a new
     * PhoneLoginTask that requires verification and reports through smsListener.
     */
    public void requestBind(LoginStep position, String string, String string2, String string3) {
        if (Util.inQuickClick(200)) {
            return;
        }
        thirdPartyApi = new PhoneLoginTask();
        thirdPartyApi.setVerifyRequired(true);
        thirdPartyApi.setListener(smsListener);
        thirdPartyApi.setAccountChangeCallback(accountChangeListener);
        thirdPartyApi.login(position, string, string2, string3);
    }

    public void cancelTimer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    public void onDestroy() {
    }

    /**
     * Each call replaces smsApi with a new task that reports through loginListener.
     */
    public void requestSmsCode(String phone, String string) {
        if (Util.inQuickClick(200)) {
            return;
        }
        smsApi = new SmsLoginTask();
        smsApi.setCallback(loginListener);
        smsApi.sendSmsCode(phone, string);
    }

    /**
     * sendCode gets the stored phone field first and the phone argument second, so setPhone or a
     * saved bind result supplies the first value.
     */
    public void requestVoiceCode(String phone, boolean voice) {
        if (Util.inQuickClick(200)) {
            return;
        }
        smsApi = new SmsLoginTask();
        smsApi.setVoiceMode(voice);
        smsApi.setCallback(loginListener);
        smsApi.sendCode(this.phone, phone);
    }

    /**
     * Only the bundler from loginWithToken is kept in loginApi, so a flow started by loginWeixin
     * is not released here; the countdown is cancelled in both cases.
     */
    public void release() {
        if (loginApi != null) {
            loginApi.release();
            loginApi = null;
        }
        cancelTimer();
    }

    /**
     * Skipped when platform is empty or a login has already succeeded, and it has no quick-click
     * guard. weixinApi is created once and reused, while a new bundler is made on each call and
     * not kept.
     */
    public void loginWeixin(String platform, String accessToken) {
        if (TextUtils.isEmpty(platform) || PluginRely.isLoginSuccess()) {
            return;
        }
        if (weixinApi == null) {
            weixinApi = new PlatformLoginTask();
            // authCallback is read only when the task is created, so setAuthCallback must come
            // before the first call to affect this task.
            weixinApi.setCallback(authCallback);
            weixinApi.setAccountChangeCallback(accountChangeListener);
        }
        AuthorCallbackBundler authorBundler = new AuthorCallbackBundler(weixinApi);
        authorBundler.loginByOAuth("weixin", platform, accessToken);
    }
    /**
     * accountName is recorded before the request, so getAccountName returns the latest attempt
     * even if it fails.
     */
    public void requestLogin(String account, int todo, String name) {
        if (Util.inQuickClick(200)) {
            return;
        }
        accountName = account;
        accountApi = new AccountLoginTask();
        accountApi.setCallback(thirdPartyListener);
        accountApi.login(account, todo, name);
    }
    public String getPhone() {
        return phone;
    }
    public String getAccountName() {
        return accountName;
    }

    /**
     * Mask tests; for example, flags 0x6 gives true here and for FLAG_CHANGE_PWD but false for
     * FLAG_SWITCH, since 0x6 & 0x1 is 0.
     */
    public boolean hasBindPhoneFlag() {
        return (flags & FLAG_BIND_PHONE) == FLAG_BIND_PHONE;
    }

    public boolean hasChangePwdFlag() {
        return (flags & FLAG_CHANGE_PWD) == FLAG_CHANGE_PWD;
    }

    public boolean hasSwitchFlag() {
        return (flags & FLAG_SWITCH) == FLAG_SWITCH;
    }

    /**
     * Always builds a new PlatformLoginTask, replacing any one loginWeixin kept, and stores its
     * bundler in loginApi so release can free it.
     */
    public void loginWithToken(String token) {
        if (Util.inQuickClick(200)) {
            return;
        }
        weixinApi = new PlatformLoginTask();
        weixinApi.setCallback(authCallback);
        weixinApi.setAccountChangeCallback(accountChangeListener);
        loginApi = new AuthorCallbackBundler(weixinApi);
        loginApi.start(context, token);
    }
    /**
     * Field initializers run before the constructor body, so this is set before any request method
     * hands it to a task. It allows every account change beforehand and returns false afterwards.
     */
    public IAccountChangeCallback accountChangeListener = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String from, String to) {
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String from, String to) {
            return false;
        }
    };

    public void setAuthCallback(AuthListener authCallback) {
        this.authCallback = authCallback;
    }
    /**
     * Replaces the whole bit set; combine values with | to set several flags at once.
     */
    public void setFlags(int flags) {
        this.flags = flags;
    }
}
