/*
 * Submits a "temperature" record with battery temperature, total capacity and charge percent,
 * tagged with the top activity and whether the app is in front. The constructor registers the
 * battery monitor. Each report() call checks the switches inherited from BaseReporter, then posts
 * a Runnable through Analytics that builds the JSON when it runs.
 */
package app.core;

import android.text.TextUtils;

import com.bytedance.apm.core.ActivityLifeObserver;

import org.json.JSONObject;

import cc.dd.dd.u.BatteryMonitor;

public class BatteryTemperatureReporter extends BaseReporter {
    public BatteryTemperatureReporter() {
        BatteryMonitor.getInstance().register();
    }

    @Override
    public void report() {
        if (!collectEnabled) {//关闭了记录开关
            return;
        }
        if (isBackground
                && !allowBackgroundReport) { //在后台且不允许后台上报时不上报
            return;
        }
        // The top activity name is read now, before posting, and an empty or null name is sent as
        // the literal string "null".
        String classname = ActivityLifeObserver.getInstance().getTopActivityClassName();
        final String topActivity =
                TextUtils.isEmpty(classname) ? "null" : classname;
        Analytics.Holder.INSTANCE.post(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject data = new JSONObject();
                    BatteryMonitor batteryMonitor = BatteryMonitor.Holder.INSTANCE;
                    data.put("battery_temperature", batteryMonitor.temperature);
                    data.put("capacity_all", AlogStats.getBatteryCapacity());
                    data.put("capacity_pct", batteryMonitor.percent);
                    JSONObject customJson = new JSONObject();
                    customJson.put("scene", topActivity);
                    // isBackground is read again when the task runs, so is_front can differ from
                    // the state checked above if it changed in between.
                    customJson.put("is_front", !isBackground);
                    ConfigRequest task = new ConfigRequest("temperature", "", "", false, data, customJson, null);
                    submit(task);
                    StatLogger.logStrings(new String[]{"temperature"});
                } catch (Exception e) {
                }
            }
        });
    }
}
