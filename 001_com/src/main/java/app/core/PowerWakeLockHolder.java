/*
 * BaseMonitor subclass that looks up the system PowerManager once, at construction, and exposes it
 * as a public field.
 */
package app.core;

import android.content.Context;
import android.os.PowerManager;

public class PowerWakeLockHolder extends BaseMonitor {
    public PowerManager powerManager;

    public PowerWakeLockHolder(Context context, Listener listener) {
        super(context, listener);
        this.powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
    }

}
