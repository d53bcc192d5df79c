/*
 * Switches the MIUI status bar between dark and light text by reading the
 * EXTRA_FLAG_STATUS_BAR_DARK_MODE constant from the MiuiWindowManager$LayoutParams class through
 * reflection and applying it either to a Window or to a view's layout params. Every method returns
 * true on success and false after logging any Throwable, which is what happens when the MIUI
 * class, field or method is absent. On API 23 and up each path also applies the platform
 * light-status-bar setting, through ViewLightMode for windows and system UI flags for views.
 */
package app.core;

import vendor.ViewLightMode;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.lang.reflect.Method;

/**
 * miui 的深色模式
 *
 */
public class MiuiStatusBarUtil {

    private static final String EXTRA_FLAG_STATUS_BAR_DARK_MODE = "EXTRA_FLAG_STATUS_BAR_DARK_MODE";
    private static final String FIELD_EXTRA_FLAGS = "extraFlags";

    public static boolean setDarkModeOnWindow(Window window, boolean isDarkmode) {
        if (window != null) {
            Class clazz = window.getClass();
            try {
                Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                // The field is static, so the object passed to getInt is ignored and only the
                // class lookup matters.
                int darkModeFlag = layoutParamsClass.getField(EXTRA_FLAG_STATUS_BAR_DARK_MODE).getInt(layoutParamsClass);
                // The flag goes as the second argument in both branches; the first argument is the
                // flag to turn dark text on and 0 to turn it off.
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (isDarkmode) {
                    //状态栏黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    ViewLightMode.apply(window, isDarkmode);
                }
                return true;
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }

    public static boolean setDarkModeOnView(WindowManager windowManager, WindowManager.LayoutParams params, View view, boolean isDarkmode) {
        try {
            Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
            int darkModeFlag = layoutParamsClass.getField(EXTRA_FLAG_STATUS_BAR_DARK_MODE).getInt(layoutParamsClass);
            // Writes the whole extraFlags field, so any other extra flags in params are replaced
            // by the dark flag or by 0.
            if (isDarkmode) {
                //状态栏黑色字体
                Util.setField(params, FIELD_EXTRA_FLAGS, darkModeFlag);
            } else {
                //清除黑色字体
                Util.setField(params, FIELD_EXTRA_FLAGS, 0);
            }
            // The changed params take effect on the view only through this layout update.
            windowManager.updateViewLayout(view, params);
            if (Build.VERSION.SDK_INT >= 23) {
                if (isDarkmode) {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                } else {
                    view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
            }
            return true;
        } catch (Throwable e) {
            LOG.e(e);
        }
        return false;
    }

    public static boolean setDarkModeOnWindowLegacy(Window window, boolean isDarkmode) {
        if (window != null) {
            Class clazz = window.getClass();
            try {
                Class layoutParamsClass = Class.forName("android.view.MiuiWindowManager$LayoutParams");
                int darkModeFlag = layoutParamsClass.getField(EXTRA_FLAG_STATUS_BAR_DARK_MODE)
                        .getInt(layoutParamsClass);
                Method extraFlagField = clazz.getMethod("setExtraFlags", int.class, int.class);
                if (isDarkmode) {
                    //状态栏黑色字体
                    extraFlagField.invoke(window, darkModeFlag, darkModeFlag);
                } else {
                    //清除黑色字体
                    extraFlagField.invoke(window, 0, darkModeFlag);
                }
                if (Build.VERSION.SDK_INT >= 23) {
                    // Differs from setDarkModeOnWindow only here, calling ViewLightMode.update
                    // rather than apply.
                    ViewLightMode.update(window, isDarkmode);
                }
                return true;
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }
}
