/*
 * Static switches: setters store the enabled and debug flags, and isEnabled returns true only when
 * the stored flag is set and a further library check passes.
 */
package app.core;

public class InsightFlags {
    private static boolean started;
    private static boolean enabled = true;
    private static boolean debug;

    public static void setEnabled(boolean isEnabled) {
        enabled = isEnabled;
    }


    public static boolean isEnabled() {
        return enabled && com.apm.insight.runtime.b.search().b();
    }

    public static void setDebug(boolean isDebug) {
        debug = isDebug;
    }
}
