package vendor;

import android.os.Build;

/**
 * Whether the system itself offers a light status bar (Android 6.0 and later).
 */
public class LightModeDeviceCheck {
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }
}
