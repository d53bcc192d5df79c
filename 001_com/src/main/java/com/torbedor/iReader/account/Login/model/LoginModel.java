/*
 * Drives the account, WeChat, phone-code and password flows of a login screen by creating a
 * manager object per request, wiring one of the stored callbacks to it and starting the call. The
 * callbacks turn results into calls on three UI listeners (LoadingListener, LoginListener,
 * PcodeListener), posting most of them to a Handler on the main looper. The static accessors let
 * those anonymous callbacks reach the model's private state. The flags mask and kipSetPwd decide
 * which success path an account login takes. The session id saved from a login is what
 * resetPassword later sends, and the listeners are called without null checks, so they must be set
 * before any request.
 */
package com.torbedor.iReader.account.Login.model;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.account.LoginType;
import com.torbedor.iReader.account.PasswordManager;
import com.torbedor.iReader.account.PhoneLoginManager;
import com.torbedor.iReader.account.PlatformLoginRequest;
import com.torbedor.iReader.account.SendCodeManager;
import com.torbedor.iReader.account.ThirdAuthorLogin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ConnectionListener;
import app.core.SendCodeCallback;
import app.core.ReportCallback;
import app.core.PasswordChangeCallback;

/**
 * 登录模型类
 * 功能：管理登录流程，包括账号登录、第三方登录、密码修改等
 */
public class LoginModel {
    
    // 登录标志常量
    public static final int FLAG_LOGIN = 1;
    /**
     * FLAG_BIND_PHONE also picks the -2 error text in buildErrorMessage; flags 3 sets both it and
     * FLAG_LOGIN.
     */
    public static final int FLAG_BIND_PHONE = 2;
    public static final int FLAG_CHANGE_PWD = 4;
    
    private Context appContext;
    /**
     * Bound to the main looper, so Runnables posted by the callbacks run on the UI thread whatever
     * thread the managers report from.
     */
    private Handler mainHandler;
    private PhoneLoginManager accountLogin;
    private SendCodeManager sendCodeManager;
    private PlatformLoginRequest platformLogin;
    private String phoneNum;
    /**
     * Session id saved by a successful account login or by setPcodeSid; resetPassword sends it, so
     * one of those must happen first or null is sent.
     */
    private String pcodeSid;
    /**
     * Only one timer is held; a new send cancels the old one before storing its replacement here.
     */
    private CountDownTimer countDownTimer;

    // 监听器
    private LoadingListener loadingListener;
    private LoginListener loginListener;
    private PcodeListener pcodeListener;
    /**
     * Holds the ThirdAuthorLogin built by bindPhone so releaseRequests can reach and drop it.
     */
    private ThirdAuthorLogin passwordChanger;
    private PasswordManager loginHelper;
    /**
     * Copied into each PlatformLoginRequest when it is built, so it must be set before bindPhone
     * or the first loginWithWeixin call.
     */
    private ConnectionListener bindingCallback;

    // 标志位
    private int flags;
    private boolean kipSetPwd;
    
    /**
     * 账号登录回调
     */
    private ReportCallback accountLoginCallback = new ReportCallback() {
        @Override
        public void onStart() {
            // Called directly on the reporting thread; unlike the results, showLoading is not
            // posted to the main handler.
            LoginModel.getLoadingListener(LoginModel.this).showLoading(APP.getString(R.string.loading));
        }

        @Override
        public void onReport(boolean success, final String data, final int errorCode, final String errorMsg, final String sid,
                             boolean needSetPwd, boolean extraFlag) {
            // Loading is hidden on the reporting thread before any branch runs, whatever the
            // outcome.
            LoginModel.getLoadingListener(LoginModel.this).hideLoading();
            // Branches are tested in order: a login or bind-phone bit wins over the set-password
            // case, and both need success plus a non-empty sid, which is saved before the UI is
            // told.
            if (success && !TextUtils.isEmpty(sid) && (LoginModel.this.hasLoginFlag() || LoginModel.this.hasAutoLoginFlag())) {
                LoginModel.storePcodeSid(LoginModel.this, sid);
                LoginModel.getMainHandler(LoginModel.this).post(new Runnable() {
                    @Override
                    public void run() {
                        LoginModel.getLoginListener(LoginModel.this).onLoginSuccess(true);
                    }
                });
            } else if (success && !TextUtils.isEmpty(sid) && needSetPwd && !LoginModel.isKipSetPwd(LoginModel.this)) {
                // Reached when neither the login nor the bind-phone bit is set but the report asks
                // for a password and kipSetPwd is false; the UI gets the same
                // onLoginSuccess(true).
                LoginModel.storePcodeSid(LoginModel.this, sid);
                LoginModel.getMainHandler(LoginModel.this).post(new Runnable() {
                    @Override
                    public void run() {
                        LoginModel.getLoginListener(LoginModel.this).onLoginSuccess(true);
                    }
                });
            } else if (success) {
                // Success without a usable sid, or without either branch's conditions, completes
                // directly on the reporting thread instead of through mainHandler.
                LoginModel.getLoginListener(LoginModel.this).onLoginCompleted(true);
            } else if (errorCode != 0) {
                // Only a non-zero errorCode reaches the listener; a failure reported with
                // errorCode 0 falls through every branch and only hides the loading view.
                LoginModel.getMainHandler(LoginModel.this).post(new Runnable() {
                    @Override
                    public void run() {
                        // The text is built when the Runnable runs, so buildErrorMessage reads the
                        // flags current at that moment.
                        String errorMessage = LoginModel.getErrorMessage(LoginModel.this, errorCode, errorMsg);
                        LoginModel.getLoginListener(LoginModel.this).onLoginFailed(errorCode, errorMessage, data);
                    }
                });
            }
        }
    };
    
    /**
     * 账户变更回调
     */
    private IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {
        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            // Both answers are fixed for every pair of names; neither method reads the account
            // names.
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, String newUserName) {
            return false;
        }
    };
    
    /**
     * 密码修改回调
     */
    private PasswordChangeCallback passwordChangeCallback = new PasswordChangeCallback() {
        @Override
        public void onStart() {
            LoginModel.getLoadingListener(LoginModel.this).showLoading(APP.getString(R.string.progressing));
        }

        @Override
        public void onResult(final boolean success, final int errorCode, final String errorMsg) {
            // As with login, loading is hidden on the reporting thread and only the outcome is
            // posted.
            LoginModel.getLoadingListener(LoginModel.this).hideLoading();
            LoginModel.getMainHandler(LoginModel.this).post(new Runnable() {
                @Override
                public void run() {
                    // Success ends the flow like a completed login; failure only shows the error
                    // as a toast and calls no listener.
                    if (success) {
                        LoginModel.getLoginListener(LoginModel.this).onLoginCompleted(true);
                    } else {
                        APP.showToast(LoginModel.getErrorMessage(LoginModel.this, errorCode, errorMsg));
                    }
                }
            });
        }
    };
    
    /**
     * 验证码发送回调
     */
    private SendCodeCallback pcodeCallback = new SendCodeCallback() {
        @Override
        public void onStart() {
            LoginModel.getMainHandler(LoginModel.this).post(new Runnable() {
                @Override
                public void run() {
                    LoginModel.startLoadingFlow(LoginModel.this);
                }
            });
        }

        @Override
        public void onSendResult(boolean success, final int errorCode, final String errorMessage, int type, final int seconds) {
            // Any non-zero errorCode counts as failure even when success is true.
            if (errorCode != 0 || !success) {
                LoginModel.getMainHandler(LoginModel.this).post(new Runnable() {
                    @Override
                    public void run() {
                        // The toast is skipped only for errorCode 30023 while the login bit is
                        // set; in every failure case the countdown is cancelled and onPcodeFailed
                        // is called.
                        if (!LoginModel.this.hasLoginFlag() || errorCode != 30023) {
                            APP.showToast(LoginModel.getErrorMessage(LoginModel.this, errorCode, errorMessage));
                        }
                        LoginModel.this.cancelCountDown();
                        LoginModel.getPcodeListener(LoginModel.this).onPcodeFailed(errorCode);
                    }
                });
            } else if (type != 1) {
                // A successful send with type 1 starts no countdown; any other type restarts it
                // from the given seconds.
                LoginModel.getMainHandler(LoginModel.this).post(new Runnable() {
                    @Override
                    public void run() {
                        LoginModel.this.cancelCountDown();
                        // Example: seconds 60 gives a 60000 ms timer ticking every 1000 ms; a tick
                        // with 59400 ms left shows "59秒后可重新发送", since the division truncates.
                        LoginModel.setCountDownTimer(LoginModel.this, new CountDownTimer(seconds * 1000, 1000) {
                            @Override
                            public void onTick(long millisUntilFinished) {
                                LOG.E("LOG", "CountDownTimer onTick:" + millisUntilFinished);
                                LoginModel.getPcodeListener(LoginModel.this).updateResendButton(true, false, String.valueOf(millisUntilFinished / 1000) + "秒后可重新发送");
                            }

                            @Override
                            public void onFinish() {
                                LOG.E("LOG", "CountDownTimer onFinish");
                                // The end of the wait reaches the listener as onPcodeFailed with
                                // -1.
                                LoginModel.this.onCountDownFinished();
                                LoginModel.getPcodeListener(LoginModel.this).onPcodeFailed(-1);
                            }
                        });
                        LoginModel.getCountDownTimer(LoginModel.this).start();
                    }
                });
            }
        }
    };

    
    /**
     * 构造函数
     * @param context 上下文
     */
    public LoginModel(Context context) {
        // The context argument is not kept; the application context from APP is used instead, so
        // the model holds no reference to the caller's context.
        this.appContext = APP.getAppContext();
        this.mainHandler = new Handler(Looper.getMainLooper());
    }
    
    /**
     * 获取主线程Handler
     * @param loginModel 登录模型
     * @return 主线程Handler
     */
    public static Handler getMainHandler(LoginModel loginModel) {
        return loginModel.mainHandler;
    }

    /**
     * Like getMainHandler, these static helpers are how the anonymous callbacks above read and
     * write this model's private fields and call its private methods.
     */
    public static boolean isKipSetPwd(LoginModel model) {
        return model.kipSetPwd;
    }

    public static String getErrorMessage(LoginModel model, int errorCode, String errorMsg) {
        return model.buildErrorMessage(errorCode, errorMsg);
    }

    public static LoginListener getLoginListener(LoginModel model) {
        return model.loginListener;
    }

    public static void startLoadingFlow(LoginModel model) {
        model.runLoadingFlow();
    }

    public static PcodeListener getPcodeListener(LoginModel model) {
        return model.pcodeListener;
    }

    public static CountDownTimer getCountDownTimer(LoginModel model) {
        return model.countDownTimer;
    }

    public static CountDownTimer setCountDownTimer(LoginModel model, CountDownTimer countDownTimer) {
        model.countDownTimer = countDownTimer;
        return countDownTimer;
    }
    
    /**
     * Returns the stored id for chaining; the callbacks ignore the return value.
     */
    public static String storePcodeSid(LoginModel model, String pcodeSid) {
        model.pcodeSid = pcodeSid;
        return pcodeSid;
    }
    
    /**
     * 获取加载监听器
     * @param loginModel 登录模型
     * @return 加载监听器
     */
    public static LoadingListener getLoadingListener(LoginModel loginModel) {
        return loginModel.loadingListener;
    }
    
    /**
     * 构建错误消息
     * @param errorCode 错误码
     * @param originalMsg 原始消息
     * @return 错误消息
     */
    private String buildErrorMessage(int errorCode, String originalMsg) {
        // Example: errorCode -2 with flags 2 gives the bind-phone failure text and with flags 1
        // the change-password text; -1 gives a fixed string; any other code returns originalMsg as
        // given, which may be null.
        switch (errorCode) {
            case -2:
                return isBindPhoneFlag() ? APP.getString(R.string.login_bind_phone_fail_switch) : APP.getString(R.string.login_change_pwd_fail_switch);
            case -1:
                return APP.getString(R.string.login_errno__1);
            default:
                return originalMsg;
        }
    }

    // ========== 公共接口 ==========
    
    /**
     * 获取验证码会话ID
     * @return 验证码会话ID
     */
    public String getPcodeSid() {
        return this.pcodeSid;
    }
    
    /**
     * 获取手机号码
     * @return 手机号码
     */
    public String getPhoneNum() {
        return this.phoneNum;
    }
    
    private void runLoadingFlow() {
    }
    
    /**
     * 取消倒计时
     */
    public void cancelCountDown() {
        // The field is not cleared, so a later call cancels the same timer again.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }
    
    /**
     * 修改密码
     * @param oldPassword 原密码
     * @param newPassword 新密码
     */
    public void loginWithPassword(String oldPassword, String newPassword) {
        // Every request method here returns at once while Util.inQuickClick(200) is true; this one
        // changes the password from the old value to the new one, reporting through
        // passwordChangeCallback.
        if (Util.inQuickClick(200)) {
            return;
        }
        // A fresh PasswordManager per call replaces the previous one; both report to the same
        // passwordChangeCallback.
        this.loginHelper = new PasswordManager();
        this.loginHelper.setPassWordChangeCallback(this.passwordChangeCallback);
        this.loginHelper.changePasswordByOld(oldPassword, newPassword);
    }

    /**
     * 重置密码
     * @param pwd 新密码
     * @param isForget 是否忘记密码
     */
    public void resetPassword(String pwd, boolean isForget) {
        if (Util.inQuickClick(200)) {
            return;
        }
        this.loginHelper = new PasswordManager();
        this.loginHelper.setIsForget(isForget);
        this.loginHelper.setPassWordChangeCallback(this.passwordChangeCallback);
        // Resets by session id rather than old password, using the pcodeSid saved earlier.
        this.loginHelper.changePasswordBySid(this.pcodeSid, pwd);
    }

    /**
     * 释放请求
     */
    public void releaseRequests() {
        // Drops the binder created by bindPhone and stops any countdown, so no further tick
        // reaches the listener.
        if (this.passwordChanger != null) {
            this.passwordChanger.registerListener();
            this.passwordChanger = null;
        }
        cancelCountDown();
    }

    /**
     * 使用微信登录
     * @param accessToken 访问令牌
     * @param openId 微信OpenId
     */
    public void loginWithWeixin(String accessToken, String openId) {
        // Does nothing for an empty token or when the plugin already reports a successful login.
        if (!TextUtils.isEmpty(accessToken) && !PluginRely.isLoginSuccess()) {
            // The request object is built once and reused, so a binding callback set after the
            // first call is not copied into it unless bindPhone has since replaced the object.
            if (this.platformLogin == null) {
                this.platformLogin = new PlatformLoginRequest();
                this.platformLogin.setBundingCallback(this.bindingCallback);
                this.platformLogin.setAccountChangeCallback(this.accountChangeCallback);
            }
            new ThirdAuthorLogin(this.platformLogin).loginByOAuth("weixin", accessToken, openId);
        }
    }

    /**
     * 请求验证码
     * @param phoneNum 手机号
     * @param pcodeType 验证码类型
     * @param countryCode 国家代码
     */
    public void requestPcode(String phoneNum, int pcodeType, String countryCode) {
        if (Util.inQuickClick(200)) {
            return;
        }
        // The number is stored before sending, so getPhoneNum returns it even when the send fails.
        this.phoneNum = phoneNum;
        this.sendCodeManager = new SendCodeManager();
        this.sendCodeManager.setListener(this.pcodeCallback);
        this.sendCodeManager.requestSendCode(phoneNum, pcodeType, countryCode);
    }


    /**
     * 是否有绑定手机标志
     * @return 是否有绑定手机标志
     */
    public boolean isBindPhoneFlag() {
        // Each test masks one bit: flags 3 makes this and hasLoginFlag true, flags 0 makes all
        // three tests false.
        return (this.flags & FLAG_BIND_PHONE) == 2;
    }

    /**
     * 是否有自动登录标志
     * @return 是否有自动登录标志
     */
    public boolean hasAutoLoginFlag() {
        // Reads the FLAG_BIND_PHONE bit, so it returns the same value as isBindPhoneFlag.
        return (this.flags & FLAG_BIND_PHONE) == 2;
    }

    /**
     * 是否有登录标志
     * @return 是否有登录标志
     */
    public boolean hasLoginFlag() {
        return (this.flags & FLAG_LOGIN) == 1;
    }

    /**
     * 绑定手机
     * @param phoneNumber 手机号码
     */
    public void bindPhone(String phoneNumber) {
        if (Util.inQuickClick(200)) {
            return;
        }
        // A new request is built on every call, picking up the current bindingCallback, and the
        // ThirdAuthorLogin is kept in passwordChanger for releaseRequests.
        this.platformLogin = new PlatformLoginRequest();
        this.platformLogin.setBundingCallback(this.bindingCallback);
        this.platformLogin.setAccountChangeCallback(this.accountChangeCallback);
        this.passwordChanger = new ThirdAuthorLogin(this.platformLogin);
        this.passwordChanger.startAuthorize(this.appContext, phoneNumber);
    }

    /**
     * 设置绑定回调
     * @param bindingCallback 绑定回调
     */
    public void setBundingCallback(ConnectionListener bindingCallback) {
        this.bindingCallback = bindingCallback;
    }

    /**
     * 设置标志
     * @param flags 标志
     */
    public void setFlag(int flags) {
        // Replaces the whole mask, so a bit to keep must be passed again; the callbacks read it
        // when results arrive, not when requests start.
        this.flags = flags;
    }

    /**
     * 设置是否跳过密码设置
     * @param kipSetPwd 是否跳过密码设置
     */
    public void setKipSetPwd(boolean kipSetPwd) {
        // Only the second success branch of accountLoginCallback reads this; true sends such
        // logins to onLoginCompleted instead.
        this.kipSetPwd = kipSetPwd;
    }

    /**
     * 设置获取验证码监听器
     * @param listener 验证码监听器
     */
    public void setOnGetPcodeListener(PcodeListener listener) {
        this.pcodeListener = listener;
    }

    /**
     * 设置加载监听器
     * @param listener 加载监听器
     */
    public void setOnLoadingListener(LoadingListener listener) {
        this.loadingListener = listener;
    }

    /**
     * 设置登录监听器
     * @param listener 登录监听器
     */
    public void setOnLoginListener(LoginListener listener) {
        this.loginListener = listener;
    }

    /**
     * 设置验证码会话ID
     * @param sessionId 验证码会话ID
     */
    public void setPcodeSid(String sessionId) {
        this.pcodeSid = sessionId;
    }

    /**
     * 使用账号登录
     * @param loginType 登录类型
     * @param account 账号
     * @param password 密码
     * @param clientName 客户端名称
     */
    public void loginWithAccount(LoginType loginType, String account, String password, String clientName) {
        if (Util.inQuickClick(200)) {
            return;
        }
        // Each login uses a fresh PhoneLoginManager, configured with setMerged(true) and both
        // callbacks before login starts.
        this.accountLogin = new PhoneLoginManager();
        this.accountLogin.setMerged(true);
        this.accountLogin.setAccountLoginCallback(this.accountLoginCallback);
        this.accountLogin.setAccountChangeCallback(this.accountChangeCallback);
        this.accountLogin.login(loginType, account, password, clientName);
    }

    /**
     * 倒计时结束回调
     */
    public void onCountDownFinished() {
    }


    
    /**
     * 销毁方法
     */
    public void onDestroy() {
    }
    
    // ========== 监听器接口 ==========
    
    /**
     * 登录监听器接口
     */
    public interface LoginListener {
        /**
         * 登录完成
         * @param success 是否成功
         */
        void onLoginCompleted(boolean success);
        
        /**
         * 登录失败
         * @param errorCode 错误码
         * @param errorMsg 错误消息
         * @param loginType 登录类型
         */
        void onLoginFailed(int errorCode, String errorMsg, String loginType);
        
        /**
         * 登录成功
         * @param needFinish 是否需要结束
         */
        void onLoginSuccess(boolean needFinish);
    }
    
    /**
     * 获取验证码监听器接口
     */
    public interface PcodeListener {
        /**
         * 验证码获取失败
         * @param errorCode 错误码
         */
        void onPcodeFailed(int errorCode);
        
        /**
         * 接收到验证码
         * @param sessionId 会话ID
         */
        void onPcodeReceived(String sessionId);
        
        /**
         * 更新重发按钮
         * @param enabled 是否可用
         * @param needFinish 是否需要结束
         * @param text 按钮文本
         */
        void updateResendButton(boolean enabled, boolean needFinish, String text);
    }
    
    /**
     * 加载监听器接口
     */
    public interface LoadingListener {
        /**
         * 隐藏加载
         */
        void hideLoading();
        
        /**
         * 显示加载
         * @param message 加载消息
         */
        void showLoading(String message);
    }
}
