package app.core;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Whether the uninstall report can open the system browser by its component name.
 */
public class UninstallHelper {

    private static final String BROWSER_PACKAGE = "com.android.browser";

    public static boolean getUninstallPath(Context context) {
        if (context == null) {
            return false;
        }
        try {
            context.getPackageManager().getPackageInfo(BROWSER_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
