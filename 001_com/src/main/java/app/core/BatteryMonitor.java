/*
 * Reads charging state, charge level and temperature from the sticky battery broadcast into public
 * fields, refreshing them at most once every five seconds.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

/**
 * 监控电池: 充电状态 / 电量 / 温度
 */
public class BatteryMonitor extends BaseMonitor {

    public PowerManager powerManager;
    public BatteryManager batteryManager;

    public boolean       charging          = false;
    public int           batteryStatus     = -1;
    public int           batteryLevel      = 0;
    public float         temperature       = 0F;
    public long          lastUpdateTime    = 0;
    
    public BatteryMonitor(Context context, Listener listener) {
        super(context, listener);
        powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        batteryManager = (BatteryManager) this.context.getSystemService(Context.BATTERY_SERVICE);
    }

    /**
     * Synchronized so that concurrent callers cannot interleave the throttle check with the field
     * updates below.
     */
    public final synchronized void updateStatus() {
        long now = SystemClock.elapsedRealtime();
        // A call within 5000 ms of the previous refresh returns at once and leaves every field
        // unchanged; a zero timestamp means no refresh has happened yet, so the first call always
        // proceeds.
        if(lastUpdateTime!=0 && now - lastUpdateTime < 5000){
            return;
        }
        // The timestamp is stored before the broadcast is read, so a null intent still starts a
        // new five-second window.
        lastUpdateTime = now;

        // Registering a null receiver returns the current sticky ACTION_BATTERY_CHANGED intent
        // without subscribing to later changes.
        Intent intent = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (intent == null) {
            return;
        }

        batteryStatus = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);

        boolean isCharging = false;
        // 正在充电
        if (batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING) {
            isCharging = true;
        }
        // 充满电
        if (batteryStatus == BatteryManager.BATTERY_STATUS_FULL) {
            // A full battery counts as charging only if BatteryManager.isCharging says so on API
            // 23 and above; on older versions a full status leaves charging false.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && batteryManager != null) {
                isCharging = batteryManager.isCharging();
            }
        }

        charging = isCharging;
        
        batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);           // 获得当前电量
        // The extra is in tenths of a degree Celsius, so a reported 325 becomes 32.5.
        temperature = (float)(intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0))/10;        // 获得电池温度
    }

}
