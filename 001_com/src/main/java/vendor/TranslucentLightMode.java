package vendor;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.core.StatusBarUtil;

/**
 * Dark status bar icons through the Flyme (Meizu) window flags.
 */
public class TranslucentLightMode {
    public static boolean apply(Window window, boolean light) {
        return StatusBarUtil.setMeizuDarkStatusIcon(window, light);
    }

    public static boolean applyToWindowManager(WindowManager manager, WindowManager.LayoutParams lp, View contentView, boolean light) {
        return StatusBarUtil.setMeizuDarkIconForView(manager, lp, contentView, light);
    }

    public static boolean update(Window window, boolean light) {
        return StatusBarUtil.setMeizuDarkStatusIconLegacy(window, light);
    }
}
