package app.core;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Loads a private SharedPreferences file named "monitor_downgrade" and exposes it through a public
 * field.
 */
public class MonitorDowngradePrefs {

    public SharedPreferences prefs;

    public MonitorDowngradePrefs(Context context) {
        // prefs is an instance field that is still null here, so every construction loads the
        // file.
        if (prefs == null) {
            synchronized (this) {
                if (prefs == null) {
                    prefs = context.getSharedPreferences("monitor_downgrade", Context.MODE_PRIVATE);
                }
            }
        }
    }

}
