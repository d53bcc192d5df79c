/*
 * Routes incoming intents for the bookshelf screen: handleIntent reads the intent's URI and extras
 * and picks one handler by scheme or string prefix. The handlers cover registered router schemes,
 * update checks, push and splash actions, and local files. Push and splash bundles carry a numeric
 * "action" and a "data" string. handlePushAction and handleSplashAction map these to helpers that
 * open pages or books, start plugins, or download books. Downloads check the book database first,
 * and each batch ends with message 3004. Local files are resolved to a path, screened, and then
 * matched to a reader activity by format. The PDF format needs a plugin that is both installed and
 * at least MIN_PDF_PLUGIN_VERSION.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListChannel;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.thirdplatform.barcode.ui.CaptureActivity;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookFile;
import app.core.BookCatalogItem;
import app.core.BookOpener;
import app.core.DownloadTaskFactory;
import app.core.PageRouter;
import app.core.PushBookItem;
import app.core.PushBookshelfGroup;
import app.core.PushHelper;
import app.core.StringUtil;
import app.core.ThemeItem;
import app.core.UriRouter;

/**
 * Every member is static and the only fields are constants, so the class holds no state of its
 * own. Anything that persists between calls lives in the singletons it calls, such as the database
 * adapter, plugin manager and push manager.
 */
public class BookshelfIntentRouter {
    /**
     * These values are matched against the numeric "action" extra in handleSplashAction.
     * handlePushAction reuses only 1 and 2 and matches its other cases by literal numbers.
     */
    public static final int ACTION_OPEN_FILE = 1;
    public static final int ACTION_OPEN_HTTP = 2;
    public static final int ACTION_START_PLUGIN = 100;
    public static final int ACTION_RESERVED_101 = 101;
    public static final int ACTION_SEARCH = 102;
    public static final int ACTION_CAPTURE = 103;
    public static final int ACTION_BOOK_LIST = 104;
    public static final int ACTION_RESERVED_105 = 105;
    /**
     * Compared with the loaded plugin version in isPdfPluginUpToDate: a loaded version of 1.9
     * fails the check and 2.0 passes it.
     */
    public static final double MIN_PDF_PLUGIN_VERSION = 2.0;

    /**
     * Shows a confirm dialog for the office plugin and returns at once. The plugin download starts
     * later, from the dialog callback, in whatever activity is current at that moment.
     */
    public static void showOfficeInstallDialog() {
        String message = APP.getString(R.string.tanks_tip_confirm_download_office);
        APP.showDialog(APP.getString(R.string.install_office_plugin), message, R.array.alert_btn_d,
                new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object obj) {
                        // Only footer event 11 starts the plugin download; every other event value
                        // leaves the dialog without effect.
                        if (which == 11) {
                            Plugin.startPluginOffice(APP.getCurrActivity());
                        }
                    }
                }, null);
    }

    /**
     * Returns true only when the PDF plugin is installed and its loaded version is at least
     * MIN_PDF_PLUGIN_VERSION. In either failing case it shows a dialog and returns false, so
     * callers must stop opening the file rather than wait for the dialog.
     */
    public static boolean ensurePdfPluginReady() {
        if (!PluginManager.isInstall("pluginwebdiff_k12pdf")) {
            String message = APP.getString(R.string.tanks_tip_confirm_download_pdf);
            APP.showDialog(APP.getString(R.string.install_pdf_plugin), message, R.array.alert_btn_d,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            if (which == 11) {
                                Plugin.startPluginPDF(APP.getCurrActivity());
                            }
                        }
                    }, null);
            return false;
        }
        // Reached only when the plugin is installed. This check can also switch the plugin to its
        // newest installed version as a side effect.
        if (!isPdfPluginUpToDate()) {
            String message = APP.getString(R.string.tip_confirm_update_pdf);
            APP.showDialog(APP.getString(R.string.install_pdf_plugin), message, R.array.alert_btn_d,
                    new IDefaultFooterListener() {
                        @Override
                        public void onEvent(int which, Object obj) {
                            if (which == 11) {
                                Plugin.startPluginPDF(APP.getCurrActivity());
                            }
                        }
                    }, null);
            return false;
        }
        return true;
    }

    /**
     * Entry point for an intent's data URI. It tries the branches in order and runs the first one
     * whose scheme or prefix matches. Any exception in a branch stops routing and is only printed,
     * so a bad bundle or a non-numeric action leaves the screen unchanged.
     */
    public static final void handleIntent(Activity activity, Intent intent) {
        try {
            Uri uri = intent.getData();
            Bundle bundle = intent.getExtras();
            // An intent without data is ignored, even if it carries extras.
            if (uri == null) {
                return;
            }
            String str = uri.toString();
            String value = "";
            if (StringUtil.isEmpty(str)) return;
            String scheme = uri.getScheme();
            // Registered router schemes are checked before any prefix, so such a URI goes to
            // UriRouter even when its text would also match a later prefix.
            if (!TextUtils.isEmpty(scheme) && UriRouter.isKnownScheme(scheme)) {
                UriRouter.dispatch(uri);
            } else if (str.startsWith("local://CheckUpdateOnline")) {
                clearPushAndUpdateState();
            } else if (str.startsWith("local://SoftUpdateCheck")) {
                checkSoftUpdate(activity);
            } else if (str.startsWith("local://SoftDown")) {
                ThemeItem item = DownloadTaskFactory.parseTaskFromBundle(bundle);
                startApkDownload(activity, item);
            } else if (str.startsWith("local://SoftPage")) {
                // A null bundle throws here and is absorbed by the outer catch. A blank URL falls
                // back to the market page.
                value = bundle.getString("URL");
                if (StringUtil.isBlank(value))
                    value = URL.URL_MARKET;
                openUrl(activity, value);
            } else if (str.toLowerCase().startsWith("http")) {
                openHttpUrl(activity, value = str);
            } else if (str.toLowerCase().startsWith("three://push/getui")) {
                String pIId = PushHelper.getYunbaCid();
                String pushId = "";
                String pushExtral;
                // Without a bundle, the click is reported with an empty push id and empty extra
                // data.
                if (bundle != null) {
                    pIId = PushHelper.getYunbaCid();
                    pushId = bundle.getString("pushId");
                    bundle.getString("pushType");
                    pushExtral = bundle.getString("pushExtral");
                    try {
                        // The rewrite is stored back into the bundle before handlePushAction reads
                        // "data", so the routed page sees the changed pk parameter. A malformed
                        // JSON string is only logged and the original data is kept.
                        String json = bundle.getString("data");
                        JSONObject obj = new JSONObject(json);
                        String pushUrl = obj.optString("url");
                        if (!TextUtils.isEmpty(pushUrl) && pushUrl.startsWith("http")) {
                            obj.put("url", URL.replaceUrlParam(pushUrl, "pk", "client_push_umeng"));
                            bundle.putString("data", obj.toString());
                        }
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                } else {
                    pushExtral = "";
                }
                // The click is reported before routing, so it is counted even if handlePushAction
                // then fails on the action value.
                com.torbedor.iReader.thirdplatform.push.PushManager.getInstance()
                        .reportPushClick(pushId, pushExtral, pIId);
                // A null bundle makes handlePushAction throw, and the outer catch ends routing.
                handlePushAction(activity, bundle);
            } else if (str.toLowerCase().startsWith("splash://url")) {
                handlePushAction(activity, bundle);
            } else if (str.startsWith("local://LBS")) {
                // Navigation runs only when the bundle names a NaviIndex; otherwise the URI is
                // ignored.
                if (bundle != null && bundle.containsKey("NaviIndex")) {
                    int naviIndex = bundle.getInt("NaviIndex", 0);
                    String apiUrl = bundle.getString("Url");
                    openLbsNavi(activity, apiUrl, naviIndex);
                }
            } else if (str.toLowerCase().startsWith("androidzhangyueireader")) {
                com.torbedor.iReader.Entrance.WeixinEntrance.handleWeixinIntent(intent);
            } else if (str.toLowerCase().startsWith("com.torbedor.read.edu")) {
                com.torbedor.iReader.Entrance.WeixinEntrance.handleLaunchIntent(null, intent);
            } else if (str.toLowerCase().startsWith("local://download/notification")) {
                startDownloadPlugin(activity);
            } else if (str.startsWith("splash://welcome")) {
                handleSplashAction(activity, bundle);
            } else {
                // Every other URI is treated as a local book. A file URI gives its path directly,
                // while a content URI is resolved or copied to a real path first.
                if ("file".equalsIgnoreCase(uri.getScheme())) {
                    value = uri.getPath();
                } else if ("content".equalsIgnoreCase(uri.getScheme())) {
                    // Content inside the app sandbox maps to its internal path. Other content is
                    // copied into the duplicates directory, so the reader always works on a file
                    // the app can open.
                    if (PATH.isSandBox(uri.getPath())) {
                        value = Util.parseInternalPath(uri);
                    } else {
                        value = Util.parseAndCopyUriFile(activity, uri, PATH.getDuplicatesDir().getCanonicalPath() + File.separator);
                    }
                }
                // If the scheme-specific step gave nothing, two generic resolvers are tried in
                // turn. The path is left empty only when both fail.
                if (TextUtils.isEmpty(value)) {
                    value = Util.parseUriFile(activity, uri);
                    if (TextUtils.isEmpty(value)) {
                        value = Util.parseUriByFileProviderRoot(uri);
                    }
                }
                // Reject paths that traverse directories or point into private app data outside the books folder
                if (!TextUtils.isEmpty(value) && (value.contains("./") || value.contains("..") ||
                        ((value.startsWith("/data/data/" + APP.getPackageName())
                                || (value.startsWith("/data/user") && value.contains("/" + APP.getPackageName())))
                                && !value.contains("/books/")))) {
                    return;
                }
                // An empty path, or one naming a missing file, ends in openLocalFile without any
                // effect.
                openLocalFile(activity, value);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds pushed books to the shelf. A book already in the database is skipped. A type opened by
     * the cartoon reader is opened instead of downloaded. A file already on disk is only
     * registered in the database. Every other book is queued for download.
     */
    private static final void downloadBooks(Activity activity, int auto, ArrayList<PushBookItem> books) {
        // Network type 3 lets downloads be stored even when the push did not ask for automatic
        // download.
        boolean wifi3g = Device.getNetType() == 3;
        for (PushBookItem bookItem : books) {
            String filePath = bookItem.getFileBookPath();
            BookItem downloaded = DBAdapter.getInstance().queryBook(filePath);
            // The database lookup by file path is what keeps a repeated push from adding the same
            // book twice.
            if (downloaded != null)
                continue;
            try {
                if (CartoonUtil.isOpenTypeTwo(bookItem.type)) {
                    CartoonUtil.openBook(String.valueOf(bookItem.bookId), 1, 1);
                    continue;
                } else if (FILE.isExist(filePath)) {
                    // The new record points at the existing file, uses the current shelf class and
                    // the current time, and reports no download size.
                    BookItem bookLocal = new BookItem();
                    String file = bookItem.getFileBookPath();
                    bookLocal.mFile = file;
                    bookLocal.mName = FILE.getNameNoPostfix(file);
                    bookLocal.mCoverPath = PATH.getCoverPathName(file);
                    bookLocal.mBookID = bookItem.bookId;
                    bookLocal.mDownStatus = 0;
                    bookLocal.mReadTime = System.currentTimeMillis();
                    bookLocal.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                    bookLocal.mType = 9;
                    bookLocal.mDownTotalSize = 0;
                    DBAdapter.getInstance().insertBook(bookLocal);
                    continue;
                }
            } catch (Exception exp) {
            }
            // Example: with auto 0 on network type 3, store is true; with auto 0 on any other
            // type, store is false; with auto 1, store is always true.
            boolean store = (auto == 1) || wifi3g;
            HashMap<String, Object> option = new HashMap<>();
            option.put("getDRMAuth", false);
            option.put("bookVersion", 0);
            option.put("resourceName", bookItem.genreName);
            option.put("resourceId", bookItem.genreId);
            option.put("resourceType", bookItem.type);
            option.put("resourceVersion", bookItem.orderId);
            com.torbedor.iReader.core.ebk3.Ebk3DownloadManager.getInstance().downloadChapter(bookItem.bookId,
                    bookItem.getFileBookPath(), 0, bookItem.url, store, option);
        }
        // Posted once after the loop, even when every book was skipped, so listeners refresh
        // exactly once per batch.
        Message msg = Message.obtain();
        msg.what = 3004;
        APP.sendMessage(msg);
    }

    /**
     * Follows the same skip, open, register or download steps as downloadBooks, for catalog
     * entries. The path comes from getDefaultSavePath and downloads are always stored, whatever
     * the network type.
     */
    private static final void downloadBookItems(Activity activity, ArrayList<app.core.BookCatalogItem> bookItems) {
        for (app.core.BookCatalogItem bookItem : bookItems) {
            String filePath = bookItem.getDefaultSavePath();
            BookItem downloaded = DBAdapter.getInstance().queryBook(filePath);
            if (downloaded != null)
                continue;
            try {
                if (CartoonUtil.isOpenTypeTwo(bookItem.type)) {
                    CartoonUtil.openBook(String.valueOf(bookItem.bookId), 1, 1);
                    continue;
                } else if (FILE.isExist(filePath)) {
                    BookItem bookLocal = new BookItem();
                    bookLocal.mFile = filePath;
                    bookLocal.mName = FILE.getNameNoPostfix(filePath);
                    bookLocal.mCoverPath = PATH.getCoverPathName(filePath);
                    bookLocal.mBookID = bookItem.bookId;
                    bookLocal.mDownStatus = 0;
                    bookLocal.mReadTime = System.currentTimeMillis();
                    bookLocal.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
                    bookLocal.mType = 9;
                    bookLocal.mDownTotalSize = 0;
                    DBAdapter.getInstance().insertBook(bookLocal);
                    continue;
                }
            } catch (Exception exp) {
            }
            HashMap<String, Object> option = new HashMap<>();
            option.put("getDRMAuth", false);
            option.put("bookVersion", 0);
            option.put("resourceName", bookItem.resourceName);
            option.put("resourceId", bookItem.resourceId);
            option.put("resourceType", bookItem.type);
            option.put("resourceVersion", bookItem.resourceVersion);
            com.torbedor.iReader.core.ebk3.Ebk3DownloadManager.getInstance().downloadChapter(bookItem.bookId, filePath,
                    0, bookItem.downloadUrl, true, option);
        }
        Message msg = Message.obtain();
        msg.what = 3004;
        APP.sendMessage(msg);
    }

    /**
     * Reports whether handleIntent would send this intent to the router scheme or to one of the
     * two push-style branches. Local, http and file URIs return false. A null intent or missing
     * data also returns false.
     */
    public static final boolean isRouterIntent(Intent intent) {
        if (intent == null || intent.getDataString() == null)
            return false;
        Uri uri = intent.getData();
        String url = intent.getDataString();
        if ((uri.getScheme() != null && UriRouter.isKnownScheme(uri.getScheme()))
                || url.toLowerCase().startsWith("three://push/getui")
                || url.toLowerCase().startsWith("splash://url"))
            return true;
        return false;
    }

    private static final void openUrl(Activity activity, String url) {
        if (StringUtil.isEmpty(url))
            url = URL.URL_MARKET;
        com.torbedor.iReader.Entrance.OnlineLauncher.openOnlinePage(activity, url, true);
    }

    private static final void openBookListChannel(Activity activity) {
        Intent intent = new Intent(activity, ActivityBookListChannel.class);
        activity.startActivity(intent);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Opens the page through PageRouter with no extra arguments and a -1 value; the final flag is
     * true.
     */
    private static final void openHttpUrl(Activity activity, String url) {
        PageRouter.openUrl(activity, url, null, -1, true);
    }

    /**
     * The stored push values are reset and notification -1000 is cancelled before the chapter
     * update check starts. The listen-book update request flag is cleared first, so this check
     * does not request those updates.
     */
    private static final void clearPushAndUpdateState() {
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
        com.torbedor.iReader.thirdplatform.push.PushManager.getInstance().cancelNotification(-1000);
        com.torbedor.iReader.read.chap.ChapUpdateManager.getInstance().setCanRequestListenBookUpdate(false);
        com.torbedor.iReader.read.chap.ChapUpdateManager.getInstance().checkUpdate();
    }

    private static final void checkSoftUpdate(Activity activity) {
        com.torbedor.iReader.core.softUpdate.SoftUpdateManager.checkAndUpdate();
    }

    private static final void openSearch(Activity activity) {
        PluginFactory.launchSearchPlugin(activity, 1);
    }

    private static final void startApkDownload(Activity activity, ThemeItem item) {
        com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper.downloadWithPrompt(activity, item);
    }

    /**
     * Returns false when the plugin is not installed. Otherwise it first switches to the newest
     * installed version if a newer one is present, then compares the loaded version with
     * MIN_PDF_PLUGIN_VERSION.
     */
    public static boolean isPdfPluginUpToDate() {
        boolean upToDate = false;
        if (PluginManager.isInstall("pluginwebdiff_k12pdf")) {
            // Example: loaded 1.5 with 2.1 installed loads 2.1, and the check then passes. Loaded
            // 1.5 with nothing newer installed stays at 1.5, and the check fails.
            if (PluginManager.getLoadPluginVersion("pluginwebdiff_k12pdf") < PluginManager.getPluginVersion("pluginwebdiff_k12pdf")) {
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
            }
            if (PluginManager.getLoadPluginVersion("pluginwebdiff_k12pdf") >= MIN_PDF_PLUGIN_VERSION) {
                upToDate = true;
            }
        }
        return upToDate;
    }

    private static final void startDownloadPlugin(Activity activity) {
        Plugin.startDownload(activity, null);
    }

    private static final void finishActivity(Activity activity) {
        activity.finish();
    }

    private static final void openLbsNavi(Activity activity, String url, int index) {
    }

    /**
     * Chooses the reader for an existing file from its format. HTML and CHM use the HTML browser.
     * PDF uses a class loaded from the plugin. Files that isLocal accepts go to the office plugin.
     * EPUB tries the cartoon reader first. Everything else uses the TXT browser. A missing file or
     * empty path does nothing.
     */
    private static final void openLocalFile(Activity activity, String bookPath) {
        if (StringUtil.isEmpty(bookPath)) return;
        if (FILE.isExist(bookPath)) {
            BookFile bookFile = new BookFile(new File(bookPath));
            Class<?> runTime = null;
            // The same format type of 6 is passed for every reader class chosen below.
            int formatType = 6;
            if (bookFile.isHtml() || bookFile.isChm()) {
                runTime = Activity_BookBrowser_HTML.class;
            } else {
                if (bookFile.isPdf()) {
                    // When the plugin is missing or outdated, the dialog from ensurePdfPluginReady
                    // is the only result and no reader opens.
                    if (ensurePdfPluginReady()) {
                        try {
                            PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
                            ClassLoader loader = IreaderApplication.getInstance().getClassLoader();
                            // The PDF activity is looked up by name through the application class
                            // loader after the newest plugin version is loaded. Any Throwable is
                            // logged and aborts the open.
                            runTime = loader.loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2");
                        } catch (Throwable exp) {
                            LOG.e(exp);
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    // This branch always returns. Either the install dialog appears or BookOpener
                    // opens the file, and the class-based launch below is never reached.
                    if (bookFile.isLocal()) {
                        if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                            showOfficeInstallDialog();
                        } else {
                            BookOpener.open(bookFile.file.getAbsolutePath(), 4);
                        }
                        return;
                    }
                    // An EPUB that the cartoon opener accepts ends here. Otherwise it opens in the
                    // TXT browser like other text formats.
                    if (bookFile.isEpub()) {
                        if (CartoonUtil.openCartoonFile(bookFile.getFullPath()))
                            return;
                    }
                    runTime = Activity_BookBrowser_TXT.class;
                }
            }
            String fileName = bookFile.getFullPath();
            com.torbedor.iReader.Entrance.BookLauncher.openBookForResultWithClass(activity, fileName, formatType, runTime);
        }
    }

    /**
     * Passes the path straight to the TXT launcher, without the existence and format checks that
     * openLocalFile applies.
     */
    private static final void openBookFile(Activity activity, String bookPath) {
        com.torbedor.iReader.Entrance.BookLauncher.openTxtBook(activity, bookPath);
    }

    private static final void startPlugin(Activity activity) {
        Plugin.startPlugin(activity, null);
    }

    /**
     * Reads the integer after "&bid=" in a URL and returns 0 when the marker is absent, the value
     * cannot be read, or parsing fails.
     */
    private static final int parseBookIdFromUrl(String bookUrl) {
        if (TextUtils.isEmpty(bookUrl))
            return 0;
        int toalFlags = "&bid=".length();
        int bid = 0;
        try {
            int index = bookUrl.indexOf("&bid=");
            if (index != -1) {
                String end = bookUrl.substring(index + toalFlags);
                int ended = end.indexOf('&');
                // The value must be followed by another '&'. For "x?a=1&bid=42&c=2" the result is
                // 42. For "x?a=1&bid=42", with bid last, the result is 0. For "&bid=&c", ended is
                // 0, so the result is also 0.
                if (ended > 0) {
                    String toInt = end.substring(0, ended);
                    bid = Integer.parseInt(toInt);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
        return bid;
    }

    /**
     * Starts the barcode scanner for a result, but only outside multi-window mode, where a toast
     * is shown instead. A launch failure is passed to the crash handler rather than thrown to the
     * caller.
     */
    public static final void startCaptureActivity(Activity activity) {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        try {
            Intent intent = new Intent();
            intent.setClass(activity, CaptureActivity.class);
            // The scan result returns to this activity under request code 32768.
            activity.startActivityForResult(intent, 32768);
            Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
        } catch (Throwable exp) {
            CrashHandler.throwCustomCrash(exp);
        }
    }

    /**
     * The fragment variant starts the scanner without asking for a result, and it builds the
     * intent from the application context.
     */
    public static void startCaptureFromFragment(Fragment fragment) {
        if (APP.isInMultiWindowMode) {
            APP.showToast(R.string.tip_mulitwindow_mode_limit_m);
            return;
        }
        fragment.startActivity(new Intent(APP.getAppContext(), CaptureActivity.class));
    }

    /**
     * Parses a JSON array of catalog entries and returns null for an empty string. Missing
     * required keys throw JSONException. A non-numeric "id" throws NumberFormatException instead.
     */
    public static final ArrayList<app.core.BookCatalogItem> parseBookCatalogList(String catalog)
            throws JSONException {
        if (StringUtil.isEmpty(catalog))
            return null;
        JSONArray catalogArr = new JSONArray(catalog);
        ArrayList<app.core.BookCatalogItem> bookInfos = new ArrayList<>();
        int size = catalogArr.length();
        for (int i = 0; i < size; ++i) {
            JSONObject item = catalogArr.getJSONObject(i);
            if (item != null) {
                app.core.BookCatalogItem bookInfo = new app.core.BookCatalogItem();
                // The id is stored in the JSON as a string and is parsed to an int here.
                bookInfo.bookId = Integer.parseInt(item.getString("id"));
                bookInfo.name = item.getString("name");
                bookInfo.downloadUrl = item.getString("url");
                bookInfo.filePath = item.getString("fileName");
                JSONObject bookCatalog = item.getJSONObject("bookCatalog");
                if (bookCatalog != null) {
                    bookInfo.type = bookCatalog.optInt("type");
                    JSONObject data = bookCatalog.getJSONObject("data");
                    if (data != null) {
                        bookInfo.resourceId = data.optInt("genreId");
                        bookInfo.resourceName = data.optString("genreName");
                        bookInfo.resourceVersion = data.optInt("orderId");
                    }
                }
                // Only entries that pass isValid are kept, so the list can be shorter than the
                // array or even empty.
                if (bookInfo.isValid())
                    bookInfos.add(bookInfo);
            }
        }
        return bookInfos;
    }

    /**
     * Runs the splash action named in the bundle. Integer.valueOf throws on a missing or
     * non-numeric action. An id outside the listed cases does nothing.
     */
    private static final void handleSplashAction(Activity activity, Bundle bundle) throws JSONException {
        final String action = bundle.getString("action");
        final String data = bundle.getString("data");
        final boolean startup = bundle.getBoolean("needStartBookShelf");
        final int id = Integer.valueOf(action).intValue();
        switch (id) {
            case ACTION_START_PLUGIN:
                startPlugin(activity);
                break;
            case ACTION_RESERVED_101:
                openPlaceholderPage(activity);
                break;
            case ACTION_SEARCH:
                openSearch(activity);
                break;
            case ACTION_CAPTURE:
                startCaptureActivity(activity);
                break;
            case ACTION_BOOK_LIST:
                openBookListChannel(activity);
                break;
            case ACTION_RESERVED_105:
                reservedActionN(activity);
                break;
            case ACTION_OPEN_FILE:
                openBookFile(activity, data);
                break;
            case ACTION_OPEN_HTTP:
                // For action 2, data is a plain URL; common parameters are appended before the
                // page or plugin opens.
                String url = URL.appendURLParam(data);
                com.torbedor.iReader.Entrance.OnlineLauncher.openPageOrPlugin(activity, url, startup, false, 0);
                break;
        }
    }

    /**
     * Runs a push action from the bundle. The "data" extra is interpreted differently for each id:
     * a JSON holding a URL, a shelf command, or a download task. Ids other than 1, 2, 3, 4, 5 and
     * 8 do nothing.
     */
    private static final void handlePushAction(Activity activity, Bundle bundle) throws JSONException {
        final String action = bundle.getString("action");
        final String data = bundle.getString("data");
        final boolean startup = bundle.getBoolean("needStartBookShelf");
        final int id = Integer.valueOf(action).intValue();
        switch (id) {
            case ACTION_OPEN_FILE:
                openBookFile(activity, PushHelper.getUrlFromJson(data));
                break;
            case ACTION_OPEN_HTTP:
                JSONObject content = new JSONObject(data);
                // A missing url falls back to the online homepage before common parameters are
                // appended.
                String url = content.optString("url", URL.URL_ONLINE_HOMEPAGE);
                url = URL.appendURLParam(url);
                com.torbedor.iReader.Entrance.OnlineLauncher.openPageOrPlugin(activity, url, startup, false, 0);
                break;
            case 3:
                // Action 3 carries a shelf command, which handleBookShelfAction parses and runs.
                handleBookShelfAction(activity, data);
                break;
            case 4:
                startApkDownload(activity, DownloadTaskFactory.parseTaskFromJson(data));
                break;
            case 5:
                content = new JSONObject(data);
                String urlold = content.optString("url", "");
                openUrl(activity, urlold);
                break;
            // Action 8 reads a nested "data" object. It opens that object's url when present. When
            // the outer type is 6, it then also opens the book at the given chapter, so both steps
            // can happen for one push.
            case 8:
                content = new JSONObject(data);
                JSONObject contentData = content.optJSONObject("data");
                if (contentData != null) {
                    String urlnew = contentData.optString("url", "");
                    if (!"".equals(urlnew)) {
                        com.torbedor.iReader.Entrance.OnlineLauncher.openOnlinePage(activity, urlnew, false);
                    }
                    if (content.optInt("type") == 6) {
                        int bid = contentData.optInt("book_id");
                        int cid = contentData.optInt("chapter_id");
                        BookItem book = DBAdapter.getInstance().queryBookID(bid);
                        // A book already on the shelf opens at the chapter and logs an update_push
                        // click. Otherwise the online detail page for that book id opens in the
                        // current activity.
                        if (book != null) {
                            com.torbedor.iReader.Entrance.BookLauncher.openBookAt(book, cid);
                            ArrayMap<String, String> para = new ArrayMap<>();
                            para.put("cli_res_type", "update_push");
                            PluginRely.clickEvent(para, true, null);
                        } else {
                            String urlTxt = URL.URL_BOOK_ONLINE_DETAIL + bid;
                            PageRouter.openDetail(PluginRely.getCurrActivity(), urlTxt, null);
                        }
                    }
                }
                break;
        }
    }

    /**
     * Runs a shelf command by its type, and types outside 2 to 9 are ignored. Empty data makes
     * parseShelfCommand return null, and reading group.type then throws to the caller.
     */
    private static final void handleBookShelfAction(Activity activity, String data)
            throws JSONException {
        PushBookshelfGroup group = parseShelfCommand(data);
        int type = group.type;
        switch (type) {
            case 2:
                checkSoftUpdate(activity);
                break;
            case 3:
                clearPushAndUpdateState();
                break;
            case 4:
                downloadBooks(activity, group.auto, group.books);
                break;
            case 5:
                startPlugin(activity);
                break;
            case 6:
                reservedActionM(activity);
                break;
            case 7:
                openPlaceholderPage(activity);
                break;
            case 8:
                startCaptureActivity(activity);
                break;
            case 9:
                openSearch(activity);
                break;
        }
    }

    /**
     * Turns shelf command JSON into a group holding type, auto flag and books. It returns null for
     * empty input. A non-numeric type or auto string throws NumberFormatException.
     */
    public static final PushBookshelfGroup parseShelfCommand(String data) throws JSONException {
        if (StringUtil.isEmpty(data)) return null;
        PushBookshelfGroup group = new PushBookshelfGroup();
        JSONObject json = new JSONObject(data);
        // A missing type becomes -1 and a missing auto becomes 0. An empty type string also leaves
        // pushType at -1.
        String type = json.optString("type", "-1");
        String autoDownload = json.optString("auto", "0");
        int auto = 0;
        if (!StringUtil.isEmpty(autoDownload)) {
            auto = Integer.parseInt(autoDownload);
        }
        int pushType = -1;
        if (!StringUtil.isEmpty(type)) {
            pushType = Integer.parseInt(type);
        }
        JSONArray books = json.optJSONArray("books");
        int count = books == null ? 0 : books.length();
        ArrayList<PushBookItem> bookItems = new ArrayList<>();
        for (int i = 0; i < count; ++i) {
            PushBookItem item = new PushBookItem();
            JSONObject book = books.optJSONObject(i);
            item.name = book.optString("name", "");
            item.bookId = Integer.valueOf(book.optString("id", "0"));
            // Type 3 commands keep only the name, id and chapter name; all other types read the
            // download fields too.
            if (pushType == 3) {
                item.updateInfo = book.optString("chapterName", "");
            } else {
                item.url = book.optString("url", "");
                item.fileName = book.optString("fileName", "");
                item.updateInfo = book.optString("updateinfo", "");
                // For download commands the id from the JSON is replaced by the bid in the URL.
                item.bookId = parseBookIdFromUrl(item.url);
                JSONObject bookCatalog = book.optJSONObject("bookCatalog");
                if (bookCatalog != null) {
                    JSONObject data2 = bookCatalog.optJSONObject("data");
                    item.type = bookCatalog.optInt("type");
                    if (data2 != null) {
                        item.genreName = data2.optString("genreName");
                        item.genreId = data2.optInt("genreId");
                        item.orderId = data2.optInt("orderId");
                    }
                }
                // Example: for url "u?&bid=7" without a trailing '&', the parse gives 0, so the
                // numeric "id" field is used instead.
                if (item.bookId == 0) {
                    item.bookId = book.optInt("id", 0);
                }
            }
            // Books are kept in array order, and items are not deduplicated here.
            bookItems.add(item);
        }
        group.auto = auto;
        group.type = pushType;
        group.books = bookItems;
        return group;
    }

    private static final void openPlaceholderPage(Activity activity) {
    }

    private static final void reservedActionM(Activity activity) {
    }

    public static final void reservedActionN(Activity activity) {
    }
}
