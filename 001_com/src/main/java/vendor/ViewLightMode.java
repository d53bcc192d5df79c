package vendor;

import android.os.Build;
import android.view.View;
import android.view.Window;

/**
 * The system light status bar flag set on a view (the decor view for a window); false before 6.0.
 */
public class ViewLightMode {
    public static boolean apply(Window window, boolean light) {
        return window != null && applyToView(window.getDecorView(), light);
    }

    public static boolean applyToView(View view, boolean light) {
        if (view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return false;
        }
        int flags = view.getSystemUiVisibility();
        view.setSystemUiVisibility(light ? flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                : flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        return true;
    }

    public static boolean update(Window window, boolean light) {
        return apply(window, light);
    }
}
