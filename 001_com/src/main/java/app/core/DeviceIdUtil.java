package app.core;

import android.content.Context;

/**
 * 设备 ID 工具类
 *
 * @deprecated 已废弃
 */
@Deprecated
public class DeviceIdUtil
{
    /**
     * 日志标签
     */
    private static final String TAG = "d9";

    /**
     * 是否打印 Debug 日志
     */
    private static final boolean DEBUG = false;

    /**
     * 获取设备 ID
     *
     * @param context 上下文
     * @return 设备 ID
     * @deprecated 已废弃
     */
    @Deprecated
    public static String getDeviceId(Context context) {
        // Delegates entirely to the library call, and this class adds no caching or checks.
        return com.baidu.android.common.util.search.s(context);
    }
}
