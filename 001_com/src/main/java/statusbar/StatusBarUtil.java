/*
 * Chooses a way to switch the status bar between light and dark content, stores that choice and
 * reuses it. initStatusBar and initStatusBarWithManager try vendor strategies in a fixed order,
 * keep the first that succeeds as a TYPE_* code in statusBarType and persist it through
 * SPHelperTemp. Later calls and updateStatusBar dispatch on that shared code. The remaining
 * helpers read the same code to choose colours and window flags, such as a transparent bar with
 * content padding, the translucent flag, or a dialog bar colour.
 */
package statusbar;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.read.edu.R;

import vendor.DefaultLightMode;
import vendor.LightModeDeviceCheck;
import vendor.TranslucentLightMode;
import vendor.VersionedLightMode;
import vendor.ViewLightMode;
import vendor.ViewTranslucentLightMode;

public class StatusBarUtil {
    /**
     * The numeric order matters: values below TYPE_OTHER get the cover colour in
     * getStatusBarColor, and TYPE_OTHER and above count as custom in isCustomStatusBarType, so
     * renumbering changes both.
     */
    public static final int TYPE_DEFAULT = 0;
    public static final int TYPE_PRE_KITKAT = 1;
    public static final int TYPE_BASIC = 2;
    public static final int TYPE_NUBIA = 3;
    public static final int TYPE_OTHER = 4;
    public static final int TYPE_VERSIONED_PRE_M = 5;
    public static final int TYPE_VERSIONED_M = 6;
    public static final int TYPE_TRANSLUCENT = 7;
    public static final int TYPE_VIEW_TRANSLUCENT = 8;
    public static final int TYPE_DEVICE_CHECK = 9;
    public static final int TYPE_VIEW = 10;

    // detected once and cached; TYPE_DEFAULT means not detected yet
    public static int statusBarType = SPHelperTemp.getInstance().getInt("KEY_STATUS_BAR_TYPE", TYPE_DEFAULT);

    public static int getStatusBarColor() {
        // needAddStatusCover is consulted only for types 0 to 3; for TYPE_OTHER and above, the
        // bookshelf colour is used.
        int originColor = statusBarType < TYPE_OTHER && ThemeUtil.needAddStatusCover() ? ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color) :
                ThemeManager.getInstance().getColor(R.color.theme_bookshelf_statusbar_color);
        return originColor;
    }

    /**
     * With night mode on, the input is replaced by black at alpha round(255 * 0.6) = 153;
     * otherwise it is returned unchanged.
     */
    public static int getNightModeColor(int originColor) {
        if (ConfigMgr.getInstance().getGeneralConfig().mEnableNight) {
            originColor = Color.argb(Math.round(255 * 0.6F), 0, 0, 0);
        }
        return originColor;
    }

    /**
     * Both the padding and the window flags are skipped below KitKat or when activity is null.
     * light is checked only for being non-zero, and only for TYPE_DEVICE_CHECK on Lollipop levels
     * below M.
     */
    public static void applyStatusBarPadding(Activity activity, int statusbarHeight, int light) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && activity != null) {
            Window window = activity.getWindow();
            View contentView = window.getDecorView().findViewById(android.R.id.content);
            if (null != contentView) {
                // The height is added to the existing top padding while left, right and bottom
                // padding are set to 0, so calling this twice on the same activity adds the height
                // twice.
                int topPadding = contentView.getPaddingTop();
                topPadding += statusbarHeight;
                contentView.setPadding(0, topPadding, 0, 0);
            }

            // Translucent-based types get only FLAG_TRANSLUCENT_STATUS; the other types get a
            // transparent, app-drawn bar where the API level allows it.
            if (statusBarType != TYPE_VERSIONED_PRE_M && statusBarType != TYPE_TRANSLUCENT && statusBarType != TYPE_VIEW_TRANSLUCENT) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // TYPE_DEVICE_CHECK with a non-zero light value keeps the translucent status
                    // flag instead of clearing it; every other case clears both translucent flags
                    // before the colour is set.
                    if (StatusBarUtil.statusBarType == TYPE_DEVICE_CHECK && light != 0) {
                        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                    } else {
                        // Clear the translucent status and navigation bar flags
                        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
                    }
                    // These layout flags let content draw behind the status bar, which is why the
                    // top padding is added above.
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                    window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                    window.setStatusBarColor(Color.TRANSPARENT);
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                }
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }

        }
    }

    /**
     * Only TYPE_BASIC and TYPE_NUBIA count; detection gives TYPE_BASIC on pre-M devices where no
     * strategy matched.
     */
    public static boolean isLightStatusBarType() {
        return TYPE_BASIC == statusBarType || TYPE_NUBIA == statusBarType;
    }

    /**
     * On first use (TYPE_DEFAULT) the strategies are tried in order, and the first whose apply
     * returns true both styles this window and fixes the type, so the order decides which strategy
     * a device gets. On later calls only the stored strategy runs and its result is ignored, while
     * TYPE_PRE_KITKAT and TYPE_BASIC apply nothing. Returns the current type.
     */
    public static int initStatusBar(Activity activity, boolean light) {
        Window window = activity.getWindow();
        if (statusBarType == TYPE_DEFAULT) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                statusBarType = TYPE_PRE_KITKAT;
            } else if (TranslucentLightMode.apply(window, light)) {
                statusBarType = TYPE_TRANSLUCENT;
            } else if (VersionedLightMode.apply(window, light)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    statusBarType = TYPE_VERSIONED_M;    //for 6.0
                } else {
                    statusBarType = TYPE_VERSIONED_PRE_M;
                }
            } else if (ViewTranslucentLightMode.apply(window, light)) {
                statusBarType = TYPE_VIEW_TRANSLUCENT;
            } else if (LightModeDeviceCheck.isSupported()) {
                DefaultLightMode.apply(window, light);
                statusBarType = TYPE_DEVICE_CHECK;
            } else if (ViewLightMode.apply(window, light)) {
                statusBarType = TYPE_VIEW;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DefaultLightMode.apply(window, light);
                if ("nubia".equalsIgnoreCase(Build.BRAND)) {
                    statusBarType = TYPE_NUBIA;
                } else {
                    statusBarType = TYPE_OTHER;
                }
            } else {
                statusBarType = TYPE_BASIC;
            }
            // The saved value is loaded into statusBarType when the class initializes, so
            // detection runs again only if the stored key is cleared.
            SPHelperTemp.getInstance().setInt("KEY_STATUS_BAR_TYPE", statusBarType);
        } else if (statusBarType == TYPE_TRANSLUCENT) {
            TranslucentLightMode.apply(window, light);
        } else if (statusBarType == TYPE_VERSIONED_PRE_M || statusBarType == TYPE_VERSIONED_M) {
            VersionedLightMode.apply(window, light);
        } else if (statusBarType == TYPE_VIEW_TRANSLUCENT) {
            ViewTranslucentLightMode.apply(window, light);
        } else if (statusBarType == TYPE_VIEW) {
            ViewLightMode.apply(window, light);
        } else if (statusBarType == TYPE_DEVICE_CHECK || statusBarType == TYPE_NUBIA || statusBarType == TYPE_OTHER) {
            DefaultLightMode.apply(window, light);
        }
        return statusBarType;
    }

    /**
     * Uses the same detection order and type codes as initStatusBar, but for a window added
     * through a WindowManager; view-based strategies act on contentView alone. Both methods share
     * statusBarType, so whichever runs first decides the type used by both.
     */
    public static int initStatusBarWithManager(WindowManager manager, WindowManager.LayoutParams lp, View contentView, boolean light) {
        if (statusBarType == TYPE_DEFAULT) {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                statusBarType = TYPE_PRE_KITKAT;
            } else if (TranslucentLightMode.applyToWindowManager(manager, lp, contentView, light)) {
                statusBarType = TYPE_TRANSLUCENT;
            } else if (VersionedLightMode.applyToWindowManager(manager, lp, contentView, light)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    statusBarType = TYPE_VERSIONED_M;    //for 6.0
                } else {
                    statusBarType = TYPE_VERSIONED_PRE_M;
                }
            } else if (ViewTranslucentLightMode.applyToView(contentView, light)) {
                statusBarType = TYPE_VIEW_TRANSLUCENT;
            } else if (LightModeDeviceCheck.isSupported()) {
                DefaultLightMode.applyToView(contentView, light);
                statusBarType = TYPE_DEVICE_CHECK;
            } else if (ViewLightMode.applyToView(contentView, light)) {
                statusBarType = TYPE_VIEW;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                DefaultLightMode.applyToView(contentView, light);
                if ("nubia".equalsIgnoreCase(Build.BRAND)) {
                    statusBarType = TYPE_NUBIA;
                } else {
                    statusBarType = TYPE_OTHER;
                }
            } else {
                statusBarType = TYPE_BASIC;
            }
            SPHelperTemp.getInstance().setInt("KEY_STATUS_BAR_TYPE", statusBarType);
        } else if (statusBarType == TYPE_TRANSLUCENT) {
            TranslucentLightMode.applyToWindowManager(manager, lp, contentView, light);
        } else if (statusBarType == TYPE_VERSIONED_PRE_M || statusBarType == TYPE_VERSIONED_M) {
            VersionedLightMode.applyToWindowManager(manager, lp, contentView, light);
        } else if (statusBarType == TYPE_VIEW_TRANSLUCENT) {
            ViewTranslucentLightMode.applyToView(contentView, light);
        } else if (statusBarType == TYPE_VIEW) {
            ViewLightMode.applyToView(contentView, light);
        } else if (statusBarType == TYPE_DEVICE_CHECK || statusBarType == TYPE_NUBIA || statusBarType == TYPE_OTHER) {
            DefaultLightMode.applyToView(contentView, light);
        }
        return statusBarType;
    }


    /**
     * True for TYPE_OTHER through TYPE_VIEW, which includes TYPE_DEVICE_CHECK and the vendor
     * strategies but not TYPE_BASIC or TYPE_NUBIA.
     */
    public static boolean isCustomStatusBarType() {
        return TYPE_OTHER <= statusBarType;
    }

    /**
     * Never detects a type: with TYPE_DEFAULT, TYPE_PRE_KITKAT or TYPE_BASIC nothing changes, so
     * one of the init methods must run first for an update to take effect. TYPE_VIEW_TRANSLUCENT
     * calls apply rather than an update method.
     */
    public static int updateStatusBar(Activity activity, boolean light) {
        Window window = activity.getWindow();
        if (statusBarType == TYPE_TRANSLUCENT) {
            TranslucentLightMode.update(window, light);
        } else if (statusBarType == TYPE_VERSIONED_PRE_M || statusBarType == TYPE_VERSIONED_M) {
            VersionedLightMode.update(window, light);
        } else if (statusBarType == TYPE_VIEW_TRANSLUCENT) {
            ViewTranslucentLightMode.apply(window, light);
        } else if (statusBarType == TYPE_VIEW) {
            ViewLightMode.update(window, light);
        } else if (statusBarType == TYPE_DEVICE_CHECK || statusBarType == TYPE_NUBIA || statusBarType == TYPE_OTHER) {
            DefaultLightMode.update(window, light);
        }
        return statusBarType;
    }

    // 设置dialog的statusBar的颜色;
    public static boolean setDialogStatusBarColor(Dialog dialog, int color) {
        // Returns true only once the window calls finish: on Lollipop and later the given colour
        // is set on a bar laid out behind content, on KitKat only the translucent flag is added
        // and color is ignored, and below KitKat or on any exception the result is false.
        boolean ret = false;
        try {
            Window window = dialog.getWindow();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.setStatusBarColor(color);
                ret = true;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                // could not set statusbar color, just set translucent value
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                ret = true;
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret;
    }
}
