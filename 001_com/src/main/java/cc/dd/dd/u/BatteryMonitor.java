/*
 * Tracks battery temperature, charge status and charge percentage by listening for battery-changed
 * broadcasts and keeping the latest values in public fields. The constructor builds the receiver
 * and filter, and register then attaches them to ApiConfig.context once, so the fields keep their
 * defaults until a broadcast arrives. Each broadcast overwrites all three fields and logs the
 * computed percentage.
 */
package cc.dd.dd.u;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import app.core.ApiConfig;
import app.core.StatLogger;

public class BatteryMonitor {
    public BroadcastReceiver receiver;
    public IntentFilter filter;
    public boolean registered;
    public float temperature;
    public int status;
    public float percent;

    public BatteryMonitor() {
        initReceiver();
    }

    public static BatteryMonitor getInstance() {
        return Holder.INSTANCE;
    }

    /**
     * INSTANCE is created when Holder is first initialized, such as on the first getInstance call.
     */
    public static class Holder {
        public static final BatteryMonitor INSTANCE = new BatteryMonitor();
    }

    public synchronized void register() {
        if (registered) {
            return;
        }
        try {
            // The flag is set before the call, so later calls return early even if
            // registerReceiver threw.
            registered = true;
            ApiConfig.context.registerReceiver(receiver, filter);
        } catch (Exception ignore) {

        }

    }

    public final void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                // The extra is in tenths of a degree Celsius, so 285 becomes 28.5.
                temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.0f;
                status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
                intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
                // Level is scaled to a 0 to 100 range, for example level 45 with scale 50 gives
                // 90.0.
                percent = (float) (level * 100) / scale;
                StatLogger.logStrings(new String[]{
                        "percent:" + percent + " level:" + level + " scale:" + scale
                });
            }
        };
        filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
    }
}
