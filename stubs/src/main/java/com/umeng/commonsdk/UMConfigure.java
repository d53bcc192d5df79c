// Stand-in for the Umeng common SDK set-up (com.umeng.commonsdk.UMConfigure): accepts the configuration and records it in the log.
package com.umeng.commonsdk;

import android.content.Context;
import android.util.Log;

import com.umeng.commonsdk.listener.OnGetOaidListener;

public final class UMConfigure {
    public static final int DEVICE_TYPE_PHONE = 1;
    private static final String TAG = "UMConfigure";

    private static volatile boolean logEnabled;

    private UMConfigure() {
    }

    public static void preInit(Context context, String appKey, String channel) {
        log("preInit appkey=" + appKey + " channel=" + channel);
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
        log("init appkey=" + appKey + " channel=" + channel + " deviceType=" + deviceType);
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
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
        } else {
            Log.d(TAG, message);
        }
    }
}
