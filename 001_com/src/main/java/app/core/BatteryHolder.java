/*
 * Holds a shared static BatteryManager field; the static block builds a battery-changed intent
 * filter.
 */
package app.core;

import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryHolder {
    public static BatteryManager batteryManager;

    static {
        new IntentFilter("android.intent.action.BATTERY_CHANGED");
    }
}
