/*
 * Static helpers that locate, unpack, delete and load plugin files, plus a few small window and
 * activity helpers. The plugin name picks the layout: names that start with the web or hotfix
 * prefix live under the inside plugin directory, and all others under the plugin base directory,
 * with their zips taken from the download path. A per-plugin "pathinfo" file holds the name of the
 * subdirectory of the current unpacked version. getAPKPath and getLibFileInside join that name
 * with the plugin directory and a CPU-specific lib folder. The CPU type is detected once and
 * cached in a static field, and a static map records booklist ids in memory only.
 */
package com.torbedor.iReader.plugin;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.SystemBarUtil;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.read.edu.R;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import slide.Slide;
import slide.PluginItem;
import app.core.PluginPaths;
import app.core.SlideConfigManager;

public class PluginUtil {
    public static final String BOOKDETAIL_MAIN_CLASS = "com.torbedor.iReader.bookDetail.ui.fragment.BookDetailFragment";
    public static final String COMMON_PLUGIN_MAIN_CLASS = "com.torbedor.common.plugin.CommonPlugin";

    public static final int CPU_AMR = 1;
    public static final int CPU_MIPS = 3;
    public static final int CPU_V8A = 4;
    public static final int CPU_X86 = 2;
    public static final String CRASH_TIME = "hotfix_crash_time";

    /**
     * Not final, but EXP_MANIFEST reads it once during class initialisation, so changing it later
     * does not change that path.
     */
    public static int DB_VERSION = 1;
    public static final String DOWNLOAD_DB_NAME = "ireader_download";
    public static final String EXP_BOOKDETAIL = "pluginwebdiff_k12bookdetail";
    public static final String EXP_BOOKSHELFCARD = "pluginwebdiff_k12bookshelfcard";
    public static final String EXP_BOOKSTORE = "pluginwebdiff_k12bookstore";
    public static final String EXP_BOOKSTORE2 = "pluginwebdiff_k12bookstore2";
    public static final String EXP_BOOKSTORE3 = "pluginwebdiff_k12bookstore3";
    public static final String EXP_CIRCLEDETAIL = "pluginwebdiff_k12group";
    public static final String EXP_CLASS = "hotfix_class";
    public static final String EXP_COMMON = "pluginwebdiff_k12common";
    public static final String EXP_CONFIG = "pluginwebdiff_k12config";
    public static final String EXP_DEFAULT_FILENAME = "ireader_default_path";
    public static final String EXP_DICT = "plugin_dict2";
    public static final String EXP_DICT_SP_KEY_VER = "plugin_dict2_version";
    public static final String EXP_DOOLDE = "pluginwebdiff_k12spare2";
    public static final String EXP_EVALUATE = "pluginwebdiff_k12evaluate";
    public static final String EXP_GROUP = "pluginwebdiff_k12group";
    public static final String EXP_MANIFEST;
    public static final String EXP_MINE = "pluginwebdiff_k12mine";
    public static final String EXP_MORE_FILENAME = "ireader_more_path";
    public static final String EXP_OFFICE = "plugin_office";
    public static final int EXP_OTHER = 4;
    public static final String EXP_PDF = "plugin_pdf";
    public static final String EXP_PDF_NEW = "pluginwebdiff_k12pdf";
    public static final String EXP_PLUG_HOT_FIX_PREFIX = "hotfix";
    public static final String EXP_PLUG_WEB_DIFF_PREFIX = "pluginwebdiff";
    public static final String EXP_PLUG_WEB_PREFIX = "pluginweb";
    public static final String EXP_SEARCH = "pluginweb_k12search";
    public static final String EXP_TTS = "plugin_tts";
    public static final int EXP_TYPE_COMP = 3;
    public static final int EXP_TYPE_FONT = 1;
    public static final int EXP_TYPE_SKIN = 2;
    public static final String EXP_VIDEO_LESSON = "pluginwebdiff_k12spare1";
    public static final String PDF_MAIN_CLASS = "com.torbedor.iReader.PDF2.ui.ActivityPDF2";
    public static final String PLUGINWEB_APK_SUFF = ".apk";
    public static final String PLUGINWEB_MAINIFEST_FILE = "assets/plugin.meta";
    public static final String PLUGIN_APK_SUFF = ".jar";
    public static final String PLUGIN_BOOKSTORE_CONFIG = "BookstoreConfig";
    public static final String PLUGIN_BOOKSTORE_CONFIG_FILE = "assets/BookstoreConfig.txt";
    public static final int PLUGIN_DICT = 3;
    public static final String PLUGIN_LIB_PATH = "pathinfo";
    public static final String PLUGIN_MAINIFEST_FILE = "plugin.meta";
    public static final int PLUGIN_OFFICE = 4;
    public static final int PLUGIN_PDF = 1;
    public static final String PLUGIN_SUFF = ".i";
    public static final int PLUGIN_TTS = 2;
    public static final int PLUGIN_WEB = 5;
    /**
     * Held in memory only, so every id reads as not added again after the process restarts.
     */
    public static Map<String, Boolean> booklistAddedMap = new HashMap<>();
    /** Cached CPU architecture, -1 until detected. */
    public static int cpuArchitecture = -1;

    static {
        // With DB_VERSION 1 the path is the backup dir followed by "ireader_download1.db".
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append(PATH.getBackupDir());
        stringBuilder.append("ireader_download");
        stringBuilder.append(DB_VERSION);
        stringBuilder.append(".db");
        EXP_MANIFEST = stringBuilder.toString();
    }

    public static void activityBottomIn(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.options_panel_enter, R.anim.options_panel_out);
    }

    public static void activityLeftInLeftOut(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void activityRightInRightOut(Activity activity) {
        Util.overridePendingTransition(activity, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Checks only the first entry of SUPPORTED_ABIS, which is the preferred ABI. It needs API 21
     * or later and gives false on older devices or if anything throws.
     */
    private static boolean isArm64Cpu() {
        boolean isArm64 = false;

        try {
            if (Build.VERSION.SDK_INT >= 21) {
                String[] supportedABIs = Build.SUPPORTED_ABIS;
                if (supportedABIs != null && supportedABIs.length > 0) {
                    String abi = supportedABIs[0];
                    if (abi != null && "arm64-v8a".equals(abi)) {
                        isArm64 = true;
                    }
                }
            }
        } catch (Throwable e) {
        }
        return isArm64;
    }

    public static void closeNavigationBar(Activity activity) {
        // The immersive path applies only when the device supports it and the reading config
        // enables it. Otherwise a device with a navigation bar just gets the low-profile flag,
        // which dims the bar instead of hiding it.
        if (DeviceInfor.isCanImmersive(activity.getApplicationContext()) && ConfigMgr.getInstance().getReadConfig().mEnableShowImmersive) {
            SystemBarUtil.setNavVisibility(false, activity);
        } else if (DeviceInfor.hasNavigationBar(activity.getApplicationContext())) {
            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    public static void createDir(String path) {
        FILE.createDir(path);
    }

    public static void deleteDirectory(File dir) {
        // A plain file or a missing path is ignored, not deleted.
        if (!dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        // listFiles can return null, for example on an I/O error, so that case is handled as an
        // empty directory.
        for (File file : files != null ? files : new File[0]) {
            if (file.isDirectory()) {
                deleteDirectory(file);
            } else {
                deleteFile(file);
            }
        }
        // Children are removed first because File.delete only removes empty directories.
        deleteFile(dir);
    }

    public static void deleteFile(File file) {
        // The file is moved to its own path with the current millis appended, such as "a.jar"
        // becoming "a.jar1700000000000", and is deleted under that name. The delete targets the
        // new name, so it removes the file only when the rename worked.
        File renamedFile = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(renamedFile);
        renamedFile.delete();
    }

    /**
     * Deletes only regular files directly inside the directory. Subdirectories and their contents
     * stay.
     */
    public static void deleteFilesInDirectory(String dirPath) {
        File[] files = new File(dirPath).listFiles();
        for (File file : files != null ? files : new File[0]) {
            if (file.isFile()) {
                deleteFile(file);
            }
        }
    }

    public static String getAPKPath(String pluginName) {
        return getAPKPath(pluginName, getPathInfo(pluginName));
    }

    public static int getCpuArchitecture() {
        // Any value other than -1 is returned straight from the cache. A run that ends at -1
        // leaves nothing cached, so the next call reads /proc/cpuinfo again.
        if (cpuArchitecture != -1) {
            return cpuArchitecture;
        }
        try {
            InputStream stream = new FileInputStream("/proc/cpuinfo");

            InputStreamReader reader = new InputStreamReader(stream);
            BufferedReader bufferedReader = new BufferedReader(reader);
            try {
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null)
                        break;
                    String[] arrayStr = line.split(":");
                    // Only "key: value" lines count. A line with no colon, or with more than one,
                    // is skipped.
                    if (arrayStr.length != 2)
                        continue;
                    String key = arrayStr[0].trim();
                    String value = arrayStr[1].trim();
                    // The loop keeps reading after a match, so a later matching line overwrites an
                    // earlier one. For example, an "ARM" processor line followed by an "aarch64"
                    // one ends as CPU_V8A.
                    if (key.compareTo("Processor") == 0 && value.contains("ARM"))
                        cpuArchitecture = CPU_AMR;
                    if (key.compareToIgnoreCase("model name") == 0 && value.contains("Intel"))
                        cpuArchitecture = CPU_AMR;
                    if (key.compareToIgnoreCase("Processor") == 0 && value.contains("MIPS"))
                        cpuArchitecture = CPU_AMR;
                    if (key.compareToIgnoreCase("Processor") == 0 && value.contains("aarch64"))
                        cpuArchitecture = CPU_V8A;
                }
            } finally {
                bufferedReader.close();
                reader.close();
                stream.close();
            }

        } catch (Exception e) {
            LOG.E("log", e.getMessage());
            // Returns CPU_AMR without storing it, so a failed read is tried again on the next
            // call.
            return CPU_AMR;
        }
        // When no cpuinfo line matched, the primary ABI from Build decides. If that also fails, -1
        // is returned, and getLibFile maps -1 to the default armeabi folder.
        if (cpuArchitecture == -1 && isArm64Cpu()) {
            cpuArchitecture = CPU_V8A;
        }
        return cpuArchitecture;
    }

    @SuppressLint("SdCardPath")
    public static String getCrashTimeFilePath(Context context) {
        try {
            // getExternalCacheDir returns null when external storage is unavailable. The resulting
            // exception is caught, and a fixed path under the package's external data directory is
            // used instead.
            return context.getExternalCacheDir().getAbsolutePath() + File.separator + CRASH_TIME;
        } catch (Throwable e) {
            return "/sdcard/Android/data/" + context.getPackageName() + "/cache/" + CRASH_TIME;
        }
    }

    public static String getDexCacheFilePath(String pluginName, String dexName) {
        // For example, ("plugin_pdf", "classes") gives the dex cache parent followed by
        // "plugin_pdf/classes.dex".
        return getDexCacheParentDirectPath(pluginName) + dexName + ".dex";
    }

    public static String getDexCacheParentDirectPath(String pluginName) {

        String realPath;
        // An empty or null name gives the shared dex cache root. Any other name gets its own
        // subdirectory, which is created if missing, so callers can write into it straight away.
        if (TextUtils.isEmpty(pluginName)) {
            realPath = PATH.getDexCacheParentDirectPath();
        } else {
            realPath = PATH.getDexCacheParentDirectPath() + pluginName + "/";
        }
        if (!FILE.isDirExist(realPath)) {
            FILE.createDirWithFile(realPath);
        }
        return realPath;
    }

    public static String getDiffZipPath(String pluginName) {
        // The diff archive sits beside the full zip, with ".diff" added to the full zip path.
        return getZipPath(pluginName) + ".diff";
    }

    public static String getFinalSoName(String pluginName, String libName) {
        return PluginPaths.getFinalSoName(pluginName, libName);
    }

    public static String getInsidePlugDir(String pluginName) {
        return PATH.getInsidePluginPath() + pluginName + "/";
    }

    public static String getLibFileInside(String pluginName) {
        // Reads the pathinfo file first. If the file is absent, the version segment of the path
        // becomes the text "null".
        return getLibFileInside(pluginName, getPathInfo(pluginName));
    }

    public static String getOldVersionZipPath(String pluginName) {
        return PATH.getPluginBaseDir() + pluginName + PLUGIN_SUFF;
    }

    public static String getPathInfo(String pluginName) {
        String pathInfo = null;
        // The file sits directly in the plugin directory that getPlugDir chooses by name prefix.
        String pathInfoFile = getPlugDir(pluginName) + "pathinfo";
        BufferedInputStream bufferedInputStream = null;
        ByteArrayOutputStream byteArrayOutputStream = null;
        try {
            if (FILE.isExist(pathInfoFile)) {
                bufferedInputStream = new BufferedInputStream(new FileInputStream(pathInfoFile));
                byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                while (true) {
                    int read = bufferedInputStream.read(buffer, 0, 4096);
                    if (read <= -1) {
                        break;
                    }
                    byteArrayOutputStream.write(buffer, 0, read);
                }
                // The whole file is decoded as UTF-8 and returned unchanged, with no trimming, so
                // any trailing newline becomes part of the path segment.
                pathInfo = new String(byteArrayOutputStream.toByteArray(), "UTF-8");
                byteArrayOutputStream.close();
            }
        } catch (Exception e) {
            // an unreadable path info file is treated as missing
        } finally {
            FILE.close(bufferedInputStream);
            FILE.close(byteArrayOutputStream);
        }
        return pathInfo;
    }

    public static String getPlugDir(String pluginName) {
        // Every diff plugin name also starts with the "pluginweb" prefix, so all of them resolve
        // to the inside plugin directory.
        return (!isWebPlugin(pluginName) && !isHotFix(pluginName)) ? PATH.getPluginBaseDir() + pluginName + "/" : getInsidePlugDir(pluginName);
    }

    public static double getPluginNewestVersion(String pluginName) {
        double d = 0.0d;
        if (TextUtils.isEmpty(pluginName)) {
            return 0.0d;
        }
        // Versions come from the plugin list held by SlideConfigManager. A null or empty list
        // gives 0.
        Slide pluginList = SlideConfigManager.getInstance().getPluginList();
        if (pluginList == null || pluginList.isPluginsEmpty()) {
            return 0.0d;
        }
        Iterator<PluginItem> it = pluginList.plugins.iterator();
        while (it.hasNext()) {
            PluginItem next = it.next();
            // The first case-insensitive name match wins. If its version does not parse, the
            // result is 0 even when a later entry has the same name.
            if (next != null && pluginName.equalsIgnoreCase(next.name)) {
                try {
                    return Double.parseDouble(next.version);
                } catch (NumberFormatException e) {
                    return 0.0d;
                }
            }
        }
        return d;
    }

    public static Resources getPluginResource(int resId) {
        try {
            String pluginName = getPluginNameByResId(resId);
            if (!TextUtils.isEmpty(pluginName)) {
                // Builds a separate AssetManager through reflection and adds the plugin APK as its
                // asset path. The returned Resources share the application's display metrics and
                // configuration, so density and locale match the host.
                AssetManager assetManager = (AssetManager) AssetManager.class.newInstance();
                // The version segment comes from the diff plugin currently loaded by
                // PluginManager. If that is empty, getAPKPath falls back to the pathinfo file.
                AssetManager.class.getMethod("addAssetPath", String.class).invoke(assetManager, getAPKPath(pluginName, PluginManager.getLoadedDiffPluginPathinfo(pluginName)));
                Resources resources = IreaderApplication.getInstance().getResources();
                return new Resources(assetManager, resources.getDisplayMetrics(), resources.getConfiguration());
            }
        } catch (Exception e) {
            LOG.E("log", e.getMessage());
        }
        // Null means the resource id belongs to no known plugin, or building the Resources failed.
        return null;
    }

    public static String getZipPath(String pluginName) {
        // Web and hotfix zips sit inside their own plugin directory under the plugin's name. Other
        // plugins use the download location that FileDownloadConfig computes.
        return (!isWebPlugin(pluginName) && !isHotFix(pluginName)) ? FileDownloadConfig.getDownloadFullPath(pluginName) : getPlugDir(pluginName) + pluginName;
    }

    public static boolean isAutoUpdatePlugin(String pluginName) {
        return EXP_BOOKSTORE.equals(pluginName);
    }

    public static boolean isBooklistAdded(String id) {
        // An unknown id gives false without calling get, so a missing key never unboxes null.
        return booklistAddedMap.containsKey(id) && booklistAddedMap.get(id).booleanValue();
    }

    public static boolean isHotFix(String pluginName) {
        // Null or empty names are never hotfixes. Otherwise only the prefix is checked, and case
        // matters.
        return (TextUtils.isEmpty(pluginName) || !pluginName.startsWith(EXP_PLUG_HOT_FIX_PREFIX)) ? false : true;
    }

    public static boolean isWebPlugin(String pluginName) {
        return (TextUtils.isEmpty(pluginName) || !pluginName.startsWith(EXP_PLUG_WEB_PREFIX)) ? false : true;
    }

    private static void mkdir(String path) {

        try {
            // Runs the external mkdir command and does not wait for it to finish. Only a failure
            // to start the command is turned into a RuntimeException.
            Runtime.getRuntime().exec(new String[]{"mkdir", path});
        } catch (Throwable e) {
            throw new RuntimeException(e);
        }
    }

    public static void setBookDetailWindowAnim(Window window) {
        window.setWindowAnimations(R.style.Animation_menuMore);
    }

    public static void setBooklistAdded(String id) {
        booklistAddedMap.put(id, true);
    }

    public static void setBottomInWindowAnim(Window window) {
        window.setWindowAnimations(R.style.Animation_bottomIn);
    }

    public static boolean shouldSkipAutoDownloadPlugin(String pluginName) {
        if (TextUtils.isEmpty(pluginName)) {
            return false;
        }
        // Comparison ignores case, so "Plugin_Office" is also skipped.
        return (EXP_PDF_NEW.equalsIgnoreCase(pluginName) || EXP_OFFICE.equalsIgnoreCase(pluginName)) ? true : false;
    }

    public static boolean unZipPlugin(String pluginName, String pathInfo) {
        // Extracts the zip at getZipPath into getPlugDir. The pathInfo value is passed on to Zip
        // for placing the versioned content.
        return new Zip().unzipForPlugin(pluginName, pathInfo, getZipPath(pluginName), getPlugDir(pluginName), true);
    }

    public static boolean writePathInfo(String pluginName, String pathInfo) {
        String pathInfoFile = getPlugDir(pluginName) + "pathinfo";

        File file = new File(pathInfoFile);
        FileOutputStream fileOutputStream = null;
        boolean success;
        try {
            // FileOutputStream truncates an existing file, so the new pathinfo fully replaces the
            // old one.
            if (!file.exists()) {
                file.createNewFile();
            }
            fileOutputStream = new FileOutputStream(file);
            // The bytes use the platform default charset.
            fileOutputStream.write(pathInfo.getBytes());
            success = true;
        } catch (Exception e) {
            success = false;
            LOG.e(e);
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    LOG.e(e);
                }
            }
        }
        return success;
    }

    public static String getAPKPath(String pluginName, String pathInfo) {
        // An empty pathInfo is filled in from the pathinfo file on disk.
        if (TextUtils.isEmpty(pathInfo)) {
            pathInfo = getPathInfo(pluginName);
        }
        // For "plugin_pdf" with pathInfo "v2" the result is the base dir followed by
        // "plugin_pdf/v2.jar". For "pluginwebdiff_k12mine" it is the inside dir followed by
        // "pluginwebdiff_k12mine/v2.apk".
        return (!isWebPlugin(pluginName) && !isHotFix(pluginName)) ? getPlugDir(pluginName) + pathInfo + ".jar" : getPlugDir(pluginName) + pathInfo + PLUGINWEB_APK_SUFF;
    }

    public static String getLibFileInside(String pluginName, String pathInfo) {
        // Always rooted in the inside plugin path, whatever the plugin type. For example,
        // ("plugin_tts", "v1") on an arm64 device ends in "plugin_tts/v1/lib/arm64-v8a".
        return PATH.getInsidePluginPath() + pluginName + "/" + pathInfo + "/" + getLibFile(getCpuArchitecture());
    }

    /**
     * Any code without its own branch, including -1 for an unknown CPU, falls through to the
     * armeabi folder.
     */
    public static String getLibFile(int cpuType) {
        if (cpuType == 1) {
            return "lib/armeabi";
        } else if (cpuType == CPU_X86) {
            return "lib/x86/";
        } else if (cpuType == CPU_MIPS) {
            return "lib/mips/";
        } else if (cpuType == CPU_V8A) {
            return "lib/arm64-v8a";
        } else {
            return "lib/armeabi/";
        }
    }

    /** Maps the package byte of a resource id to the diff plugin that owns it. */
    private static String getPluginNameByResId(int resId) {
        // The arithmetic shift keeps the top byte of the id. For example, 0x7C010000 >> 24 gives
        // 124, which maps to the book detail plugin. Ids with the top bit set shift to a negative
        // number, so they map to no plugin.
        int packageId = resId >> 24;
        if (packageId == 109) {
            return EXP_VIDEO_LESSON;
        }
        if (packageId == 124) {
            return EXP_BOOKDETAIL;
        }
        if (packageId == 120) {
            return EXP_CONFIG;
        }
        if (packageId == 115) {
            return EXP_MINE;
        }
        if (packageId == 116) {
            return EXP_COMMON;
        }
        if (packageId == 118) {
            return EXP_BOOKSTORE;
        }
        if (packageId == 114) {
            return EXP_BOOKSTORE2;
        }
        if (packageId == 112) {
            return EXP_BOOKSTORE3;
        }
        if (packageId == 96) {
            return EXP_GROUP;
        }
        // Any package byte not listed above gives null, and getPluginResource then returns null.
        return packageId == 110 ? EXP_EVALUATE : null;
    }
}
