package vendor;

import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * The system light status bar: the window draws its own status bar background, not a translucent
 * one, and the decor view carries the light flag.
 */
public class DefaultLightMode {
    public static boolean apply(Window window, boolean light) {
        if (window == null) {
            return false;
        }
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        return ViewLightMode.applyToView(window.getDecorView(), light);
    }

    public static boolean applyToView(View view, boolean light) {
        return ViewLightMode.applyToView(view, light);
    }

    public static boolean update(Window window, boolean light) {
        return apply(window, light);
    }
}
