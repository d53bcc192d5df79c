/*
 * On any broadcast, queues a task that asks RecoveryManager to recover, but only when
 * DeviceStateChecker reports the device ready.
 */
package cc.ee.cc.cc;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.core.Analytics;
import app.core.DeviceStateChecker;
import app.core.RecoveryManager;

public class BatteryActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        // The check and recovery run on the analytics executor, so onReceive returns at once.
        Analytics.instance.executor.execute(new Runnable() {
            @Override
            public void run() {
                if (DeviceStateChecker.isDeviceReady(context)) {
                    RecoveryManager.getInstance().recover();
                }
            }
        });
    }
}
