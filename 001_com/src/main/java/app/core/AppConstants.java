package app.core;

/**
 * 平台无关的应用信息常量。
 */
public final class AppConstants {

    /**
     * 应用包名
     */
    public static final String PACKAGE_NAME = "com.seldato.aacplayer";

    /**
     * 应用版本名称
     */
    public static final String VERSION_NAME = "1.0";

    /**
     * 应用版本号
     */
    public static final int VERSION_CODE = 1;

    /**
     * 三方渠道标识
     */
    public static final String BUILD_FLAVOR = "";

    /**
     * release版 调试版
     */
    public static final String BUILD_TYPE = "release";

    /**
     * 是否是调试环境
     */
    public static final boolean DEBUG = false;

    /**
     * 应用包名(old)
     */
    @Deprecated()
    public static final String PACKAGE_NAME_OLD = "com.seldato.aacplayer";
}
