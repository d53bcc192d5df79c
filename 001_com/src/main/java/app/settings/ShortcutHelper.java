/*
 * Adds a home-screen shortcut to the app's welcome screen through the launcher's install-shortcut
 * broadcast, and checks for an existing one by querying the launcher's favorites provider. A
 * persisted flag makes the add happen at most once per install: after the first broadcast, later
 * calls return at once. hasDesktopShortcut looks for a favorite whose title equals the app label.
 */
package app.settings;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public final class ShortcutHelper {
    public static ShortcutHelper instance;

    /**
     * The instance is created on first use and then reused.
     */
    public static ShortcutHelper getInstance() {
        if (instance != null) return instance;

        instance = new ShortcutHelper();
        return instance;
    }

    public void addDesktopShortcut(Context context) {
    	// Once the flag is set, the method returns without broadcasting again.
    	if(SPHelper.getInstance().getBoolean("HasAddShorCut", false))
    		return;
        Intent shortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME,
                context.getResources().getString(R.string.app_name));
        // Asks the launcher not to add a second copy if one already exists.
        shortcutIntent.putExtra("duplicate", false);
        ComponentName comp = new ComponentName(context.getPackageName(),
                "com.vellelor.iReader.ui.activity.WelcomeActivity");
        // The launch intent opens the welcome activity in a new task, or brings the existing task
        // forward, like a normal launcher tap.
        Intent launcherIntent = new Intent(Intent.ACTION_MAIN).setComponent(comp);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        launcherIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launcherIntent);
        Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(context,
                R.mipmap.icon);
        shortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
        context.sendBroadcast(shortcutIntent);
        // The flag is set right after sending, whether or not the launcher actually added the
        // shortcut.
        SPHelper.getInstance().setBoolean("HasAddShorCut", true);
    }

    /**
     * Finds the app's label, then counts favorites rows whose title equals it.
     */
    public boolean hasDesktopShortcut(Context context) {
        String title = null;
        try {
            final PackageManager pm = context.getPackageManager();
            title = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
        }

        // Only launchers that expose this launcher2 favorites provider can answer the query.
        final Uri CONTENT_URI = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        Cursor cursor = null;
        try {
            final ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(CONTENT_URI, null,
                    "title=?",
                    new String[] {
                        title
                    }, null);

            // At least one matching row means a shortcut exists; the cursor is closed in the
            // finally block on every path.
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }

        } finally {
        	Util.close(cursor);
        }
        return false;
    }

    /**
     * Callback that receives an Intent once it has been built.
     */
    public interface IntentCallback {
        void onIntentReady(Intent intent);
    }
}
