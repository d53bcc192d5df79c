/*
 * Resolves two app-specific external directories when the class loads and caches them in static
 * fields: a cache base ending in ".ad" and a downloads base ending in ".zyad", each created if
 * missing. Each lookup asks the Context first. When that yields null or throws, it builds the
 * Android/data/<package> path by hand from getSDCardDir. The public getters derive subfolders or
 * file paths from these two bases and return null when the needed base is absent or not on disk. A
 * memoized mount state lets repeated readiness checks skip the environment query.
 */
package app.core;

import android.content.Context;
import android.os.Environment;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;

import java.io.File;

public class AdStorage {

    private static File cacheDir;
    private static File filesDir;

    static {
        // Runs on first use of the class, so APP.getAppContext must already return the application
        // context by then.
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        if (filesDir == null) {
            filesDir = getFilesDir();
        }
    }

    /**
     * Fills only fields that are still null; a field already set is not recomputed, even if its
     * directory was removed since.
     */
    public static void initDirs() {
        if (cacheDir == null) {
            cacheDir = getCacheDir();
        }
        if (filesDir == null) {
            filesDir = getFilesDir();
        }
    }

    private final static int STORAGE_STATE_AVAILABLE = 1;
    private final static int STORAGE_STATE_UNAVAILABLE = 0;
    private final static int STORAGE_STATE_UNSET = -1;
    /**
     * Memo for updateStorageState: UNSET until the first check, then 1 or 0.
     */
    private static int storageState = STORAGE_STATE_UNSET;

    /**
     * With reCheck false the environment is always queried and the memo overwritten. With reCheck
     * true a set memo answers alone: once it holds 0, later true calls return false without asking
     * again until a false call refreshes it. Only UNSET triggers a query.
     */
    public static boolean updateStorageState(boolean reCheck) {
        if (!reCheck) {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                storageState = STORAGE_STATE_AVAILABLE;
                return true;
            }
            storageState = STORAGE_STATE_UNAVAILABLE;
        } else {
            if (storageState > 0) {
                return true;
            } else if (storageState == STORAGE_STATE_UNSET) {
                if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                    storageState = STORAGE_STATE_AVAILABLE;
                    return true;
                }
                storageState = STORAGE_STATE_UNAVAILABLE;
            }
        }
        return false;
    }

    /**
     * @return 外部存储卡是否可用
     */
    public static boolean isExternalStorageReady() {
        return updateStorageState(true);
    }

    private static String getSDCardDir() {
        boolean hasSDCard = isExternalStorageReady();
        String sdCardDir = "";
        if (hasSDCard) {
            sdCardDir = Environment.getExternalStorageDirectory().toString();
        }
        // When storage is not ready the result is just "/", so the fallback paths start at the
        // root, e.g. "/Android/data/<package>/cache/".
        sdCardDir = sdCardDir + "/";
        return sdCardDir;
    }

    private final static String ROOT_FOLDER = ".zyad";
    private static final String HISTORY_FILE = "history.db";

    private static File getCacheDir() {
        Context context = APP.getAppContext();
        File cacheDir = null;
        try {
            // getExternalCacheDir()方法
            // 返回文件系统上应用程序专用于存储其应用程序的缓存文件的位置，这项内容已经缓存到了sd卡。
            // 如果外部存储器是不可用的，则此方法的调用结果可能是NULL
            cacheDir = context.getExternalCacheDir();
        } catch (Throwable e) {
        }
        if (cacheDir == null) {
            String externalDir = getSDCardDir();
            cacheDir = new File(externalDir + "Android/data/" + context.getPackageName() + "/" + "cache" + "/");
        }
        // The returned directory is the ".ad" child, not the cache directory itself.
        File adSdCardData = new File(cacheDir, ".ad");
        if (!adSdCardData.exists()) {
            adSdCardData.mkdirs();
        }
        return adSdCardData;
    }

    /**
     * @return 返回.zyad目录，该目录在此方法中被建立
     */
    private static File getFilesDir() {
        Context context = APP.getAppContext();
        File filesDir = null;
        try {
            filesDir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } catch (Throwable e) {
            LOG.e(e);
        }
        if (filesDir == null) {
            String externalDir = getSDCardDir();
            filesDir = new File(externalDir + "Android/data/" + context.getPackageName() + "/" + "files/" + Environment.DIRECTORY_DOWNLOADS + "/");
        }
        File adSdCardData = new File(filesDir, ROOT_FOLDER);
        if (!adSdCardData.exists()) {
            adSdCardData.mkdirs();
        }
        return adSdCardData;
    }

    /**
     * Creates ".r" under the downloads base on demand; getAdResFileString does the same and
     * returns the absolute path instead.
     */
    public static File getAdResDir() {
        if (filesDir == null || !(filesDir.exists())) {
            return null;
        }
        File adSdCardRes = new File(filesDir, ".r");
        if (!adSdCardRes.exists()) {
            adSdCardRes.mkdirs();
        }
        return adSdCardRes;
    }

    public static String getAdResFileString() {
        if (filesDir == null || !(filesDir.exists())) {
            return null;
        }
        File adSdCardRes = new File(filesDir, ".r");
        if (!adSdCardRes.exists()) {
            adSdCardRes.mkdirs();
        }
        return adSdCardRes.getAbsolutePath();
    }

    /**
     * Uses the cache base, not the downloads base, and creates ".v" on demand.
     */
    public static File getAdVideoDir() {
        if (cacheDir == null || !(cacheDir.exists())) {
            return null;
        }
        File adSdCardLib = new File(cacheDir, ".v");
        if (!adSdCardLib.exists()) {
            adSdCardLib.mkdirs();
        }
        return adSdCardLib;
    }

    /**
     * The name is Md5Util.md5HexOfString(id) with "_info" appended. When the video directory is null,
     * the File is the bare relative name.
     */
    public static File getAdInfoFile(String id) {
        String name = Md5Util.md5HexOfString(id);
        File dir = getAdVideoDir();
        String fileName = name + "_info";
        return new File(dir, fileName);
    }

    /**
     * Only builds the path; the history file itself is not created here.
     */
    public static String getAdShowHistoryFileString() {
        if (filesDir == null || !(filesDir.exists())) {
            return null;
        }
        File file = new File(filesDir, HISTORY_FILE);
        return file.getAbsolutePath();
    }

    public static String getAdRootFileString() {
        if (filesDir == null || !(filesDir.exists())) {
            return null;
        }
        return filesDir.getAbsolutePath();
    }
}
