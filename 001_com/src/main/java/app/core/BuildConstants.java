/*
 * Compile-time build settings: release build type, version name and code, a network package name,
 * an empty string constant, and debug switched off.
 */
package app.core;

public final class BuildConstants {

    public static final String BUILD_TYPE = "release";

    public static final String VERSION_NAME = "1.0";
    public static final int VERSION_CODE = 1;

    public static final String NET_PACKAGE = "com.baidu.android.common.net";

    public static final String EMPTY = "";

    public static final boolean DEBUG = false;
}
