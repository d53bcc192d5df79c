/*
 * Gives plugins one static entry point into the host app: account and device facts, themed
 * resources, image loading, cached HTTP requests, bookshelf database work, statistics, sharing,
 * local book opening and voice playback. Most methods forward to a host singleton or helper and
 * adapt types on the way, wrapping host callbacks in the plugin listener interfaces and turning
 * ChapterBean and DownloadResult objects into Bundles. Shared state is a few static listener
 * collections. The play-state and fee proxies are registered with the voice managers on each add
 * call, while the sleep-timer proxy is registered once in the static initializer. Playback
 * commands reach VoiceService as Intents carrying fixed action strings.
 */
package com.torbedor.iReader.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageView;

import androidx.collection.ArrayMap;
import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.baidu.mobstat.StatService;
import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.OnlineLauncher;
import com.torbedor.iReader.Entrance.Plugin;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.repair.EventConfig;
import com.torbedor.iReader.Platform.Share.BookShareStatus;
import com.torbedor.iReader.Platform.Share.DigestShareDialog;
import com.torbedor.iReader.Platform.Share.OnShareSuccessListener;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.Platform.Share.ShareStatus;
import com.torbedor.iReader.Platform.Share.ShareUtil;
import com.torbedor.iReader.Platform.Share.SubscribeShareDialog;
import com.torbedor.iReader.View.box.NightShadowView;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.bookshelf.search.LocalBooksHolder;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.bookshelf.ui.BookCoverDrawable;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.dict.TranslateWordListener;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.fileDownload.DownloadReceiver;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.internal.InternalBooks;
import com.torbedor.iReader.local.filelocal.LocalFileHelper;
import com.torbedor.iReader.online.JavascriptAction;
import com.torbedor.iReader.online.ui.ActivityWeb;
import com.torbedor.iReader.online.ui.booklist.detail.BookListDetailFragment;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.Plug.Search.ClearInvalidBookListener;
import com.torbedor.iReader.plugin.search.IHttpEvent;
import com.torbedor.iReader.Plug.Search.LocalSearchBookInfo;
import com.torbedor.iReader.protocol.BookDownloadProtocol;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_HTML;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.VoiceService;
import com.torbedor.iReader.sign.DigestData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdAuthor.ThirdAuthorUtil;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.uploadicon.UploadIconUtils;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.fee.VoiceFeeManager;
import com.torbedor.iReader.voice.fetcher.VoiceFetcher;
import com.torbedor.iReader.voice.media.PlayNotificationManager;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.voice.media.VoiceTimerManager;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.net.HttpChannel;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.httpCache.PageCacheManager;
import com.torbedor.net.httpCache.ResultType;
import com.torbedor.net.httpCache.UIPageHttpEventListener;
import com.torbedor.read.edu.R;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ActionCancelListener;
import app.core.AddToBookListCallback;
import app.core.AutoOrderFeeManager;
import app.core.BookCoverInfo;
import app.core.BookDownloadStatusCallback;
import app.core.BookFile;
import app.core.BookOpener;
import app.core.CacheChecker;
import app.core.DownloadResult;
import app.core.FileDownloadInfo;
import app.core.HttpEventListener;
import app.core.ShelfBookHolder;
import app.core.LocalBookItem;
import app.core.MainTabs;
import app.core.NoteBook;
import app.core.PackageUtil;
import app.core.PageRouter;
import app.core.PdfUpdateHelper;
import app.core.PlayerListenerAdapter;
import app.core.PushHelper;
import app.core.ServerConfigStore;
import app.core.SettingNavigator;
import app.core.ShareJsonBuilder;
import app.core.StatusBarHelper;
import app.core.StringUtil;
import app.core.TopicConfig;
import app.core.UserPrefsCache;
import app.core.VoteState;

/**
 * 为插件提供内部方法的访问与事件的响应
 *
 */
public class PluginRely {

    /**
     * The public static final primitives and strings here are compile-time constants, so a plugin
     * built against this class carries the values inside its own bytecode, and changing a number
     * here does not reach plugins already built. The four GET_URL_ values are distinct single
     * bits, and none of them is read anywhere in this class.
     */
    public static final int GET_URL_REQUEST = 2;
    public static final int GET_URL_USE_CACHE = 1;
    public static final int GET_URL_CACHE_INVALID_REQUEST = 4;
    public static final int GET_URL_SAVE_CACHE = 8;
    /**
     * 请求结果回调：错误
     */
    public static final int HTTP_EVENT_ON_ERROR = 0;
    /**
     * 请求结果回调：网络请求成功，返回字符串
     */
    public static final int HTTP_EVENT_ON_FINISH_STRING = 5;
    /**
     * 请求结果回调：网络请求成功，返回字节数组
     */
    @VersionCode(14070153)
    public static final int EVENT_ON_FINISH_BYTE_ARRAY = 6;
    /**
     * 请求结果回调：网络请求成功，返回文件
     */
    @VersionCode(12040053)
    public static final int HTTP_EVENT_ON_FINISH_FILE = 7;
    /**
     * Network type codes occupy 0 to 11, with -1 kept for a network that cannot be identified; the
     * first three have no doc comment but belong to the same series.
     */
    public static final int NET_TYPE_CMWAP = 0;
    public static final int NET_TYPE_CMNET = 1;
    public static final int NET_TYPE_UNIWAP = 2;
    /**
     * 网络类型：WI-FI网络连接
     */
    public static final int NET_TYPE_WIFI = 3;
    /**
     * 网络类型：3G
     */
    public static final int NET_TYPE_3G_CMWAP = 4;
    /**
     * 网络类型：3G
     */
    public static final int NET_TYPE_3G_CMNET = 5;
    /**
     * 网络类型：4G
     */
    public static final int NET_TYPE_4G_CMWAP = 6;
    /**
     * 网络类型：4G
     */
    public static final int NET_TYPE_4G_CMNET = 7;
    /**
     * 网络类型：联通网络接入
     */
    public static final int NET_TYPE_UNINET = 8;
    /**
     * 网络类型：电信的小网关.
     */
    public static final int NET_TYPE_CTWAP = 9;
    /**
     * 网络类型：电信的大网关.
     */
    public static final int NET_TYPE_CTNET = 10;
    /**
     * 网络类型：电信4G网络接入.
     */
    public static final int NET_TYPE_CTLTE = 11;
    /**
     * 网络类型：未能识别的网络
     */
    public static final int NET_TYPE_INVALID = -1;
    /**
     * Carries the same -1 as NET_TYPE_INVALID.
     */
    public static final int HTTP_NET_TYPE_INVALID = -1;
    /**
     * 图书书籍的跳转来源：普通书籍
     */
    public static final int PLATFORM_JUMP_SOURCE_NORMAL = 0;
    /**
     * 图书书籍的跳转来源：书架
     */
    public static final int PLATFORM_JUMP_SOURCE_BOOK_SHELF = 1;
    /**
     * 图书书籍的跳转来源：书库
     */
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIBRARY = 2;
    /**
     * 图书书籍的跳转来源：本地书籍
     */
    public static final int PLATFORM_JUMP_SOURCE_LOCAL_BOOK = 3;
    /**
     * 图书书籍的跳转来源：书单
     */
    public static final int PLATFORM_JUMP_SOURCE_BOOK_LIST = 4;
    /**
     * 图书书籍的跳转来源：作者
     */
    public static final int PLATFORM_JUMP_SOURCE_AUTHOR = 5;
    /**
     * 图书书籍的跳转来源：组件
     */
    public static final int PLATFORM_JUMP_SOURCE_GROUP = 6;

    public static final String ID_SCAN_SD05 = "sd05";

    public static final int CODE_LOGIN_ACTIVITY = 28672;

    /**
     * Returns Device.channel, exactly what getChannelId returns, so the value does not depend on
     * which plugin calls it.
     */
    @VersionCode(620)
    public static String getPluginId() {
        return Device.channel;
    }

    /**
     * 渠道号
     */
    @VersionCode(620)
    public static String getChannelId() {
        return Device.channel;
    }

    /**
     * App服务器地址
     */
    public static final String URL_BASE_PHP = URL.URL_BASE_PHP;
    /**
     * Share服务器地址
     */
    public static final String URL_SHARE_BASE = URL.URL_SHARE_BASE;

    public static final String URL_BASE_CPS = URL.URL_BASE_CPS;

    /**
     * 云笔记
     */
    public static final String URL_CLOUD_MY_NOTEBOOK = URL.URL_CLOUD_MY_NOTEBOOK;

    /**
     * 云笔记 HTTPS 请求服务器地址
     */
    @VersionCode(730)
    public static String URL_UC_HTTPS_BASE = URL.URL_UC_HTTPS_BASE;

    /**
     * 下载图书封面
     */
    @VersionCode(663)
    public static final String URL_COVER_DOWNLOAD = URL.URL_COVER_DOWNLOAD;
    /**
     * 返回书详情
     */
    @VersionCode(620)
    public static final String URL_BOOK_ONLINE_DETAIL = URL.URL_BOOK_ONLINE_DETAIL;
    /**
     * 返回书详情
     */
    @VersionCode(720)
    public static final String URL_BOOK_DETAIL = URL.URL_BOOK_DETAIL;

    /**
     * URL_UC_HTTPS_BASE above and URL_RESTORE here are not final. Each is copied from URL once
     * when this class is initialized, so a later assignment through this class affects every
     * caller, and a later change to the URL field is not seen here.
     */
    @VersionCode(730)
    public static String URL_RESTORE = URL.URL_RESTORE;
    /**
     * 给url追加参数
     */
    public static String appendURLParam(String url) {
        return URL.appendURLParam(url);
    }

    public static boolean isDebug() {
        return false;
    }

    public static int getNetType() {
        return Device.getNetType();
    }

    public static int getNetTypeImmediately() {
        return DeviceInfor.getNetTypeImmediately(APP.getAppContext());
    }

    public static String getUserName() {
        return Account.getInstance().getUserName();
    }

    /**
     * All three account checks must pass. Because && stops at the first false one, hasSession and
     * isTokenValid are not called for an account that is not logged in. The boxed Boolean returned
     * here is never null.
     */
    public static Boolean isLoginSuccess() {
        return Account.getInstance().isLoggedIn() && Account.getInstance().hasSession() && Account.getInstance().isTokenValid();
    }

    public static String getUserSSID() {
        return Account.getInstance().getUserSSID();
    }

    /**
     * The literal 206 is repeated in getAppVersion, so both must change together or the constant
     * and the method will report different numbers.
     */
    public static final int APP_VERSION = 206;

    /**
     * Gives the same Device.getP3 value as getP3 below.
     */
    public static String getHostVersion() {
        return Device.getP3();
    }

    public static String getCacheDir() {
        return PATH.getCacheDir();
    }

    public static void doAfterLogin(Activity context, Runnable runnable) {
        LoginLauncher.runAfterLogin(context, runnable);
    }

    /**
     * A missing database row gives an empty string rather than null; a found row returns its mFile
     * as stored.
     */
    public static String getBookItemFile(int bookID) {
        String f = "";
        BookItem t = DBAdapter.getInstance().queryBookID(bookID);
        if (t == null)
            return f;
        return t.mFile;
    }

    public static boolean getEnableNight() {
        return ConfigMgr.getInstance().getGeneralConfig().mEnableNight;
    }

    public static String getCoverDir() {
        return PATH.getCoverDir();
    }

    public static void showProgressDialog(String text) {
        APP.showProgressDialog(text);
    }

    public static void hideProgressDialog() {
        APP.hideProgressDialog();
    }

    public static Context getAppContext() {
        return APP.getAppContext();
    }

    @VersionCode(650)
    public static interface IPluginOnDialogEventListener {
        public void onCancel(Object v);
    }

    /**
     * A null listener falls back to the plain overload, so no wrapper is built; otherwise the
     * host's cancel callback is forwarded to the plugin listener with the same object.
     */
    @VersionCode(650)
    public static void showProgressDialog(String text, final IPluginOnDialogEventListener l) {
        if (l == null) {
            showProgressDialog(text);
            return;
        }
        APP.showProgressDialog(text, new APP.ProgressDialogListener() {

            @Override
            public void onCancel(Object obj) {
                l.onCancel(obj);
            }
        });
    }

    public static void showToast(String text) {
        APP.showToast(text);
    }

    public static void showToast(int str) {
        APP.showToast(str);
    }

    public static void setBookDownloadStatusChangedListener(BookDownloadStatusCallback l) {
        DownloadReceiver.getIntance().setIBookDownloadStatusCallback(l);
    }

    /**
     * Looks for a task for the file first in the serialized-epub download manager and only then in
     * the Ebk3 manager. A paused task has its status toggled and a running one is left alone; in
     * both cases the message is shown and true comes back. Example: a paused Ebk3 task and no epub
     * task gives toggle, toast and true. An empty file name, or a file with no task in either
     * manager, returns false and shows nothing.
     */
    public static boolean isBookItemDownloading(String file, String msg) {
        if (StringUtil.isEmpty(file))
            return false;
        if (SerializedEpubTaskManager.getInstance().getDownloadManager().hasTask(file)) {
            if (SerializedEpubTaskManager.getInstance().getDownloadManager().isTaskPaused(file)) {
                SerializedEpubTaskManager.getInstance().getDownloadManager().toggleTaskStatus(file);
            }
        } else if (Ebk3DownloadManager.getInstance().hasTask(file)) {
            if (Ebk3DownloadManager.getInstance().isTaskPaused(file)) {
                Ebk3DownloadManager.getInstance().toggleTaskStatus(file);
            }
        } else {
            return false;
        }
        APP.showToast(msg);
        return true;
    }

    @VersionCode(710)
    public static void startDownload(int bookID, String filename, int cur, String downloadUrl, int fileType) {
        BatchDownloaderManager.instance().startDownloadWithCheckNetwork(bookID, filename, cur, downloadUrl, fileType);
    }

    public static Bitmap volleyGet(Context context, int resID) {
        return VolleyLoader.getInstance().get(context, resID);
    }

    /**
     * Passes 0 for width and height, which volleyGetWh hands to the loader unchanged.
     */
    public static void volleyGet(IPluginVolleyLoaderListener l, String url, String key, Object... obj) {
        volleyGetWh(l, url, key, 0, 0, obj);
    }

    /**
     * Wraps the plugin listener in a host ImageListener. Both callbacks fire only when the
     * returned cache key equals key, so answers for other keys are ignored. A success also needs a
     * bitmap that is non-null and not recycled. The varargs obj is handed back to the listener
     * untouched as context. A null listener or a null error results in no call.
     */
    public static void volleyGetWh(final IPluginVolleyLoaderListener l, String url, final String key, final int width, final int height, final Object... obj) {
        VolleyLoader.getInstance().get(url, key, new ImageListener() {

            @Override
            public void onErrorResponse(ErrorVolley errorVolley) {
                if ((errorVolley != null) && (errorVolley.mCacheKey.equals(key))) {
                    if (l != null)
                        l.onFail(obj);
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean isImmediate) {
                if ((response.mBitmap != null) && (!response.mBitmap.isRecycled()) && (response.mCacheKey.equals(key))) {
                    if (l != null)
                        l.onSuccess(response.mBitmap, obj);
                }
            }
        }, width, height);
    }

    @VersionCode(620)
    public static void volleyGetWh(ImageListener listener, String url, String key) {
        volleyGetWh(listener, url, key, 0, 0);
    }

    /**
     * Defaults the bitmap config to ARGB_8888 before reaching the loader.
     */
    public static void volleyGetWh(ImageListener listener, String url, String key, int width, int height) {
        volleyGetWh(listener, url, key, width, height, Bitmap.Config.ARGB_8888);
    }

    @VersionCode(660)
    public static void volleyGetWh(ImageListener listener, String url, String key, int width, int height, Bitmap.Config config) {
        VolleyLoader.getInstance().get(url, key, listener, width, height, config);
    }

    /**
     * Plugin-side image callback; obj is the same varargs array given to volleyGet or volleyGetWh.
     */
    public static interface IPluginVolleyLoaderListener {
        public void onSuccess(Bitmap resp, Object... obj);

        public void onFail(Object... obj);
    }

    public static void setPauseOnScrollListener(AbsListView absListView) {

        APP.setPauseOnScrollListener(absListView, null);
    }

    public static Bitmap getCachedBitmap(String url) {
        return VolleyLoader.getInstance().getCachedBitmap(url);
    }

    public static Bitmap getCachedBitmap(String url, int width, int height) {
        return VolleyLoader.getInstance().getCachedBitmap(url, width, height);
    }

    public static boolean installPackage(String apkFile) {
        PackageUtil.installPackage(APP.getAppContext(), apkFile);
        return true;
    }

    public static boolean isPackageInstalled(String packageName) {
        return PackageUtil.isPackageInstalled(APP.getAppContext(), packageName);
    }

    public static Bitmap getBlurBitmap(Bitmap bmp, int width, int height) {
        return ImageBlur.scaleAndBlur(bmp, width, height);
    }

    public static String getP3() {

        return Device.getP3();
    }

    public static String getMD5(String s) {

        return MD5.getMD5(s);
    }

    public static String getMD5(byte[] s) {

        return MD5.getMD5(s);
    }

    @Deprecated
    public static void event(String key) {

    }

    public static void event(String key, int value) {

    }

    /**
     * Reads the same WelcomeDialogHelper flag that gates the bdOnEvent methods.
     */
    public static boolean isAgreePrivacyDialog() {

        return WelcomeDialogHelper.isNetWarnEnabled();
    }

    @Deprecated
    public static void event(String key, HashMap<String, String> value) {

    }

    @Deprecated
    public static void event(String key, String value) {

    }

    /**
     * isForce picks BEvent.clickEvent, otherwise BEvent.showEvent; both receive the map with true
     * as the second argument and no EventConfig.
     */
    public static void event(String eventID, HashMap<String, String> map, boolean isForce) {
        if (isForce) {
            BEvent.clickEvent(map, true, null);
        } else {
            BEvent.showEvent(map, true, null);
        }
    }

    /**
     * Forwards to the general BEvent.event with a null first argument and false, keeping the
     * plugin's key, map, force flag and config.
     */
    @VersionCode(620)
    public static void event(String key, ArrayMap<String, String> value, boolean isForce, EventConfig eventConfig) {
        BEvent.event(null, false, key, value, isForce, eventConfig);
    }

    @VersionCode(640)
    public static void clickEvent(ArrayMap<String, String> value, boolean isForce, EventConfig eventConfig) {
        BEvent.clickEvent(value, isForce, eventConfig);
    }

    @VersionCode(640)
    public static void showEvent(ArrayMap<String, String> value, boolean isForce, EventConfig eventConfig) {
        BEvent.showEvent(value, isForce, eventConfig);
    }

    @Deprecated
    @VersionCode(650)
    public static void oldEvent(final String key, HashMap<String, String> value, boolean isForce) {
    }

    public static int getDisplayWidth() {
        return DeviceInfor.DisplayWidth();
    }

    public static int getDisplayHeight() {
        return DeviceInfor.DisplayHeight();
    }

    /**
     * Only an ActivityBase owns a controller, so any other activity, and null, give null; the
     * instanceof test alone already covers null.
     */
    @VersionCode(13000053)
    public static AlertDialogController getAlertDialogController(Activity activity) {
        AlertDialogController alertDialogController = null;
        if (activity != null && activity instanceof ActivityBase) {
            alertDialogController = ((ActivityBase) activity).getAlertDialogController();
        }
        return alertDialogController;
    }

    /**
     * Colors, drawables and dimensions come from ThemeManager rather than plain Context resources,
     * so they follow ThemeManager's current theme.
     */
    @VersionCode(630)
    public static int getColor(int color) {
        return ThemeManager.getInstance().getColor(color);
    }

    @VersionCode(630)
    public static Drawable getDrawable(int drawable) {
        return ThemeManager.getInstance().getDrawable(drawable);
    }

    public static int getDimen(int demm) {
        return ThemeManager.getInstance().getDimensionPixelSize(demm);
    }

    @VersionCode(630)
    public static int getStatusBarCoverColor() {
        return StatusBarHelper.getStatusBarCoverColor();
    }

    /**
     * Without a theme type this gives the same value as getStatusBarCoverColor; the int overload
     * asks StatusBarHelper for the color of a given theme.
     */
    public static int getStatusBarColor() {
        return StatusBarHelper.getStatusBarCoverColor();
    }

    public static int getStatusBarColor(int themeType) {
        return StatusBarHelper.getStatusBarColor(themeType);
    }

    public static int getStatusBarHeight() {
        return Util.getStatusBarHeight();
    }

    @VersionCode(630)
    public static Drawable getThemeBackground() {
        return ThemeUtil.getThemeBackground();
    }

    @VersionCode(630)
    public static Drawable getStatusBarBackground() {
        return ThemeUtil.getStatusBarBackground();
    }

    @VersionCode(660)
    public static interface IDict {
        public void initDict(Context context, String dictDbPath);

        public void release();

        public void translateWord(String word, TranslateWordListener listener);

        public String generateBaikeSearchUrl(String word);

        public String translateSupportBy();
    }

    public static boolean supportSetStatusBarMode() {
        return StatusBarHelper.supportSetStatusBarMode();
    }

    public static void setBookDetailWindowAnim(Window window) {
        PluginUtil.setBookDetailWindowAnim(window);
    }

    /**
     * Three steps run in a fixed order, each using the previous result. The icon URI becomes a
     * string, a compressed copy is made in the cache, and that compressed path is uploaded with
     * true as the last flag.
     */
    @VersionCode(650)
    public static void uploadIcon(ActivityBase act) {
        String image = UploadIconUtils.getIconUri().toString();
        String compress = UploadIconUtils.compressToCache(image);
        UploadIconUtils.uploadWithDefaultUrl(act, compress, true);
    }

    public static void sendMessage(int what, String des) {
        APP.sendMessage(what, des);
    }

    @VersionCode(650)
    public static void runOnUiThread(Runnable runnable) {
        IreaderApplication.getInstance().runOnUiThread(runnable);
    }

    public static void login(Activity act) {
        LoginLauncher.startLogin(act);
    }

    public static void login(Activity act, Runnable runnable) {
        LoginLauncher.startLoginWithCallback(act, runnable);
    }

    /**
     * Without a current activity there is no Context to build the Intent, so the call does
     * nothing. The login screen is marked as launched from SEARCH. A null fragment makes the
     * current activity start it for result, so the result arrives in that activity's
     * onActivityResult; otherwise it goes to the fragment's. The bottom-in transition is applied
     * to the current activity in both cases.
     */
    public static void login(Fragment fragment, int requestCode) {
        if (APP.getCurrActivity() == null) {
            return;
        }
        Intent intent = new Intent(APP.getCurrActivity(), LoginActivity.class);
        intent.putExtra("LauncherBy", LoginEntrySource.SEARCH);
        if (fragment == null) {
            APP.getCurrActivity().startActivityForResult(intent, requestCode);
        } else {
            fragment.startActivityForResult(intent, requestCode);
        }
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    public static String getPlugDir(String pluginId) {
        return PluginUtil.getPlugDir(pluginId);
    }

    public static String getPlugLibsDir(String pluginId) {
        return PATH.getInsidePluginPath();
    }

    /**
     * True when the database holds a book with that file name; the two-argument overload also
     * matches on name.
     */
    @VersionCode(650)
    public static boolean isExistInBookshelf(String fileName) {
        BookItem book = DBAdapter.getInstance().queryBook(fileName);
        return book != null ? true : false;
    }

    @VersionCode(650)
    public static boolean isExistInBookshelf(String fileName, String name) {
        BookItem book = DBAdapter.getInstance().queryBook(fileName, name);
        return book != null ? true : false;
    }

    @VersionCode(650)
    public static void setEnableScrollToLeft(boolean enable) {
        APP.setEnableScrollToLeft(enable);
    }

    @VersionCode(650)
    public static void setEnableScrollToRight(boolean enable) {
        APP.setEnableScrollToRight(enable);
    }

    /**
     * Sets both swipe directions at once to the same value.
     */
    public static void enableGesture(boolean enable) {
        APP.setEnableScrollToLeft(enable);
        APP.setEnableScrollToRight(enable);
    }

    @VersionCode(650)
    public static void launchSearchPlugin(Context context, String query, int requestCode) {
        PluginFactory.launchSearchPlugin(context, query, requestCode);
    }

    @VersionCode(650)
    public static void launchSearchPlugin(Context context) {
        PluginFactory.launchSearchPlugin(context, 6);
    }

    /**
     * An empty book name returns at once and the listener is never called. Otherwise the host
     * dialog opens with false as its second argument and the given default book list ids. Its
     * results reach the plugin listener, which may be null.
     */
    @VersionCode(610)
    public static void showAdd2BookListDialog(Context context, String bookName, final String[] defaultBookListIds, final IPluginAddBook2BookListListener listener) {
        if (StringUtil.isEmpty(bookName)) {
            return;
        }
        APP.showAdd2BookListDialog(context, false, bookName, defaultBookListIds, new AddToBookListCallback() {
            @Override
            public void onError() {
                if (listener != null)
                    listener.onError();
            }

            @Override
            public void onSuccess(int bookListId) {
                if (listener != null)
                    listener.onSuccess(bookListId);
            }
        });
    }

    @Deprecated
    public static void showAdd2BookListDialog(String bookName, String[] defaultBookListIds, IPluginAddBook2BookListListener listener) {
    }

    public static interface IPluginAddBook2BookListListener {
        public void onSuccess(int bookListId);

        public void onError();
    }

    @VersionCode(660)
    public static void shareBook(Context context, String picPath, String bookName, OnShareSuccessListener listener) {
        Share.getInstance().shareBook(context, picPath, bookName, listener);
    }

    /**
     * Uses the current activity as Context. When there is none, nothing is shared and the listener
     * hears nothing.
     */
    @VersionCode(660)
    public static void shareBook(String picPath, String bookName, OnShareSuccessListener listener) {
        Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        shareBook(activity, picPath, bookName, listener);
    }

    @Deprecated
    @VersionCode(742)
    public static int getAPIVersion() {
        return 752;
    }

    public static int getAppVersion() {
        return 206;
    }

    /**
     * A null listener returns null and no request is made. The URL gets the host query parameters
     * without a signature, and HTTP events go to the listener with obj as context. The cache check
     * defers to cl when one is given and accepts cached data when not. The returned container lets
     * the plugin cancel the request.
     */
    public static HttpChannelContainer getUrlByteArray(boolean onlyNetwork, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cl, final Object... obj) {
        if (listener == null) {
            return null;
        }
        CacheHttpClient channel = new CacheHttpClient();
        channel.enableCache();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel request, int type, Object msg) {
                listener.onHttpEvent(type, msg, obj);
            }
        });
        channel.setOnHttpCacheAvailableListener(new CacheChecker() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cl == null) {
                    return true;
                }
                return cl.isCacheAvailable(url, obj);
            }
        });
        // onlyNetwork passes 11 and otherwise 10 as the cache strategy, the same pair getUrlString
        // uses; the final 1 is passed in both cases.
        int save = onlyNetwork ? 11 : 10;
        channel.getBytesWithCache(URL.appendURLParamNoSign(url), save, 1);
        return new HttpChannelContainer(channel);
    }

    @Deprecated
    public static interface IPluginCompoundChangeListener {
        public void onCompoundChangeListener(View v, CharSequence content, int state, Object websiteName, Object... extra);
    }

    @Deprecated
    public static void showRemindDialog(IPluginCompoundChangeListener listener, String title, View view, Context context, Object... extra) {
    }

    /**
     * which takes the listed values; the host dialog switch in openLocalBook tests the same
     * numbers 1 and 11.
     */
    @VersionCode(610)
    public static interface IPluginDefaultFooterListener {
        public final static int EVENT_CANCEL = 1;
        public final static int BUTTON_YES = 11;
        public final static int BUTTON_CANCEL = 12;

        public void onEvent(int which, Object objectId);
    }

    /**
     * Each call builds a new AlertDialogController. The host's objectId is dropped, and the plugin
     * receives its own params array as the second argument instead.
     */
    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, View view, String title, Context context, final Object... params) {
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object objectId) {
                if (listener != null) {
                    listener.onEvent(which, params);
                }
            }
        });
        controller.showDialog(context, view, title);
    }

    /**
     * Same wiring as the View overload, but the dialog body is the msg text.
     */
    @VersionCode(610)
    public static void showAlertDialog(final IPluginDefaultFooterListener listener, String title, String msg, Context context, final Object... params) {
        AlertDialogController controller = new AlertDialogController();
        controller.setListenerResult(new IDefaultFooterListener() {
            @Override
            public void onEvent(int which, Object objectId) {
                if (listener != null) {
                    listener.onEvent(which, params);
                }
            }
        });
        controller.showDialog(context, title, msg);
    }

    @VersionCode(730)
    public static void showEvent(final EventMapData data) {
        Util.showEvent(data);
    }

    @VersionCode(730)
    public static void clickEvent(final EventMapData data) {
        Util.clickEvent(data);
    }

    @VersionCode(730)
    public static void onScrollStateChanged(View view, int scrollState) {
        // Idle sends one message, and both touch scrolling and flinging send the other.
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            APP.sendEmptyMessage(920011);
        } else {
            APP.sendEmptyMessage(920012);
        }
    }

    /**
     * Starts an activity by class name. Any Throwable, such as a missing class or a start from a
     * non-Activity context without FLAG_ACTIVITY_NEW_TASK, is logged and swallowed, so the caller
     * never learns that nothing opened.
     */
    @VersionCode(730)
    public static void startActivity(final Context context, final String cls) {
        try {
            Intent intent = new Intent();
            intent.setClassName(context, cls);
            context.startActivity(intent);
        } catch (Throwable throwable) {
            LOG.e(throwable);
        }
    }

    /**
     * The SP getters and setters here all use SPHelperTemp. getSPHelpServerString reads a separate
     * ServerConfigStore, so a value written with setSPString is not visible to it.
     */
    @VersionCode(730)
    public static void setSPBoolean(final String tag, final boolean value) {
        SPHelperTemp.getInstance().setBoolean(tag, value);
    }

    @VersionCode(730)
    public static boolean getSPBoolean(final String tag, final boolean def) {
        return SPHelperTemp.getInstance().getBoolean(tag, def);
    }

    @VersionCode(752)
    public static int getSPInt(final String tag, final int def) {
        return SPHelperTemp.getInstance().getInt(tag, def);
    }

    @VersionCode(752)
    public static void setSPInt(final String tag, final int value) {
        SPHelperTemp.getInstance().setInt(tag, value);
    }

    @VersionCode(730)
    public static void setSPString(final String tag, final String value) {
        SPHelperTemp.getInstance().setString(tag, value);
    }

    @VersionCode(730)
    public static String getSPString(final String tag, final String def) {
        return SPHelperTemp.getInstance().getString(tag, def);
    }

    public static String getSPHelpServerString(final String key, String defV) {
        return ServerConfigStore.getInstance().getValue(key, defV);
    }

    /**
     * 新数据上传
     **/
    @VersionCode(720)
    public static void netEvent(HashMap<String, Object> paramMap, boolean isForce) {
        // isForce sends the map on TopicConfig.TOPIC_REALTIME, otherwise on TOPIC_DEFAULT.
        if (isForce) {
            BEvent.netEvent(TopicConfig.TOPIC_REALTIME, paramMap);
        } else {
            BEvent.netEvent(TopicConfig.TOPIC_DEFAULT, paramMap);
        }
    }

    @VersionCode(730)
    public static String getUserType() {
        return Account.getInstance().getUserType();
    }

    @VersionCode(640)
    public static void showDialog(String title, String msg, IDefaultFooterListener listener, Object param) {
        APP.showDialog(title, msg, listener, param);
    }

    @VersionCode(730)
    public static void showDialog(String title, String msg, int buttonsId, IDefaultFooterListener listener, Object param) {
        APP.showDialog(title, msg, buttonsId, listener, param);
    }

    /**
     * Uses signParamsWithHash, while the deprecated addUserSignParam uses signParams. With no
     * return value, any outcome comes back only through the map passed in.
     */
    @VersionCode(720)
    public static void addSignParam(Map<String, String> params) {
        AccountLoginBase.signParamsWithHash(params);
    }

    @VersionCode(650)
    @Deprecated
    public static void addUserSignParam(Map<String, String> params) {
        AccountLoginBase.signParams(params);
    }

    @VersionCode(710)
    public static boolean checkAccountBindPhone() {
        return Account.getInstance().isPhoneBound();
    }

    public static void tryFixAccount() {
        AccountLoginBase.showLoginIfNeeded();
    }

    /**
     * Compared against VoicePlayManager.getPlayState in getCurrentPlayBookClub.
     */
    @VersionCode(640)
    public static final int PLAYING = 3;

    /**
     * BOOKTYPE_VOICE and BOOKTYPE_VOICE2 are the two types that the add, load and order methods
     * treat as voice books. 27 is also the value of TYPE_ALBUM and the fixed type in the
     * deprecated deleteAlbum and getAudioCount.
     */
    @VersionCode(710)
    public static final int BOOKTYPE_VOICE = 26;

    @VersionCode(640)
    public static final int BOOKTYPE_VOICE2 = 27;

    /**
     * Plugin-side play events; playStateProxy turns each ChapterBean into a Bundle before calling
     * these methods.
     */
    @VersionCode(640)
    public static interface OnPlayStateChangedListener {
        public void onPlayPositionChanged(Bundle chapter, int pos);

        public void cancel(int courseId, int chapterId);

        public void loadPlayTasker(int courseId, int chapterId);

        public void loadFeeTasker(Bundle chapter);

        public void loadPlayTaskerFinish(Bundle chapter);

        public void onMediaError(int courseId, int chapterId, Exception exception);

        public void onMediaParepared(Bundle chapter, int duration);

        public void onBufferingProgressChanged(Bundle chapter, int percent);

        public void onPlayerStateChanged(Bundle chapter, int playerStatus);
    }

    @VersionCode(640)
    private static Set<OnDownloadStateChangedListener> downloadStateListeners = new LinkedHashSet<OnDownloadStateChangedListener>();

    /**
     * 章节下载状态
     **/
    @VersionCode(640)
    public static interface OnDownloadStateChangedListener {

        public void onWait(int bookID, int chapterId);

        public void onStart(int bookID, int chapterId);

        public void onStop(int bookID, int chapterId);

        public void onCancelFee(int bookID, int chapterId);

        public void onLoadTasker(int bookID, int chapterId);

        public void onCompleted(int bookID, int chapterId);

        public void onError(int bookID, int chapterId, Exception exception);

        public void onProgressChanged(int bookID, int chapterId, int percent);
    }

    /**
     * This is an ArrayList, so adding one listener twice makes it hear every event twice, and
     * remove takes out one occurrence at a time. The proxy iterates it with for-each, so adding or
     * removing a listener from inside a callback can throw ConcurrentModificationException.
     */
    private static ArrayList<OnPlayStateChangedListener> playStateListeners = new ArrayList<PluginRely.OnPlayStateChangedListener>();

    // Forwards player events to the plugin listeners, converting chapters to bundles
    @VersionCode(640)
    private static PlayerListenerAdapter playStateProxy = new PlayerListenerAdapter() {

        // Every callback of this proxy loops over playStateListeners in insertion order.
        // bean2Bundle is called once per listener rather than once per event.
        @Override
        public void onPlayPositionChanged(ChapterBean chapter, int pos) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.onPlayPositionChanged(chapter.bean2Bundle(), pos);
            }
        }

        @Override
        public void loadPlayTasker(int courseId, int chapterId) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.loadPlayTasker(courseId, chapterId);
            }
        }

        @Override
        public void loadFeeTasker(ChapterBean chapter) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.loadFeeTasker(chapter.bean2Bundle());
            }
        }

        @Override
        public void onMediaParepared(ChapterBean chapter, int duration) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.onMediaParepared(chapter.bean2Bundle(), duration);
            }
        }

        @Override
        public void onMediaError(int courseId, int chapterId, Exception exception) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.onMediaError(courseId, chapterId, exception);
            }
        }

        @Override
        public void onBufferingProgressChanged(ChapterBean chapter, final int percent) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.onBufferingProgressChanged(chapter.bean2Bundle(), percent);
            }
        }

        // The msg string is not passed on; plugins get only the chapter Bundle and the status.
        @Override
        public void onPlayerStateChanged(ChapterBean chapter, String msg, int playerStatus) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.onPlayerStateChanged(chapter.bean2Bundle(), playerStatus);
            }
        }

        public void onPlayerStateChanged(ChapterBean chapter, int playerStatus) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.onPlayerStateChanged(chapter.bean2Bundle(), playerStatus);
            }
        }

        @Override
        public void cancel(int courseId, int chapterId) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.cancel(courseId, chapterId);
            }
        }

        // contentUrl is dropped because the plugin interface has no parameter for it.
        @Override
        public void loadPlayTaskerFinish(ChapterBean chapter, String contentUrl) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.loadPlayTaskerFinish(chapter.bean2Bundle());
            }
        }

        public void loadPlayTaskerFinish(ChapterBean chapter) {
            for (OnPlayStateChangedListener l : playStateListeners) {
                l.loadPlayTaskerFinish(chapter.bean2Bundle());
            }
        }
    };

    /** A course (type 29: courseId, speaker, showName, cover) under the album keys the shelf saver reads. */
    private static HashMap<String, String> courseToAlbum(HashMap<String, String> course) {
        // Starts from a copy, so every course key stays and the caller's map is not changed. Keys
        // missing from the course map become null values under the album keys. Example: {type=29,
        // courseId=12, speaker=A} comes out with albumId=12 and player=A added, and with albumName
        // and pic set to null.
        HashMap<String, String> album = new HashMap<String, String>(course);
        album.put("albumId", course.get("courseId"));
        album.put("player", course.get("speaker"));
        album.put("albumName", course.get("showName"));
        album.put("pic", course.get("cover"));
        return album;
    }

    /**
     * type must be a decimal string; a missing or non-numeric value makes parseInt throw
     * NumberFormatException, which is logged. Types 26 and 27 are saved as they are, 29 is first
     * renamed to album keys, and every other type is ignored.
     */
    @VersionCode(640)
    public static boolean add2Bookshelf(HashMap<String, String> values) {
        if (values != null) {
            try {
                int type = Integer.parseInt(values.get("type"));
                if (type == BOOKTYPE_VOICE || type == BOOKTYPE_VOICE2) {
                    VoiceFetcher.saveBookInfoDefault(type, values);
                } else if (type == 29) {
                    VoiceFetcher.saveBookInfoDefault(type, courseToAlbum(values));
                }
            } catch (Exception ex) {
                LOG.e(ex);
            }
        }
        return false;
    }

    /**
     * Gives the stored book serialized by BookItem.toJson, or null when no row has that id.
     */
    @VersionCode(640)
    public static String queryBookID(int bookID) {
        BookItem book = DBAdapter.getInstance().queryBookID(bookID);
        if (book != null) {
            return book.toJson();
        }
        return null;
    }

    /**
     * Differs from the boolean overload in two ways. The strategy int is passed to getWithCache
     * unchanged, and the listener's extra argument is the final request URL rather than obj. obj
     * still reaches the cache check.
     */
    @VersionCode(620)
    public static HttpChannelContainer getUrlString(int strategy, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cl, final Object... obj) {
        if (listener == null) {
            return null;
        }
        // Computed once and kept final, so the logged URL, the request and the value handed to the
        // listener are identical.
        final String requestUrl = URL.appendURLParamNoSign(url);
        LOG.I("REQUEST_URL", requestUrl);
        CacheHttpClient channel = new CacheHttpClient();
        channel.enableCache();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel request, int type, Object msg) {
                listener.onHttpEvent(type, msg, requestUrl);
            }
        });
        channel.setOnHttpCacheAvailableListener(new CacheChecker() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cl == null) {
                    return true;
                }
                return cl.isCacheAvailable(url, obj);
            }
        });
        channel.getWithCache(requestUrl, strategy, 1);
        return new HttpChannelContainer(channel);
    }

    /**
     * Same flow as getUrlByteArray but reads the body as a string; url is rewritten with the host
     * parameters before the request.
     */
    public static HttpChannelContainer getUrlString(boolean onlyNetwork, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cl, final Object... obj) {
        if (listener == null) {
            return null;
        }
        url = URL.appendURLParamNoSign(url);
        CacheHttpClient channel = new CacheHttpClient();
        channel.enableCache();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel request, int type, Object msg) {
                listener.onHttpEvent(type, msg, obj);
            }
        });
        channel.setOnHttpCacheAvailableListener(new CacheChecker() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cl == null) {
                    return true;
                }
                return cl.isCacheAvailable(url, obj);
            }
        });
        int save = onlyNetwork ? 11 : 10;
        channel.getWithCache(url, save, 1);
        return new HttpChannelContainer(channel);
    }

    public static HttpChannelContainer postUrlString(boolean onlyNetwork, String url, final IPluginHttpListener listener, final IPluginHttpCacheListener cl, String postContent, final Object... obj) throws UnsupportedEncodingException {
        if (listener == null) {
            return null;
        }
        CacheHttpClient channel = new CacheHttpClient();
        channel.enableCache();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel request, int type, Object msg) {
                listener.onHttpEvent(type, msg, obj);
            }
        });
        channel.setOnHttpCacheAvailableListener(new CacheChecker() {

            @Override
            public boolean isCacheAvailable(String url) {
                if (cl == null) {
                    return true;
                }
                return cl.isCacheAvailable(url, obj);
            }
        });
        // For POST, onlyNetwork still passes 11, but the other choice is 2, not the 10 used by the
        // GET methods.
        int save = onlyNetwork ? 11 : 2;
        channel.postWithCache(URL.appendURLParamNoSign(url), postContent, save, 1);
        return new HttpChannelContainer(channel);
    }

    @VersionCode(12040053)
    public static HttpChannelContainer getUrlFile(String url, String filePath, final IPluginHttpListener listener, final Object... obj) {
        // There is no cache and no null check, and events are forwarded straight to listener, so a
        // null listener fails on the first event. The response is downloaded to filePath.
        CacheHttpClient channel = new CacheHttpClient();
        channel.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel request, int type, Object msg) {
                listener.onHttpEvent(type, msg, obj);
            }
        });
        channel.download(url, filePath);
        return new HttpChannelContainer(channel);
    }

    /**
     * Wraps a request so plugins can cancel it, and the private constructor means only this
     * class's request methods create one. cancel drops the client after cancelling it. After that
     * a second call does nothing and getHttpChannel returns null.
     */
    public static class HttpChannelContainer {
        private CacheHttpClient client;

        private HttpChannelContainer(CacheHttpClient client) {
            this.client = client;
        }

        public CacheHttpClient getHttpChannel() {
            return client;
        }

        public void cancel() {
            if (client != null) {
                client.cancel();
                client = null;
            }
        }
    }

    /**
     * event carries the channel's type code. addToBkShelf reads 0 as an error and 5 as a finished
     * string, the values of HTTP_EVENT_ON_ERROR and HTTP_EVENT_ON_FINISH_STRING.
     */
    public static interface IPluginHttpListener {
        public <T> void onHttpEvent(int event, Object data, Object... obj);
    }

    /**
     * Returning false rejects cached data for url; when no such listener is given, the request
     * methods accept the cache.
     */
    public static interface IPluginHttpCacheListener {
        public <T> boolean isCacheAvailable(String url, Object... obj);
    }

    /**
     * Builds search info from the database row when one exists, or else from a file in the book
     * directory. Without a row, fileName is joined to PATH.getBookDir(); a.txt becomes
     * getBookDir() + a.txt. It succeeds only if that file exists, setting just the path and status
     * 4. An empty fileName returns null.
     */
    public static LocalSearchBookInfo getLocalBook(int bookId, String fileName) {
        LocalSearchBookInfo bk = new LocalSearchBookInfo();
        BookItem book = DBAdapter.getInstance().queryBookID(bookId);
        if (book != null) {
            bk.mBookName = book.mName;
            bk.mBookPath = book.mFile;
            bk.mCoverPath = book.mCoverPath;
            bk.mID = book.mID;
            bk.mType = book.mType;
            bk.mBookId = book.mBookID;
            if (CartoonUtil.isCompleteFlag(book.mDownTotalSize)) {
                bk.mDownloadStatus = 4;
            } else {
                // For a row whose size lacks the complete flag, live Ebk3 download info wins over
                // the file check. A partly downloaded book reports its progress and status; a file
                // on disk gives 4, and neither returns null.
                FileDownloadInfo downInfo = Ebk3DownloadManager.getInstance().getDownloadInfo(book.mFile);
                if (downInfo != null) {
                    bk.mDownloadPercent = (float) downInfo.progress;
                    bk.mDownloadStatus = downInfo.downloadStatus;
                } else if (FILE.isExist(book.mFile)) {
                    bk.mDownloadStatus = 4;
                } else {
                    return null;
                }
            }
        } else {
            //没有本地书
            if (!TextUtils.isEmpty(fileName)) {
                fileName = PATH.getBookDir() + fileName;
                if (FILE.isExist(fileName)) {
                    bk.mBookPath = fileName;
                    bk.mDownloadStatus = 4;
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
        return bk;
    }

    /**
     * Builds a local cover from the info's name, path and type; the last argument is true only
     * when mBookId is 0.
     */
    public static Drawable getLocalBookCover(LocalSearchBookInfo info) {
        return new BookCoverDrawable(APP.getAppContext(), info.mBookName, info.mBookPath,
                BitmapUtil.getCoverType(info.mType), new BookCoverInfo(0), false, false, (byte) 3, info.mType,
                info.mBookId == 0);
    }

    public static ArrayList<BookExtraInfo> getLocalBookInfo(String key1, String key2, String key3) {
        return DBAdapter.getInstance().getBookExtraInfos(key1, key2, key3);
    }

    /**
     * An empty fullPathName is replaced by the cover directory plus the MD5 of foverCode plus
     * .jpg. The default bitmap from defId sets the size used both to read the cached cover and to
     * request it. If the cached bitmap is missing or invalid, foverCode is fetched with the file
     * path as cache key. The cover is swapped in only when the response's key matches. The
     * drawable is returned before any fetch completes.
     */
    public static Drawable getCoverDrawable(Context context, int defId, String targetUrl, String fullPathName, String foverCode) {
        if (TextUtils.isEmpty(fullPathName)) {
            String name = MD5.getMD5(foverCode);
            fullPathName = PATH.getCoverDir() + name + ".jpg";
        }
        Bitmap oldBitmap = VolleyLoader.getInstance().get(context, defId, "pluginweb_k12search");
        final String key = fullPathName;
        int rw = oldBitmap.getWidth();
        int rh = oldBitmap.getHeight();
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(fullPathName, rw, rh);
        DrawableCover cover = new DrawableCover(context, null, oldBitmap, bitmap, -1);
        if (BitmapUtil.isBitmapInvalid(bitmap)) {
            VolleyLoader.getInstance().get(foverCode, key, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley errorVolley) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && (response.mCacheKey.equals(key))) {
                        cover.setCover(response.mBitmap);
                    }
                }
            }, rw, rh);
        }
        return cover;
    }

    /**
     * Reuses the passed drawable when it is already a DrawableCover and resets its default bitmap,
     * so a view can keep one drawable across rebinds; otherwise a new one is made. mCoverPath is
     * set before the fetch and compared on response. If the same drawable is reused for another
     * path before the answer comes, the late bitmap is dropped.
     */
    public static Drawable getCoverDrawable(Context context, int defId, String targetUrl, String fullPathName, String foverCode, Drawable drawable, final View useView) {
        if (TextUtils.isEmpty(fullPathName)) {
            String name = MD5.getMD5(foverCode);
            fullPathName = PATH.getCoverDir() + name + ".jpg";
        }
        Bitmap oldBitmap = VolleyLoader.getInstance().get(context, defId, "pluginweb_k12search");
        Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(fullPathName);

        final DrawableCover cover;
        if (drawable != null && drawable instanceof DrawableCover) {
            cover = (DrawableCover) drawable;
            cover.resetDefaultBitmap(oldBitmap);
        } else {
            cover = new DrawableCover(context, null, oldBitmap, null, -1);
        }
        cover.mCoverPath = fullPathName;
        // A valid cached bitmap is set directly with no animation. Otherwise resetAnim prepares
        // useView before the asynchronous fetch, and setCoverAnim runs only on a matching
        // response.
        if (BitmapUtil.isBitmapInvalid(bitmap)) {
            cover.resetAnim(useView);
            final DrawableCover coverRef = cover;
            VolleyLoader.getInstance().get(foverCode, cover.mCoverPath, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley errorVolley) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap)
                            && response.mCacheKey.equals(coverRef.mCoverPath)) {
                        coverRef.setCoverAnim(response.mBitmap, useView);
                    }
                }
            });
        } else {
            cover.setCover(bitmap);
        }
        return cover;
    }

    @VersionCode(720)
    public static final int SERVICE_FLAG_SUBSCRIBE = 1;
    @VersionCode(750)
    public static final int SERVICE_FLAG_VOICE = 2;

    /**
     * A null context falls back to the current activity, then to the application context. Each
     * known flag starts its service with the action and the optional extras, and an unknown flag
     * does nothing. Failures are swallowed without logging, so a service that did not start goes
     * unnoticed.
     */
    @VersionCode(720)
    public static void startService(int flag, Context mContext, Bundle extras, String action) {
        if (mContext == null) {
            mContext = APP.getCurrActivity();
            if (mContext == null) {
                mContext = APP.getAppContext();
            }
        }
        switch (flag) {
            case SERVICE_FLAG_SUBSCRIBE:
                try {
                    Intent intent = new Intent(mContext, SubscribeService.class);
                    intent.setAction(action);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    mContext.startService(intent);
                } catch (Throwable e) {
                }
                break;
            case SERVICE_FLAG_VOICE:
                try {
                    Intent intent = new Intent(mContext, VoiceService.class);
                    intent.setAction(action);
                    if (extras != null) {
                        intent.putExtras(extras);
                    }
                    mContext.startService(intent);
                } catch (Throwable e) {
                }
        }
    }

    @VersionCode(720)
    public static Activity getCurrActivity() {
        return APP.getCurrActivity();
    }

    @VersionCode(720)
    public static BaseFragment getPluginFragment(String location, Bundle param) {
        return PageRouter.createFragment(location, param);
    }

    @VersionCode(750)
    public static BaseFragment getFragment(String location, Bundle param) {
        return PageRouter.getFragment(location, param);
    }

    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.subscribe.shownotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.subscribe.clearnotification";
    @VersionCode(720)
    public static final String SUBSCRIBE_ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.subscribe.updatenotification";

    /**
     * Opens the share dialog only when both the activity and json are present; otherwise nothing
     * happens.
     */
    @VersionCode(720)
    public static void shareSubscribeDetail(Activity context, JSONObject json) {
        if (context != null && json != null) {
            new SubscribeShareDialog(context, json).show();
        }
    }

    @VersionCode(700)
    public static void shareDigestCard(Activity activity, DigestData data, View view) {
        if (activity != null && data != null) {
            new DigestShareDialog(activity, data, view).show();
        }
    }

    /**
     * The arguments reach queryBookID in the order id, bookType, the reverse of this method's
     * parameters.
     */
    @VersionCode(640)
    public static boolean isExistInBookshelf(int bookType, int id) {
        return DBAdapter.getInstance().queryBookID(id, bookType) != null ? true : false;
    }

    @VersionCode(14070253)
    public static void bdOnEvent(Context context, String eventId, String eventLabel, int acc, Map<String, String> attributes) {
        // Statistics go out only once WelcomeDialogHelper.isNetWarnEnabled() returns true. Before that
        // the call is dropped silently, and the same holds for the other bdOnEvent methods.
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            StatService.onEvent(context, eventId, eventLabel, acc, attributes);
        }
    }

    @VersionCode(14070253)
    public static void bdOnEventStart(Context context, String eventId, String label) {
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            StatService.onEventStart(context, eventId, label);
        }
    }

    @VersionCode(14070253)
    public static void bdOnEventDuration(Context context, String eventId, String label, long duration, Map<String, String> attributes) {
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            StatService.onEventDuration(context, eventId, label, duration, attributes);
        }
    }

    @VersionCode(14070253)
    public static void bdOnEventEnd(Context context, String eventId, String eventLabel, Map<String, String> attributes) {
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            StatService.onEventEnd(context, eventId, eventLabel, attributes);
        }
    }

    /**
     * loadBooks must run before sortByKeyword, which reads what it loaded. The array has one slot
     * per list entry, and a null entry leaves its slot null, so callers must skip nulls. No
     * matches, or a null list, give null instead of an empty array. A book whose total size
     * carries the complete flag is reported as type 28 instead of its stored type.
     */
    public static LocalSearchBookInfo[] searchLocalBook(String keyword) {
        LocalBooksHolder.getInstance().loadBooks(keyword);
        ArrayList<ShelfBookHolder> books = LocalBooksHolder.getInstance().sortByKeyword(keyword);
        if (books != null && books.size() > 0) {
            LocalSearchBookInfo[] localBooks = new LocalSearchBookInfo[books.size()];
            for (int i = 0; i < books.size(); i++) {
                ShelfBookHolder book = books.get(i);
                if (book != null) {
                    LocalSearchBookInfo bk = new LocalSearchBookInfo();
                    bk.mID = book.id;
                    bk.mBookName = book.bookName;
                    bk.mBookPath = book.bookPath;
                    bk.mCoverPath = book.coverPath;
                    bk.mType = book.bookType;
                    if (CartoonUtil.isCompleteFlag(book.totalSize)) {
                        bk.mType = 28;
                    }
                    bk.mBookId = book.bookId;
                    bk.mBookAuth = book.author;
                    BookCoverInfo coverInfo = book.extra;
                    // Statuses 1, 2 and 3 pass through, while 0 and every other value become 4;
                    // for example status 7 gives 4.
                    switch (coverInfo.status) {
                        case 0:
                            bk.mDownloadStatus = 4;
                            break;
                        case 1:
                            bk.mDownloadStatus = 1;
                            break;
                        case 2:
                            bk.mDownloadStatus = 2;
                            break;
                        case 3:
                            bk.mDownloadStatus = 3;
                            break;
                        default:
                            bk.mDownloadStatus = 4;
                            break;
                    }
                    bk.mDownloadPercent = coverInfo.progress;
                    localBooks[i] = bk;
                }
            }
            return localBooks;
        }
        return null;
    }

    /**
     * A null argument does nothing. The reader is picked by type: the HTML reader for CHM or HTML,
     * the PDF plugin for PDF, the Office plugin for Office, and the TXT reader for every other
     * type. PDF and Office may stop to show an install or update dialog instead of opening.
     */
    public static void openLocalBook(LocalSearchBookInfo s, ClearInvalidBookListener l) {
        if (s == null) {
            return;
        }
        // Without a path the book is looked up again by mBookId with an empty file name, so only a
        // database row can supply one; no row means nothing opens.
        if (TextUtils.isEmpty(s.mBookPath)) {
            s = getLocalBook(s.mBookId, "");
            if (s == null) {
                return;
            }
        }
        Class<? extends Activity> cls = null;
        if (BookFile.isChmType(s.mType)
                || BookFile.isHtmlType(s.mType)) {
            cls = Activity_BookBrowser_HTML.class;
        } else if (BookFile.isPdfType(s.mType)) {
            // Without the PDF plugin an install dialog is shown and nothing opens.
            if (!PluginManager.isInstall("pluginwebdiff_k12pdf")) {
                LocalFileHelper.getInstance().showPdfPluginDialog(APP.getCurrActivity());
                return;
            }
            if (PdfUpdateHelper.isPdfNeedUpdate()) {
                // s was reassigned above and so is not effectively final, which is why the
                // anonymous listener needs this final copy.
                final LocalSearchBookInfo s0 = s;
                APP.showDialog(APP.getString(R.string.update_tip),
                        APP.getString(R.string.tip_confirm_update_pdf), R.array.alert_btn_d, new IDefaultFooterListener() {

                            @Override
                            public void onEvent(int which, Object objId) {
                                // 1 closes without action and 11 starts the PDF plugin update. Any
                                // other button opens the book with the plugin already installed,
                                // loading the plugin before its reader class so the class loader
                                // can find it.
                                switch (which) {
                                    case 1:
                                        break;
                                    case 11:
                                        Plugin.startPluginPDF(APP.getCurrActivity());
                                        break;
                                    default:
                                        try {
                                            PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
                                            Class<? extends Activity> cls = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2").asSubclass(Activity.class);
                                            LocalFileHelper.getInstance().openBook(APP.getCurrActivity(), s0.mType, s0.mBookPath, cls);
                                        } catch (Throwable e) {
                                            LOG.e(e);
                                        }
                                        break;
                                }
                            }
                        },
                        null);
                // Returns right away; opening, if any, happens later inside the dialog listener.
                return;
            }
            // The plugin is loaded before its reader class is looked up; if either step throws,
            // the error is logged and nothing opens.
            try {
                PluginManager.loadLastVersionDiffPlugin("pluginwebdiff_k12pdf");
                cls = IreaderApplication.getInstance().getClassLoader().loadClass("com.torbedor.iReader.PDF2.ui.ActivityPDF2").asSubclass(Activity.class);
            } catch (Throwable e) {
                LOG.e(e);
                return;
            }
        } else if (BookFile.isOfficeType(s.mType)) {
            // Office files never reach the shared open call below: either the install dialog shows
            // or openOfficeBook opens the book directly.
            if (!PluginFactory.createPlugin("plugin_office").isInstall(0.0, false)) {
                BookshelfIntentRouter.showOfficeInstallDialog();
            } else {
                BookOpener.openOfficeBook(s.mBookPath, 4);
            }
            return;
        } else {
            cls = Activity_BookBrowser_TXT.class;
        }
        // Hides the soft keyboard of the current activity before the reader starts; any failure
        // here is logged and opening continues.
        if (APP.getCurrActivity() != null) {
            try {
                InputMethodManager imm = (InputMethodManager) APP.getCurrActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm.isActive()) {
                    imm.hideSoftInputFromWindow(APP.getCurrActivity().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        LocalFileHelper.getInstance().openBook(APP.getCurrActivity(), s.mType, s.mBookPath, cls);
    }

    public static String getLocalBookSortInfosByFuzzyKey(String key) {
        return DBAdapter.getInstance().getBookExtraSortInfosByFuzzyKey(key);
    }

    public static Boolean isBooklistAdded(String path) {
        return PluginUtil.isBooklistAdded(path);
    }

    /**
     * 滚动时图片缓存开关
     *
     * @param listener
     */
    public static void setPauseOnScrollListener(final AbsListView view, final AbsListView.OnScrollListener listener) {
        APP.setPauseOnScrollListener(view, listener);
    }

    /**
     * The proxy is handed to VoicePlayManager on every call, before the listener is stored. With
     * no listeners stored, the proxy's loops do nothing.
     */
    @VersionCode(640)
    public static void addPlayStateCallback(OnPlayStateChangedListener lis) {
        VoicePlayManager.getInstance().addListener(playStateProxy);
        playStateListeners.add(lis);
    }

    /**
     * Returns the live list, not a copy, so changes made through it affect which listeners receive
     * events.
     */
    public static ArrayList getPlayStateListeners() {
        return playStateListeners;
    }

    @VersionCode(640)
    public static void removePlayStateCallback(OnPlayStateChangedListener lis) {
        playStateListeners.remove(lis);
    }

    /**
     * A quick repeat click returns silently. The ChapterBean, with percent -1, goes to
     * VoiceService as the task extra with showDialog false and the play action. Any failure to
     * start the service is logged.
     */
    @VersionCode(710)
    public static void play(int mBookId, String mBookName, int mChapterId, String mChapterName, int mType) {
        if (Util.inQuickClick()) {
            return;
        }
        ChapterBean bean = new ChapterBean();
        bean.mBookId = mBookId;
        bean.mBookName = mBookName;
        bean.mChapterId = mChapterId;
        bean.mChapterName = mChapterName;
        bean.mType = mType;
        bean.percent = -1.0F;
        try {
            Context appContext = IreaderApplication.getInstance();
            Intent intent = new Intent(appContext, VoiceService.class);
            intent.putExtra("task", bean);
            intent.putExtra("showDialog", false);
            intent.setAction("com.torbedor.ireader.voice.play");
            appContext.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Sends the same Intent as the other play overload, but fills checkNet and the given percent,
     * and format becomes playFree. No book or chapter name is set.
     */
    @VersionCode(710)
    public static void play(int bookId, int chapterId, boolean checkNet, final float percent, int chapterType, boolean format) {
        if (Util.inQuickClick()) {
            return;
        }
        ChapterBean bean = new ChapterBean();
        bean.mBookId = bookId;
        bean.mChapterId = chapterId;
        bean.checkNet = checkNet;
        bean.percent = percent;
        bean.mType = chapterType;
        bean.playFree = format;
        try {
            Context appContext = IreaderApplication.getInstance();
            Intent intent = new Intent(appContext, VoiceService.class);
            intent.putExtra("task", bean);
            intent.putExtra("showDialog", false);
            intent.setAction("com.torbedor.ireader.voice.play");
            appContext.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    //兼容旧版播放
    @Deprecated
    @VersionCode(640)
    public static void play(int bookId, int chapterId, boolean checkNet, final float percent) {
        play(bookId, chapterId, checkNet, percent, BOOKTYPE_VOICE2, false);
    }

    @VersionCode(720)
    public static void resumeBookClub(int bookId, int chapterId, int type, boolean format) {
        VoiceFeeManager.getInstance().resumeFromBundle(bookId, chapterId, type, format);
    }

    @VersionCode(710)
    public static void feeAsync(int type, int bookId, ArrayList<Integer> list, String f, int option, boolean checkNet, int percentMode, ActionCancelListener<DownloadResult> callback) {
        VoiceFeeManager.getInstance().enqueue(type, bookId, list, f, option, checkNet, percentMode, callback);
    }

    @Deprecated
    @VersionCode(640)
    public static void feeAsync(int courseId, int type, int chapterId, ProxyVoiceActionCallback callback) {
    }

    @VersionCode(640)
    public static void cancelNotificationClub() {
        PlayNotificationManager.getInstance().stopPlayback();
    }

    @VersionCode(640)
    public static void pause() {
        try {
            Context appContext = IreaderApplication.getInstance();
            Intent intent = new Intent(appContext, VoiceService.class);
            intent.setAction("com.torbedor.ireader.voice.pause");
            appContext.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @VersionCode(640)
    public static void stop() {
        try {
            Context appContext = IreaderApplication.getInstance();
            Intent intent = new Intent(appContext, VoiceService.class);
            intent.setAction("com.torbedor.ireader.voice.stop");
            appContext.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Unlike play, there is no quick-click guard and no showDialog extra. The task bean carries
     * percent -1 and seekBy under the seekby action.
     */
    @VersionCode(710)
    public static void seekBy(int mBookId, int mChapterId, int mType, int seekBy) {
        ChapterBean bean = new ChapterBean();
        bean.mBookId = mBookId;
        bean.mChapterId = mChapterId;
        bean.mType = mType;
        bean.seekBy = seekBy;
        bean.percent = -1;
        try {
            Context appContext = IreaderApplication.getInstance();
            Intent intent = new Intent(appContext, VoiceService.class);
            intent.putExtra("task", bean);
            intent.setAction("com.torbedor.ireader.voice.seekby");
            appContext.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Resumes from chapter -1 with type BOOKTYPE_VOICE2 and format true.
     */
    @VersionCode(640)
    public static void resumeBookClub(int courseId) {
        resumeBookClub(courseId, -1, BOOKTYPE_VOICE2, true);
    }

    @VersionCode(640)
    public static void pauseBookClub() {
        VoiceFeeManager.getInstance().reset();
    }

    @VersionCode(640)
    public static void setClockingTime(long time) {
        VoiceTimerManager.getInstance().setClockingTime(time);
    }

    @VersionCode(640)
    public static long getClockingTime() {
        return VoiceTimerManager.getInstance().getClockingTime();
    }

    /**
     * Writes the timer's running field directly instead of going through a method.
     */
    @VersionCode(640)
    public static void setStartClockStatus(boolean isStarted) {
        VoiceTimerManager.getInstance().running = isStarted;
    }

    @VersionCode(640)
    public static boolean isAlarmContinue() {
        return VoiceTimerManager.getInstance().isClocking();
    }

    @VersionCode(640)
    public static void startAlarmClock(long time) {
        VoiceTimerManager.getInstance().startCountdownFor(time);
    }

    @VersionCode(640)
    public static void cancelAlarmClock() {
        VoiceTimerManager.getInstance().reset();
    }

    /**
     * Returns null when VoicePlayManager has no current task, or else that chapter as a Bundle.
     */
    @VersionCode(640)
    public static Bundle getCurPlayTaskerClub() {
        ChapterBean task = VoicePlayManager.getInstance().getCurPlayTasker();
        if (task != null) {
            return task.bean2Bundle();
        }
        return null;
    }

    @VersionCode(640)
    public static Bundle getLastPlayTasker(int type) {
        ChapterBean bean = VoicePlayManager.getInstance().findLastPlayedChapter(type);
        if (bean != null) {
            return bean.bean2Bundle();
        }
        return null;
    }

    /**
     * Outside the PLAYING state the result is the two-element {0, 0}. While playing with a player
     * it is {bookId, chapterId, type} taken from currentChapter, and while playing without one it
     * is {0, 0, 0}. Callers should check the length before reading index 2.
     */
    @VersionCode(640)
    public static int[] getCurrentPlayBookClub() {
        int[] values = {0, 0};
        VoicePlayManager vpm = VoicePlayManager.getInstance();
        if (vpm.getPlayState() != PLAYING) {
            return values;
        }
        if (vpm.player != null) {
            int[] values2 = {0, 0, 0};
            values2[0] = vpm.currentChapter.mBookId;
            values2[1] = vpm.currentChapter.mChapterId;
            values2[2] = vpm.currentChapter.mType;
            return values2;
        }
        return new int[]{0, 0, 0};
    }

    /**
     * 播放状态
     *
     * @return
     */
    @VersionCode(640)
    public static int getPlayStateClub() {
        return VoicePlayManager.getInstance().getPlayState();
    }

    /**
     * 播放状态
     *
     * @return
     */
    @VersionCode(640)
    public static int getPlayState(int bookId) {
        return VoicePlayManager.getInstance().getPlayStateForBook(bookId);
    }

    /**
     * 播放状态
     *
     * @return
     */
    @VersionCode(710)
    public static int getPlayState(int bookId, int chapterId) {
        return VoicePlayManager.getInstance().getPlayStateForChapter(bookId, chapterId);
    }

    @VersionCode(720)
    public static void setPlayerPauseDelay(int delay) {
        VoicePlayManager.getInstance().setPlayerPauseDelay(delay);
    }

    @VersionCode(640)
    public static void startDownloadWithCheckNetworkClub(int bookId, int uid) {
    }

    @VersionCode(640)
    public static void stopDownloadClub(int bookId, int chapterId) {
    }

    /**
     * The static initializer registers one timer listener that loops over this list, so callbacks
     * added later hear events with no further registration.
     */
    @VersionCode(640)
    private static ArrayList<ProxyAlarmClockCallback> alarmClockCallbacks = new ArrayList<ProxyAlarmClockCallback>();

    /**
     * A HashSet, so one callback is stored once however often it is added, but the call order
     * across callbacks is not defined. It is created in the static block below, which runs before
     * any static method can be called.
     */
    @VersionCode(640)
    private static Set<ProxyVoiceActionCallback> clubFeeCallbacks;

    /**
     * 声音购买结果回调
     **/
    @VersionCode(640)
    public static interface ProxyVoiceActionCallback {
        public void onActionSuccess(Bundle chapter);

        public void onActionFailed(Bundle chapter);

        public void onActionCancel(Bundle chapter);
    }

    /**
     * Public and not final. It is the listener that addClubFeeCallback registers with
     * VoiceFeeManager, so replacing it changes what later add calls register.
     */
    @VersionCode(640)
    public static ActionCancelListener<DownloadResult> mClubFeeCallback;

    @VersionCode(640)
    public static interface ProxyAlarmClockCallback {
        public void clockTimer(long value);

        public void clockTimerFinish();
    }

    static {
        // Registered once, when the class initializes.
        VoiceTimerManager.getInstance().addListener(new VoiceTimerManager.SleepTimerListener() {

            @Override
            public void clockTimer(long value) {
                for (ProxyAlarmClockCallback lis : alarmClockCallbacks) {
                    lis.clockTimer(value);
                }
            }

            @Override
            public void clockTimerFinish() {
                for (ProxyAlarmClockCallback lis : alarmClockCallbacks) {
                    lis.clockTimerFinish();
                }
            }
        });
        clubFeeCallbacks = new HashSet<ProxyVoiceActionCallback>();
        mClubFeeCallback = new ActionCancelListener<DownloadResult>() {

            @Override
            public void onActionSuccess(DownloadResult chapter) {
                // Each callback gets its own DownloadResult.toBundle call for the same result.
                for (ProxyVoiceActionCallback callback : clubFeeCallbacks) {
                    callback.onActionSuccess(DownloadResult.toBundle(chapter));
                }
            }

            @Override
            public void onActionFailed(DownloadResult chapter) {
                for (ProxyVoiceActionCallback callback : clubFeeCallbacks) {
                    callback.onActionFailed(DownloadResult.toBundle(chapter));
                }
            }

            @Override
            public void onActionCancel(DownloadResult chapter) {
                for (ProxyVoiceActionCallback callback : clubFeeCallbacks) {
                    callback.onActionCancel(DownloadResult.toBundle(chapter));
                }
            }
        };
    }

    /**
     * Returns the live set, not a copy.
     */
    public static Set getClubFeeCallbacks() {
        return clubFeeCallbacks;
    }

    /**
     * mClubFeeCallback goes to VoiceFeeManager on every call, before the plugin callback is
     * stored.
     */
    @VersionCode(640)
    public static void addClubFeeCallback(ProxyVoiceActionCallback callback) {
        VoiceFeeManager.getInstance().addListener(mClubFeeCallback);
        clubFeeCallbacks.add(callback);
    }

    @VersionCode(640)
    public static void removeClubFeeCallback(ProxyVoiceActionCallback callback) {
        clubFeeCallbacks.remove(callback);
    }

    @VersionCode(640)
    public static void addClockTimerCallback(ProxyAlarmClockCallback callback) {
        alarmClockCallbacks.add(callback);
    }

    public static ArrayList getAlarmClockCallbacks() {
        return alarmClockCallbacks;
    }

    @VersionCode(640)
    public static void removeClockTimerCallback(ProxyAlarmClockCallback callback) {
        alarmClockCallbacks.remove(callback);
    }

    /**
     * Download observers are kept by BatchDownloaderManager itself, not in a collection of this
     * class.
     */
    @VersionCode(640)
    public static void addDownloadStateCallback(OnDownloadStateChangedListener l) {
        BatchDownloaderManager.instance().addDownloadObserver(l);
    }

    @VersionCode(640)
    public static void removeDownloadStateCallback(OnDownloadStateChangedListener l) {
        BatchDownloaderManager.instance().removeDownloadObserver(l);
    }

    @Deprecated
    public static void startHttpPost(String url, IHttpEvent lis) {
    }

    @Deprecated
    @VersionCode(640)
    public static void netEvent(String tpl, ArrayMap<String, Object> map) {
    }

    @VersionCode(710)
    public static void setPlaylist(List playlist, String from) {
        VoicePlayManager.getInstance().setPlaylist(playlist, from);
    }

    @VersionCode(640)
    public static float getDownloadPercent(int courseId, int chapterId) {
        return BatchDownloaderManager.instance().getDownloadPercent(courseId, chapterId);
    }

    @Deprecated
    @VersionCode(640)
    public static DownloadStatus getDownloadStatus(int courseId, int chapterId) {
        return getDownloadStatus(courseId, chapterId, BOOKTYPE_VOICE2);
    }

    @VersionCode(710)
    public static DownloadStatus getDownloadStatus(int type, int courseId, int chapterId) {
        return BatchDownloaderManager.instance().getDownloadStatus(type, courseId, chapterId);
    }

    @VersionCode(640)
    public static void deleteDownloadClub(int courseId, int chapterId) {
    }

    /**
     * Fixed to type 27, while the two-argument overload takes the type. Both turn the id into a
     * decimal string for deleteAlbumFiles.
     */
    @Deprecated
    @VersionCode(660)
    public static void deleteAlbum(int albumId) {
        VoiceDownloadManager.getInstance().getOperations(27).deleteAlbumFiles(String.valueOf(albumId));
    }

    @VersionCode(710)
    public static void deleteAlbum(int albumId, int type) {
        VoiceDownloadManager.getInstance().getOperations(type).deleteAlbumFiles(String.valueOf(albumId));
    }

    @VersionCode(742)
    public static boolean getEnableScrollToLeft() {
        return APP.getEnableScrollToLeft();
    }

    @VersionCode(742)
    public static boolean getEnableScrollToRigh() {
        return APP.getEnableScrollToRigh();
    }

    @VersionCode(742)
    public static long getServerTimeOrPhoneTime() {
        return Util.getServerTimeOrPhoneTime();
    }

    /**
     * The id is joined straight onto URL_SHARE_CLUB_DETAIL before the host parameters are
     * appended.
     */
    @VersionCode(660)
    public static String getShareClubUrl(String localshopId) {
        return URL.appendURLParam(URL.URL_SHARE_CLUB_DETAIL + localshopId);
    }

    /**
     * Returns the cached array itself, so a caller that writes into it changes it for everyone.
     */
    public static String[] getUserPrefs() {
        return UserPrefsCache.preferenceList;
    }

    @VersionCode(660)
    public static int getSharedStatus() {
        return Share.getInstance().getSharedStatus();
    }

    @VersionCode(660)
    public static void setSharedStatus(int sharedStatus) {
        Share.getInstance().setSharedStatus(sharedStatus);
    }

    public static String getPlugDir() {
        return PluginUtil.getPlugDir("");
    }

    /**
     * BookstoreConfig is appended to the plugin directory string with no separator added.
     */
    @VersionCode(620)
    public static String getBookstoreConfigPath() {
        return PluginUtil.getPlugDir("pluginwebdiff_k12config") + "BookstoreConfig";
    }

    public static boolean inQuickClick(long minTime) {
        return Util.inQuickClick(minTime);
    }

    public static boolean inQuickClick() {

        return Util.inQuickClick();
    }

    /**
     * An ActivityBase uses its own progress dialog; any other activity, and null, fall back to the
     * global APP dialog. showProgressDialog below follows the same rule.
     */
    @VersionCode(640)
    public static void hideProgressDialog(Activity context) {
        if (context instanceof ActivityBase) {
            ((ActivityBase) context).hideProgressDialog();
        } else {
            hideProgressDialog();
        }
    }

    @VersionCode(640)
    public static void showProgressDialog(Activity context, String msg) {
        if (context instanceof ActivityBase) {
            ((ActivityBase) context).showProgressDialog(msg);
        } else {
            showProgressDialog(msg);
        }
    }

    @VersionCode(12040053)
    public static void hideDialog() {
        APP.hideDialog();
    }

    @VersionCode(620)
    public static void event(String eventId, String eventLabel, EventConfig eventConfig) {
        BEvent.event(eventId, eventLabel, eventConfig);
    }

    @VersionCode(742)
    public static void addLimitFree(String key, long value) {
    }

    /**
     * Maps the boolean to 1 for auto-order and to 0 otherwise.
     */
    @VersionCode(670)
    public static int getAutoOrderSign(int chapterId) {
        return AutoOrderFeeManager.isAutoOrder(chapterId) ? 1 : 0;
    }

    @VersionCode(7190000)
    public static void showEventNoRealtime(String key) {
    }

    @VersionCode(710)
    public static void eventUc(ArrayMap<String, String> values) {
    }

    /**
     * Only type 2 reads a stored value, and any other type starts from 0; zero or negative falls
     * back to 300000. Example: type 1 gives 300000, type 2 with 60000 stored gives 60000, and type
     * 2 with -5 stored gives 300000.
     */
    @VersionCode(620)
    public static long getCustomEventDelay(int type) {
        long delay;
        if (type != 2) {
            delay = 0L;
        } else {
            delay = SPHelper.getInstance().getLong("uploadBookstoreDelay", 0L);
        }
        return delay <= 0L ? 300000L : delay;
    }

    /**
     * Passes 3 as the fromHtml flag, and converting the Spanned result to String keeps only its
     * text.
     */
    @VersionCode(730)
    public static String fromHtmlOnlyHandleEmot(String source) {
        return ZyEditorHelper.fromHtml(source, 3).toString();
    }

    public static Spanned fromHtml(String source, int imageGetter, int tagHandler) {
        return ZyEditorHelper.fromHtml(source, imageGetter, tagHandler);
    }

    @VersionCode(730)
    public static void initEmotDrawableCallback(CharSequence source, View v) {
        ZyEditorHelper.initEmotDrawableCallback(source, v);
    }

    @VersionCode(730)
    public static String getClipTextFromSpanned(CharSequence source) {
        return ZyEditorHelper.getClipTextFromSpanned(source);
    }

    @VersionCode(730)
    public static Spanned fromHtml(String source, int flag) {
        return ZyEditorHelper.fromHtml(source, flag);
    }

    public static void openHardwareAccelerated(View j) {
        Util.OpenHardwareAccelerated(j);
    }

    @VersionCode(710)
    public static boolean isInMultiWindowMode() {
        return APP.isInMultiWindowMode;
    }

    /**
     * The fragment's activity is cast to ActivityBase, so this must only be called for fragments
     * hosted by one. Gestures are set on both the activity and the fragment's cover manager.
     */
    public static void setGuestureEnable(BaseFragment fragment, boolean enable) {
        if (fragment == null)
            return;
        ActivityBase activity = (ActivityBase) fragment.getActivity();
        activity.setGuestureEnable(enable);
        fragment.getCoverFragmentManager().setGuestEnable(enable);
    }

    @VersionCode(740)
    public static void setBottomInWindowAnim(Window wind) {
        PluginUtil.setBottomInWindowAnim(wind);
    }

    /**
     * Gives -1 for a null fragment, or else its position from the cover fragment manager.
     */
    public static int indexOfFragment(BaseFragment fragment) {
        if (fragment == null)
            return -1;
        return fragment.getCoverFragmentManager().indexOfFragment(fragment);
    }

    public static BaseFragment getTopFragment(BaseFragment fragment) {
        if (fragment == null)
            return null;
        return fragment.getCoverFragmentManager().getTopFragment();
    }

    public static void onBackPress(BaseFragment fragment) {
        if (fragment == null)
            return;
        fragment.finish();
    }

    public static void replaceWebFragment(BaseFragment fragment, String url) {
        if (fragment == null)
            return;
        fragment.getCoverFragmentManager().replaceFragment(fragment, WebFragment.newInstanceWithUrl(url));
    }

    public static void startFragment(BaseFragment fragment, BaseFragment target) {
        if (fragment != null && target != null) {
            fragment.getCoverFragmentManager().startFragment(target);
        }
    }

    public static void startFragmentForResult(BaseFragment fragment, BaseFragment target, int requestCode) {
        if (fragment != null && target != null) {
            fragment.getCoverFragmentManager().startFragmentForResult(target, requestCode);
        }
    }

    /**
     * Goes through PageRouter with the fragment's activity and no bundle, so the router decides
     * between an activity and a fragment.
     */
    public static void startWebFragment(BaseFragment fragment, String url) {
        if (fragment == null)
            return;
        startActivityOrFragment(fragment.getActivity(), url, null);
    }

    public static void startActivityOrFragment(Activity activity, String url, Bundle bundle) {
        PageRouter.startActivityOrFragment(activity, url, bundle);
    }

    @VersionCode(650)
    public static boolean startActivityOrFragmentForResult(Activity activity, String url, Bundle bundle, int requestCode, boolean anim) {
        return PageRouter.startActivityOrFragmentForResult(activity, url, bundle, requestCode, anim);
    }

    /**
     * The deprecated pair call fastjson directly, while jsonToObject and jsonToArray go through
     * JsonUtil instead.
     */
    @Deprecated
    public static final <T> T parseObject(String text, Class<T> clazz) throws JSONCodeException, JSONException, com.alibaba.fastjson.JSONException {
        return JSON.parseObject(text, clazz);
    }

    @Deprecated
    public static final <T> List<T> parseArray(String text, Class<T> clazz) throws JSONCodeException, JSONException, com.alibaba.fastjson.JSONException {
        return JSON.parseArray(text, clazz);
    }

    public static final <T> T jsonToObject(String text, Class<T> clazz) throws JSONCodeException, JSONException, com.alibaba.fastjson.JSONException {
        return JsonUtil.parseObject(text, clazz);
    }

    public static final <T> List<T> jsonToArray(String text, Class<T> clazz) throws JSONCodeException, JSONException, com.alibaba.fastjson.JSONException {
        return JsonUtil.parseArray(text, clazz);
    }

    public static void startCurrDownloadTask() {
        AutoOrderFeeManager.getInstance().completeAutoOrder();
    }

    /**
     * Only a ResultType.Strings result counts as success; any other type reaches the listener as
     * error code 0 with the text error. lis must be non-null, since it is called without a check.
     */
    public static void startHttpGet(String url, boolean cache, final IHttpEvent lis) {

        PageCacheManager.getInstance().requestPageWithPolicy(url, PATH.getCacheDir(), cache, true, ResultType.Strings, new UIPageHttpEventListener() {
            @Override
            public void onUIHttpEvent(String url, String resultUrl, ResultType type, Object msg, UIPageHttpEventListener.Source strategy) {
                if (type == ResultType.Strings) {
                    lis.onHttpEventSuccess(msg);
                } else {
                    lis.onHttpEventError(0, "error");
                }
            }
        });
    }

    /**
     * The share overloads fill in missing values and funnel into the seven-argument version: body
     * defaults to an empty string, source to none and exp to an empty string.
     */
    public static void share(String title, String content, String imagePath, String linkUrl) {
        share(title, content, "", imagePath, linkUrl, "none");
    }

    public static void share(String title, String content, String body, String imagePath, String linkUrl) {
        share(title, content, body, imagePath, linkUrl, "none");
    }

    @VersionCode(12000053)
    public static void share(String title, String content, String body, String imagePath, String linkUrl, String source) {
        share(title, content, body, imagePath, linkUrl, source, "");
    }

    /**
     * The JSON is built with the literal exp twice ahead of the exp value. The share runs on the
     * current activity through a BookShareStatus with setIsWxFriendSpecial(true).
     */
    @VersionCode(13030053)
    public static void share(String title, String content, String body, String imagePath, String linkUrl, String source, String exp) {
        final JSONObject json = ShareJsonBuilder.build(title, content, body, imagePath, linkUrl, source, "exp", "exp", exp);
        ShareStatus shareStatus = new BookShareStatus();
        shareStatus.setIsWxFriendSpecial(true);
        Share.getInstance().shareWeb(APP.getCurrActivity(), json, shareStatus);
    }

    /**
     * && binds tighter than ||, so the icon shows when more than one fragment is stacked, or when
     * exactly one is and the activity is not ActivityBookShelf. Examples: count 2 shows it, count
     * 1 inside ActivityBookShelf hides it, and count 0 hides it.
     */
    public static void setTitleIconToBookShelf(ImageView icon, Context context, BaseFragment fragment) {
        int count = fragment.getCoverFragmentManager().getFragmentCount();
        if (count > 1 || (count == 1) && !(fragment.getActivity() instanceof ActivityBookShelf)) {
            icon.setVisibility(View.VISIBLE);
        } else {
            icon.setVisibility(View.GONE);
        }
    }

    /**
     * Adds through addToBkShelf with an empty book name.
     */
    @VersionCode(680)
    public static void addToBookShelf(int bookId) {
        addToBkShelf(bookId, "");
    }

    /**
     * An empty json takes the simple path. So does a Data.DownloadInfo.Type of 2 or 5 with no
     * bookCatalog or a catalog whose bookType is 1; in that case a bookId of -1 is replaced by
     * DownloadInfo.FileId. Anything else is marked jsonClientAddToBookshelfOnly and passed to the
     * protocol download handler. A JSONException, for example from a missing Type, is logged and
     * falls back to the simple path.
     */
    @VersionCode(680)
    public static void addToBookShelf(int bookId, String json) {
        try {
            if (StringUtil.isEmpty(json)) {
                addToBookShelf(bookId);
                return;
            }
            JSONObject object = new JSONObject(json);
            JSONObject data = object.optJSONObject("Data");
            JSONObject downloadInfo = data.optJSONObject("DownloadInfo");
            JSONObject bookCatalog = data.optJSONObject("bookCatalog");
            int type = downloadInfo.getInt("Type");
            if ((type == 2 || type == 5) && (bookCatalog == null || bookCatalog.optInt("bookType") == 1)) {
                if (-1 == bookId) {
                    bookId = downloadInfo.optInt("FileId");
                }
                addToBookShelf(bookId);
            } else {
                object.put("jsonClientAddToBookshelfOnly", true);
                ProtocolHandler.webHandler.downloadBook(object, false, false, false);
            }
        } catch (JSONException e) {
            LOG.e(e);
            addToBookShelf(bookId);
        }
    }

    /**
     * Requests the server's download command for the book. Event 0 inserts a placeholder BookItem.
     * Event 5 with a body reads its command object, marks it jsonClientAddToBookshelfOnly and
     * hands it to the protocol download handler, and any failure there also inserts the
     * placeholder. Other events do nothing.
     */
    public static void addToBkShelf(int bookId, final String bookName) {
        final CacheHttpClient client = new CacheHttpClient();
        String url = URL.URL_BOOKSHELF_DOWNLOAD_BOOK + String.valueOf(bookId);
        final int fBookId = bookId;
        client.setOnHttpEventListener(new HttpEventListener() {
            // Reports the download result as false before inserting the row.
            private void download(BookItem book) {
                BookDownloadProtocol.sendDownloadResult(fBookId, false);
                DBAdapter.getInstance().insertBook(book);
            }

            @Override
            public void onHttpEvent(HttpChannel request, int event, Object msg) {
                if (event == 0) {
                    BookItem book = new BookItem();
                    book.mBookID = fBookId;
                    book.mName = bookName;
                    // A random UUID gives each placeholder a distinct mFile value.
                    book.mFile = UUID.randomUUID().toString();
                    download(book);
                } else if (event == 5 && msg != null) {
                    try {
                        String data = (String) msg;
                        JSONObject json = new JSONObject(data);
                        json = json.getJSONObject("command");
                        json.put("jsonClientAddToBookshelfOnly", true);

                        ProtocolHandler.webHandler.downloadBook(json, false, false, false);

                    } catch (Throwable ex) {
                        BookItem book = new BookItem();
                        book.mBookID = fBookId;
                        book.mName = bookName;
                        book.mFile = UUID.randomUUID().toString();
                        download(book);
                    }
                }
            }
        });
        client.get2(appendURLParam(url));
    }

    /**
     * hasBookshelfWindowShow, isShowingBookshelfWindow and isShowingPhoneTimeDialog all return the
     * same DialogManager.isShow() value.
     */
    @VersionCode(750)
    public static boolean hasBookshelfWindowShow() {
        return DialogManager.getInstance().isShow();
    }

    @VersionCode(750)
    public static boolean isInBookShelf() {
        return MainTabs.isBookShelfShown();
    }

    public static void startBookListDetailFragment(BaseFragment fragment, String url) {
        if (fragment == null)
            return;
        fragment.getCoverFragmentManager().startFragment(BookListDetailFragment.newInstance(url));
    }

    @VersionCode(750)
    public static boolean isShowingBookshelfWindow() {
        return DialogManager.getInstance().isShow();
    }

    @VersionCode(750)
    public static boolean isShowingPhoneTimeDialog() {
        return DialogManager.getInstance().isShow();
    }

    public static void startCaptureActivity(Activity activity) {
        BookshelfIntentRouter.startCaptureActivity(activity);
    }

    public static void startCaptureActivity(Fragment fragment) {
        BookshelfIntentRouter.startCaptureFromFragment(fragment);
    }

    /**
     * Parses type with -1 as the default value passed. Types 26 and 27 are saved with the folder
     * and refresh options, and 29 after renaming to album keys. Every other type, -1 included,
     * goes to InternalBooks.saveBookToShelf. Exceptions are logged.
     */
    @VersionCode(14070153)
    public static boolean add2Bookshelf(HashMap<String, String> values, String fromFolder, boolean isReFresh) {
        if (values != null) {
            try {
                int type = Util.parseStr2IntValue(values.get("type"), -1);
                if (type == BOOKTYPE_VOICE || type == BOOKTYPE_VOICE2) {
                    VoiceFetcher.saveBookInfo(type, values, fromFolder, isReFresh);
                } else if (type == 29) {
                    VoiceFetcher.saveBookInfo(type, courseToAlbum(values), fromFolder, isReFresh);
                } else {
                    InternalBooks.saveBookToShelf(values, fromFolder, isReFresh);
                }
            } catch (Exception ex) {
                LOG.e(ex);
            }
        }
        return false;
    }

    /**
     * A null or empty list returns -1 without touching the database. Everything runs under a lock
     * on the DBAdapter instance and inside one transaction, so the books and the folder are
     * committed together, and message 10110 is sent once at the end. A folder is made only when
     * folderName is non-empty and createBookFolder is true. It returns the folder id, or -1 when
     * none was requested.
     */
    @VersionCode(14070153)
    public static long addBooksToShelf(List<HashMap<String, String>> books, String folderName, boolean createBookFolder) {
        if (books == null || books.size() == 0)
            return -1;
        long folderID = -1;
        synchronized (DBAdapter.getInstance()) {
            DBAdapter.getInstance().beginTransaction();
            if (!TextUtils.isEmpty(folderName) && createBookFolder) {//书籍至少有一本才建立文件夹
                folderID = queryRowIdByClassName(folderName);
                // A negative row id means no folder with that name exists yet, so one is created;
                // otherwise the existing folder is reused.
                if (folderID < 0) {
                    folderID = createBookShlefFolder(folderName);
                }
            }
            // Books are added from the last list entry to the first, each with isReFresh false.
            // folderName is passed even when no folder was created.
            for (int i = books.size() - 1; i >= 0; i--) {
                add2Bookshelf(books.get(i), folderName, false);
            }
            DBAdapter.getInstance().setTransactionSuccessful();
            DBAdapter.getInstance().endTransaction();
            APP.sendEmptyMessage(10110);
        }
        return folderID;
    }

    @VersionCode(660)
    public static void shareBookPic(String picPath, String content, String url, String bookId, String channel, int orientation) {
        ShareUtil.shareBookCommentPic(picPath, content, url, bookId, "", channel, orientation);
    }

    @VersionCode(680)
    public static void loadBookStoreWindow(BaseFragment fragment, String url) {
    }

    @VersionCode(680)
    public static void addViewAudioPlayEntry(PlayTrendsView v) {
        try {
            AudioPlayEntryUtils.addView(v);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @VersionCode(680)
    public static void removeViewAudioPlayEntry(PlayTrendsView v) {
        try {
            AudioPlayEntryUtils.removeView(v);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry(int bookId, int chapterId) {
        AudioPlayEntryUtils.setPlaySource(bookId, chapterId);
    }

    @VersionCode(720)
    public static void updateAudioPlayEntry(boolean isAlbum, Bundle b) {
        AudioPlayEntryUtils.updateWithBundle(isAlbum, b);
    }

    @VersionCode(680)
    public static void updateAudioPlayEntry() {
        AudioPlayEntryUtils.refreshPlayEntry();
    }

    @VersionCode(760)
    public static void overridePendingTransition(int enterAnim, int exitAnim) {
        Util.overridePendingTransition(APP.getCurrActivity(), enterAnim, exitAnim);
    }

    @VersionCode(730)
    public static void overridePendingTransition() {
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_bottom_in, R.anim.options_panel_out);
    }

    /**
     * Any exception from the download manager is logged and reported as not downloaded.
     */
    @VersionCode(710)
    public static boolean checkIsDownloaded(int bookId, int chapterId, int type) {
        try {
            return VoiceDownloadManager.getInstance().getOperations(type).isChapterDownloaded(bookId, chapterId);
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    @VersionCode(710)
    public static boolean checkTaskExist(int courseId, int type, int chapterId) {
        return BatchDownloaderManager.instance().isTaskExist(courseId, type, chapterId);
    }

    @VersionCode(710)
    public static void setSpeed(float speed) {
        try {
            Context appContext = IreaderApplication.getInstance();
            Intent intent = new Intent(appContext, VoiceService.class);
            intent.putExtra("speed", speed);
            intent.setAction("com.torbedor.ireader.voice.speed");
            appContext.startService(intent);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @VersionCode(710)
    public static float getSpeed() {
        return VoicePlayManager.getInstance().getSpeed();
    }

    @VersionCode(710)
    public static void launchVoiceDownloadPage(BaseFragment fragment, int bookId) {
        if (fragment == null)
            return;
        // Opens the selection page with the book id, a fixed title string and hasCompleted false.
        SelectionsFragment selectionsFragment = new SelectionsFragment<>();
        Bundle bundle = new Bundle();
        bundle.putInt("id", bookId);
        bundle.putString("title", "测试");
        bundle.putBoolean("hasCompleted", false);
        fragment.getCoverFragmentManager().startFragment(selectionsFragment, bundle);
    }

    @Deprecated
    @VersionCode(660)
    public static void playFree(int courseId, int chapterId, boolean checkNet, final float percent) {
        play(courseId, chapterId, checkNet, percent, BOOKTYPE_VOICE2, false);
    }

    @VersionCode(710)
    public static List<Integer> checkListDownloaded(int bookId, List<Integer> list, int type) {
        return VoiceDownloadManager.getInstance().getOperations(type).filterDownloaded(bookId, list);
    }

    @Deprecated
    @VersionCode(640)
    public static int getAudioCount(int bookId) {
        return VoiceFetcher.getCachedChapterCount(27, bookId);
    }

    @VersionCode(710)
    public static int getProgramCounts(int type, int bookId) {
        return VoiceFetcher.getCachedChapterCount(type, bookId);
    }

    @VersionCode(710)
    public static void loadBookInfo(int type, int bookId, int flag, OnLoadBookInfoListener listener) {
        VoiceFetcher.loadAlbumInfo(type, bookId, flag, listener);
    }

    /**
     * Only the two voice types load; any other type returns without calling the listener.
     */
    @VersionCode(710)
    public static void loadChapterList(int type, int bookId, int page, int pageSize, OnChapterLoadListener listener, int flag) {
        if (type == BOOKTYPE_VOICE || type == BOOKTYPE_VOICE2) {
            VoiceFetcher.loadChapterList(type, bookId, page, pageSize, listener, flag);
        }
    }

    @VersionCode(710)
    public static void startDownload(int bookId, int chapterId) {
    }

    @VersionCode(730)
    public static boolean isSilentTime() {

        return PushHelper.isPushEnabled();
    }

    @VersionCode(14070153)
    public static boolean isHaveBookFolder(int rowId) {
        return DBAdapter.getInstance().queryFolderIfExisByRowId(rowId);
    }

    @VersionCode(14070153)
    public static boolean isHaveBookFolder(String fileName) {
        return DBAdapter.getInstance().queryIfExisClassNameFolder(fileName);
    }

    @VersionCode(14070153)
    public static long queryRowIdByClassName(String fileName) {
        return DBAdapter.getInstance().queryRowIdByClassName(fileName);
    }

    @VersionCode(660)
    public static boolean needDrawStatusBarCover() {

        return StatusBarHelper.needDrawStatusBarCover();
    }

    /**
     * The folder gets an order one less than the value queryFirstOrder returns; for example a
     * first order of 5 gives the folder 4.
     */
    @VersionCode(14070153)
    public static long createBookShlefFolder(String fileName) {
        int order = DBAdapter.getInstance().queryFirstOrder();
        return DBAdapter.getInstance().insertShelfItemFolder(fileName, order - 1);
    }

    /**
     * Only an ActivityBase can answer; others, and null, give false.
     */
    @VersionCode(730)
    public static boolean isTransparentStatusBarAble(Activity activity) {
        if (activity instanceof ActivityBase) {
            return ((ActivityBase) activity).isTransparentStatusBarAble();
        }
        return false;
    }

    @VersionCode(680)
    public static boolean isExistInBookshelf(int bookId) {
        return DBAdapter.getInstance().queryBookIDIsExist(bookId);
    }

    /**
     * The parsed book keeps the mClass of the stored row with the same id and type, so the JSON
     * cannot change it; without such a row the JSON's value stays. mReadTime is set to now, and
     * the row moves to first order only when the shelf sorts by time. Any parse or database
     * failure is logged and ignored.
     */
    @VersionCode(640)
    public static void updateBook2First(String json) {
        try {
            BookItem book = JsonUtil.parseObject(json, BookItem.class);
            BookItem existing = DBAdapter.getInstance().queryBookID(book.mBookID, book.mType);
            if (existing != null) {
                book.mClass = existing.mClass;
            }
            book.mReadTime = System.currentTimeMillis();
            DBAdapter.getInstance().updateBook(book);
            if (BookSHUtil.isTimeSort()) {
                DBAdapter.getInstance().pushBookToFirstOrder(book.mID);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public static Object[] getDownloadInfo(Serializable serializable) {
        if (FileDownloadInfo.class.isInstance(serializable)) {
            FileDownloadInfo info = (FileDownloadInfo) serializable;
            int status = info.downloadStatus;
            // The result is {filePath, isIdle, progress}, and status -1, 0 and 4 count as idle.
            // Anything that is not an FileDownloadInfo, including null, gives null.
            boolean isIdle = status == -1 || status == 4 || status == 0;
            return new Object[]{info.filePathName, isIdle, info.progress};
        }
        return null;
    }

    public static String getDownloadFullIconPathHashCode(String url) {
        return FileDownloadConfig.getDownloadFullIconPathHashCode(url);
    }

    public static void downloadEbk3(int bookId, String fileName, int fileType, String downloadUrl, boolean isForce, HashMap<String, Object> extras) {
        // isForce drops a task already queued for the url, so the download starts over.
        if (isForce) {
            Ebk3DownloadManager.getInstance().cancelTask(downloadUrl);
        }
        Ebk3DownloadManager.getInstance().downloadBook(bookId, downloadUrl, fileType, null, fileName, extras);
    }

    /**
     * Only direct children of the decor view are checked. The first NightShadowView fills slot 0,
     * and slot 1 is always null. A null activity or no match gives {null, null}.
     */
    @VersionCode(610)
    public static View[] getNightShadowView(Activity activity) {
        if (activity != null) {
            ViewGroup decorView = (ViewGroup) activity.getWindow().getDecorView();
            int childCount = decorView.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = decorView.getChildAt(i);
                if (child instanceof NightShadowView) {
                    return new View[]{child, null};
                }
            }
        }
        return new View[]{null, null};
    }

    public static float getNightPercentDim() {
        return 0.6F;
    }

    // Reads the OPPO account token through reflection, the SDK may be absent
    @VersionCode(750)
    public static String getOppoToken() {
        // Looks up the token class and method by reflection, so the app runs without that SDK. Any
        // failure, including a missing class, returns an empty string. The 20 argument is the same
        // literal the next method returns.
        try {
            return (String) Class.forName("com.oppo.usercenter.sdk.AccountAgent")
                    .getDeclaredMethod("getToken", Context.class, String.class).invoke(null, getAppContext(), "20");
        } catch (Throwable e) {
            return "";
        }
    }

    @VersionCode(750)
    public static String getPlatformOppoAPPCode() {
        return "20";
    }

    @VersionCode(750)
    public static String platformKey(String platform) {
        return ThirdAuthorUtil.getPlatformKey(APP.getAppContext(), platform);
    }

    @VersionCode(730)
    public static String getPackageName() {
        return APP.getPackageName();
    }

    @VersionCode(750)
    public static String getWorkDir() {
        return PATH.getWorkDir();
    }

    @VersionCode(670)
    public static boolean hasVoteAction() {
        return VoteState.hasVoted;
    }

    @VersionCode(670)
    public static void resetVoteAction() {
        VoteState.hasVoted = false;
    }

    public static void invokeJavascriptActionDoCommend(String command) {
        new JavascriptAction().do_command(command);
    }

    /**
     * Keys absent from values leave the NoteBook defaults, except mUnique, which is always copied.
     * Numeric values must parse, and a bad one throws NumberFormatException out of this method
     * before anything opens. The note list page opens for result with request code 5 and a
     * left-push transition.
     */
    public static void jumpIdea(ArrayMap<String, String> values) {
        NoteBook noteBook = new NoteBook();
        noteBook.mUnique = values.get("mUnique");
        if (values.get("mBookName") != null) {
            noteBook.mBookName = values.get("mBookName");
        }
        if (values.get("mNotenums") != null) {
            noteBook.mNotenums = Integer.parseInt(values.get("mNotenums"));
        }
        if (values.get("mMarknums") != null) {
            noteBook.mMarknums = Integer.parseInt(values.get("mMarknums"));
        }
        if (values.get("mScaleNotenums") != null) {
            noteBook.mScaleNotenums = Integer.parseInt(values.get("mScaleNotenums"));
        }
        if (values.get("mTotalNoteNum") != null) {
            noteBook.mTotalNoteNum = Integer.parseInt(values.get("mTotalNoteNum"));
        }
        if (values.get("mLastUpdateTime") != null) {
            noteBook.mLastUpdateTime = Long.parseLong(values.get("mLastUpdateTime"));
        }
        if (values.get("mBookType") != null) {
            noteBook.mBookType = Integer.parseInt(values.get("mBookType"));
        }
        if (values.get("mReadpostion") != null) {
            noteBook.mReadpostion = values.get("mReadpostion");
        }
        if (values.get("mReadpercent") != null) {
            noteBook.mReadpercent = Float.parseFloat(values.get("mReadpercent"));
        }
        if (values.get("mEdit") != null) {
            noteBook.mEdit = Boolean.parseBoolean(values.get("mEdit"));
        }
        Bundle bundle = new Bundle();
        bundle.putSerializable("NoteBook", noteBook);
        startActivityOrFragmentForResult(APP.getCurrActivity(), PageRouter.getFragmentUri("BookNoteListFragment"), bundle, 5, false);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    public static void openWebView2Url(String url, int naviIndex, String rightStr) {
        OnlineLauncher.openUrl(appendURLParam(url), rightStr);
    }

    /**
     * Builds the full URL first, then does all UI work on the current activity's UI thread. There
     * it clears book status, starts ActivityWeb for result with request code 4099 and applies the
     * left-push transition. No current activity means nothing opens.
     */
    public static void openWebView2UrlInNewWeb(String url, final int naviIndex, final String rightStr) {
        final String fullUrl = appendURLParam(url);
        final Activity activity = APP.getCurrActivity();
        if (activity == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                APP.clearBookStatus();
                Intent intent = new Intent(activity, ActivityWeb.class);
                intent.putExtra("url", fullUrl);
                intent.putExtra("naviIndex", naviIndex);
                intent.putExtra("rightStr", rightStr);
                activity.startActivityForResult(intent, 4099);
                Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
            }
        });
    }

    /**
     * Applies the left-push transition after starting settings.
     */
    @VersionCode(730)
    public static void startSetting(Activity activity) {
        SettingNavigator.startSetting(activity);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_SUCCESS = 920006;
    @VersionCode(680)
    public static final int MSG_ADD_BOOKSHELF_FAIL = 920007;

    public static final int MSG_CLOSETOP = 910027;

    public static final int MSG_ONLINE_EBK3_DOWNLOAD_RECV = 121;
    public static final int MSG_ONLINE_EBK3_DOWNLOAD_FINISH = 122;

    public static final int CODE_REQUEST_START_FEE_INTENT = 4096;

    @VersionCode(680)
    public static final int TYPE_ALBUM = 27;

    /**
     * Public mutable flags that nothing in this class reads or writes.
     */
    @VersionCode(650)
    public static boolean mRefreshBookDetail = false;
    public static boolean mRefreshBookStore = false;

    @VersionCode(710)
    public static interface OnLoadBookInfoListener {
        public void onError(Exception e);

        public void onFinish(int type, int bookId, String data);
    }

    @VersionCode(710)
    public static interface OnChapterLoadListener {
        public void onError(Exception e);

        public void onFinish(int type, int bookId, String data, List chapters);
    }

    @VersionCode(640)
    public static interface OnOrderListener {

        public void onSuccess(int bookId, int chapterId);

        public void onFail(int bookId, int chapterId);
    }

    /**
     * Adds Bundle versions of the callbacks, and order calls these instead of the chapter-id
     * versions whenever the listener implements this interface.
     */
    @VersionCode(710)
    public static interface OnBatchOrderListener extends OnOrderListener {
        public void onSuccess(int bookId, Bundle b);

        public void onFail(int bookId, Bundle b);
    }

    /**
     * Orders one chapter by wrapping it in a list, with source detail and no batch flag.
     */
    @VersionCode(640)
    public static void order(int type, int courseId, int chapterId, boolean checkNet, final OnOrderListener listener) {
        ArrayList<Integer> list = new ArrayList<Integer>();
        list.add(chapterId);
        order(type, courseId, "detail", list, false, checkNet, listener);

    }

    /**
     * Only the two voice types are ordered; any other type returns and the listener is never
     * called. Results go through a one-off callback handed to VoiceFeeManager.enqueue.
     */
    @VersionCode(710)
    public static void order(int type, int courseId, String f, ArrayList<Integer> list, boolean bachOrder, boolean checkNet, final OnOrderListener l) {

        if (type == BOOKTYPE_VOICE || type == BOOKTYPE_VOICE2) {
            ActionCancelListener<DownloadResult> callback = new ActionCancelListener<DownloadResult>() {
                @Override
                public void onActionSuccess(DownloadResult chapter) {
                    // A batch listener gets the whole result as a Bundle, and a plain listener
                    // gets the first chapter id. A null listener matches neither instanceof test
                    // and gets nothing.
                    if (l instanceof OnBatchOrderListener) {
                        OnBatchOrderListener lis = (OnBatchOrderListener) l;
                        lis.onSuccess(courseId, DownloadResult.toBundle(chapter));
                    } else if (l instanceof OnOrderListener) {
                        l.onSuccess(courseId, chapter.getFirstChapterId());
                    }
                }

                @Override
                public void onActionFailed(DownloadResult chapter) {
                    // When the failure's message contains the Chinese word for network, a toast
                    // asks the user to check the connection before the failure is passed on.
                    if (chapter != null && chapter.exception != null) {
                        String m = chapter.exception.getLocalizedMessage();
                        if (m != null && m.contains("网络")) {
                            APP.showToast("请检查网络连接是否正常");
                        }
                    }
                    if (l instanceof OnBatchOrderListener) {
                        OnBatchOrderListener lis = (OnBatchOrderListener) l;
                        lis.onFail(courseId, DownloadResult.toBundle(chapter));
                    } else if (l instanceof OnOrderListener) {
                        l.onFail(courseId, chapter.getFirstChapterId());
                    }
                }

                @Override
                public void onActionCancel(DownloadResult chapter) {
                    if (l instanceof OnBatchOrderListener) {
                        OnBatchOrderListener lis = (OnBatchOrderListener) l;
                        lis.onFail(courseId, DownloadResult.toBundle(chapter));
                    } else if (l instanceof OnOrderListener) {
                        l.onFail(courseId, chapter.getFirstChapterId());
                    }
                }
            };
            VoiceFeeManager.getInstance().enqueue(type, courseId, list, f, 0, bachOrder, 0, callback);
        }
    }
}
