/*
 * Compile-time build constants: package name, a false debug flag, release build type, empty
 * flavor, build code, version name, API level and commit id.
 */
package app.core;

public final class AppBuildInfo {
    /**
     * Holds the same value as PACKAGE_NAME but is marked deprecated.
     */
    @Deprecated
    public static final String PACKAGE_NAME_LEGACY = "com.bytedance.apm.common.utility";
    public static final String PACKAGE_NAME = "com.bytedance.apm.common.utility";
    public static final boolean DEBUG = false;
    public static final String BUILD_TYPE = "release";
    public static final String BUILD_FLAVOR = "";
    public static final int BUILD_CODE = 490;
    public static final String VERSION_NAME = "0.0.4";
    public static final int API_LEVEL = 29;
    public static final String COMMIT_ID = "8c38fef";
}
