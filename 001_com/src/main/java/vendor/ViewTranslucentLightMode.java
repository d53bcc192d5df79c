package vendor;

import android.view.View;
import android.view.Window;

import app.core.SystemBarHelper;

/**
 * Dark status bar through the YunOS system bar manager.
 */
public class ViewTranslucentLightMode {
    public static boolean apply(Window window, boolean light) {
        return SystemBarHelper.setWindowDarkMode(window, light);
    }

    public static boolean applyToView(View contentView, boolean light) {
        return SystemBarHelper.setViewSystemBarMode(contentView, light);
    }
}
