// Stand-in for the Umeng common SDK set-up (com.umeng.commonsdk.UMConfigure): accepts and records the configuration.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.listener.OnGetOaidListener;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    public static final int DEVICE_TYPE_BOX = 2;
    private static final String TAG = "UMConfigure";

    private static volatile boolean logEnabled;
    private static volatile boolean initialized;
    private static volatile String appKey;
    private static volatile String channel;
    private static volatile String pushSecret;
    private static volatile int deviceType;

    private UMConfigure() {
    }

    public static void preInit(Context context, String key, String channelName) {
        appKey = key;
        channel = channelName;
        log("preInit appkey=" + key + " channel=" + channelName);
    }

    public static void init(Context context, String key, String channelName, int type, String secret) {
        appKey = key;
        channel = channelName;
        deviceType = type;
        pushSecret = secret;
        initialized = true;
        log("init appkey=" + key + " channel=" + channelName + " deviceType=" + type);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static boolean isInit() {
        return initialized;
    }

    public static String getAppkey() {
        return appKey;
    }

    public static String getChannel() {
        return channel;
    }

    public static String getPushSecret() {
        return pushSecret;
    }

    public static int getDeviceType() {
        return deviceType;
    }

    /** No OAID provider exists on this device, so the listener gets null, off the calling thread as in the SDK. */
    public static void getOaid(Context context, final OnGetOaidListener listener) {
        if (listener == null) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                listener.onGetOaid(null);
            }
        }, "UMConfigure-oaid").start();
    }

    private static void log(String message) {
        if (logEnabled) {
            Log.i(TAG, message);
        }
    }
}
