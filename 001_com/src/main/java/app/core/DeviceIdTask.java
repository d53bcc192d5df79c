/*
 * Polls for a device ID. Each run stops if the device state reports a full login. It stores the ID
 * once it is non-empty and not "0", and otherwise reschedules itself after getInterval.
 */
package app.core;

import android.os.Handler;
import android.text.TextUtils;

public class DeviceIdTask extends PollingHandlerTask {


    public DeviceIdTask(Handler handler, long timeout, long window) {
        super(handler, timeout, window);
    }

    @Override
    public void run() {
        if (AppContext.getDeviceState().hasFullLogin()) {
            ErrorLogger.log("[DeviceIdTask] did is done, stop check.");
        } else {
            String did = AppContext.getDeviceInfo().getDeviceId();
            if (!TextUtils.isEmpty(did) && ! "0".equals(did)) {
                AppContext.getDeviceState().setDeviceId(did);
                ErrorLogger.log("[DeviceIdTask] did is " + did);
            } else {
                // Only this branch reschedules, so polling ends after the first usable ID or a
                // full login.
                schedule(getInterval());
                ErrorLogger.log("[DeviceIdTask] did is null, continue check.");
            }
        }
    }
}
