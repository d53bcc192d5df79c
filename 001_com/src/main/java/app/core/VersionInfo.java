/*
 * Exposes a fixed version string through a static getter.
 */
package app.core;

public class VersionInfo {

    private static final String VERSION = "2.7.1";

    public static String getVersion() {
        return VERSION;
    }

    public VersionInfo() {
    }
}
