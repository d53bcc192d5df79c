/*
 * Fixed build constants: release build type, version code 1 named "1.0", debug off, empty flavor
 * and one identifier string.
 */
package app.core;

/**
 * 编译相关的信息，如版本号、构建渠道等。
 */
public final class MiuiIdSdkBuildInfo {

    public static final String BUILD_TYPE = "release";

    public static final String EMPTY_FLAVOR = "";

    public static final int VERSION_CODE = 1;

    public static final String VERSION_NAME = "1.0";

    public static final boolean DEBUG = false;

    public static final String MIUI_DEVICE_ID = "com.miui.deviceid";

}
