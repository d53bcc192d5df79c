package app.core;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import statusbar.StatusBarUtil;

/**
 * Status bar support for the screens: what the system allows (level 0 none, 1 translucent bar,
 * 2 coloured bar), the light/dark mode and the cover drawn under a bar whose text can't turn dark.
 */
public class StatusBarHelper {

    private static final String TAG_COVER = "status_bar_cover";

    public static final int statusBarMode = level();
    public static final int statusBarVersion = statusBarMode;
    public static final int version = statusBarMode;
    public static final int styleLevel = statusBarMode;

    private static int level() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return 2;
        }
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? 1 : 0;
    }

    public static boolean isStatusBarColorSupported() {
        return statusBarMode >= 2;
    }

    /** Content is laid out under a translucent status bar. */
    public static boolean isContentUnderStatusBar() {
        return statusBarMode >= 1;
    }

    public static boolean isStatusBarOverlay() {
        return isContentUnderStatusBar();
    }

    public static boolean isImmersiveEnabled() {
        return isContentUnderStatusBar();
    }

    /** Whether the status bar text can be switched between light and dark. */
    public static boolean supportSetStatusBarMode() {
        return StatusBarUtil.statusBarType > StatusBarUtil.TYPE_BASIC;
    }

    public static boolean supportsStatusFontColor() {
        return supportSetStatusBarMode();
    }

    /** A cover is drawn when the bar text can't turn dark and the theme asks for one. */
    public static boolean needStatusBarCover() {
        return isContentUnderStatusBar() && StatusBarUtil.statusBarType < StatusBarUtil.TYPE_OTHER
                && ThemeUtil.needAddStatusCover();
    }

    public static boolean shouldCoverStatusBar() {
        return needStatusBarCover();
    }

    public static boolean shouldDrawStatusCover() {
        return needStatusBarCover();
    }

    public static boolean needDrawStatusBarCover() {
        return needStatusBarCover();
    }

    public static int getStatusBarCoverColor() {
        return StatusBarUtil.getNightModeColor(ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color));
    }

    /** themeType is the caller's theme; the colour follows the theme the app shows now. */
    public static int getStatusBarColor(int themeType) {
        return StatusBarUtil.getNightModeColor(StatusBarUtil.getStatusBarColor());
    }

    /** Lays the content out under a transparent status bar, padded by paddingTop. */
    public static void setupStatusBar(Activity activity, int paddingTop, int light) {
        StatusBarUtil.applyStatusBarPadding(activity, paddingTop, light);
    }

    public static void setStatusBarColor(Activity activity, int paddingTop, int light) {
        StatusBarUtil.applyStatusBarPadding(activity, paddingTop, light);
    }

    public static void setTranslucent(Activity activity, int paddingTop, int light) {
        StatusBarUtil.applyStatusBarPadding(activity, paddingTop, light);
    }

    public static void setStatusBarStyle(Activity activity, int paddingTop, int light) {
        StatusBarUtil.applyStatusBarPadding(activity, paddingTop, light);
    }

    public static void applyStatusBar(Activity activity, int paddingTop, int light) {
        StatusBarUtil.applyStatusBarPadding(activity, paddingTop, light);
    }

    /** Dark status bar text when dark is true; finds the device's way of doing it on first use. */
    public static int setStatusBarDarkMode(Activity activity, boolean dark) {
        if (activity == null) {
            return StatusBarUtil.statusBarType;
        }
        return StatusBarUtil.initStatusBar(activity, dark);
    }

    public static int setStatusBar(Activity activity, boolean dark) {
        return setStatusBarDarkMode(activity, dark);
    }

    public static int apply(Activity activity, boolean dark) {
        return setStatusBarDarkMode(activity, dark);
    }

    public static int setStatusBarEnabled(Activity activity, boolean dark) {
        return setStatusBarDarkMode(activity, dark);
    }

    public static int setStatusBarVisible(Activity activity, boolean dark) {
        return setStatusBarDarkMode(activity, dark);
    }

    public static int updateStatusBar(Activity activity, boolean dark) {
        if (activity == null) {
            return StatusBarUtil.statusBarType;
        }
        return StatusBarUtil.updateStatusBar(activity, dark);
    }

    /** For a window of its own (the reading page): dark status bar text where the system has it. */
    public static int setStatusBarMode(Window window, boolean dark) {
        if (window != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            View decor = window.getDecorView();
            int flags = decor.getSystemUiVisibility();
            flags = dark ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            decor.setSystemUiVisibility(flags);
        }
        return StatusBarUtil.statusBarType;
    }

    public static boolean applyToDialog(Dialog dialog, int color) {
        return StatusBarUtil.setDialogStatusBarColor(dialog, color);
    }

    /** Shows or hides a bar of the cover colour over the status bar area. */
    public static void setStatusCover(Activity activity, boolean show) {
        if (activity == null || !isContentUnderStatusBar()) {
            return;
        }
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        View cover = decor.findViewWithTag(TAG_COVER);
        if (cover == null) {
            if (!show) {
                return;
            }
            cover = new View(activity);
            cover.setTag(TAG_COVER);
            decor.addView(cover, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.getStatusBarHeight()));
        }
        cover.setBackgroundColor(getStatusBarCoverColor());
        cover.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public static void applyStatusCover(Activity activity, boolean show) {
        setStatusCover(activity, show);
    }
}
