package com.torbedor.iReader.tools;

import android.content.res.Configuration;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import com.torbedor.iReader.app.APP;

/**
 * Notch ("diff shape") screens: whether the screen has a cutout and the padding that keeps
 * content clear of it.
 */
public class DiffShapeScreenUtil {

    private static final String HW_NOTCH_CLASS = "com.huawei.android.util.HwNotchSizeUtil";
    private static final int NORMAL_STATUS_BAR_DP = 24;

    public static boolean mIsDiffScreen;
    /** Padding for the cutout side: the status bar height of a notch screen. */
    public static int mDefaultPadding;
    public static int mMinPaddingTop;
    private static boolean sLeftNotch;

    /** Detects a notch at start: a vendor notch flag, or a status bar taller than a plain one. */
    public static void init() {
        int statusBar = Util.getStatusBarHeight();
        mDefaultPadding = statusBar;
        mMinPaddingTop = statusBar;
        mIsDiffScreen = isDiffScreenHuaWei()
                || statusBar > Util.dipToPixel2(APP.getAppContext(), NORMAL_STATUS_BAR_DP);
    }

    public static boolean isDiffScreenHuaWei() {
        try {
            Class<?> c = APP.getAppContext().getClassLoader().loadClass(HW_NOTCH_CLASS);
            return (Boolean) c.getMethod("hasNotchInScreen").invoke(c);
        } catch (Throwable e) {
            return false;
        }
    }

    /** Lets the window draw into the cutout area of the short edges. */
    public static void setDisplayCutoutShortEdges(Window window) {
        if (window == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        window.setAttributes(lp);
    }

    /** Reads the cutout of the window once the view is attached and notes a cutout on the left. */
    public static void checkIfLeftNotchScreen(Window window, final View view) {
        if (window == null || view == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return;
        }
        view.post(new Runnable() {
            @Override
            public void run() {
                WindowInsets insets = view.getRootWindowInsets();
                DisplayCutout cutout = insets == null ? null : insets.getDisplayCutout();
                if (cutout != null) {
                    mIsDiffScreen = true;
                    sLeftNotch = cutout.getSafeInsetLeft() > 0;
                    mDefaultPadding = Math.max(mDefaultPadding,
                            Math.max(cutout.getSafeInsetTop(), cutout.getSafeInsetLeft()));
                }
            }
        });
    }

    private static boolean isPortrait() {
        return APP.getAppContext().getResources().getConfiguration().orientation
                != Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean isNeedTopPadding() {
        return mIsDiffScreen && isPortrait();
    }

    public static boolean isNeedLeftPadding() {
        return mIsDiffScreen && !isPortrait() && sLeftNotch;
    }

    public static int getTopPadding() {
        return isNeedTopPadding() ? mDefaultPadding : 0;
    }

    public static int getLeftPadding() {
        return isNeedLeftPadding() ? mDefaultPadding : 0;
    }

    /**
     * {left, top, right, bottom} padding for the cutout. Pages keep their sides even (they take
     * twice the left padding off the width), so right mirrors left; no bottom cutout is detected.
     */
    public static int[] getPaddingArray() {
        return new int[]{getLeftPadding(), getTopPadding(), getLeftPadding(), 0};
    }
}
