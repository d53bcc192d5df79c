/*
 * Broadcasts the current process name as the PROCESS_NAME extra on an intent whose action is
 * "apmplus." followed by the app's package name. Any exception, including one from a null context,
 * is swallowed.
 */
package app.core;

import android.content.Intent;

public class ProcessNameBroadcaster implements Runnable {
    public ProcessNameBroadcaster(Config config) {
    }

    @Override
    public void run() {
        try {
            Intent intent = new Intent((ApiConfig.context != null ? "apmplus." + ApiConfig.context.getApplicationContext().getPackageName() : "apmplus."));
            intent.putExtra("PROCESS_NAME", HarmonyChecker.getCurrentProcessName());
            ApiConfig.context.sendBroadcast(intent);
        } catch (Exception e) {
            // do nothing
        }

    }

}
