// Stand-in for the APM crash SDK entry (com.apm.insight.MonitorCrash): keeps the configuration and records reported errors in the log; sends nothing.
package com.apm.insight;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class MonitorCrash {
    private static final String TAG = "MonitorCrash";

    private final Config config;
    private volatile boolean started;

    private MonitorCrash(Config config) {
        this.config = config;
    }

    public static MonitorCrash init(Context context, Config config) {
        search.setContext(context.getApplicationContext());
        MonitorCrash monitor = new MonitorCrash(config);
        if (config.autoStart) {
            monitor.start();
        }
        return monitor;
    }

    public void start() {
        started = true;
        Log.i(TAG, "started for app " + config.appId + " " + config.versionName + " (" + config.versionCode + ") channel " + config.channel);
    }

    public static final class Config {
        final String appId;
        String token;
        long versionCode;
        String versionName;
        String channel;
        IDynamicParams dynamicParams;
        AttachUserData customData;
        Map<String, String> pageViewTags;
        ExitType exitType = ExitType.NONE;
        boolean apmPlusLog;
        boolean autoStart = true;

        private Config(String appId) {
            this.appId = appId;
        }

        public static Builder app(String appId) {
            return new Builder(new Config(appId));
        }

        public interface IDynamicParams {
            String getUserId();

            String getDid();
        }

        public static final class Builder {
            private final Config config;

            Builder(Config config) {
                this.config = config;
            }

            public Builder token(String token) {
                config.token = token;
                return this;
            }

            public Builder versionCode(long versionCode) {
                config.versionCode = versionCode;
                return this;
            }

            public Builder versionName(String versionName) {
                config.versionName = versionName;
                return this;
            }

            public Builder channel(String channel) {
                config.channel = channel;
                return this;
            }

            public Builder dynamicParams(IDynamicParams params) {
                config.dynamicParams = params;
                return this;
            }

            public Builder customData(AttachUserData data) {
                config.customData = data;
                return this;
            }

            public Builder pageViewTags(Map<String, String> tags) {
                config.pageViewTags = tags;
                return this;
            }

            public Builder exitType(ExitType type) {
                config.exitType = type;
                return this;
            }

            public Builder enableApmPlusLog(boolean enable) {
                config.apmPlusLog = enable;
                return this;
            }

            public Builder autoStart(boolean autoStart) {
                config.autoStart = autoStart;
                return this;
            }

            public Config build() {
                return config;
            }
        }
    }
}
