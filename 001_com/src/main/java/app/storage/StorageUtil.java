/*
 * Reports the bytes available at a path as block size times available blocks in long arithmetic,
 * or 0 for a null path.
 */
package app.storage;

import android.os.StatFs;

public class StorageUtil {

    public static long getAvailableBytes(String dir) {
        if (dir == null) {
            return 0;
        }
        StatFs stat = new StatFs(dir);
        long blockSize = stat.getBlockSize();
        long availableBlocks = stat.getAvailableBlocks();
        return blockSize * availableBlocks;
    }
}
