/*
 * Provides one eagerly created SDK manager that keeps the application context and a lazily
 * obtained SdkConfig, then forwards identity and network queries to that config. init must run
 * first with a non-null context, because the config-backed getters have no config to call until it
 * does. Debug mode goes straight to SdkSettings and does not depend on init.
 */
package sdk;

import android.content.Context;

import core.SdkConfig;
import core.SdkSettings;

public final class SdkManager {

    public static final String CODE_LEVEL_5 = "5";
    public static final String CODE_LEVEL_2 = "2";
    public static final String CODE_LEVEL_3 = "3";
    public static final String CODE_LEVEL_4 = "4";
    public static final String CODE_LEVEL_5_ALT = "5";
    public static final String CODE_NONE = "-1";
    public static final SdkManager INSTANCE = new SdkManager();
    public Context appContext;
    public SdkConfig config;

    public static SdkManager getInstance() {
        return INSTANCE;
    }

    private void attachContext(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * Later calls refresh the stored context but keep the first SdkConfig, and the shared instance
     * is returned for chaining.
     */
    public SdkManager init(Context context) {
        if (context == null) {
            throw new RuntimeException("parameter error");
        }

        attachContext(context);
        if (config == null) {
            config = SdkConfig.getInstance(context);
        }

        return INSTANCE;
    }

    public void setDebug(boolean debug) {
        SdkSettings.getInstance().setDebug(debug);
    }

    public String getDeviceId() {
        return config.getDeviceId();
    }

    public Context getContext() {
        return this.appContext;
    }

    public String getAppKey() {
        return config.getAppKey();
    }

    public String getVersion() {
        // Fixed string, not read from the config.
        return "2.0";
    }

    public int getNetworkType() {
        return config.getNetworkType();
    }

    public String getAppId() {
        return config.getAppId();
    }
}
