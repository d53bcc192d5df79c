// Stand-in for the Baidu statistics channel store (com.baidu.mobstat.av, a shrunk name): channel values kept in the app's preferences.
package com.baidu.mobstat;

import android.content.Context;
import android.content.SharedPreferences;

public class av {
    private final SharedPreferences prefs;

    public av(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("bd_channel_info", Context.MODE_PRIVATE);
    }

    /** The value stored for a channel under a key, or null when there is none. */
    public a a(String channel, String key) {
        String value = prefs.getString(channel + "/" + key, null);
        return value == null ? null : new a(value);
    }

    /** The default channel, or null when none was stored. */
    public a a() {
        String value = prefs.getString("default_channel", null);
        return value == null ? null : new a(value);
    }

    public static class a {
        private final String value;

        a(String value) {
            this.value = value;
        }

        public String k() {
            return value;
        }
    }
}
