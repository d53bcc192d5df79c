package com.torbedor.iReader.Entrance;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.ui.BookshelfEditManager;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalogResInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.task.ReadOrderDispatcher;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.local.filelocal.LocalBookFragment;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.HashMap;

import org.json.JSONObject;

import app.core.QrResultParser;
import app.core.OnlineBookReader;
import app.core.StringUtil;
import app.core.HttpEventListener;
import app.core.TaskCallback;
import app.core.PageRouter;

/**
 * Static-only dispatcher; its only shared state is the two static fields below, which the login
 * path reads and writes.
 */
public class WeixinEntrance {
    public static final String HYBRID_HOST = "hybrid";
    public static final String EDU_SCHEME = "com.torbedor.read.edu";
    public static final String READER_SCHEME = "androidzhangyueireader";
    /**
     * Set to true only when a hybrid author/login link is handled; only setWebLogin clears it, so
     * it stays true until some caller resets it.
     */
    private static boolean isWebLoginPending = false;
    /**
     * Wall-clock millis of the last login launch attempt, used by startLoginActivity to drop taps
     * that arrive within 200 ms of each other.
     */
    private static long lastLaunchTime = 0;

    /**
     * Opens a book from a read payload, or starts fetching it. The checks run in order: an active
     * whole-book task, a broken local file, a usable local file, storage state, and then a
     * download chosen by Type. A null json fails on the first opt call and ends in the catch,
     * which only logs.
     */
    private static void handleReadCommand(JSONObject json) {
        try {
            String fileName = Util.getLegalFileName(json.optString("FileName", ""));
            String fullPath = PATH.getBookDir() + fileName;
            int fileId = json.optInt("FileId");
            String downloadUrl = json.optString("DownloadURL");
            int version = json.optInt("Version");
            boolean getDrmAuth = json.optBoolean("getDrmAuth", true);
            // Type defaults to 2 when absent, so a payload without Type is handled as a
            // chapter-based book.
            int bookType = json.optInt("Type", 2);
            // ChapterId is 1-based in the payload and becomes a 0-based position for type 2:
            // ChapterId 3 gives 2, and a missing ChapterId gives -1. Every other type uses -1.
            int chapterPosition = bookType == 2 ? json.optInt("ChapterId", 0) - 1 : -1;
            int resourceId = 0, resourceType = 0, resourceVersion = 0;
            String resourceName = "";
            // Catalog details are optional; without them the resource fields stay 0 and "", and
            // they are only forwarded for type 1 downloads.
            JSONObject bookCatalog = json.optJSONObject("bookCatalog");
            if (bookCatalog != null) {
                JSONObject catalogData = bookCatalog.optJSONObject("data");
                resourceType = bookCatalog.optInt("type");
                if (catalogData != null) {
                    resourceName = catalogData.optString("genreName");
                    resourceId = catalogData.optInt("genreId");
                    resourceVersion = catalogData.optInt("orderId");
                }
            }
            // When a whole-book task already exists for this path, only a toast is shown, so no
            // second task is queued for the same file.
            if (Ebk3DownloadManager.getInstance().hasTask(fullPath)) {
                APP.showToast(APP.getString(R.string.book_download_complete_tip));
                return;
            }
            // A book file paired with its open-failure marker is treated as broken: the file and
            // its cache are deleted, so the next check misses and the book is fetched again
            // instead of reopened.
            if (FILE.isExist(fullPath) && FILE.isExist(PATH.getBookNameCheckOpenFail(fullPath))) {
                FILE.delete(PATH.getBookCachePathNamePostfix(fullPath));
                FILE.delete(fullPath);
            }
            // A surviving local file is opened straight away; storage is not checked because
            // nothing needs to be written.
            if (FILE.isExist(fullPath)) {
                ChapDownloadManager.sendReadChapter(fullPath, fileId, chapterPosition, true);
                return;
            }
            // Storage is checked only on the paths that download.
            if (!SDCARD.hasSdcard()) {
                APP.showToast(APP.getString(R.string.tip_sdcard_error));
                return;
            }
            if (!SDCARD.hasFreeSpace()) {
                APP.showToast(APP.getString(R.string.storage_not_min_freeSpcae));
                return;
            }
            // Type 1 downloads the whole book with the resource metadata. The opening progress
            // dialog is shown only when the returned path is neither downloading nor waiting.
            if (bookType == 1) {
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("getDRMAuth", getDrmAuth);
                map.put("bookVersion", version);
                map.put("resourceName", resourceName);
                map.put("resourceId", resourceId);
                map.put("resourceType", resourceType);
                map.put("resourceVersion", resourceVersion);
                String bookSavePathName = Ebk3DownloadManager.getInstance().downloadBook(fileId, downloadUrl, 0, "", fullPath, map);
                if (!Ebk3DownloadManager.getInstance().isDownloading(bookSavePathName) && !Ebk3DownloadManager.getInstance().isWaiting(bookSavePathName)) {
                    Ebk3DownloadManager.showCancelableProgress(APP.getString(R.string.opening_tip), fullPath);
                }
            } else if (bookType == 2) {
                if (OnlineBookReader.needsRepair(fullPath, chapterPosition)) {
                    String chapPathName = PATH.getChapPathName(fileId, chapterPosition);
                    // An existing task for the chapter path gets a toast instead of a duplicate
                    // download.
                    if (ChapDownloadManager.getInstance().hasTask(chapPathName)) {
                        APP.showToast(R.string.book_download_complete_tip);
                    } else {
                        String bookSavePathName = ChapDownloadManager.getInstance().downloadChapWithUrl(fileId, chapterPosition, fullPath, "", downloadUrl);
                        ChapDownloadManager.showDownloadProgress(APP.getString(R.string.opening_tip), bookSavePathName);
                    }
                } else {
                    ChapDownloadManager.sendReadChapter(fullPath, fileId, chapterPosition, false);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * With a Command object, fetches the download JSON from Command.Data.URL. Without one, the
     * payload itself is the download JSON and is passed with debug=false, so it is parsed at the
     * top level. A Command without Data, or with an empty URL, returns silently.
     */
    private static void handleDownloadCommand(JSONObject json) {
        try {
            JSONObject command = json.optJSONObject("Command");
            if (command != null) {
                JSONObject data = command.optJSONObject("Data");
                if (data != null) {
                    String sourceUrl = data.optString("URL");
                    if (StringUtil.isEmpty(sourceUrl)) {
                        return;
                    }
                    final CacheHttpClient client = new CacheHttpClient();
                    client.setOnHttpEventListener(new HttpEventListener() {
                        @Override
                        public void onHttpEvent(HttpChannel request, int what, Object msg) {
                            switch (what) {
                                case 5:
                                    if (msg != null) WeixinEntrance.onDownloadJson((String) msg, true);
                                    break;
                                case 0:
                                    WeixinEntrance.onDownloadError();
                                    break;
                            }
                        }
                    });
                    // Common query parameters are appended without signing before the request goes
                    // out.
                    sourceUrl = URL.appendURLParamNoSign(sourceUrl);
                    client.get2(sourceUrl);
                    // The progress dialog appears after the request starts. Cancelling it aborts
                    // the HTTP client and also cancels the front serialized-epub task.
                    APP.showProgressDialog(APP.getString(R.string.dealing_tip), new APP.ProgressDialogListener() {
                        @Override
                        public void onCancel(Object userData) {
                            client.cancel();
                            SerializedEpubTaskManager.getInstance().cancelFrontTask();
                        }
                    });
                }
            } else {
                WeixinEntrance.onDownloadJson(json.toString(), false);
            }
        } catch (Exception e) {
            // Any exception here, including a null json, shows the failure toast rather than only
            // logging it.
            WeixinEntrance.onDownloadError();
        }
    }

    /**
     * Public entry for a received download response; it only delegates, so callers outside this
     * class go through the same parsing.
     */
    public static void onDownloadJson(String response, boolean debugCommand){
        handleDownloadJson(response, debugCommand);
    }

    public static void onDownloadError() {
        showDownloadFailedToast();
    }

    /**
     * Builds a DownloadRequest from the download JSON and chooses the path. When debuggable is
     * true the fields sit inside a "Data" object; otherwise they are at the top level.
     */
    private static void handleDownloadJson(String json, boolean debuggable){
        try {
            JSONObject data = debuggable ? new JSONObject(json).optJSONObject("Data") : new JSONObject(json);
            DownloadRequest downloadRequest = new DownloadRequest();
            // FileId is read as a string and converted with Integer.valueOf. A missing or
            // non-numeric value throws NumberFormatException, which the catch turns into the
            // failure toast.
            downloadRequest.fileId = Integer.valueOf(data.optString("FileId"));
            downloadRequest.fileName = Util.getLegalFileName(data.optString("FileName"));
            downloadRequest.downloadUrl = data.optString("DownloadURL");
            downloadRequest.chapterId = data.optInt("ChapterId");
            downloadRequest.version = data.optInt("Version");
            downloadRequest.getDrmAuth = data.optBoolean("getDrmAuth", true);
            // An empty download URL fails before any catalog parsing or local lookup.
            if (StringUtil.isEmpty(downloadRequest.downloadUrl)) {
                showDownloadFailedToast();
                return;
            }
            downloadRequest.isChapPack = false;
            int type = data.optInt("Type");
            downloadRequest.catalog = JSON.parseObject(data.optString("bookCatalog"), BookCatalog.class);
            if (downloadRequest.catalog != null) {
                // Catalog types that CartoonUtil opens directly skip downloading entirely. The
                // dialog is hidden and message 10110 is sent before returning.
                if(CartoonUtil.isOpenTypeTwo(downloadRequest.catalog.type)){
                    CartoonUtil.openBook(String.valueOf(downloadRequest.fileId), 1, 1);
                    APP.hideProgressDialog();
                    APP.sendEmptyMessage(10110);
                    return;
                }
                // A chapter pack needs catalog.bookType 1 and Type 2 or 5. For example, bookType 1
                // with Type 5 gives true, and bookType 1 with Type 1 gives false. A null catalog
                // leaves it false.
                downloadRequest.isChapPack = downloadRequest.catalog.bookType == 1 && (type == 2 || type == 5);
            }
            downloadRequest.needsDownload = false;
            // Chapter packs skip the local-copy checks below.
            if (downloadRequest.isChapPack) {
                downloadBook(downloadRequest);
                return;
            }
            String bookFullPath = PATH.getBookDir() + downloadRequest.fileName;
            // The book is looked up by full path, giving three cases. A record with mDownStatus 0
            // prompts as already in the bookshelf. A record with any other status downloads,
            // resuming an existing task if there is one. No record but a file on disk prompts as a
            // local file with id -1.
            final BookItem bookItem = DBAdapter.getInstance().queryBook(bookFullPath);
            if (bookItem != null) {
                if (bookItem.mDownStatus == 0) {
                    showExistingBookDialog(true, bookItem.mID, downloadRequest);
                } else {
                    downloadBook(downloadRequest);
                }
            } else if (FILE.isExist(bookFullPath)) {
                showExistingBookDialog(false, -1, downloadRequest);
            } else {
                // Only a book with neither a record nor a file is marked as new, which later
                // triggers message 8005 in downloadBook.
                downloadRequest.needsDownload = true;
                downloadBook(downloadRequest);
            }
        } catch (Exception e) {
            LOG.e(e);
            showDownloadFailedToast();
        }
    }

    /**
     * Opens the URL, with common unsigned parameters added, in the current online view; an empty
     * or missing url is ignored.
     */
    private static void openOnlineUrl(JSONObject json){
        String url = json.optString("url", "");
        if (!TextUtils.isEmpty(url)) {
            OnlineLauncher.openOnlineCurrent(URL.appendURLParamNoSign(url), "");
        }
    }

    public static void handleWeixinIntent(Intent intent) {
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(READER_SCHEME)) {
                String dataString = uri.toString();
                String param = dataString.substring(scheme.length() + 3);
                // Decoding uses Base64.DEFAULT. Malformed input throws IllegalArgumentException,
                // which the outer catch logs.
                param = new String(Base64.decode(param, Base64.DEFAULT));
                if (!TextUtils.isEmpty(param)) {
                    JSONObject json = new JSONObject(param);
                    String action = json.optString("Action", "");
                    JSONObject data = json.optJSONObject("Data");
                    // Actions are compared case-insensitively; an unrecognized action is ignored.
                    if (action.equalsIgnoreCase("weixin_read")) {
                        // The open-origin flag is set before the read command runs.
                        APP.isWeixinOpen = true;
                        handleReadCommand(data);
                    } else if (action.equalsIgnoreCase("weixin_download")) {
                        handleDownloadCommand(data);
                    } else if (action.equalsIgnoreCase("weixin_online")) {
                        openOnlineUrl(data);
                    } else if (action.equalsIgnoreCase("weixin_jump")) {
                        String url = data.optString("url", "");
                        PageRouter.openUrl(APP.getCurrActivity(), url, null, -1, true);
                    } 
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Hides any progress dialog first, so the failure toast is not left behind a spinner.
     */
    private static void showDownloadFailedToast() {
        APP.hideProgressDialog();
        APP.showToast(APP.getString(R.string.download_fail));
    }

    /**
     * Starts either a chapter-pack or a whole-book download. baseName drops only the last
     * extension for the toasts: "abc.epub" gives "abc", "a.b.txt" gives "a.b", and "readme" stays
     * unchanged.
     */
    private static void downloadBook(DownloadRequest request) {
        int dotIndex = request.fileName.lastIndexOf(".");
        String baseName = dotIndex < 0 ? request.fileName : request.fileName.substring(0, dotIndex);
        if (request.isChapPack) {
            final ChapPackFeeInfo packFeeInfo = new ChapPackFeeInfo();
            packFeeInfo.bookName = request.fileName;
            packFeeInfo.bookId = request.fileId;
            packFeeInfo.startIndex = request.chapterId;
            packFeeInfo.downloadURL = request.downloadUrl;
            // The chapter-pack request is posted to run later through the application rather than
            // started inline. Only a failed result produces a toast, and the progress dialog is
            // not hidden on this path.
            IreaderApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    ReadOrderDispatcher.getInstance().downloadChapPackWithCallback(request.catalog, 4,
                            packFeeInfo, new TaskCallback() {
                                @Override
                                public void onResult(SerialTask task, boolean result,
                                        Object message) {
                                    if (!result) {
                                        APP.showToast(baseName + APP.getString(R.string.download_fail));
                                    }
                                }
                            }, null);
                }
            });
        } else {
            // The whole-book path hides the dialog before starting work.
            APP.hideProgressDialog();
            String bookPath = PATH.getBookDir() + request.fileName;
            // An existing task is resumed only when it is not already downloading, and it keeps
            // its original parameters.
            if (Ebk3DownloadManager.getInstance().hasTask(bookPath)) {
                if (!Ebk3DownloadManager.getInstance().isDownloading(bookPath)) {
                    Ebk3DownloadManager.getInstance().startTask(bookPath);
                }
            } else {
                HashMap<String, Object> params = new HashMap<String, Object>();
                params.put("getDRMAuth", request.getDrmAuth);
                params.put("bookVersion", request.version);
                // Resource metadata is added only when both the catalog and its catalogResInfo
                // exist; resourceType comes from catalog.type itself.
                if (request.catalog != null) {
                    BookCatalogResInfo resourceInfo = request.catalog.catalogResInfo;
                    if (resourceInfo != null) {
                        params.put("resourceName", resourceInfo.resourceName);
                        params.put("resourceId", request.catalog.catalogResInfo.resourceId);
                        params.put("resourceType", request.catalog.type);
                        params.put("resourceVersion", request.catalog.catalogResInfo.resourceVersion);
                    }
                }
                // Here the download URL gets the signed parameters through appendURLParam, whereas
                // handleReadCommand passes the payload URL unchanged.
                Ebk3DownloadManager.getInstance().downloadBook(request.fileId, URL.appendURLParam(request.downloadUrl),
                        0, "", bookPath, params);
                // Message 8005 is sent only for brand-new books. It is not sent for re-downloads
                // after the existing-book dialog or for records with a nonzero status.
                if (request.needsDownload) {
                    Message message = Message.obtain();
                    message.what = 8005;
                    APP.sendMessage(message);
                }
            }
            // The toast appears for every whole-book case, including a resumed task.
            final String tip = baseName + APP.getString(R.string.book_download_complete_tip);
            APP.showToast(tip);
        }
    }

    /**
     * For the edu scheme, the decoded JSON holds a "Data" string containing a second JSON. With a
     * webView, that whole string goes to the view's JavascriptAction. Without one, its Action is
     * dispatched here, and unknown actions go to a new JavascriptAction. Other URIs containing
     * "hybrid" are checked for the login route.
     */
    public static void handleLaunchIntent(CustomWebView webView, Intent intent, Object... args) {
        try {
            Uri uri = intent.getData();
            String scheme = intent.getScheme();
            String url = uri.toString();
            if (!TextUtils.isEmpty(scheme) && scheme.equalsIgnoreCase(EDU_SCHEME)) {
                String param = url.substring(scheme.length() + 3);
                param = new String(Base64.decode(param, Base64.DEFAULT));
                boolean isFromWifiSendBook = false;
                String server = null;
                if (!StringUtil.isEmpty(param)) {
                    JSONObject json = new JSONObject(param);
                    String dataJson = json.optString("Data");
                    if (webView == null) {
                        JSONObject body = new JSONObject(dataJson);
                        String action = body.optString("Action", "");
                        JSONObject data = body.optJSONObject("Data");
                        if (action.equalsIgnoreCase("weixin_read")) {
                            APP.isWeixinOpen = true;
                            handleReadCommand(data);
                        } else if (action.equalsIgnoreCase("weixin_download")) {
                            handleDownloadCommand(data);
                        } else if (action.equalsIgnoreCase("weixin_online")) {
                            if (data != null) {
                                String orignalUrl = data.optString("url", "");
                                // A Wi-Fi transfer URL opens the local book fragment with the
                                // server URL in its bundle; any other URL opens as an online page.
                                if (QrResultParser.isWifiTransferUrl(orignalUrl)) {
                                    isFromWifiSendBook = true;
                                    server = orignalUrl;
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("IS_FROM_WIFISENDBOOK", isFromWifiSendBook);
                                    bundle.putString("WIFI_SERVER_URL", server);
                                    PageRouter.startFragment(true, APP.getCurrActivity(), PageRouter.getFragmentPath(LocalBookFragment.class.getSimpleName()), bundle, -1, true);
                                } else {
                                    openOnlineUrl(data);
                                }
                            }
                        } else if (action.equalsIgnoreCase("weixin_jump")) {
                            // A final copy is needed so the deferred Runnable can capture the
                            // data.
                            final JSONObject finalData = data;
                            if (data != null) {
                                // With isLogin true, the URL opens only after
                                // PluginRely.doAfterLogin runs the Runnable; otherwise it opens
                                // immediately.
                                boolean isLogin = data.optBoolean("isLogin");
                                if (isLogin) {
                                    PluginRely.doAfterLogin(APP.getCurrActivity(), new Runnable() {
                                        @Override
                                        public void run() {
                                            String url = finalData.optString("url", "");
                                            PageRouter.openUrl(APP.getCurrActivity(), url, null, -1, true);
                                        }
                                    });
                                } else {
                                    String jumpUrl = data.optString("url", "");
                                    PageRouter.openUrl(APP.getCurrActivity(), jumpUrl, null, -1, true);
                                }
                            }
                        } else {
                            // Actions not handled above are passed, as the raw Data string, to a
                            // fresh JavascriptAction.
                            new JavascriptAction().do_command(dataJson);
                        }
                    } else {
                        webView.getJavascriptAction().do_command(dataJson);
                    }
                }
            } else if (url.toLowerCase().contains(HYBRID_HOST)) {
                int index = url.indexOf(HYBRID_HOST);
                int queryIndex = url.indexOf("?");
                String relative = url.substring(index + HYBRID_HOST.length() + 1, queryIndex < 0 ? url.length() : queryIndex);
                if (TextUtils.equals(relative, "author/login")) {
                    // The flag is set before launching, so it stays true even when
                    // startLoginActivity drops the tap as a double click.
                    isWebLoginPending = true;
                    startLoginActivity(webView, url, args);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Starts LoginActivity for result, with the hybrid URL passed in the "data" extra.
     */
    private static void startLoginActivity(CustomWebView webView, String url, Object... args) {
        // Protect fast double click. 
        boolean isFastDoubleClick = (Math.abs(System.currentTimeMillis() - lastLaunchTime) < 200);
        // The timestamp is updated before the early return, so each tap, even a dropped one,
        // restarts the 200 ms window.
        lastLaunchTime = System.currentTimeMillis();
        if (isFastDoubleClick) {
            return;
        }
        Activity activity;
        // The webView's own Activity is preferred, and the current activity is the fallback.
        if (webView != null && webView.getContext() instanceof Activity) {
            activity = (Activity) webView.getContext();
        } else {
            activity = APP.getCurrActivity();
        }
        // A hosted child activity is replaced by its parent, so the parent launches the login
        // screen and receives the result.
        if (activity.getParent() != null) {
            activity = activity.getParent();
        }

        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("data", url);
        // LauncherBy is ORDER only when the first argument is that exact constant, and JSAuthor
        // only when no arguments are given. Any other first argument adds no LauncherBy extra.
        if (args != null && args.length >= 1) {
            Object arg = args[0];
            if (arg == LoginEntrySource.ORDER) {
                intent.putExtra("LauncherBy", LoginEntrySource.ORDER);
            }
        } else {
            intent.putExtra("LauncherBy", LoginEntrySource.JSAuthor);
        }
        // The result comes back to this activity's onActivityResult with request code 8451.
        activity.startActivityForResult(intent, 8451);
        Util.overridePendingTransition(activity, R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * Reports whether a hybrid login launch is still marked pending.
     */
    public static boolean isWebLogin() {
        return isWebLoginPending;
    }

    public static void setWebLogin(boolean pending) {
        isWebLoginPending = pending;
    }

    /**
     * Returns "" for bookId 0. Otherwise it appends fields with '&', so URL_WEIXIN_SHARE must
     * already contain a query. For example, bookId 123 yields the base followed by
     * "&bid=123&shareusr=", the user name, and the channel and version fields.
     */
    public static String buildShareUrl(int bookId) {
        if (bookId == 0) {
            return "";
        }
        final String baseUrl = URL.URL_WEIXIN_SHARE
                + "&bid=" + bookId
                // Share user name
                + "&shareusr=" + Account.getInstance().getUserName()
                + "&p2=" + Device.channel
                // Share version
                + "&p3=" + Device.APP_UPDATE_VERSION
                + "&fid=41"
                + "&ref=bokkshelf";
        return baseUrl;
    }
    
    /**
     * Asks before replacing an existing copy; inBookshelf picks the message. Only event 11 acts:
     * it removes the id from the bookshelf edit manager when known, drops any download task, and
     * deletes the file, its cache and its database row before downloading again.
     */
    private static void showExistingBookDialog(final boolean inBookshelf, final long fileId, final DownloadRequest request) {
        APP.hideProgressDialog();
        String message = APP.getString(inBookshelf ? R.string.weixin_has_in_bookshelf_tip : R.string.weixin_has_in_local_tip);
        APP.showDialog(APP.getString(R.string.add_book), message, R.array.alert_btn_d, new IDefaultFooterListener() {
            @Override
            public void onEvent(int what, Object msg) {
                if (what == 11) {
                    if (fileId != -1 && BookshelfEditManager.getInstance().containsId(fileId)) {
                        BookshelfEditManager.getInstance().removeById(fileId);
                    }
                    String bookFullPath = PATH.getBookDir() + request.fileName;
                    if (Ebk3DownloadManager.getInstance().hasTask(bookFullPath)) {
                        Ebk3DownloadManager.getInstance().removeTask(bookFullPath);
                    }
                    FILE.delete(bookFullPath);
                    FILE.delete(PATH.getBookCachePathNamePostfix(bookFullPath));
                    DBAdapter.getInstance().deleteBook(bookFullPath);
                    startDownload(request);
                }
            }
        }, null);
    }

    /**
     * Public wrapper so other classes can restart a request built here.
     */
    public static void startDownload(DownloadRequest request) {
        downloadBook(request);
    }

    /**
     * Carries the parsed download JSON from handleDownloadJson to downloadBook. The private
     * constructor means only this class creates it. chapterId is used only as the chapter-pack
     * start index, and needsDownload marks a book with no record and no file.
     */
    public static class DownloadRequest {
        public String fileName;
        public int fileId;
        public String downloadUrl;
        public BookCatalog catalog;
        public int chapterId;
        public int version;
        public boolean isChapPack;
        public boolean needsDownload;
        public boolean getDrmAuth;

        private DownloadRequest() {}
    }
}
