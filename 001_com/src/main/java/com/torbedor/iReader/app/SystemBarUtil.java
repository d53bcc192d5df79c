package com.torbedor.iReader.app;

import android.app.Activity;
import android.view.View;
import android.view.WindowManager;

import com.torbedor.iReader.app.ui.SystemBarTintManager;
import com.torbedor.iReader.plugin.PluginUtil;

/**
 * Status and navigation bar of the reading windows.
 */
public class SystemBarUtil {

    private static final int HIDE_NAV_FLAGS = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

    public static SystemBarTintManager getSystemBar(Activity activity, boolean tintNavigationBar) {
        return new SystemBarTintManager(activity, tintNavigationBar);
    }

    public static void setSystemBarEnabled(SystemBarTintManager manager, boolean enabled) {
        if (manager != null) {
            manager.setEnabled(enabled);
        }
    }

    public static void invalidateAll(SystemBarTintManager manager) {
        if (manager != null) {
            manager.apply();
        }
    }

    /** Shows (true) or hides the status bar of a full-screen window. */
    public static void setSystemBarEnabled(Activity activity, boolean enabled) {
        if (activity == null) {
            return;
        }
        if (enabled) {
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    /** The window keeps its status bar: no full-screen UI flags. */
    public static void setSystemBarNoFull(Activity activity) {
        if (activity == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
    }

    public static void setNavVisibility(boolean visible, Activity activity) {
        if (activity == null) {
            return;
        }
        View decor = activity.getWindow().getDecorView();
        int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        decor.setSystemUiVisibility(visible ? flags & ~HIDE_NAV_FLAGS : flags | HIDE_NAV_FLAGS);
    }

    /** Hides the navigation bar in immersive reading, else dims it. */
    public static void closeNavigationBar(Activity activity) {
        if (activity != null) {
            PluginUtil.closeNavigationBar(activity);
        }
    }

    /** Shows the navigation bar again at full brightness. */
    public static void openNavigationBar(Activity activity) {
        if (activity == null) {
            return;
        }
        setNavVisibility(true, activity);
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(decor.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }
}
