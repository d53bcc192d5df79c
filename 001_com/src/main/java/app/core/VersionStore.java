package app.core;

import com.torbedor.iReader.DB.SPHelper;

/**
 * The app version a screen last recorded, by screen number (2: the first-run book choice).
 */
public class VersionStore {

    private static final String KEY_PREFIX = "recorded_version_";

    public static void save(int screen, String version) {
        SPHelper.getInstance().setString(KEY_PREFIX + screen, version);
    }
}
