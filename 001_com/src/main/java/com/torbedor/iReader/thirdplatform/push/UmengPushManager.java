package com.torbedor.iReader.thirdplatform.push;

import android.content.Context;

import com.umeng.commonsdk.UMConfigure;
import com.umeng.message.PushAgent;
import com.umeng.message.api.UPushRegisterCallback;
import com.umeng.message.api.UPushSettingCallback;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import app.core.ConfigValues;
import app.core.PushPlatformClient;

public class UmengPushManager extends PushPlatformClient {
    private static boolean mPushEnabled = false;
    private static final AtomicBoolean registerSuccess = new AtomicBoolean(false);
    private static final AtomicBoolean mStartRequested = new AtomicBoolean(false);
    public static AtomicBoolean getRegisterSuccessFlag() {
        return registerSuccess;
    }

    public static AtomicBoolean getStartRequestedFlag() {
        return mStartRequested;
    }

    public static void enablePushIfReady(Context context) {
        enableIfNeeded(context);
    }

    public static boolean isPushEnabled() {
        return mPushEnabled;
    }

    public static boolean setPushEnabled(boolean mPushEnabled) {
        UmengPushManager.mPushEnabled = mPushEnabled;
        return mPushEnabled;
    }

    public static AtomicBoolean getEnablingFlag() {
        return mEnabling;
    }
    private static final AtomicBoolean mEnabling = new AtomicBoolean(false);

    private static final ExecutorService mExecutor =
            Executors.newSingleThreadExecutor(runnable -> createEnableThread(runnable));

    private static void doEnable(Context context) {
        try {
            if (!mStartRequested.get()) {
                return;
            }
            if (mPushEnabled) {
                return;
            }
            LOG.I("UmengPushAgent", "enable executing on " + Thread.currentThread().getName());
            PushAgent.getInstance(context).enable(new UPushSettingCallback() {
                @Override
                public void onSuccess() {
                    setPushEnabled(true);
                    LOG.I("UmengPushAgent", "enable onSuccess mPushEnabled=" + isPushEnabled());
                    UmengPushManager.getEnablingFlag().set(false);
                }

                @Override
                public void onFailure(String s, String s1) {
                    setPushEnabled(false);
                    LOG.I("UmengPushAgent", "enable onFailure s=" + s + " s1=" + s1);
                    UmengPushManager.getEnablingFlag().set(false);
                }
            });
        } catch (Throwable e) {
            mEnabling.set(false);
            LOG.e(e);
        }
    }

    private static Thread createEnableThread(Runnable r) {
        Thread t = new Thread(r, "umeng-push-enable");
        return t;
    }

    private static void enableIfNeeded(Context context) {
        if (context == null) {
            return;
        }
        if (mPushEnabled) {
            return;
        }
        if (!registerSuccess.get()) {
            return;
        }
        // 防重入，如果当前已经在启用流程中，不再重复提交
        if (!mEnabling.compareAndSet(false, true)) {
            return;
        }
        final Context appCtx = context.getApplicationContext();
        mExecutor.execute(() -> doEnable(appCtx));
    }

    @Override
    public void onAppStart(Context context) {
        try {
            PushAgent.getInstance(context).onAppStart();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public void onInit(Context context, String appKey) {

    }

    @Override
    public void attachContext(Context context) {
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            if (!mPushEnabled) {
                mStartRequested.set(true);
                // 等待注册成功回调后再启用
                if (!registerSuccess.get()) {
                    LOG.I("UmengPushAgent", "startPush requested, waiting for register. user=" + Account.getInstance().getUserName());
                    return;
                }
                enableIfNeeded(context);
            }
        }
    }

    @Override
    public void onDestroy() {
        if (!mPushEnabled) {
            attachContext(APP.getAppContext());
        }
    }

    @Override
    public boolean isStartAppPushSuccess() {
        return APP.mIsYoumengStartAppPushSuccess;
    }


    @Override
    public void onResume(Context context) {
        if (!WelcomeDialogHelper.isNetWarnEnabled()) {
            return;
        }
        LOG.I("UmengPushAgent", "onApplicationCreate");
        UMConfigure.init(context, ConfigValues.get("UMENG_APPKEY"), "107401", UMConfigure.DEVICE_TYPE_PHONE, ConfigValues.get("UMENG_MESSAGE_SECRET"));
        UMConfigure.setLogEnabled(false);
        final PushAgent mPushAgent = PushAgent.getInstance(context);
        mPushAgent.setMessageHandler(PushMessageHandler.getInstance());
        mPushAgent.setResourcePackageName("com.torbedor.read.edu");

        try {
            mPushAgent.register(new UPushRegisterCallback() {
                @Override
                public void onSuccess(String deviceToken) {
                    //注册成功会返回deviceToken
                    getRegisterSuccessFlag().set(true);
                    LOG.I("UmengPushAgent", "onSuccess deviceToken:" + deviceToken + " getUserName:" + Account.getInstance().getUserName());
                    if (UmengPushManager.getStartRequestedFlag().get()) {
                        enablePushIfReady(context);
                    }
                }

                @Override
                public void onFailure(String s, String s1) {
                    LOG.I("UmengPushAgent", "onFailure s:" + s + " s1:" + s1);
                }
            });
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public void onPause(Context context) {
        UMConfigure.preInit(context, ConfigValues.get("UMENG_APPKEY"), ConfigValues.get("channel"));
    }

    @Override
    public void onStop(Context context) {
        LOG.I("UmengPushAgent", "stopPush mPushEnabled:" + mPushEnabled);
        final PushAgent instance = PushAgent.getInstance(context);
        instance.disable(new UPushSettingCallback() {
            @Override
            public void onSuccess() {
                setPushEnabled(false);
                LOG.I("UmengPushAgent", "stopPush onSuccess:" + isPushEnabled());
            }

            @Override
            public void onFailure(String s, String s1) {
                LOG.I("UmengPushAgent", "stopPush onFailure s:" + s);
            }
        });
    }

    @Override
    public String getAppKey() {
        return ConfigValues.get("UMENG_APPKEY");
    }

    @Override
    public String getCid() {
        PushAgent pushAgent = PushAgent.getInstance(APP.getAppContext());
        return pushAgent.getRegistrationId();
    }

    @Override
    public String getPushName() {
        return "youmeng";
    }

    @Override
    public int getPushPF() {
        return 7;
    }


    public void setCidSuccess(boolean hasSuccess) {
        APP.mIsYoumengStartAppPushSuccess = hasSuccess;
    }
}
