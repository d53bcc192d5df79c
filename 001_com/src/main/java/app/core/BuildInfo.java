/*
 * Build constants held as static finals; the primitive and string ones are inlined into callers at
 * compile time, so changing one means recompiling those callers.
 */
package app.core;

public final class BuildInfo {
    public static final boolean DEBUG = false;
    public static final String EMPTY = "";
    public static final String VERSION_NAME = "1.0";
    public static final String PACKAGE_NAME = "com.torbedor.net";
    public static final int VERSION_CODE = 1;
    public static final String BUILD_TYPE = "release";
}
