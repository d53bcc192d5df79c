// Stand-in for the log SDK whose init the start calls.
package app.core;

/** Stand-in for the log SDK whose init the start calls: it keeps the user, log folder and version it is given. */
public class AppInfo2 {
    public static String userId;
    public static String logDir;
    public static String version;

    public static void init(String uid, String dir, String appVersion) {
        userId = uid;
        logDir = dir;
        version = appVersion;
    }
}
