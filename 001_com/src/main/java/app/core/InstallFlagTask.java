/*
 * When run, sets a boolean flag in the preferences from InstallSettings.prefs, committing it with
 * apply so the caller does not wait for the disk write.
 */
package app.core;

import android.content.Context;

public final class InstallFlagTask implements Runnable {
    public final Context context;

    public InstallFlagTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        InstallSettings.prefs.get(this.context).edit().putBoolean("_install_started_v2", true).apply();
    }
}
