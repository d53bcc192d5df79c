/*
 * Holds a SharedPreferences store named "monitor_config"; Holder.INSTANCE creates one when first
 * accessed.
 */
package app.core;

import android.content.SharedPreferences;

/**
 * 监控配置相关
 */
public class MonitorConfig {
    public static class Holder {
        public static final MonitorConfig INSTANCE = new MonitorConfig();
    }

    public final SharedPreferences preferences;

    public MonitorConfig() {
        preferences = PrefsFactory.getSharedPreferences(ApiConfig.getContext(), "monitor_config");
    }
}
