/*
 * Reports the free bytes on the partition holding a path, returning 0 for a null path and
 * multiplying as long to avoid int overflow.
 */
package app.core;

import android.os.StatFs;

public class StorageUtil {
    /**
     * 获取指定路径所在分区的可用字节数
     */
    public static long getAvailableBytes(String path) {
        if (path == null) return 0;
        StatFs statFs = new StatFs(path);
        return (long) statFs.getBlockSize() * (long) statFs.getAvailableBlocks();
    }

}
