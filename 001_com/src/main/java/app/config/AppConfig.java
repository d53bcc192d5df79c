/*
 * Holds build and identity settings as compile-time constants: app name, package, channel, version
 * code and name, build and release codes, numeric ids, debug, beta, test and offline flags, and
 * ten LAYOUT_ doubles. Because every field is static final with a constant value, Java copies the
 * values into the classes that use them when those classes compile. A changed value only takes
 * effect after those classes are recompiled too.
 */
package app.config;

public final class AppConfig {
    // 默认缩放比例
    public static final double DEFAULT_SCALE = 8;
    // debug
    public static final boolean IS_DEBUG = false;
    // 包名
    public static final String PACKAGE_NAME = "com.torbedor.read.edu";
    // 渠道值
    public static final String BUILD_CHANNEL = "publish";
    // 版本号
    public static final int VERSION_CODE = 14090553;
    // 应用程序版本名称
    public static final String VERSION_NAME = "4.9.5";
    public static final int PLATFORM_ID = 3;
    public static final int PRODUCT_ID = 2;
    // 编译日期码
    public static final String BUILD_DATE_CODE = "17050203";
    // 释放日期码
    public static final String RELEASE_CODE = "17220003";
    // 发布beta版本
    public static final boolean IS_BETA = false;
    // 测试包
    public static final boolean IS_TEST = false;
    // 项目标识码
    public static final String PROJECT_CODE = "117001";
    // 应用名称
    public static final String APP_NAME = "iReaderEdu";
    // 是否离线版
    public static final boolean IS_OFFLINE = false;
    public static final String EXTRA_TAG = "";
    // 打包机器定制的版本号
    public static final int BUILD_NUMBER = 752;

    /**
     * The ten LAYOUT_ values are doubles written as whole numbers, such as 31 for 31.0, and this
     * class gives no other meaning for them.
     */
    public static final double LAYOUT_Q = 31;
    public static final double LAYOUT_R = 65;
    public static final double LAYOUT_S = 24;
    public static final double LAYOUT_T = 32;
    public static final double LAYOUT_U = 26;
    public static final double LAYOUT_V = 22;
    public static final double LAYOUT_W = 9;
    public static final double LAYOUT_X = 53;
    public static final double LAYOUT_Y = 35;
    public static final double LAYOUT_Z = 21;
}
