/*
 * Compile-time constants for the build version, build type and debug flag, plus a shared empty
 * string and a package-name string.
 */
package app.core;

// 构建配置常量
public final class PinyinBuildConstants {

    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "1.0";
    public static final String BUILD_TYPE = "release";
    public static final boolean IS_DEBUG = false;

    public static final String EMPTY = "";
    public static final String PINYIN_PACKAGE = "com.baidu.android.common.pinyin";
}
