/*
 * Reports whether an install has started by checking an in-memory static flag first, then a
 * boolean in a private SharedPreferences file that is opened lazily.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

public class InstallSettings {

    /**
     * LazyValue passes the Context as the first argument, and create casts args[0] to Context.
     */
    public static LazyValue<SharedPreferences> prefs = new LazyValue() {
        @Override
        public Object create(Object[] args) {
            Context context = (Context) args[0];
            return context.getSharedPreferences("ug_install_settings_pref", Context.MODE_PRIVATE);
        }
    };
    public static boolean installStarted;

    public static boolean isInstallStarted(Context context) {
        // A null context yields false even when installStarted is true.
        if (context == null) {
            return false;
        } else if (installStarted) {
            return true;
        } else {
            return prefs.get(context).getBoolean("_install_started_v2", false);
        }
    }

}
