/*
 * Groups static badge-count entry points around setBadge, which takes a context and a count.
 * resetBadge routes through setBadge with zero, and six private helpers share the same
 * context-and-count signature.
 */
package app.core;

import android.content.Context;

public class AppBadge {
    public static final String BADGE_COUNT_KEY = "app_badge_count";

    /**
     * Passes zero to setBadge instead of keeping any badge state of its own.
     */
    public static void resetBadge(Context context) {
        setBadge(context, 0);
    }

    private static void applyBadgeViaBroadcast(Context context, int count) {
    }

    private static void applyBadgeViaContentProvider(Context context, int count) {
    }

    private static void applyBadgeViaNotification(Context context, int count) {
    }

    private static void applyBadgeViaLauncherIntent(Context context, int count) {
    }

    private static void applyBadgeViaSettings(Context context, int count) {
    }

    private static void applyBadgeViaReflection(Context context, int count) {
    }

    public static void setBadge(Context context, int count) {
    }
}
