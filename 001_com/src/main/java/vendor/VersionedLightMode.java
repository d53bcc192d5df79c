package vendor;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.core.MiuiStatusBarUtil;

/**
 * Dark status bar text through the MIUI extra flags (the legacy call on 6.0 and later).
 */
public class VersionedLightMode {
    public static boolean apply(Window window, boolean light) {
        return MiuiStatusBarUtil.setDarkModeOnWindow(window, light);
    }

    public static boolean applyToWindowManager(WindowManager manager, WindowManager.LayoutParams lp, View contentView, boolean light) {
        return MiuiStatusBarUtil.setDarkModeOnView(manager, lp, contentView, light);
    }

    public static boolean update(Window window, boolean light) {
        return MiuiStatusBarUtil.setDarkModeOnWindowLegacy(window, light);
    }
}
