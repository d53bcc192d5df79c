/*
 * Compile-time build constants: an empty version name, release build type, the SDK jar file name,
 * an identifier package name, debug off and version code 13.
 */
package app.core;

public final class VivoIdSdkBuildInfo {
    public static final String VERSION_NAME = "";
    public static final String BUILD_TYPE = "release";
    public static final String SDK_FILE_NAME = "1.0.0.12.jar";// 当前SDK版本号
    public static final String VIVO_IDENTIFIER_PACKAGE = "com.vivo.identifier";
    public static final boolean DEBUG = false;
    public static final int VERSION_CODE = 13;
}
