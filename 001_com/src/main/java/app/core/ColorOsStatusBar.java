/*
 * Sets or clears a light status bar flag on a window or view, but only when the class
 * com.color.os.ColorBuild can be loaded; otherwise each method returns false and changes nothing.
 * Each method writes LIGHT_STATUS_FLAG into the system UI visibility bits on API 16 and up. On API
 * 23 and up it then passes the same boolean to the matching StatusBarCompat method.
 * enableLightStatusBar keeps the other visibility bits, while the two set methods replace them
 * with the layout fullscreen flag, alone or with LIGHT_STATUS_FLAG.
 */
package app.core;

import android.os.Build;
import android.view.View;
import android.view.Window;

public class ColorOsStatusBar {
    public static final int LIGHT_STATUS_FLAG = 0x00000010;

    /**
     * Returns true as soon as the class check passes, whatever the SDK level; below API 16 nothing
     * is changed, yet true is still returned.
     */
    public static boolean enableLightStatusBar(Window window, boolean enableLightStatus) {
        try {
            Class.forName("com.color.os.ColorBuild");
        } catch (ClassNotFoundException e) {
            return false;
        }

        // The flag is ORed onto the existing bits. Passing false clears it from them; StatusBarCompat
        // also receives the false value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            // Example: bits 0x0004 with true become 0x0014, and 0x0014 with false becomes 0x0004.
            int visibility = window.getDecorView().getSystemUiVisibility();
            window.getDecorView().setSystemUiVisibility(enableLightStatus
                    ? visibility | LIGHT_STATUS_FLAG : visibility & ~LIGHT_STATUS_FLAG);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.enableLightStatusBar(window, enableLightStatus);
        }

        return true;
    }

    public static boolean setLightStatusBar(Window window,boolean isLight) {
        try {
            Class.forName("com.color.os.ColorBuild");
        } catch (ClassNotFoundException e) {
            return false;
        }

        if (isLight) {
            //SDK level >= 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // Any visibility bits set earlier are overwritten here, not merged.
                window.getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | LIGHT_STATUS_FLAG);
            }
        } else {
            // This branch runs on every SDK level because it has no version check of its own.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        //SDK level >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setLightStatusBar(window, isLight);
        }
        return true;
    }

    /**
     * Same steps as setLightStatusBar, but applied to a single view instead of the window's decor
     * view.
     */
    public static boolean setLightStatusBarForView(View view,boolean isLight) {
        try {
            Class.forName("com.color.os.ColorBuild");
        } catch (ClassNotFoundException e) {
            return false;
        }
        if (isLight) {
            //SDK level >= 16
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | LIGHT_STATUS_FLAG);
            }
        } else {
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        //SDK level >= 23
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            StatusBarCompat.setLightStatusBarForView(view, isLight);
        }
        return true;
    }

}
