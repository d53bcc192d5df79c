/*
 * Chooses storage directories for the app and reports free space and mount state. getSDCardDir
 * picks the app-specific external directory, the external storage root or internal storage,
 * depending on whether external storage is mounted and write permission is granted, and caches
 * paths in static fields. getSelfDir caches the app's external files directory, falling back to
 * internal storage. The free-space methods read StatFs and return bytes or whole megabytes, which
 * canDownloadApk and hasFreeSpace compare against thresholds, and hasSdcard caches the mount state
 * in sdcardState.
 */
package com.torbedor.iReader.tools;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;

import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;

import java.io.File;
import java.text.DecimalFormat;

public class SDCARD {


    /**
     * Threshold in megabytes, compared by hasFreeSpace with getStorageFreeSpace.
     */
    public static final int MIN_SDCARD_AVIABLE_MIN_FREESPACE = 10;
    private static String selfDirPath;

    public static long calcFreeCapacity(String checkPath) {
        if (checkPath == null) {
            return 0;
        }
        StatFs localStatFs = new StatFs(checkPath);
        // StatFs returns ints here, so the cast makes the product long before multiplying:
        // 4096-byte blocks times 1,000,000 available blocks is 4,096,000,000, which would overflow
        // int.
        return (long) localStatFs.getBlockSize() * localStatFs.getAvailableBlocks();
    }

    /**
     * 存储空间大于100M
     */
    public static final boolean canDownloadApk(double size) {
        // size is in megabytes, like getStorageFreeSpace: a 50 MB download needs at least 150 MB
        // free.
        if (getStorageFreeSpace() >= size + 100) {
            return true;
        }
        return false;

    }


    /**
     * 获取Android专属文件缓存
     * mnt/sdcard/Android/data/包名/files/***
     */
    public static File getAndroidFile(Context context) {
        // External app files directory, or the internal files directory when none is returned;
        // mkdirs creates it if it does not exist yet.
        File dir = context.getExternalFilesDir("");
        if (dir == null) {
            dir = context.getFilesDir();
        }
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Read Cache C Only
     */
    @SuppressLint("SdCardPath")
    public static String getCacheSDCardDir() {
        return getSDCardDir();
    }

    public static long getFastStorageFreeSpaceSize() {
        String path = getCacheSDCardDir();
        if (path.equals("")) {
            return 0;
        }
        try {
            StatFs sf = new StatFs(getCacheSDCardDir());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            return availCount * blockSize;
        } catch (Exception e) {
            // A StatFs failure returns the fixed value 11 instead of throwing, as it also does in
            // getStorageFreeSpace and getStorageFreeSpaceSize.
            return 11;
        }
    }


    /**
     * 获取sd卡文件夹路径
     */
    private static String sdcardDirPath = "";
    private static String androidFilesDirPath = "";

    @SuppressLint("SdCardPath")
    private static String getSDCardDir() {
        if (hasSdcard()) {
            // Without write permission the app-specific external directory is used, with its path
            // cached after the first lookup; with permission the external storage root is used.
            try {
                // 没有sd卡写权限时使用应用专属目录
                if (!PermissionUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    if (TextUtils.isEmpty(androidFilesDirPath)) {
                        androidFilesDirPath = SDCARD.getAndroidFile(IreaderApplication.getInstance()).getAbsolutePath();
                    }
                    return androidFilesDirPath + "/";
                }
                // sdcardDirPath is filled only while empty, so whichever branch wrote it first
                // keeps supplying the value on the permitted path.
                if (TextUtils.isEmpty(sdcardDirPath)) {
                    sdcardDirPath = Environment.getExternalStorageDirectory().toString();

                }
            } catch (Throwable h) {
                // Any failure while resolving the path falls back to a fixed app-specific path on
                // the sdcard.
                sdcardDirPath = "/mnt/sdcard/Android/data/com.torbedor.read.edu/files";
                LOG.e(h);
            }
        } else {
            // Storage not mounted: the internal files directory is recomputed and stored on each
            // such call.
            sdcardDirPath = APP.getAppContext().getFilesDir().getAbsolutePath();
        }
        // A trailing slash is added on every return path, so callers can append a file name
        // directly.
        return sdcardDirPath + "/";
    }

    private static String getSelfDir() {
        // Computed once and cached; if getExternalFilesDir returns null, getAbsolutePath throws
        // and the internal-directory fallback runs.
        if (selfDirPath == null) {
            try {
                // 优先使用应用外部专属目录
                selfDirPath = APP.getAppContext().getExternalFilesDir("").getAbsolutePath();
            } catch (Exception ignored) {
                // 获取失败时使用内部目录
                selfDirPath = APP.getAppContext().getFilesDir().getAbsolutePath();
            }
            LOG.eOnlyDebug("SDCARD", "sSelfDir=" + selfDirPath);
        }

        // The separator is appended on each call and is not part of the cached value.
        return selfDirPath + File.separator;
    }

    /**
     * Read System File C Only
     */

    public static String getStorageDir() {
        return getSelfDir();
    }

    /**
     * Whole megabytes free in the getStorageDir directory; the getSDCardDir path is only checked
     * for being empty.
     */
    public static int getStorageFreeSpace() {
        String path = getSDCardDir();
        if (path.equals("")) {
            return 0;
        }
        try {
            int count = 0;
            long freeSpace = 0;

            StatFs sf = new StatFs(getStorageDir());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            // Integer division truncates: 262,144 free blocks of 4096 bytes is 1,073,741,824
            // bytes, giving 1024; anything under 1 MB gives 0.
            freeSpace = availCount * blockSize / 1024 / 1024;
            count = (int) freeSpace;

            return count;
        } catch (Exception e) {
            return 11;
        }

    }

    /**
     * Same as getStorageFreeSpace but returns bytes.
     */
    public static long getStorageFreeSpaceSize() {
        String path = getSDCardDir();
        if (path.equals("")) {
            return 0;
        }
        try {
            StatFs sf = new StatFs(getStorageDir());
            long blockSize = sf.getBlockSize();
            long availCount = sf.getAvailableBlocks();
            return availCount * blockSize;
        } catch (Exception e) {
            return 11;
        }
    }

    /**
     * 检查存储卡剩余空间
     *
     * @return true 有空间 反则相反
     */
    public static boolean hasFreeSpace() {
        // Strictly more than 10 MB; exactly 10 counts as no free space.
        if (getStorageFreeSpace() > MIN_SDCARD_AVIABLE_MIN_FREESPACE) {
            return true;
        } else {
            return false;
        }
    }

    private static final String TAG = "SDCARD";

    public static boolean hasSdcard() {
        return hasSdcard(true);
    }

    /**
     * -1 means not yet checked, 1 mounted, 0 not mounted.
     */
    private static int sdcardState = -1;

    /**
     * 将字节数转换为可读的文件大小
     */
    public static String readableFileSize(long size) {
        // Zero and negative sizes both print "0 KB".
        if (size <= 0) {
            return "0 KB";
        }
        final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
        // Picks a decimal (base 1000) unit from the digit count: for 1,500,000, log10 is about
        // 6.18, divided by 3 gives 2.06, truncated to 2, so 1,500,000 / 1000^2 = 1.5 prints "1.5
        // MB"; sizes under 1000 stay in B.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1000));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1000, digitGroups)) + " " +
                units[digitGroups];
    }

    /**
     * 外置sdcard是否存在
     */
    public static boolean hasSdcard(boolean useCache) {
        try {
            // With the cache, the environment is queried only while sdcardState is -1; after that
            // the stored answer is returned without rechecking.
            if (useCache) {
                if (sdcardState > 0) {
                    return true;
                } else if (sdcardState == -1) {
                    if (Environment.getExternalStorageState().equals(
                            Environment.MEDIA_MOUNTED)) {
                        sdcardState = 1;
                        return true;
                    } else {
                        sdcardState = 0;
                        return false;
                    }
                }
                return false;
            } else {
                // Bypasses the cache but also refreshes it for later cached calls.
                if (Environment.getExternalStorageState().equals(
                        Environment.MEDIA_MOUNTED)) {
                    sdcardState = 1;
                    return true;
                } else {
                    sdcardState = 0;
                    return false;
                }
            }

        } catch (Throwable e) {
            // A Throwable leaves sdcardState unchanged and reports no sdcard.
            LOG.e(e);
        }
        return false;

    }
}
