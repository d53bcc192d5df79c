/*
 * Decides which downloads held by FileDownloadManager get queued, started, paused, cancelled or
 * installed; that manager keeps every ThemeItem task keyed by its file path. Server JSON enters
 * through the three parse methods, which add tasks and then run a resolver pass
 * (startAutoDownload, restartMissingBookDownloads or resolvePluginDownloads) that starts tasks
 * whose files are still missing. Start decisions weigh Device network type 3, free storage and
 * task size parsed from showSize text. Every call to FileDownloadManager.start goes through
 * startDownloadTask. User actions come in through downloadWithPrompt and toggleDownload, and
 * scheduleDelayedAutoDownload posts a delayed run of the list loaders.
 */
package com.torbedor.iReader.fileDownload.apk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.InstallParams;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginInstaller;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.WebPluginLoader;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.PatchUtil;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ApkUtil;
import app.core.DownloadTaskFactory;
import app.core.PluginConfig;
import app.core.StringUtil;
import app.core.ThemeItem;

public class AutoDownloadHelper {
    private static final int WIFI_CONFIRM_THRESHOLD_MB = 10;
    /**
     * Set to true by startListDownloads each time it starts a type 1 or type 7 task; nothing in
     * this class resets it to false.
     */
    public static boolean listDownloadTriggered = false;

    /**
     * All three checks must pass: the general config's mAutoDownloadFont flag is on, an app
     * context exists, and Device.getNetType() returns 3. Only scheduleDelayedAutoDownload uses it,
     * to decide whether to post the delayed run.
     */
    private static boolean isAutoDownloadFontAllowed() {
        if (!ConfigMgr.getInstance().getGeneralConfig().mAutoDownloadFont) {
            return false;
        }
        if (APP.getAppContext() == null) {
            return false;
        }
        return Device.getNetType() == 3;
    }

    // Converts a size text such as "12M" or "300KB" to megabytes.
    private static double parseSizeMb(String sizeText) {
        if (StringUtil.isEmpty(sizeText)) {
            return 0.0d;
        }
        String lower = sizeText.toLowerCase();
        if (lower.endsWith("m")) {
            return Double.parseDouble(lower.substring(0, lower.length() - 1));
        }
        if (lower.endsWith("mb")) {
            return Double.parseDouble(lower.substring(0, lower.length() - 2));
        }
        if (lower.endsWith("k")) {
            return Double.parseDouble(lower.substring(0, lower.length() - 1)) / 1024.0d;
        }
        if (lower.endsWith("kb")) {
            return Double.parseDouble(lower.substring(0, lower.length() - 2)) / 1024.0d;
        }
        return 0.0d;
    }

    /**
     * Any parse failure, and a null task, becomes 0.0. A task whose size can't be read therefore
     * counts as small: it passes the 10 MB prompt check and adds nothing to the storage sums.
     */
    public static double getTaskSizeMb(ThemeItem task) {
        try {
            return parseSizeMb(task.showSize);
        } catch (Exception e) {
            return 0.0d;
        }
    }

    /**
     * The lock is the class object, shared with toggleDownload. A null task or null extra only
     * shows a failure toast. If the target file is already on disk, it is handed to the APK
     * installer and no download is queued.
     */
    public static final synchronized void downloadWithPrompt(Context context, ThemeItem task) {
        if (task == null) {
            APP.showToast(context.getString(R.string.apk_download_fail));
        } else if (task.extra == null) {
            APP.showToast(context.getString(R.string.apk_download_fail));
        } else if (FILE.isExist(task.downloadInfo.filePathName)) {
            ApkUtil.installApk(context, task.downloadInfo.filePathName);
        } else {
            String packName = task.extra.getPackName();
            // An existing entity at the same path decides the route. With status 1 it is re-added
            // with enabled=false and the method returns without starting anything. With no entity,
            // or status 4, the installed-version checks below run.
            ThemeItem entityOld = FileDownloadManager.getInstance().getProperty(task.getFilePath());
            boolean needStartTask = false;
            if (entityOld != null && entityOld.downloadInfo.downloadStatus == 1) {
                entityOld.enabled = false;
                FileDownloadManager.getInstance().add(entityOld);
                return;
            } else if (entityOld == null || entityOld.downloadInfo.downloadStatus == 4) {
                needStartTask = true;
            }
            // The "added to tasks" toast appears only for a new path whose incoming task is not
            // auto-enabled.
            if (entityOld == null && !task.enabled) {
                APP.showToast(task.name + " " + context.getString(R.string.market_add_task));
            }
            if (needStartTask) {
                // When an older version of the package is installed, any earlier download at this
                // path is cancelled before the task is re-added. If the package is installed and
                // not older, the user is told and nothing is queued.
                if (ApkUtil.isOlderVersionInstalled(context, packName, task.extra.getVersionCode())) {
                    FileDownloadManager.getInstance().cancel(task.downloadInfo.filePathName, true);
                } else if (ApkUtil.isInstalled(context, packName)) {
                    APP.showToast(R.string.txt_tip_have_install);
                    return;
                }
            }
            // The task is added before the network check, so with no network (type -1) it stays
            // queued but is not started.
            FileDownloadManager.getInstance().add(task);
            int netType = Device.getNetType(context);
            if (netType == -1) {
                APP.showToast(R.string.tip_net_error);
                return;
            }
            double sizeMb = getTaskSizeMb(task);
            // Downloads over 10 MB on a non-Wi-Fi network ask for confirmation first
            if (!hasEnoughStorage(sizeMb)) {
                // Lack of space wins over every other case: the dialog is shown and nothing
                // starts. hasEnoughStorage needs free space strictly greater than the parsed size.
                APP.showDialog_OK(APP.getString(R.string.no_storage), APP.getString(R.string.storage_not_min_freeSpcae), null, null);
            } else if (netType == 3 || sizeMb <= 10.0d || task.downloadInfo.downloadStatus == 1) {
                startDownloadTask(task.downloadInfo.filePathName);
            } else {
                // The file path passed as the last argument comes back as msg, so event 11 starts
                // that exact path. Event 1 and any other code do nothing, and the task stays
                // queued.
                APP.showDialog(APP.getString(R.string.download), APP.getString(R.string.apk_download_tips), R.array.apk_download_wifi_tips, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int what, Object msg) {
                        if (what == 1) {
                            return;
                        }
                        if (what == 11) {
                            AutoDownloadHelper.startDownload((String) msg);
                        }
                    }
                }, task.downloadInfo.filePathName);
            }
        }
    }

    /**
     * Compares SDCARD's free-space value directly with the megabyte figure from parseSizeMb, with
     * no unit conversion here.
     */
    private static boolean hasEnoughStorage(double sizeMb) {
        return SDCARD.getStorageFreeSpace() > sizeMb;
    }

    /**
     * Both paths are canonicalised, so ".." segments and symlinks are resolved before the prefix
     * test. Appending the separator keeps "/data/books2/x" from matching dir "/data/books". A path
     * equal to dir itself, or one that canonicalisation can't resolve, returns false.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Loads the mode 1 list and feeds it to the list starter. Once it arrives, KEY_FONT_LIST is
     * set, so the next scheduleDelayedAutoDownload sees the list as present and stops cancelling
     * stored type 1 tasks.
     */
    private static void autoDownloadFonts() {
        new com.torbedor.iReader.fileDownload.DownloadListLoader(new com.torbedor.iReader.fileDownload.DownloadListLoader.OnLoadListener() {
            @Override
            public void onLoaded(int respCode, ArrayList<ThemeItem> list) {
                AutoDownloadHelper.onDownloadListLoaded(list);
                SPHelperTemp.getInstance().setBoolean("KEY_FONT_LIST", true);
            }
        }).loadDownloadListWithMode(1, true);
    }

    /**
     * Each array entry is parsed in its own try block, so one bad entry is logged and skipped. A
     * top-level failure, such as text that is not a JSON array, is swallowed, and
     * startAutoDownload is then not reached.
     */
    public static final void parseAutoDownloadList(String msg) {
        try {
            LOG.I("LOG", "onParserAutoDownload:" + msg);
            if (StringUtil.isEmpty(msg)) {
                return;
            }
            JSONArray localJSONArray = new JSONArray(msg);
            int size = localJSONArray.length();
            for (int i = 0; i < size; i++) {
                try {
                JSONObject localJSONObject = localJSONArray.getJSONObject(i);
                String startTime = localJSONObject.optString("startTime", "");
                String endTime = localJSONObject.optString("endTime", "");
                boolean canDownload = false;
                // A missing autoDswitch counts as 1, so by default the entry is auto-enabled and
                // also subject to the time window.
                int autoD = localJSONObject.optInt("autoDswitch", 1);
                // Scheduled auto downloads only run inside their time window
                if (autoD == 1 && !startTime.equalsIgnoreCase("") && !endTime.equalsIgnoreCase("")) {
                    long startDate = DATE.getDateLong(startTime);
                    long endDate = DATE.getDateLong(endTime);
                    long now = System.currentTimeMillis();
                    if (now < startDate || now > endDate) {
                        continue;
                    }
                }
                // The task's file path comes from AppData and the type from DownloadTaskFactory;
                // enabled is always overwritten below from autoDswitch.
                ThemeItem task = DownloadTaskFactory.parseApkInfo(localJSONObject.optJSONObject("AppData"), localJSONObject.optString("Url", ""));
                if (autoD == 1) {
                    canDownload = true;
                }
                task.enabled = canDownload;
                // Equivalent to: add when enabled, or when the manager already knows this path. A
                // disabled entry therefore refreshes an existing task but never creates a new one.
                if ((!task.enabled && FileDownloadManager.getInstance().getProperty(task.getFilePath()) != null) || task.enabled) {
                    FileDownloadManager.getInstance().add(task);
                }
                } catch (Exception e) {
                    LOG.I("LOG", "parseAutoDownloadList entry:" + e);
                }
            }
            // Runs after the whole list is merged, so the resolver sees every new task at once.
            startAutoDownload();
        } catch (Exception e) {
        }
    }

    /**
     * Each entry takes one of three routes. Without a bookCatalog, bookType 2 goes to the paint
     * path and any other type goes under the book dir. With a catalog, bookType 1 goes to the
     * serialized EPUB dir and anything else goes under the book dir. All tasks are type 9 and
     * carry the book id in InstallParams, except the bookType 2 task, which carries none.
     */
    public static void parseBookAutoDownloadList(String msg) {
        try {
            if (StringUtil.isEmpty(msg)) {
                return;
            }
            JSONArray localJSONArray = new JSONArray(msg);
            int size = localJSONArray.length();
            for (int i = 0; i < size; i++) {
                try {
                JSONObject localJSONObject = localJSONArray.getJSONObject(i);
                int bookId = localJSONObject.optInt("bid");
                String fileName = localJSONObject.optString("fileName");
                String bookName = localJSONObject.optString("bookName");
                String fileDownloadUrl = localJSONObject.optString("url");
                localJSONObject.optString("feeUnit");
                String bookCatalogStr = localJSONObject.optString("bookCatalog");
                // An empty bookCatalog string skips JSON parsing; the entry's own bookType then
                // selects the route.
                if (StringUtil.isEmpty(bookCatalogStr)) {
                    if (2 == localJSONObject.optInt("bookType")) {
                        // Only books not yet on the shelf are handled. The task is added disabled,
                        // a shelf entry is created through CartoonUtil with chapter -1, and
                        // message 3004 is sent. The download itself is left to
                        // restartMissingBookDownloads.
                        if (!PluginRely.isExistInBookshelf(bookId)) {
                            String bookIdStr = String.valueOf(bookId);
                            String downloadPath = PATH.getPaintPath(bookIdStr, String.valueOf(-1));
                            ThemeItem fileDownloadEntity = new ThemeItem(9, downloadPath, 0, fileDownloadUrl, "", bookIdStr, "", "", "", "", 0.0d, "", true, null);
                            fileDownloadEntity.enabled = false;
                            FileDownloadManager.getInstance().add(fileDownloadEntity);
                            CartoonUtil.createOrOpenBook(bookIdStr, -1, 1, bookName, 0, false, "");
                            APP.sendEmptyMessage(3004);
                        }
                    } else {
                        // fileName comes from the server and is appended unchecked, so the
                        // isInsideDir guard drops any entry whose name would resolve outside the
                        // book dir (for example "../x.epub").
                        String downloadPath = PATH.getBookDir() + fileName;
                        if (!isInsideDir(PATH.getBookDir(), downloadPath)) {
                            continue;
                        }
                        // A file already on disk is not queued again; a missing file gets an
                        // enabled task with the entry's url.
                        if (!FILE.isExist(downloadPath)) {
                            InstallParams installParams = new InstallParams();
                            installParams.put("bookId", String.valueOf(bookId));
                            ThemeItem task = new ThemeItem(9, downloadPath, 0, fileDownloadUrl, "", bookId + "", "", "", "", "", 0.0d, "", true, installParams);
                            task.enabled = true;
                            FileDownloadManager.getInstance().add(task);
                        }
                    }
                } else {
                    // A catalog that fastjson parses to null takes the plain book-dir route, the
                    // same as any bookType other than 1.
                    BookCatalog mBookCatalog = JSON.parseObject(bookCatalogStr, BookCatalog.class);
                    if (mBookCatalog == null || mBookCatalog.bookType != 1) {
                        String downloadPath = PATH.getBookDir() + fileName;
                        if (!isInsideDir(PATH.getBookDir(), downloadPath)) {
                            continue;
                        }
                        if (!FILE.isExist(downloadPath)) {
                            InstallParams installParams = new InstallParams();
                            installParams.put("bookId", String.valueOf(bookId));
                            ThemeItem task = new ThemeItem(9, downloadPath, 0, fileDownloadUrl, "", bookId + "", "", "", "", "", 0.0d, "", true, installParams);
                            task.enabled = true;
                            FileDownloadManager.getInstance().add(task);
                        }
                    } else {
                        String realBookName = PATH.getRealSerializedepubBookName(bookName);
                        // The file name is rebuilt from bookName through
                        // PATH.getRealSerializedepubBookName, and the guard checks it against that
                        // book's own serialized dir.
                        String downloadPath = PATH.getSerializedEpubBookDir(bookId) + realBookName;
                        if (!isInsideDir(PATH.getSerializedEpubBookDir(bookId), downloadPath)) {
                            continue;
                        }
                        if (!FILE.isExist(downloadPath)) {
                            // For this route the task URL is built from the EPUB header endpoint
                            // plus bookId. The entry's url instead goes into ChapPackFeeInfo for
                            // the chapter pack.
                            String downloadUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + bookId);
                            InstallParams installParams = new InstallParams();
                            installParams.put("bookId", String.valueOf(bookId));
                            ThemeItem task = new ThemeItem(9, downloadPath, 0, downloadUrl, "", bookId + "", "", "", "", "", 0.0d, "", true, installParams);
                            // The header task is added disabled, and the chapters are requested
                            // separately: from index 1 to -1 in mode 6 through
                            // ReadOrderDispatcher, with the catalog passed along.
                            task.enabled = false;
                            FileDownloadManager.getInstance().add(task);
                            ChapPackFeeInfo chapPackFeeInfo = new ChapPackFeeInfo();
                            chapPackFeeInfo.bookName = fileName;
                            chapPackFeeInfo.bookId = bookId;
                            chapPackFeeInfo.downloadURL = fileDownloadUrl;
                            chapPackFeeInfo.startIndex = 1;
                            chapPackFeeInfo.endIndex = -1;
                            ReadOrderDispatcher.getInstance().downloadChapPackSilently(mBookCatalog, 6, chapPackFeeInfo);
                        }
                    }
                }
                } catch (Exception e) {
                    LOG.I("LOG", "parseBookAutoDownloadList entry:" + e);
                }
            }
            // Starts any type 9 task whose file is still missing. This includes the disabled tasks
            // added above, since that pass does not look at enabled.
            restartMissingBookDownloads();
        } catch (Exception e) {
        }
    }

    /**
     * An entry is queued only when neither the installed plugin map nor the default plugin map
     * holds a version greater than or equal to the offered one. For example, installed 2.0 with
     * offered 2.1 is queued, while installed 2.0 with offered 1.8 is skipped. A null map, or a
     * missing id in a map, counts as "not newer".
     */
    public static final void parsePluginAutoDownloadList(String msg) {
        try {
            if (StringUtil.isEmpty(msg)) {
                return;
            }
            JSONArray localJSONArray = new JSONArray(msg);
            int size = localJSONArray.length();
            for (int i = 0; i < size; i++) {
                try {
                JSONObject localJSONObject = localJSONArray.getJSONObject(i);
                String pluginID = localJSONObject.optString("type", "");
                // Plugin ids that PluginUtil marks as skipped are dropped before any version
                // parsing.
                if (!PluginUtil.shouldSkipAutoDownloadPlugin(pluginID)) {
                    String version = localJSONObject.optString("version", "");
                    String downloadType = localJSONObject.optString("downloadType", "");
                    String url = localJSONObject.optString("downloadUrl", "");
                    ConcurrentHashMap<String, PluginConfig> mApps = PluginManager.getInstalledPlugin();
                    HashMap<String, Double> mDefaultApps = PluginManager.getDefaultPlugin();
                    // Double.valueOf(version) throws for a non-numeric or empty version; the
                    // per-entry catch logs it and moves on.
                    if ((mApps == null || mApps.get(pluginID) == null || !(mApps.get(pluginID).getVersion() >= Double.valueOf(version)))
                            && (mDefaultApps == null || mDefaultApps.get(pluginID) == null || !(mDefaultApps.get(pluginID).doubleValue() >= Double.valueOf(version)))) {
                        InstallParams installParams = new InstallParams();
                        installParams.put("downloadtype", downloadType);
                        String downloadPath = PluginUtil.getZipPath(pluginID);
                        String diffUrl = localJSONObject.optString("diffUrl", "");
                        // With a diffUrl, the task downloads the diff to the diff path instead of
                        // the full zip. The full URL is kept as updateURL and isDiffUpdate is set,
                        // and both later steer resolvePluginDownloads and setNewAllPluginURL.
                        if (!TextUtils.isEmpty(diffUrl)) {
                            installParams.put("updateURL", url);
                            url = diffUrl;
                            downloadPath = PluginUtil.getDiffZipPath(pluginID);
                            installParams.put("isDiffUpdate", "true");
                        }
                        // The plugin's directory is created before the task is queued. The task's
                        // version field stores the offered version, which resolvePluginDownloads
                        // later compares against.
                        FILE.createDir(PluginUtil.getPlugDir(pluginID));
                        ThemeItem task = new ThemeItem(8, downloadPath, 0, url, "", pluginID, "", "", "", "", Double.valueOf(version).doubleValue(), "", true, installParams);
                        task.enabled = true;
                        FileDownloadManager.getInstance().add(task);
                    }
                }
                } catch (Exception e) {
                    LOG.I("LOG", "parsePluginAutoDownloadList entry:" + e);
                }
            }
            // Patches, validates, installs or starts the type 8 tasks just queued.
            resolvePluginDownloads();
        } catch (Exception e) {
        }
    }

    /**
     * Acts as a start/pause switch keyed by file path. Only a stored entity with status 1 is
     * paused; any other state goes through the full downloadWithPrompt checks. Both methods
     * synchronize on the class, and the lock is re-entrant, so the nested call does not block.
     */
    public static final synchronized void toggleDownload(Context context, ThemeItem task) {
        if (task == null) {
            return;
        }
        String filePath = task.getFilePath();
        ThemeItem oldEntity = FileDownloadManager.getInstance().getProperty(filePath);
        if (oldEntity == null || oldEntity.downloadInfo.downloadStatus != 1) {
            downloadWithPrompt(context, task);
        } else {
            FileDownloadManager.getInstance().pause(filePath);
        }
    }

    /**
     * Needs an app context. It starts only type 9 tasks whose file is missing and whose status is
     * not 1, whether or not they are enabled.
     */
    private static void restartMissingBookDownloads() {
        ArrayList<ThemeItem> typeList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(9);
        int size = typeList == null ? 0 : typeList.size();
        if (APP.getAppContext() != null) {
            for (int i = 0; i < size; i++) {
                ThemeItem fileDownloadEntity = typeList.get(i);
                String filePath = fileDownloadEntity.getFilePath();
                if (!FILE.isExist(filePath) && fileDownloadEntity.downloadInfo.downloadStatus != 1) {
                    startDownloadTask(filePath);
                }
            }
        }
    }

    /**
     * Entry point for the DownloadListLoader callbacks in this class; the raw list is passed
     * straight to startListDownloads.
     */
    public static void onDownloadListLoaded(ArrayList arrayList) {
        startListDownloads(arrayList);
    }

    /**
     * Resolves plugins and missing books first, then handles type 6 tasks in two passes. The first
     * pass sums sizes and pauses tasks that may not run. The second starts the tasks that qualify,
     * but only if storage allows the summed size.
     */
    public static final void startAutoDownload() {
        int count;
        LOG.I("LOG", "startAutoDownload startAutoDownload");
        resolvePluginDownloads();
        restartMissingBookDownloads();
        ArrayList<ThemeItem> fileDownloadEntitys = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(6);
        // The sum starts at -1, so the second pass runs only when the total has moved off -1 and
        // SDCARD.canDownloadApk accepts it.
        double totalSize = -1.0d;
        if (fileDownloadEntitys == null) {
            count = 0;
        } else {
            count = fileDownloadEntitys.size();
        }
        int netType = Device.getNetType();
        for (int i = 0; i < count; i++) {
            ThemeItem task = fileDownloadEntitys.get(i);
            InstallParams installParams = task.extra;
            // An ireader task whose path ends in ".diff" is counted on any network. Every other
            // task is counted only on network type 3; on other networks, any of them with status 1
            // is paused instead.
            if (installParams == null || !installParams.isIreader() || !task.getFilePath().endsWith(".diff")) {
                if (netType == 3) {
                    totalSize += getTaskSizeMb(task);
                } else if (task.downloadInfo.downloadStatus == 1) {
                    FileDownloadManager.getInstance().pause(task.getFilePath());
                }
            } else {
                totalSize += getTaskSizeMb(task);
            }
        }
        boolean flag = SDCARD.canDownloadApk(totalSize);
        if (totalSize != -1.0d && flag) {
            Context context = APP.getAppContext();
            if (context != null) {
                for (int i = 0; i < count; i++) {
                    ThemeItem task = fileDownloadEntitys.get(i);
                    String filePath = task.getFilePath();
                    // A task starts only if all of these hold: its file is missing; it is an
                    // ireader diff or the network is type 3; its status is not 1; for a ".diff"
                    // path, the base file is not already present (e.g. "/x/a.apk.diff" is skipped
                    // while "/x/a.apk" exists); and that exact package version is not installed.
                    if (!FILE.isExist(filePath)
                            && (task.extra.isIreader() && filePath.endsWith(".diff") || netType == 3)
                            && task.downloadInfo.downloadStatus != 1
                            && (filePath == null || !filePath.endsWith(".diff")
                            || !FILE.isExist(filePath.substring(0, filePath.lastIndexOf(".diff"))))
                            && !ApkUtil.isVersionInstalled(context, task.extra.getPackName(), task.extra.getVersionCode())) {
                        startDownloadTask(filePath);
                    }
                }
            }
        }
    }

    /**
     * For each type 8 task, compares the downloaded or patched plugin with the installed version
     * and the bundled default version, both -1 when absent. handled=1 means the task is cancelled;
     * handled=0 means it is started unless its status is already 1.
     */
    public static final void resolvePluginDownloads() {
        ArrayList<ThemeItem> typeList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(8);
        int size = typeList == null ? 0 : typeList.size();
        if (APP.getAppContext() != null) {
            for (int i = 0; i < size; i++) {
                ThemeItem fileDownloadEntity = typeList.get(i);
                String filePath = fileDownloadEntity.getFilePath();
                Double localVersion = Double.valueOf(-1.0d);
                Double assetsVersion = Double.valueOf(-1.0d);
                if (PluginManager.getInstalledPlugin().containsKey(fileDownloadEntity.fileName)) {
                    localVersion = Double.valueOf(PluginManager.getInstalledPlugin().get(fileDownloadEntity.fileName).getVersion());
                }
                if (PluginManager.getDefaultPlugin().containsKey(fileDownloadEntity.fileName)) {
                    assetsVersion = (Double) PluginManager.getDefaultPlugin().get(fileDownloadEntity.fileName);
                }
                int handled;
                // Diff route: a missing diff file means download it. Otherwise the diff is applied
                // to the current APK to produce the full zip, and the diff is then deleted.
                if (!TextUtils.isEmpty(fileDownloadEntity.extra.get("isDiffUpdate"))) {
                    if (!FILE.isExist(filePath)) {
                        handled = 0;
                    } else {
                        PatchUtil.patch(PluginUtil.getAPKPath(fileDownloadEntity.fileName), PluginUtil.getZipPath(fileDownloadEntity.fileName), filePath);
                        FILE.deleteFileSafe(new File(fileDownloadEntity.getFilePath()));
                        // If patching produced no zip, or the zip is not a readable package
                        // archive, the task is switched to the full download. The method then
                        // returns, and the recursive call in setNewAllPluginURL processes the
                        // whole list again, so the entries after this one are not lost.
                        if (!FILE.isExist(PluginUtil.getZipPath(fileDownloadEntity.fileName))) {
                            setNewAllPluginURL(fileDownloadEntity);
                            return;
                        } else {
                            PackageInfo packageinfo = IreaderApplication.getInstance().getPackageManager().getPackageArchiveInfo(PluginUtil.getZipPath(fileDownloadEntity.fileName), 128);
                            if (packageinfo == null || packageinfo.applicationInfo == null) {
                                FILE.deleteFileSafe(new File(PluginUtil.getZipPath(fileDownloadEntity.fileName)));
                                setNewAllPluginURL(fileDownloadEntity);
                                return;
                            } else {
                                WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(fileDownloadEntity.fileName);
                                PluginConfig config = plugin.getPluginMeta();
                                // Installs only when the package's meta version is at least the
                                // task's version and strictly above both the bundled and the
                                // installed version. For example, meta 3.0 with installed 3.0 is
                                // rejected, the file is deleted, and the download runs again.
                                if (config == null || config.getVersion() < fileDownloadEntity.version || config.getVersion() <= assetsVersion.doubleValue() || config.getVersion() <= localVersion.doubleValue()) {
                                    FILE.deleteFileSafe(new File(filePath));
                                    handled = 0;
                                } else {
                                    PluginInstaller.getInstance().installAsync(plugin, fileDownloadEntity);
                                    handled = 1;
                                }
                            }
                        }
                    }
                } else if (!FILE.isExist(filePath)) {
                    handled = 0;
                } else {
                    WebPluginLoader plugin = (WebPluginLoader) PluginFactory.createPlugin(fileDownloadEntity.fileName);
                    PluginConfig config = plugin.getPluginMeta();
                    if (config == null || config.getVersion() < fileDownloadEntity.version || config.getVersion() <= assetsVersion.doubleValue() || config.getVersion() <= localVersion.doubleValue()) {
                        FILE.deleteFileSafe(new File(filePath));
                        handled = 0;
                    } else {
                        PluginInstaller.getInstance().installAsync(plugin, fileDownloadEntity);
                        handled = 1;
                    }
                }
                // This check overrides the file result: a task whose version is not above the
                // installed or bundled version is always cancelled. For example, task 2.0 with
                // installed 2.0 is cancelled even if no file was found.
                if (fileDownloadEntity.version <= localVersion.doubleValue() || fileDownloadEntity.version <= assetsVersion.doubleValue()) {
                    handled = 1;
                }
                if (handled != 0) {
                    FileDownloadManager.getInstance().cancel(fileDownloadEntity.getFilePath(), true);
                } else if (fileDownloadEntity.downloadInfo.downloadStatus != 1) {
                    startDownloadTask(filePath);
                }
            }
        }
    }

    /**
     * The argument chooses where the first-stage list comes from. False always fetches the mode 1
     * list from the server. True reuses the stored type 1 tasks and fetches only if there are
     * none. The type 7 stage then does the same with its own store.
     */
    public static final void startAutoDownloadTasks(boolean isFontListEmpty) {
        int i = 0;
        if (!isFontListEmpty) {
            autoDownloadFonts();
        } else {
            ArrayList<ThemeItem> typeList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            if ((typeList == null ? 0 : typeList.size()) == 0) {
                autoDownloadFonts();
            } else {
                startListDownloads(typeList);
            }
        }
        ArrayList<ThemeItem> typeList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(7);
        if (typeList != null) {
            i = typeList.size();
        }
        if (i == 0) {
            // With no stored type 7 tasks, a fetch happens only on network type 3; the loaded list
            // then goes through onDownloadListLoaded.
            if (Device.getNetType() != 3) {
                return;
            }
            new com.torbedor.iReader.fileDownload.DownloadListLoader(new com.torbedor.iReader.fileDownload.DownloadListLoader.OnLoadListener() {
                @Override
                public void onLoaded(int respCode, ArrayList<ThemeItem> dataList) {
                    AutoDownloadHelper.onDownloadListLoaded(dataList);
                }
            }).loadDownloadListWithMode(7, true);
            return;
        }
        startListDownloads(typeList);
    }

    /**
     * If KEY_FONT_LIST has never been set, every stored type 1 task is cancelled first, using the
     * three-argument cancel. The flag is read once here, so the delayed run uses its value from
     * scheduling time even if autoDownloadFonts sets it later.
     */
    public static final void scheduleDelayedAutoDownload() {
        final boolean fontListExists = SPHelperTemp.getInstance().getBoolean("KEY_FONT_LIST", false);
        if (!fontListExists) {
            ArrayList<ThemeItem> typeList = FileDownloadManager.getInstance().getFileAutoDownloadPropertys(1);
            if (typeList != null && typeList.size() > 0) {
                for (int i = 0; i < typeList.size(); i++) {
                    ThemeItem downInfo = typeList.get(i);
                    if (!(downInfo == null || downInfo.downloadInfo == null)) {
                        FileDownloadManager.getInstance().cancel(downInfo.downloadInfo.filePathName, true, false);
                    }
                }
            }
        }
        // When auto download isn't allowed, nothing is scheduled; only the cancellation above has
        // any effect.
        if (!isAutoDownloadFontAllowed()) {
        } else {
            // The handler delay is 180000 ms, which is 3 minutes.
            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    AutoDownloadHelper.startAutoDownloadTasks(fontListExists);
                }
            }, 180000);
        }
    }

    /**
     * Does nothing when there is no app context or the path is unknown to the manager. Starting
     * uses the entity's own downloadInfo.filePathName, and the plugin hook runs after the start
     * call.
     */
    private static void startDownloadTask(String filePath) {
        Context context = APP.getAppContext();
        ThemeItem entity = FileDownloadManager.getInstance().getProperty(filePath);
        if (context != null && entity != null) {
            FileDownloadManager.getInstance().start(entity.downloadInfo.filePathName);
            launchDownloadPlugin(entity);
        }
    }

    /**
     * Works on a copy that drops null items. A type 1 item whose file exists is marked status 4
     * before the network check, so that marking happens on any network. Only network type 3 goes
     * on to pause or start anything.
     */
    private static void startListDownloads(ArrayList<ThemeItem> listDowns) {
        ArrayList<ThemeItem> autoDowns = new ArrayList<>();
        int typeSize = listDowns == null ? 0 : listDowns.size();
        for (int i = 0; i < typeSize; i++) {
            ThemeItem down = listDowns.get(i);
            if (down != null) {
                if (down.type == 1 && FILE.isExist(down.getFilePath())) {
                    down.downloadInfo.downloadStatus = 4;
                }
                autoDowns.add(down);
            }
        }
        if (Device.getNetType() != 3) {
            return;
        }
        int downCount = autoDowns.size();
        // As in startAutoDownload, the size sum starts at -1. Here hasPending, not the sum,
        // decides whether the start pass runs, and canDownloadApk still has to accept the total.
        double totalSize = -1.0d;
        boolean hasPending = false;
        for (int i = 0; i < downCount; i++) {
            ThemeItem fileDownloadEntity = autoDowns.get(i);
            String filePath = fileDownloadEntity.getFilePath();
            if (!FILE.isExist(filePath)) {
                totalSize += getTaskSizeMb(fileDownloadEntity);
                hasPending = true;
            } else if (fileDownloadEntity.downloadInfo.downloadStatus == 1) {
                FileDownloadManager.getInstance().pause(filePath);
            }
        }
        boolean flag = SDCARD.canDownloadApk(totalSize);
        if (hasPending && flag) {
            for (int i = 0; i < downCount; i++) {
                ThemeItem fileDownloadEntity = autoDowns.get(i);
                int type = fileDownloadEntity.type;
                String filePath = fileDownloadEntity.getFilePath();
                // Only types 1 and 7 are started here, even though the sum above counted every
                // missing item.
                if ((type == 1 || type == 7) && !FILE.isExist(filePath) && fileDownloadEntity.downloadInfo.downloadStatus != 1) {
                    listDownloadTriggered = true;
                    startDownloadTask(filePath);
                }
            }
        }
    }

    /**
     * Calls Plugin.startDownload with the current activity only for a disabled task whose extra
     * reports isIs2Manager.
     */
    private static void launchDownloadPlugin(ThemeItem down) {
        if (down != null && down.extra != null && down.extra.isIs2Manager() && !down.enabled) {
            Plugin.startDownload(APP.getCurrActivity(), null);
        }
    }

    /**
     * Public wrapper so the confirmation dialog in downloadWithPrompt can start a path.
     */
    public static void startDownload(String filePath) {
        startDownloadTask(filePath);
    }

    /**
     * Replaces a failed diff update with a full download. The diff task is cancelled, isDiffUpdate
     * is removed from the shared extra, and a new enabled type 8 task is created at the zip path
     * with updateURL, the same version and the same extra object. The resolver then runs again;
     * without isDiffUpdate the new task goes down the plain route and, since its zip is missing,
     * gets started.
     */
    public static void setNewAllPluginURL(ThemeItem fileDownloadEntity) {
        FileDownloadManager.getInstance().cancel(fileDownloadEntity.getFilePath(), true);
        fileDownloadEntity.extra.remove("isDiffUpdate");
        ThemeItem entity = new ThemeItem(8, PluginUtil.getZipPath(fileDownloadEntity.fileName), 0, fileDownloadEntity.extra.get("updateURL"), "", fileDownloadEntity.fileName, "", "", "", "", fileDownloadEntity.version, "", true, fileDownloadEntity.extra);
        entity.enabled = true;
        FileDownloadManager.getInstance().add(entity);
        resolvePluginDownloads();
    }
}
