package app.core;

import com.torbedor.iReader.DB.SPHelperTemp;

/**
 * Which first-run guides to show: each guide key shows once, and only to the kind of user it is
 * for (1001 new install, 1002 upgraded or returning user), as marked when the shelf starts.
 */
public class GuideConfig {
    public static final int USER_NEW = 1001;
    public static final int USER_OLD = 1002;
    private static final String KEY_USER_TYPE = "guide_user_type";
    private static final String KEY_SHOWN_PREFIX = "guide_shown_";

    public static void markNewUser() {
        SPHelperTemp.getInstance().setInt(KEY_USER_TYPE, USER_NEW);
    }

    public static void markOldUser() {
        SPHelperTemp.getInstance().setInt(KEY_USER_TYPE, USER_OLD);
    }

    /** The shelf has started once and marked the user. */
    public static boolean isEnabled() {
        return SPHelperTemp.getInstance().getInt(KEY_USER_TYPE, 0) != 0;
    }

    /** True the first time the guide key is asked for by its kind of user; later calls give false. */
    public static boolean needShowGuide(String key, int userType) {
        if (SPHelperTemp.getInstance().getInt(KEY_USER_TYPE, 0) != userType) {
            return false;
        }
        if (SPHelperTemp.getInstance().getBoolean(KEY_SHOWN_PREFIX + key, false)) {
            return false;
        }
        SPHelperTemp.getInstance().setBoolean(KEY_SHOWN_PREFIX + key, true);
        return true;
    }

    public static boolean shouldShowGuide(String key, int userType) {
        return needShowGuide(key, userType);
    }
}
