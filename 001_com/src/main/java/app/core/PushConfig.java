package app.core;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.UmengPushManager;
import com.torbedor.iReader.tools.LOG;

/**
 * The push platform chosen in ThirdPartyConfig ("EnablePlatformPush"); Umeng is the platform client here.
 */
public class PushConfig {

    private static volatile PushConfig sInstance;

    private final PushPlatformClient mPlatform = new UmengPushManager();

    private PushConfig() {
    }

    public static PushConfig getInstance() {
        if (sInstance == null) {
            synchronized (PushConfig.class) {
                if (sInstance == null) {
                    sInstance = new PushConfig();
                }
            }
        }
        return sInstance;
    }

    private boolean isPushOff() {
        return ThirdPartyConfig.PLATFORM_YOUMENG_OFF.equalsIgnoreCase(ThirdPartyConfig.getInstance().getPlatformPush());
    }

    /** Reads the platform choice and prepares the platform's channel. */
    public void loadPushConfig(Context context) {
        ThirdPartyConfig.getInstance().loadPlatforms();
        try {
            mPlatform.onPause(context);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /** Starts the platform's client (configure and register the device), or stops it when push is off. */
    public void applyPushConfig(Context context) {
        try {
            if (isPushOff()) {
                mPlatform.onStop(context);
            } else {
                mPlatform.onResume(context);
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    public void init(Context context) {
        ThirdPartyConfig.getInstance().loadPlatforms();
        try {
            if (isPushOff()) {
                mPlatform.onStop(context);
                return;
            }
            mPlatform.onInit(context, mPlatform.getAppKey());
            mPlatform.onAppStart(context);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /** Starts receiving pushes and binds this device's cid to the account once. */
    public void register(Context context, String channelId) {
        if (isPushOff()) {
            return;
        }
        try {
            mPlatform.attachContext(context);
            if (!mPlatform.isStartAppPushSuccess()) {
                bindCid();
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    private void bindCid() {
        String cid = mPlatform.getCid();
        if (!TextUtils.isEmpty(cid)) {
            PushManager.getInstance().bindPushAlias(mPlatform.getAppKey(), cid, mPlatform.getPushPF(), Account.getInstance().getUserName());
        }
    }

    public int getPushPF() {
        return mPlatform.getPushPF();
    }

    public String getCid() {
        return mPlatform.getCid();
    }

    public void setCidSuccess(boolean success) {
        mPlatform.setCidSuccess(success);
    }

    /** Binds the cid again, e.g. to a new account. */
    public void resetCid() {
        mPlatform.setCidSuccess(false);
        if (!isPushOff()) {
            bindCid();
        }
    }
}
