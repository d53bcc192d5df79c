/*
 * Lazily created singleton that puts the app's launcher shortcut in place. init first asks the
 * launcher's favorites provider whether an entry titled with the app label exists. Only if none is
 * found does it send the install-shortcut broadcast. A stored preference flag, HasAddShorCut, also
 * stops addShortcut from sending the broadcast again after the first time.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.apm.applog.R;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public final class ShortcutManager {
    private static ShortcutManager instance = null;

    public interface IntentCallback {
        void onIntent(Intent intent);
    }

    /**
     * The instance is created on first call and reused after that; the constructor is private.
     */
    public static ShortcutManager getInstance() {
        if (instance == null) {
            instance = new ShortcutManager();
        }
        return instance;
    }

    private ShortcutManager() {
    }

    /** Puts the app's shortcut on the launcher once, when the launcher has none yet. */
    public void init(Context context) {
        try {
            if (!hasShortcut(context)) {
                addShortcut(context);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public boolean hasShortcut(Context context) {
        String appName = null;
        try {
            PackageManager pm = context.getPackageManager();
            // If the label lookup fails, appName stays null and is still passed as the selection
            // argument.
            appName = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA)).toString();
        } catch (Exception e) {
        }
        Uri uri = Uri.parse("content://com.android.launcher2.settings/favorites?notify=true");
        boolean hasShortCut = false;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, "title=?", new String[]{appName}, null);
            // A null cursor, as ContentResolver returns when no such provider exists, counts as no
            // shortcut.
            if (cursor != null && cursor.getCount() > 0) {
                hasShortCut = true;
            }
            return hasShortCut;
        } finally {
            // The cursor is closed on every exit from the query block, including when it throws.
            Util.close(cursor);
        }
    }

    public void addShortcut(Context context) {
        if (SPHelper.getInstance().getBoolean("HasAddShorCut", false)) {
            return;
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra("android.intent.extra.shortcut.NAME", context.getResources().getString(R.string.app_name));
        // Tells the launcher not to create a second copy if it already has this shortcut.
        shortcut.putExtra("duplicate", false);
        // The shortcut launches WelcomeActivity in this package as a main launcher entry.
        Intent shortcutIntent = new Intent("android.intent.action.MAIN").setComponent(new ComponentName(context.getPackageName(), "com.vellelor.iReader.ui.activity.WelcomeActivity"));
        shortcutIntent.addCategory("android.intent.category.LAUNCHER");
        shortcutIntent.addFlags(268435456);
        shortcutIntent.addFlags(2097152);
        shortcut.putExtra("android.intent.extra.shortcut.INTENT", shortcutIntent);
        shortcut.putExtra("android.intent.extra.shortcut.ICON_RESOURCE", Intent.ShortcutIconResource.fromContext(context, com.torbedor.read.edu.R.mipmap.icon));
        context.sendBroadcast(shortcut);
        // The flag is stored right after sending, whether or not the launcher acted on the
        // broadcast.
        SPHelper.getInstance().setBoolean("HasAddShorCut", true);
    }
}
