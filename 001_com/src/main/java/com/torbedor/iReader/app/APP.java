/*
 * Process-wide static hub for the app. It holds shared state (the application context, a weak
 * reference to the tracked activity, the theme, init flags and the open/append status of one book)
 * and drives startup and shutdown. onApplicationAttachBaseContext installs the crash handler and
 * preloads plugin dex files on a thread. onApplicationCreated stores the context, wires push
 * listeners and, in the main process, registers receivers. init, initAPPData or initAPPOnWelcome
 * then run initAPP (paths, preferences, tables, account, theme), and initAPPData adds initOnThread
 * (receivers, plugins, fonts, services, downloads); flags make each step run at most once. UI
 * requests from any thread (toasts, dialogs, progress) become Handler messages sent to the tracked
 * activity's handler, or to the application handler when none fits, and onAppExit unregisters,
 * releases, resets the flags and ends the process.
 */
package com.torbedor.iReader.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.ViewConfiguration;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import com.apm.insight.CrashType;
import com.apm.insight.ExitType;
import com.apm.insight.MonitorCrash;
import com.baidu.mobstat.StatService;
import com.vellelor.iReader.ui.activity.WelcomeDialogHelper;
import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.vellelor.iReaderFree.wxapi.WxRegisterReceiver;
import com.ta.utdid2.device.UTDevice;
import com.taobao.accs.data.MsgDistributeService;
import com.umeng.message.UmengMessageCallbackHandlerService;
import com.torbedor.aac.net.AacCache;
import com.torbedor.ad.AdService;
import com.torbedor.ad.DaemonReceiver;
import com.torbedor.ad.util.AdUtil;
import com.torbedor.iReader.BroadcastReceiver.NocketBroadcastReceiver;
import com.torbedor.iReader.BroadcastReceiver.PushBroadcastReceiver;
import com.torbedor.iReader.BroadcastReceiver.ScreenFitlerReceiver;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.Jni;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.JNI.runtime.Security;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataManager;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelManager;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountInfoRequester;
import com.torbedor.iReader.account.IAccountChangeCallback;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookshelf.manager.AppLaunchReporter;
import com.torbedor.iReader.bookshelf.manager.AvatarViewManager;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.bookshelf.search.LocalBooksHolder;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.core.softUpdate.HotfixInstallReceiver;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.dns.DnsManager;
import app.duration.DurationUploader;
import com.torbedor.iReader.english.EnglishDataManager;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.ServiceDownloadNC;
import com.torbedor.iReader.fileDownload.apk.ApkReceiver;
import com.torbedor.iReader.globalDialog.DialogManager;
import com.torbedor.iReader.manager.TorbedorActivityManager;
import com.torbedor.iReader.message.loop.AlarmLoopManager;
import com.torbedor.iReader.message.loop.OnAlarmLoopListenerImpl;
import com.torbedor.iReader.office.OfficeCloseReceiver;
import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.online.ui.booklist.BookListChannelItemBean;
import com.torbedor.iReader.plugin.AbsPlugin;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginDict;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginLoader;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.PluginUtil;
import com.torbedor.iReader.plugin.WebPluginLoader;
import com.torbedor.iReader.plugin.dync.DynamicPluginManager;
import com.torbedor.iReader.plugin.search.BookExtraInfo;
import com.torbedor.iReader.push.PushFetchDataListener;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.chap.ChapUpdateManager;
import com.torbedor.iReader.read.manager.ReadCacheManager;
import com.torbedor.iReader.read.ui.MediaButtonReceiver;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.service.SubscribeService;
import com.torbedor.iReader.service.SyncIntentService;
import com.torbedor.iReader.sign.SignManager;
import com.torbedor.iReader.theme.AbsTheme;
import com.torbedor.iReader.theme.ITheme;
import com.torbedor.iReader.theme.SkinTheme;
import com.torbedor.iReader.theme.base.ThemeFragmentActivity;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.thirdplatform.push.PushManager;
import com.torbedor.iReader.thirdplatform.push.PushRemoveReceiver;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.AppLockActivity;
import com.torbedor.iReader.ui.extension.dialog.ListenerDialogEvent;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.ui.presenter.BookBrowserPresenter;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.helper.Add2BookListDialogHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.window.WindowControl;
import com.torbedor.iReader.voice.media.PlayNotificationManager;
import com.torbedor.monitor.LogWriterThread;
import com.torbedor.monitor.MonitorReporter;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.ConnectivityChangeReceiver;
import com.torbedor.net.HttpDnsResolver;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import org.android.agoo.accs.AgooService;
import org.json.JSONArray;
import org.json.JSONObject;

import app.ad.AdManager;
import app.core.AlarmChannel;
import app.core.AppBadge;
import app.core.NocketContext;
import app.core.AppInfo2;
import app.core.AppOpenHelper;
import app.core.BookOpener;
import app.core.CacheEntry;
import app.core.ChapterManager;
import app.core.CloudLoader;
import app.core.DbTableCreator;
import app.core.DnsConfigParser;
import app.core.DurationReporter;
import app.core.HistoryManager;
import app.core.HttpEventListener;
import app.core.Logger;
import app.core.NetDiagConstants;
import app.core.NetworkLevel;
import app.core.NocketPushAgent;
import app.core.NoticeConstants;
import app.core.PluginConfig;
import app.core.PushConfig;
import app.core.PushMessageListener;
import app.core.RemoteConfigHandler;
import app.core.RequestDataManager;
import app.core.RequestSigner;
import app.core.AddToBookListCallback;
import app.core.ScrollListenerWrapper;
import app.core.ServerIdeaNumDao;
import app.core.ServerIdeaTable;
import app.core.ShortcutManager;
import app.core.SkinResources;
import app.core.NocketStateListener;
import app.core.StringUtil;
import app.core.ThirdPartyConfig;
import app.core.UninstallHelper;
import app.core.VoteCacheManager;

/**
 * 应用全局工具类
 */
public class APP {

    public static final String THEME_VERSION = "3";
    /**
     * Preference key under which initAPP stores Device.APP_UPDATE_VERSION; when the stored value
     * differs from the running one, the new value is written and "EnablePlatformPush" is cleared,
     * so that push rule runs once per version change.
     */
    public static final String VERSION = "apk_version";

    /**
     * Cached once in onApplicationCreated from the process name; initAPP reads it so statistics
     * and crash reporting start only in the main process.
     */
    private static boolean isMainProcess;
    /**
     * Cached by getProcessName only after a successful lookup; while it stays empty, each call
     * queries ActivityManager again.
     */
    private static String processName;
    /**
     * Created by registerDaemonReceiver, which onApplicationCreated calls only in the main
     * process; onAppExit unregisters it through unregisterReceiver, which catches and prints any
     * exception, including when it was never registered.
     */
    private static BroadcastReceiver daemonReceiver;

    /**
     * This class only clears it, in onAppExit; callers outside decide when it becomes true.
     */
    public static boolean isStartBookShelf;

    /**
     * Private constructor: APP is used only through its static members and is never instantiated.
     */
    private APP() {

    }

    public static String getAccountUserName() {
        return Account.getInstance().getUserName();
    }

    /**
     * Removes any pending appLockRunnable before posting it again with appLockDelayMs (60000 ms),
     * so repeated calls restart one countdown instead of queueing several lock screens; with no
     * application handler nothing is scheduled.
     */
    public static void addAppLockRunnable() {
        if (null != IreaderApplication.getInstance().getHandler()) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(appLockRunnable);
            IreaderApplication.getInstance().getHandler().postDelayed(appLockRunnable, appLockDelayMs);
        }
    }

    /**
     * Same cancel-then-post as addAppLockRunnable but without delay, so the lock runs on the next
     * turn of the application handler's queue.
     */
    public static void addAppLockScreenRunnable() {
        if (null != IreaderApplication.getInstance().getHandler()) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(appLockRunnable);
            IreaderApplication.getInstance().getHandler().post(appLockRunnable);
        }
    }

    public static PushFetchDataListener getFetchDataListener() {
        return APP.fetchDataListener;
    }

    /**
     * Binds through the tracked activity; when none is tracked the request is dropped, so the
     * connection never receives a callback.
     */
    public static void bindService(Intent service, ServiceConnection conn, int flags) {
        Activity activity = APP.getCurrActivity();
        if (activity != null) {
            activity.bindService(service, conn, flags);
        }
    }

    /**
     * 用于检测当前插件版本
     */
    public static HashMap<String, String> buildInstalledPluginData() {
        // Builds a plugin-name to version map from PluginManager's installed plugins, skipping
        // null entries and null configs; a later config with the same name overwrites the earlier
        // one. Any throwable is logged and whatever was collected so far is returned, so the
        // result may be empty but never null. initCrashReporting passes it to setCustomData.
        HashMap<String, String> result = new HashMap<>();
        try {
            Map<String, PluginConfig> items = PluginManager.getInstalledPlugin();
            if (items != null && !items.isEmpty()) {
                for (Map.Entry<String, PluginConfig> e : items.entrySet()) {
                    if (e != null && e.getValue() != null) {
                        result.put(e.getValue().name, e.getValue().version);
                    }
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return result;
    }

    /**
     * Runs on the shared pool from initAPP; it only delegates to loadDnsConfig.
     */
    public static void initDnsConfig() {
        loadDnsConfig();
    }

    /**
     * Appending is refused only for the book currently tracked while its status is not
     * BOOK_STATUS_FREE. Example: after setCurrBook("a", BOOK_STATUS_OPEN), canBookAppend("a") is
     * false and canBookAppend("b") is true. name must be non-null because equals is called on it;
     * while currBookName is still null every name is allowed.
     */
    public static boolean canBookAppend(String name) {
        if (!name.equals(currBookName)) {
            return true;
        } else {
            // 一个书正在打开时不允许追加书，等打开结束后再追加书
            if (currBookStatus == APP.BOOK_STATUS_FREE) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * For the tracked book, opening is allowed only in BOOK_STATUS_FREE (0) or
     * BOOK_STATUS_APPENDED (2), so it is blocked during BOOK_STATUS_APPENDING (1) and
     * BOOK_STATUS_OPEN (3); any other name may always open. Example: setCurrBook("a", 1) makes
     * canBookOpen("a") false until the status becomes 2 or 0.
     */
    public static boolean canBookOpen(String name) {
        if (name.equals(currBookName)) {
            // 一个书正在追加时不允许打开书，等追加结束后再打开书
            if (currBookStatus == APP.BOOK_STATUS_FREE || currBookStatus == APP.BOOK_STATUS_APPENDED) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Unlike hideProgressDialog this calls the activity directly instead of sending a Handler
     * message, so it runs on the caller's thread; activities that are not ActivityBase are
     * ignored.
     */
    public static void cancelProgressDialog() {
        Activity act = APP.getCurrActivity();
        if (act != null && act instanceof ActivityBase) {
            ((ActivityBase) act).cancelProgressDialog();
        }
    }

    public static PushMessageListener getNocketListener() {
        return nocketListener;
    }

    /**
     * Resets the name to an empty string and the status to BOOK_STATUS_FREE, after which
     * canBookOpen and canBookAppend return true for any name.
     */
    public static void clearBookStatus() {
        currBookName = "";
        currBookStatus = 0;
    }

    /**
     * First of the four book states used by canBookOpen and canBookAppend; APPENDING (1), OPEN (3)
     * and APPENDED (2) are declared further down.
     */
    public static final int BOOK_STATUS_FREE = 0;

    /**
     * Full exit: onAppExit(false) also finishes or pops the tracked activities before the process
     * is killed.
     */
    public static final void onAppExit() {
        onAppExit(false);
    }

    /**
     * Registered with Account in initAPP. onBeforeAccountChange always allows the change;
     * onAfterAccountChange updates per-user flags, clears caches left by the old user and
     * refreshes data for the new one.
     */
    private static IAccountChangeCallback accountChangeCallback = new IAccountChangeCallback() {

        @Override
        public boolean onBeforeAccountChange(String oldUserName, String newUserName) {
            return true;
        }

        @Override
        public boolean onAfterAccountChange(String oldUserName, final String newUserName) {
            LOG.e("onAfterAccountChange oldUserName:" + oldUserName + " newUserName:" + newUserName);
            // Three cases for "key_is_new_user": no old user and a new one gives true; the same
            // non-empty user reported again gives false (the true default means an unset key also
            // ends false); every other change, including logout, gives false. Example: "" to "u1"
            // sets true, then "u1" to "u1" sets false.
            if (TextUtils.isEmpty(oldUserName) && !TextUtils.isEmpty(newUserName)) {
                SPHelperTemp.getInstance().setBoolean("key_is_new_user", true);
            } else if (!TextUtils.isEmpty(oldUserName) && !TextUtils.isEmpty(newUserName)
                    && oldUserName.equals(newUserName)) {
                if (SPHelperTemp.getInstance().getBoolean("key_is_new_user", true)) {
                    SPHelperTemp.getInstance().setBoolean("key_is_new_user", false);
                }
            } else {
                SPHelperTemp.getInstance().setBoolean("key_is_new_user", false);
            }

            // Only when someone was logged in: watcher event 1001 is raised, the old account's
            // durations are uploaded, and chapter and book caches are cleared on the FIFO pool so
            // disk work stays off the caller's thread.
            if (!TextUtils.isEmpty(oldUserName)) {
                Watcher.getInstance().notifyWatcher(1001, null);
                DurationUploader.uploadForAccount(oldUserName);
                //清理章节缓存
                FifoThreadPool.execute(new Runnable() {
                    @Override
                    public void run() {
                        ReadCacheManager.getInstance().clearBookCaches();
                        ReadCacheManager.getInstance().clearUserChapters();
                    }
                });
            }

            // For any real change of user, queued global dialogs are dropped; on a login the rest
            // reminder lock time is reset to 0 and the reading rest reminder is set to 90.
            if (!StringUtil.isSameString(oldUserName, newUserName)) {
                DialogManager.getInstance().clear();
                if (!StringUtil.isEmpty(newUserName)) {
                    SPHelper.getInstance().setLong("key_rest_remind_lock_time", 0);
                    ConfigMgr.getInstance().getReadConfig().changeRestMindTimeTo(90);
                }
            }


            // A failing AacCache.clearNoToken is caught and logged so the remaining account steps
            // still run; the login id for SensorDataManager is set either way.
            if (!TextUtils.isEmpty(newUserName)) {
                try {
                    AacCache.instance().clearNoToken();
                } catch (Exception e) {
                    LOG.E("log", e.getMessage());
                }
                SensorDataManager.setLoginId(newUserName);
            }
            // Editor assets and the welcome net-warn record are updated only with both a user name
            // and a live session.
            if (!StringUtil.isEmpty(newUserName) && Account.getInstance().hasSession()) {
                ZyEditorHelper.updateCurUsrAsset();
                WelcomeDialogHelper.recordNetWarnAllowed();
            }
            // 清除订单缓存
            HashMap<String, ReadOrder> cache = BookBrowserPresenter.readOrderMap;
            // readOrderMap is static and shared by all readers, so cached orders from the previous
            // user are dropped on every account change.
            if (cache != null) {
                cache.clear();
            }
            // Request data is reset on every change but refreshed only when a user is logged in,
            // so after logout it stays empty.
            RequestDataManager requestDataManager = RequestDataManager.getInstance();
            requestDataManager.resetData();
            if (!TextUtils.isEmpty(newUserName)) {
                requestDataManager.refreshData();
            }
            SharedThreadPool.execute3(new Runnable() {
                @Override
                public void run() {
                    //刷新头像
                    AvatarViewManager.loadAvatar(null);
                    K12Rely.refreshMineData();
                }
            });
            // The same account reporting again only refreshes its own info and returns early,
            // skipping the push, ad and sign resets below, which are meant for a real switch.
            if (!TextUtils.isEmpty(oldUserName) && oldUserName.equals(newUserName)) {
                //自己账户信息变化，刷新账户信息
                if (Account.getInstance().hasSession()) {
                    new AccountInfoRequester().getAccountInfo();
                }
                return true;
            }

            //更新push的用户
            FifoThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    // Runs on the FIFO pool: push rebinding, client data upload, switching the ad
                    // user, and deleting the previous account's ad schedule file; oldUserName may
                    // be empty here when this is a first login.
                    PushManager.getInstance().onAccountChanged();
                    BEvent.postClientData();
                    //切换广告用户
                    AdManager.getInstance().refreshAdUser(getAppContext(), newUserName);
                    //清除之前账号的广告文件
                    AdUtil.deleteScheduleFile(getAppContext(), oldUserName);
                }
            });
            // Work needing a session: reload account info, flag the book store for refresh, fetch
            // the unread message count and reset the sign state.
            if (Account.getInstance().hasSession()) {
                new AccountInfoRequester().getAccountInfo();
                PluginRely.mRefreshBookStore = true;
                MsgCenterManager.getInstance().requestNewMsgNum();
                SignManager.getInstance().reset();
            }
            return true;
        }
    };

    /**
     * Each call starts a new LogWriterThread and replaces the stored one; initAPP calls it once
     * per process.
     */
    public static void initMonitor() {
        initMonitorQueue();
    }

    /**
     * Returns the context stored by setmAppContext, so it is null before onApplicationCreated;
     * getAppContext returns the application instance instead.
     */
    public static Context getContext() {
        return mAppContext;
    }

    /**
     * Assigns the flag and returns the value just assigned.
     */
    public static boolean setInitThreadFinish(boolean bl) {
        return initThreadFinish = bl;
    }

    /**
     * 卸载旧的TTS插件，只在第一次启动时执行
     */
    private static void uninstallTtsPlugin() {
        // One-shot per install, guarded by "first_launch_tts_uninstall". The flag is written right
        // after the uninstall is queued, before the background task finishes, so a failed
        // uninstall is only logged and not attempted on later launches.
        try {
            boolean isFirstLaunch = SPHelper.getInstance().getBoolean("first_launch_tts_uninstall", false);
            if (!isFirstLaunch) {
                final PluginLoader ttsLoader = new PluginLoader("plugin_tts");
                if (ttsLoader.isInstall(0, false)) {
                    SharedThreadPool.execute3(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (ttsLoader.uninstall()) {
                                    LOG.I("TTS_UNINSTALL", "TTS插件卸载成功");
                                } else {
                                    LOG.E("TTS_UNINSTALL", "TTS插件卸载失败");
                                }
                            } catch (Exception e) {
                                LOG.e("TTS插件卸载过程中发生异常", e);
                            }
                        }
                    });
                } else {
                    LOG.I("TTS_UNINSTALL", "TTS插件未安装，无需卸载");
                }
                
                // Set whether or not the plugin was installed, so the install check also runs only
                // once.
                SPHelper.getInstance().setBoolean("first_launch_tts_uninstall", true);
            }
        } catch (Exception e) {
            LOG.e("检查和卸载TTS插件时发生异常", e);
        }
    }

    /**
     * Returns the application singleton rather than mAppContext, so it works even before
     * setmAppContext is called.
     */
    public static Context getAppContext() {
        return IreaderApplication.getInstance();
    }

    /**
     * Posts "ids=<idsParam>" to the unsigned extra-info URL and stores the reply in the extra
     * table; null or empty input sends nothing. The body uses the platform default charset.
     */
    public static void getBooksExtraInfo(String idsParam) {
        if (StringUtil.isEmpty(idsParam)) {
            return;
        }
        CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel task, int event, Object obj) {
                // Only event 5 is handled, with obj cast to the response text; the response needs
                // code 0. Missing fields fall back to 0 or "" through optInt and optString, while
                // a missing "data" array throws and is logged. Example:
                // {"code":0,"data":[{"bookId":12,"bookName":"B"}]} stores one row with publisherId
                // 0 and publisher "".
                switch (event) {
                    case 5:
                        try {
                            String downStr = (String) obj;
                            if (!StringUtil.isEmpty(downStr)) {
                                JSONObject jsonObject = new JSONObject(downStr);
                                int code = jsonObject.optInt("code");
                                if (code == 0) {
                                    ArrayList<BookExtraInfo> list = new ArrayList<>();
                                    JSONArray arrData = jsonObject.getJSONArray("data");
                                    int count = arrData.length();
                                    for (int i = 0; i < count; i++) {
                                        JSONObject book = arrData.getJSONObject(i);
                                        int b = book.optInt("bookId");
                                        String bookName = book.optString("bookName");
                                        int p = book.optInt("publisherId");
                                        String pName = book.optString("publisher");
                                        int c = book.optInt("categoryId");
                                        String cName = book.optString("categoryName");
                                        String aName = book.optString("author");
                                        list.add(new BookExtraInfo(b, bookName, p, pName, c, cName, aName));
                                    }
                                    DBAdapter.getInstance().batchExtraTable(list);
                                }
                            }
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                        break;

                }
            }
        });
        String param = "ids=" + idsParam;
        byte[] postBody = param.getBytes();
        httpClient.postBytes(URL.appendURLParamNoSign(URL.URL_BOOKRESOURCE_EXTRA), postBody);
    }

    /**
     * Book states 1 and 3; state 2 is BOOK_STATUS_APPENDED near the end of the class.
     */
    public static final int BOOK_STATUS_APPENDING = 1;
    public static final int BOOK_STATUS_OPEN = 3;
    /**
     * Null until setCurrBook or clearBookStatus runs; canBookOpen and canBookAppend compare
     * against it.
     */
    private static String currBookName; // 当前正在打开的书的名字
    private static int currBookStatus = BOOK_STATUS_FREE;  // 0代表free状态，1代表追加书等待，2代表追加书结束，3代表打开书等待

    /**
     * Set once by onApplicationCreated through setmAppContext; receivers, path setup and signature
     * lookup all use this context.
     */
    private static Context mAppContext;
    /**
     * Created by initTheme; stays null if the SkinTheme constructor throws, and getTheme then
     * returns null.
     */
    @SuppressLint("StaticFieldLeak")
    public static AbsTheme mITheme;

    /**
     * Bit in fontFlags that initFont sets so the font scan runs once per process.
     */
    public static final int FLAG_FONT_INITED = 1 << 0;

    @Deprecated
    // 不要用这个，会出现空指针
    @Nullable
    public static Activity getCurrActivity() {
        // Null when nothing is tracked, after setCurrActivity(null), or once the tracked activity
        // has been garbage collected, since only a weak reference is held.
        return APP.currActivityRef != null ? APP.currActivityRef.get() : null;
    }

    /**
     * Synchronized with setCurrActivity on the class lock. ActivityBase and WelcomeActivity supply
     * their own handlers; any other activity, or none, falls back to the application handler, so
     * all send helpers reach whichever activity is tracked at the moment of the call.
     */
    public static synchronized Handler getCurrHandler() {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            if (act instanceof ActivityBase) {
                return ((ActivityBase) act).getHandler();
            } else if (act instanceof WelcomeActivity) {
                return ((WelcomeActivity) act).getHandler();
            } else {
                return IreaderApplication.getInstance().getHandler();
            }
        } else {
            return IreaderApplication.getInstance().getHandler();
        }
    }

    /**
     * Same handler choice as getCurrHandler() but for a caller-supplied activity, with no lookup
     * of the tracked one and no locking.
     */
    public static Handler getCurrHandler(Activity act) {
        if (act != null) {
            if (act instanceof ActivityBase) {
                return ((ActivityBase) act).getHandler();
            } else if (act instanceof WelcomeActivity) {
                return ((WelcomeActivity) act).getHandler();
            } else {
                return IreaderApplication.getInstance().getHandler();
            }
        } else {
            return IreaderApplication.getInstance().getHandler();
        }
    }

    /**
     * Both scroll flags start true and are set together by setEnableGestrueScroll or one at a time
     * by their setters.
     */
    public static boolean getEnableScrollToLeft() {
        return enableScrollToLeft;
    }

    public static boolean getEnableScrollToRigh() {
        return enableScrollToRight;
    }

    /**
     * A ThemeFragmentActivity supplies its own inflater; other contexts use LayoutInflater.from,
     * and a null context falls back to the application.
     */
    public static LayoutInflater getLayoutInflater(Context context) {
        if (context instanceof ThemeFragmentActivity) {
            return ((ThemeFragmentActivity) context).getLayoutInflater();
        } else if (context != null) {
            return LayoutInflater.from(context);
        } else {
            return LayoutInflater.from(IreaderApplication.getInstance());
        }
    }

    /**
     * Fills dm only when an activity is tracked; otherwise dm keeps whatever values the caller
     * gave it.
     */
    public static void getMetrics(DisplayMetrics dm) {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }
    }

    public static LogWriterThread getMonitorQueueHandler() {
        return monitorQueueHandler;
    }

    /**
     * Counts entries of /sys/devices/system/cpu/ whose names match cpu followed by one digit.
     * Example: cpu0 to cpu7 plus cpufreq and cpuidle gives 8, because the last two do not match.
     */
    public static int getNumCores() {
        // Private Class to display only CPU devices in the directory listing
        class CpuFilter implements FileFilter {
            @Override
            public boolean accept(File pathname) {
                // Check if filename is "cpu", followed by a single digit number
                if (Pattern.matches("cpu[0-9]", pathname.getName())) {
                    return true;
                }
                return false;
            }
        }

        // If listFiles returns null because the directory is missing or unreadable, files.length
        // throws, and the catch returns 1.
        try {
            // Get directory containing CPU info
            File dir = new File("/sys/devices/system/cpu/");
            // Filter to only list the devices we care about
            File[] files = dir.listFiles(new CpuFilter());
            return files.length;
        } catch (Exception e) {
            // dir not a valid directory or threw an Exception
            return 1;
        }
    }

    public static int getOnlineCurrIndex() {
        return mOnlineCurrURLIndex;
    }

    public static String getPackageName() {
        return APP.getAppContext().getPackageName();
    }

    /**
     * -100 marks "not resolved yet"; getPreferenceMode replaces it with a real mode on its first
     * call.
     */
    private static int preferenceMode = -100;

    /**
     * Reads Context.MODE_MULTI_PROCESS by reflection and caches the value; MODE_PRIVATE is used
     * when the field is missing or not accessible.
     */
    public static int getPreferenceMode() {
        if (preferenceMode != -100) {
            return preferenceMode;
        }

        try {
            Field field = Context.class.getField("MODE_MULTI_PROCESS");
            preferenceMode = field.getInt(null);
        } catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException e) {
            preferenceMode = Context.MODE_PRIVATE;
        }
        return preferenceMode;
    }

    /**
     * Finds this pid among the running app processes and caches its name. On any failure,
     * including a null process list, it returns the main process name without caching it, so the
     * lookup is retried next time.
     */
    public static String getProcessName() {
        if (!TextUtils.isEmpty(processName)) {
            return processName;
        }
        try {
            int pid = Process.myPid();
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance()
                    .getSystemService(Context.ACTIVITY_SERVICE);
            if (am != null) {
                for (ActivityManager.RunningAppProcessInfo processInfo : am.getRunningAppProcesses()) {
                    if (processInfo.pid == pid) {
                        processName = processInfo.processName;
                        return processName;
                    }
                }
            }
        } catch (Throwable e) {

        }

        return "com.torbedor.read.edu";
    }

    // 是否是主进程
    public static boolean isMainProcess() {
        // Compares with a fixed process name, not getPackageName(); because getProcessName falls
        // back to that same name, a failed lookup is treated as the main process.
        return "com.torbedor.read.edu".equals(getProcessName());
    }

    public static BookItem getReDownloadBookItem() {
        return APP.reDownloadBookItem;
    }

    public static Resources getResources() {
        return IreaderApplication.getInstance().getResources();
    }

    public static SkinResources getSkinHelper() {
        return APP.skinHelper;
    }

    public static String getString(int iResIdx) {
        return APP.getResources().getString(iResIdx);
    }

    public static String getString(String name, String defValue) {
        if (name != null && name.startsWith("@string/")) {
            int resId = APP.getResources().getIdentifier(name, "string", APP.getAppContext().getPackageName());
            if (resId != 0) {
                try {
                    return APP.getResources().getString(resId);
                } catch (IndexOutOfBoundsException e) {
                }
            }
        }
        return defValue;
    }

    /**
     * If the application context was never set, the process is killed here instead of returning a
     * theme.
     */
    public static ITheme getTheme() {
        if (mAppContext == null) {
            Process.killProcess(Process.myPid());
        }
        return APP.mITheme;
    }

    /**
     * Returns null unless the tracked activity is an ActivityBase.
     */
    public static WindowControl getWindowControl() {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            if (act instanceof ActivityBase) {
                return ((ActivityBase) act).getWindowControl();
            }
        }
        return null;
    }

    /**
     * Builds a plugin object for each installed key; only WebPluginLoader instances have their old
     * versions cleaned, and other plugin types are left alone.
     */
    private static void initInstalledPlugins() {
        ConcurrentHashMap<String, PluginConfig> installedPlugins = PluginManager.getInstalledPlugin();
        if (installedPlugins != null) {
            Set<String> keys = installedPlugins.keySet();
            for (String key : keys) {
                AbsPlugin plugin = PluginFactory.createPlugin(key);
                if (plugin instanceof WebPluginLoader) {
                    ((WebPluginLoader) plugin).cleanOldVersions();
                }
            }
        }
    }

    /**
     * Dismisses directly on the caller's thread, and only when the tracked activity is an
     * ActivityBase that has a controller.
     */
    public static void hideDialog() {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            AlertDialogController controller = ((ActivityBase) act).getAlertDialogController();
            if (controller != null) {
                controller.dismiss();
            }
        }
    }

    /**
     * Sends message 4 to the current handler, but only while an activity is tracked.
     */
    public static void hideProgressDialog() {
        if (APP.getCurrActivity() != null) {
            APP.sendEmptyMessage(4);
        }
    }

    /**
     * Runs the whole data init on a new thread and returns true at once. Message 15 is scheduled
     * mSplash ms ahead, and initThreadFinish is false while initAPPData runs. Message 1 is sent
     * afterwards even if initAPPData returned early because init had already run or the welcome
     * gate was not passed.
     */
    public static boolean init() {
        new Thread() {
            @Override
            public void run() {
                super.run();

                APP.sendMessageDelay(15, null, mSplash);
                APP.setInitThreadFinish(false);
                APP.initAPPData();
                APP.setInitThreadFinish(true);
                APP.sendEmptyMessage(1);
            }
        }.start();

        return true;
    }

    /**
     * Main init that initAPPData and initAPPOnWelcome share. Statistics and crash reporting start
     * only in the main process with isNetWarnEnabled; a background task loads DNS, monitor, push
     * and cache state, while the caller's thread sets paths, preferences, the account, tables and
     * the theme.
     */
    public static void initAPP() {
        if (isMainProcess && WelcomeDialogHelper.isNetWarnEnabled()) {
            StatService.setAppChannel(APP.mAppContext.getApplicationContext(), Device.channel, true);
            StatService.autoTrace(APP.mAppContext.getApplicationContext(), true, false);
            SharedThreadPool.execute3(APP::initCrashReporting);
        }

        try {
            // Only warms the ViewConfiguration cache for the application context; a failure is
            // logged and init continues.
            ViewConfiguration.get(IreaderApplication.getInstance());
        } catch (Throwable e) {
            LOG.e(e);
        }
        // The cache is created under the work directory with size 5 and mode 1, and is initialized
        // before the account listener is registered below, whose callback calls AacCache.
        AacCache.Config config = new AacCache.Config.Builder()
                .setCacheDir(PATH.getWorkDir())
                .setCacheSize(5)
                .setCacheMode(1)
                .setPackageName(APP.getPackageName())
                .build();
        AacCache.instance().init(config);

        // Runs on the shared pool alongside the synchronous part below, so this work does not hold
        // up the caller.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                APP.initDnsConfig();

                APP.initMonitor();

                AppOpenHelper.init(null, APP.getContext().getApplicationContext());

                // Example: stored "A" and running "B" write "B" and clear "EnablePlatformPush"; a
                // missing stored value counts as different, so a fresh install also clears it.
                String version = SPHelper.getInstance().getString(APP.VERSION, null);
                if (!Device.APP_UPDATE_VERSION.equalsIgnoreCase(version)) {
                    SPHelper.getInstance().setString(APP.VERSION, Device.APP_UPDATE_VERSION);
                    //用户使用新版本后，拉取平台切换规则恢复默认
                    SPHelper.getInstance().setString("EnablePlatformPush", null);
                }

                //初始化推送配置
                PushConfig.getInstance().loadPushConfig(APP.getContext());
                PushConfig.getInstance().applyPushConfig(APP.getContext());

                //初始化数字阅读下载状态
                Ebk3DownloadManager.getInstance().initTaskMap();
                // One-time highlight table update guarded by "UPDATE_TABLE_HIGHLIGHT", which is
                // set before the update runs.
                boolean update = SPHelperTemp.getInstance().getBoolean("UPDATE_TABLE_HIGHLIGHT", false);
                if (!update) {
                    SPHelperTemp.getInstance().setBoolean("UPDATE_TABLE_HIGHLIGHT", true);
                    DBAdapter.getInstance().updateHighLightTable();
                }

                //主动请求timestamp
                new DRMHelper().getTimeStamp();

                // Each cache is loaded and then cleared, in the order chapters then books, as in
                // the account-change cleanup.
                ReadCacheManager.getInstance().loadChapterCache();
                ReadCacheManager.getInstance().clearUserChapters();
                ReadCacheManager.getInstance().loadBookCache();
                ReadCacheManager.getInstance().clearBookCaches();

                //开始采集统计时长
                DurationUploader.startUpload();

            }
        });


        // Synchronous part, on the caller's thread.
        SDCARD.hasSdcard(false);
        LOG.I("LOG", "-------initAPPData---------" + android.os.Process.myPid());
        // With isNetWarnEnabled, Device.initPrivacyInfo runs; otherwise Device.initDeviceInfo runs
        // instead.
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            Device.initPrivacyInfo();
        } else {
            Device.initDeviceInfo();
        }
        // PATH.init runs first so that the PathInitializer calls below can override the
        // shared-preference and database directories it set.
        PATH.init();
        // The shared-preference path is set only when the hidden getSharedPrefsFile method could
        // be resolved by reflection.
        if (PathInitializer.resolveSharedPrefsMethod()) {
            PathInitializer.initSharedPrefsPath(mAppContext);
        }
        PathInitializer.initDatabasePath(mAppContext);

        // The signature is read into Jni before SPHelper and SPHelperTemp are initialized.
        APP.initSignatureInfo();
        SPHelper.getInstance().init(mAppContext);
        SPHelperTemp.getInstance().init();
        // 卸载旧的TTS插件
        uninstallTtsPlugin();
        // 获取账户信息
        Account.getInstance().addAccountChangeListener(accountChangeCallback);
        Account.getInstance().refreshAccount(APP.getAppContext(), null);
        // 数据库表
        DBAdapter.getInstance().createMagazineTable();
        DBAdapter.getInstance().addOtherMagazine();
        // 初始化主题
        APP.initTheme();
        // Built-in books, theme files and cover files are prepared before the tables below are
        // checked.
        BookshelfFileManager.getInstance().refreshInternalBooks();
        BookshelfFileManager.getInstance().copyThemeFiles();
        BookshelfFileManager.getInstance().copyCoverFiles();
        // Each ensure call makes sure one local table exists.
        DbTableCreator.ensureSignTable();
        DbTableCreator.ensureIdeaTable();
        DbTableCreator.ensurePercentIdeaTable();
        DbTableCreator.ensureRelationTable();
        DbTableCreator.ensureServerIdeaNumTable();
        DbTableCreator.ensureServerIdeaTable();
        DbTableCreator.ensureEditorPackTable();
        DbTableCreator.ensureEditorEmotTable();
        //初始化目录章节数据
        ChapterManager.getInstance().loadChapters();
        // AppInfo2 gets the user id after the account refresh above, together with the log
        // directory and app version.
        AppInfo2.init(Account.getInstance().getUserID(), PATH.getLogDir(), Device.APP_UPDATE_VERSION);

        // 服务器时间戳
        NetDiagConstants.CACHED_TIMESTAMP = SPHelperTemp.getInstance().getLong("ServerDateLen", 0L);
        // The lock state starts from the app-lock setting; the time tick and lock runnables change
        // it later.
        appIsLock = ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock;
        is2Web = true;
    }

    /**
     * Runs initAPP and initOnThread once. It returns when init is done or in progress, and also
     * when isNetWarnOrShown is false, leaving isInited false so a later call can retry.
     */
    public static void initAPPData() {
        if (isInited || initializing) {
            return;
        }

        // Without this gate nothing is initialized, so the caller must try again once the welcome
        // condition holds.
        if (!WelcomeDialogHelper.isNetWarnOrShown()) {
            return;
        }

        initializing = true;
        initAPP();
        initOnThread();
        initializing = false;
        isInited = true;
    }

    /**
     * Like initAPPData but without initOnThread. Because it sets isInited, a later initAPPData
     * returns at once, and initOnThread must be called on its own.
     */
    public static void initAPPOnWelcome() {
        if (isInited || initializing) {
            return;
        }
        if (!WelcomeDialogHelper.isNetWarnOrShown()) {
            return;
        }
        initializing = true;
        initAPP();
        initializing = false;
        isInited = true;
    }


    /**
     * Sets and refreshes the ad user from the current account name, then loads ad config; any
     * exception is printed and the rest skipped.
     */
    public static void initAdManager() {
        try {
            AdManager.getInstance().setAdUser(APP.getAppContext(), Account.getInstance().getUserName());
            AdManager.getInstance().refreshAdUser(getAppContext(), Account.getInstance().getUserName());
            // 初始化广告配置
            AdManager.getInstance().initAdConfig(getAppContext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The FLAG_FONT_INITED bit in fontFlags limits this to one run per process; the font directory
     * is scanned before TypefaceManager reloads typefaces from PATH.getFontDir().
     */
    public static void initFont() {
        if ((fontFlags & FLAG_FONT_INITED) == FLAG_FONT_INITED)
            return;

        fontFlags |= FLAG_FONT_INITED;

        FontManager.getInstance().scanFontDir();
        TypefaceManager.getInstance().refreshFonts(new File(PATH.getFontDir()));

    }

    /**
     * 内部初始化一个皮肤文件
     */
    public static void initInnerSkin() {
        // Copies asset "zy.skin" into the white skin directory, in 2048-byte chunks, only if the
        // target file is not already there. Streams are closed in finally on every path, and
        // errors are logged.
        File dstFile = null;
        File dstDir = null;
        InputStream in = null;
        FileOutputStream out = null;
        try {
            dstDir = FILE.createDirWithFile(PATH.getSkinDir() + ITheme.WHITE_SKIN_NAME + "/");
            dstFile = new File(dstDir.getAbsolutePath() + "/" + "zy.skin");
            // An existing file, complete or not, is kept and nothing is copied.
            if (dstFile.exists())
                return;
            AssetManager am = IreaderApplication.getInstance().getAssets();
            in = am.open("zy.skin");
            out = new FileOutputStream(dstFile, false);
            byte buffer[] = new byte[2048];
            int len;
            while ((len = in.read(buffer)) > 0) {
                out.write(buffer, 0, len);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(in);
            Util.close(out);
        }
    }

    /**
     * Second half of startup, run at most once per process; the flag is set first so that a
     * repeated or nested call returns immediately.
     */
    public static void initOnThread() {
        if (initOnThreadDone) {
            return;
        }
        // Work begins with DNS checks, third-party config and client data upload, before the
        // bookshelf search data and downloads.
        initOnThreadDone = true;
        // 检查所有的Dns
        DnsManager.getInstance().startCheck();
        //读取第三方配置信息
        ThirdPartyConfig.getInstance().reload();
        //启动post log
        BEvent.postClientData();

        // 书架pinyin数据库添加
        APP.initBookShelfSearch();

        // 资源下载初始化
        FileDownloadManager.getInstance();
        // 注册升级广播
        ApkReceiver.register(getAppContext());
        // The screen receiver is registered, with the broadcast permission, only when the app lock
        // setting is on; onAppExit unregisters it.
        if (getAppContext() != null) {
            // 注册锁屏广播
            if (ConfigMgr.getInstance().getGeneralConfig().mEnableAppLock) {
                screenFitlerReceiver = new ScreenFitlerReceiver();
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(Intent.ACTION_USER_PRESENT);
                intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
                getAppContext().registerReceiver(screenFitlerReceiver, intentFilter,
                        CONSTANT.PERMISSION_BROADCAST, null);
            }
        }

        // The image loader gets the skin name from the general config.
        VolleyLoader.getInstance().switchSkinName(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);

        // The dex preload also runs in onApplicationAttachBaseContext's thread; here it is
        // repeated on this thread.
        PluginManager.preLoadDexFile();
        //注册网络变化监听
        APP.registerNetworkChangeReceiver(networkChangeReceiver);
        //注册Hotfix安装监听
        APP.registerHotfixInstallReceiver(hotfixInstallReceiver);

        // 初始化角标 红点事件
        AppBadge.resetBadge(APP.getAppContext());

        ShortcutManager.getInstance().init(APP.getAppContext());
        // 重置book updated 状态
        SPHelperTemp.getInstance().setString("PUSH_BU_REMOVE_PF", "");
        SPHelperTemp.getInstance().setInt("PUSH_BU_NUM_PF", 0);
        PushManager.getInstance().cancelNotification(-1000);
        //启动自动获取书籍更新
        ChapUpdateManager.getInstance().setCanRequestListenBookUpdate(true);
        // Book update checks are enabled before checkUpdate runs, and the alarm loop is scheduled
        // before its listener is added.
        ChapUpdateManager.getInstance().checkUpdate();
        AlarmLoopManager.getInstance().scheduleAlarm();
        AlarmLoopManager.getInstance().addListener(new OnAlarmLoopListenerImpl());

        APP.initPlugin();
        APP.initFont();
        // 扫描Book文件夹
        BookshelfFileManager.getInstance().scanBookFiles();
        // Second getInstance call on the download manager; the first is above.
        FileDownloadManager.getInstance();

        // 刷新账户信息
        AccountInfoRequester.refreshAccountInfo();

        // 初始化阅读设置
        ConfigMgr.getInstance().getReadConfig();
        // 启动自动同步服务
        try {
            // A refused service start throws, and the throwable is caught and logged so init
            // continues.
            Intent mIntentService = new Intent(getAppContext(), SyncIntentService.class);
            getAppContext().startService(mIntentService);
        } catch (Throwable th) {
            LOG.e(th);
        }

        // 移除想法表老版本的表
        DBAdapter.getInstance().execSQL("drop table if exists " + ServerIdeaTable.getInstance().getTableName());
        // Old tables are dropped by name; "if exists" turns each drop into a no-op on a database
        // that never had them.
        DBAdapter.getInstance().execSQL("drop table if exists " + ServerIdeaNumDao.getInstance().getTableName());
        // 移除章节网评相关的老版本数据表
        DBAdapter.getInstance().execSQL("drop table if exists chapVote");
        VoteCacheManager.clearCache();
        try {
            // Crash-log config is stored as JSON text; blank values are skipped and parse errors
            // are logged.
            String confStr = SPHelperTemp.getInstance().getString("key_upload_crashlog", "");
            if (!StringUtil.isBlank(confStr)) {
                JSONObject config = new JSONObject(confStr);
                new RemoteConfigHandler().applyCrashLogConfig(config);
            }
        } catch (Throwable e) {
            LOG.e("onCrashCollection:", e);
        }

        // 处理保存的老版本插件，如果是WebView插件，清除所有的旧版本
        initInstalledPlugins();

        // 初始化动态 dex 插件
        DynamicPluginManager.getInstance().initDynamicPlugins();

        // Moves the dictionary file from the plugin directory into the market directory as
        // "dict.utf8.xdb1".
        int rs = FILE.copy(PluginUtil.getPlugDir("plugin_dict2") + "dict.utf8.xdb", PATH.getMarketDir() + "dict.utf8.xdb1");

        // A result of 0 or more counts as a successful copy, and only then is the source deleted.
        if (rs >= 0) {//字典文件移到市场目录下
            FILE.delete(PluginUtil.getPlugDir("plugin_dict2") + "dict.utf8.xdb");
        }

        // If the dictionary plugin reports not installed, its meta is reset and it is reinstalled
        // from bundled assets.
        PluginDict plugin = (PluginDict) PluginFactory.createPlugin("plugin_dict2");
        if (plugin != null) {
            if (!plugin.isInstall(0, false)) {//自动恢复没下载到的词典资源
                plugin.setMeta(null);
                plugin.installFromAssets();
            }
        }

        // start English init
        EnglishDataManager.activate();

        CloudSyncManager.getInstance().loadCloudCache();
        // 初始化下载服务，读取缓存数据库
        BatchDownloaderManager.instance().init();
        // 启动上报
        AppLaunchReporter.postLaunchReport(URL.URL_LAUNCH_REPORT);
        //检测刘海屏
        DiffShapeScreenUtil.init();
        //初始化消息渠道系统
        MsgChannelManager.init();

        // Cloud loading starts last, after the cloud cache above has been loaded.
        CloudLoader.getInstance().startCloudLoad();
    }

    /**
     * Installs the initial plugins at most once per process.
     */
    public static void initPlugin() {
        if (pluginInited)
            return;
        PluginManager.installInitPlugins();
        pluginInited = true;
    }

    /**
     * 初始化主题
     */
    public static void initTheme() {
        // Creates the default SkinTheme bound to mAppContext and sets its version from the
        // configured reader skin; any throwable is logged and mITheme may stay null.
        try {
            APP.mITheme = new SkinTheme(ITheme.DEFAULT_SKIN_NAME, APP.mAppContext);
            APP.mITheme.initVersion(ConfigMgr.getInstance().getGeneralConfig().mReaderSkin);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * 子进程, WebView 预加载优化，WebView 内部判断是否要开启一个异步线程
     */
    public static void initWebViewThread() {

            // Outside the main process on API 28 or later, a per-process WebView data directory
            // suffix is set, because processes cannot share one data directory. Inside the main
            // process, one WebView is created to warm up WebView and kept for the timer pause and
            // resume methods. Other cases do nothing.
            try {
                String actualProcessName = APP.getProcessName();
                String packageName = APP.getPackageName();

                // A suffix must be set before the first WebView is created in that process, so
                // this has to run early in each secondary process.
                if (Build.VERSION.SDK_INT >= 28 && !packageName.equals(actualProcessName)) {
                    // for app process on android P
                    String suffix = actualProcessName;
                    // Example: "com.torbedor.read.edu:web" gives "web", while
                    // "com.torbedor.read.edu.remote" becomes ".remote" and then "_remote".
                    if (actualProcessName.contains(":")) {
                        suffix = actualProcessName.substring(actualProcessName.lastIndexOf(":") + 1);
                    } else {
                        suffix = actualProcessName.replace(packageName, "");
                        suffix = suffix.replace(".", "_");
                    }
                    // An empty suffix falls back to "process_<pid>".
                    if (TextUtils.isEmpty(suffix)) {
                        suffix = "process_" + Process.myPid();
                    }
                    WebView.setDataDirectorySuffix(suffix);
                } else if (packageName.equals(actualProcessName)) {
                    // 创建并配置WebView
                    if (webView == null) {
                        // Only one WebView is kept; later calls in the main process reuse it.
                        webView = new WebView(getAppContext());
                        // 添加错误处理
                        setupWebViewCrashHandler(webView);
                    }
                }
            } catch (Throwable t) {
                // Log the error but don't let it crash the app
                Log.e("APP", "initWebViewThread failed in process: " + APP.getProcessName(), t);
            }

    }

    /**
     * On API 26 or later a render process that dies only gets logged, and returning true keeps the
     * app process alive; below API 26 no client is set.
     */
    private static void setupWebViewCrashHandler(WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && webView != null) {
            // 对于Android 8及以上版本，可以监听渲染进程崩溃
            webView.setWebViewClient(new WebViewClient() {
                @RequiresApi(api = Build.VERSION_CODES.O)
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                    // didCrash() is false when the system ended the renderer to reclaim memory,
                    // and true for a real crash; both paths return true.
                    try {
                        // 检查是WebView崩溃还是被系统kill
                        if (!detail.didCrash()) {
                            // 被系统回收资源
                            Log.e("APP", "WebView render process was killed by system to reclaim memory");
                        } else {
                            // 真实的崩溃
                            Log.e("APP", "WebView render process crashed due to internal error");
                        }
                        // 返回true表示我们处理了这个事件，不要崩溃
                        return true;
                    } catch (Exception e) {
                        Log.e("APP", "Error handling render process gone: ", e);
                        return true;
                    }
                }
            });
        }
    }

    public static boolean isInitThreadFinish() {
        return initThreadFinish;
    }

    public static boolean isInited() {
        return isInited;
    }

    public static boolean isSwitchUser() {
        return switchUser;
    }

    /**
     * Asks for the single top task and checks whether its top activity's class name contains this
     * activity's simple name. Example: a top of "...ActivityBookShelf" matches ActivityBookShelf.
     * Errors and an empty task list return false. setCurrActivity uses this on API 29 or later.
     */
    @RequiresApi(api = Build.VERSION_CODES.Q)
    public static boolean isTopActivity(Activity activity) {
        if (activity == null) {
            return false;
        }
        try {
            ActivityManager activityManger = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> runningTaskInfos = null;
            if (activityManger != null) {
                runningTaskInfos = activityManger.getRunningTasks(1);
            }
            if (runningTaskInfos != null && runningTaskInfos.size() > 0) {
                ComponentName activityInfo = runningTaskInfos.get(0).topActivity;
                if (null != activityInfo) {
                    return activityInfo.getClassName().contains(activity.getClass().getSimpleName());
                }
            }
        } catch (Exception exception) {
            LOG.E("ActivityManager", "isTopActivity error " + exception.getMessage());
        }
        return false;
    }

    @Deprecated
    private static IDefaultFooterListener toFooterListener(final ListenerDialogEvent mlistener) {
        return new IDefaultFooterListener() {
            @Override
            public void onEvent(int from, Object data) {
                if (mlistener == null) {
                    return;
                }
                // Defaults used for from 1 and for any value that is neither 11 nor 12.
                int what = 2;
                boolean isPositive = false;
                int arg = 1;
                if (from != 1) {
                    if (from == 11) {
                        what = 1;
                        isPositive = true;
                        arg = 0;
                    } else if (from == 12) {
                        what = 1;
                    }
                }
                mlistener.onEvent(what, isPositive, data, arg);
            }
        };
    }

    /**
     * Parses the stored "dns_config" JSON into host-to-address lists and gives them to
     * HttpDnsResolver.
     */
    private static void loadDnsConfig() {
        try {
            // With no stored value the empty string fails JSON parsing; the throwable is caught
            // and logged, and the resolver keeps its previous config.
            String dnsConfig = SPHelper.getInstance().getString("dns_config", "");
            ConcurrentHashMap<String, java.util.List<InetAddress>> config = DnsConfigParser
                    .parseDomainAddresses(new JSONObject(dnsConfig), false);
            if (config != null) {
                // An empty map is still installed, which clears earlier configured addresses; it
                // is only logged first.
                if (config.isEmpty()) {
                    LOG.I("http", "dns config empty:" + dnsConfig);
                }
                HttpDnsResolver.setConfigDNS(config);
            } else {
                LOG.I("http", "dns config is null:" + dnsConfig);
            }
        } catch (Throwable e) {
            LOG.I("http", "set dns Config fail:" + e.getMessage());
        }
    }

    /**
     * Delay used by addAppLockRunnable before the lock screen appears.
     */
    private static final long appLockDelayMs = 60000; // 阅读APP默认的锁屏弹窗时间

    /**
     * 解锁弹窗
     */
    private static Runnable appLockRunnable = new Runnable() {

        @Override
        public void run() {
            // The lock flag is set even when the app is in the background or no ActivityBase is
            // tracked, so the lock state is recorded although no screen is launched.
            appIsLock = true;
            if (Util.isAppOnForeground() && getCurrActivity() != null && getCurrActivity() instanceof ActivityBase) {
                Intent intent = new Intent(APP.getCurrActivity(), AppLockActivity.class);
                APP.getCurrActivity().startActivity(intent);
            }

        }
    };

    /**
     * Resets the badge, stops the screen filter and every listed service, disconnects push for one
     * platform, and then posts the kill to the application handler, so messages already queued are
     * handled first.
     */
    public static final void killProcessWhenExit() {
        // 初始化角标
        AppBadge.resetBadge(mAppContext);
        // 退出时停掉息屏开启
        ScreenFilterService.stop(mAppContext);
        getAppContext().stopService(new Intent(getAppContext(), NoticeConstants.class));
        // 关闭同步service
        getAppContext().stopService(new Intent(getAppContext(), SyncIntentService.class));
        //关闭下载通知栏Service
        getAppContext().stopService(new Intent(getAppContext(), ServiceDownloadNC.class));


        getAppContext().stopService(new Intent(getAppContext(), MsgDistributeService.class));
        getAppContext().stopService(new Intent(getAppContext(), AgooService.class));
        getAppContext().stopService(new Intent(getAppContext(), UmengMessageCallbackHandlerService.class));
        getAppContext().stopService(new Intent(getAppContext(), AdService.class));

        getAppContext().stopService(new Intent(getAppContext(), SubscribeService.class));
        //直接断开推送服务
        LOG.E("killProcessWhenExit", "killProcessWhenExit:" + ThirdPartyConfig.getInstance().getPlatformPush());
        // The push service is stopped only when the configured push platform equals the literal
        // compared here.
        if ("youmeng".equals(ThirdPartyConfig.getInstance().getPlatformPush())) {
            NocketPushAgent.getInstance().stopService();
        }

        // Posting the kill rather than calling it directly lets work already queued on the
        // application handler run first.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Process.killProcess(Process.myPid());
            }
        });
    }

    /**
     * Crash monitor config: the user id comes from the account at report time, the device id is
     * null, and both custom data and page view tags use the shared pageViewTags map. autoStart is
     * false, so nothing reports until monitorCrashStart runs, which initCrashReporting does next.
     */
    private static void initCrashMonitor() {
        MonitorCrash.Config config = MonitorCrash.Config.app("YOUR_APM_APP_ID")
                .token("YOUR_APM_TOKEN")
                .versionCode(14091953L)
                .versionName("4.9.19")
                .channel(Device.getChannel())
                .dynamicParams(new MonitorCrash.Config.IDynamicParams() {
                    @Override
                    public String getUserId() {
                        return Account.getInstance().getUserName();
                    }

                    @Override
                    public String getDid() {
                        return null;
                    }
                })
                .customData(crashType -> getCrashCustomData(crashType))
                .pageViewTags(pageViewTags)
                .exitType(ExitType.EXCEPTION)
                .enableApmPlusLog(true)
                .autoStart(false)
                .build();
        // The instance is published through a volatile field because this runs on a pool thread
        // and monitorCrashStart reads it.
        monitorCrash = MonitorCrash.init(mAppContext, config);
    }

    /**
     * Batch downloads are stopped before the account logs out, then the cloud cache and cloud
     * loader are reset.
     */
    public static void logout() {
        //停止批量下载的任务
        BatchDownloaderManager.instance().stopAllDownloads();
        Account.getInstance().logout();
        CloudSyncManager.getInstance().resetCloudCache();
        CloudLoader.getInstance().releaseCloud();
        CloudLoader.getInstance().resetCloud();
    }

    /**
     * Starts the monitor log writer thread. A readable "/sdcard/monitor.conf" whose rules
     * MonitorReporter accepts also switches on error monitoring in LOG.
     */
    private static void initMonitorQueue() {
        boolean isDebug = false;
        String debugRuleFileContent = null;
        // Without the file, or with an empty one, isDebug stays false and only the writer thread
        // starts.
        if (FILE.isExist("/sdcard/monitor.conf")) {
            debugRuleFileContent = FILE.read("/sdcard/monitor.conf");
            if (!TextUtils.isEmpty(debugRuleFileContent)) {
                isDebug = new MonitorReporter().isErrStreamEnabled(debugRuleFileContent);
            }
        }

        // Error monitoring is enabled only after the writer thread has started.
        monitorQueueHandler = new LogWriterThread();
        monitorQueueHandler.start();
        if (isDebug) {
            LOG.enableErrMonitor();
        }
    }

    /**
     * Does nothing until initCrashMonitor has created the instance.
     */
    public static void monitorCrashStart() {
        if (monitorCrash != null) {
            monitorCrash.start();
        }
    }

    /**
     * Accepts any object and does nothing.
     */
    public static void watch(Object object) {
    }

    /**
     * 读取应用签名
     */
    private static void initSignatureInfo() {
        // Stores the first signing certificate of this package in Jni.appSignature; any failure is
        // logged and leaves that field unchanged.
        PackageManager pm = mAppContext.getPackageManager();
        try {
            String packageName = mAppContext.getApplicationInfo().packageName;
            PackageInfo pi = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
            Jni.appSignature = pi.signatures[0];
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Builds the query p1, p2, p3 and usr (only p1 is URL-encoded) and stores the resulting
     * uninstall command under "UninstallInfo".
     */
    private static void initUninstallInfo() {
        String param = "p1=" + Util.urlEncode(UTDevice.getUtdid(getAppContext())) + "&p2=" + Device.getP2() + "&p3="
                + Device.getP3() + "&usr=" + Account.getInstance().getUserName();
        String cmd = Util.getUninstallCmd(UninstallHelper.getUninstallPath(APP.mAppContext), param);
        SPHelper.getInstance().setString("UninstallInfo", cmd);
    }

    public static void onApplicationAttachBaseContext(final Application application) {
        // Crash捕获新的崩溃日志系统
        CrashHandler.getInstance().init(application, false);
        // The crash handler is installed first, so later failures in plugin setup and dex
        // preloading are caught by it.
        PluginManager.init(application);
        Thread threadinit = new Thread("thread_init.dex") {
            @Override
            public void run() {
                super.run();
                PluginManager.preLoadDexFile();
            }
        };
        // Priority 8 sits above the default 5 and below the maximum 10, so the preload competes
        // well with normal threads during startup.
        threadinit.setPriority(8);
        threadinit.start();
    }


    /**
     * setmAppContext must come first: isMainProcess, registerNocketReceivers and
     * registerDaemonReceiver all depend on the context. Receivers, request signing and sensors
     * data are set up only in the main process; logging switches, BEvent and push listeners are
     * set up in every process.
     */
    public static void onApplicationCreated(Application application) {
        setmAppContext(application);

        // The result is cached in the isMainProcess field, which initAPP reads later.
        isMainProcess = isMainProcess();
        if (isMainProcess) {
            ThemeManager.getInstance().setThemeColorId(R.color.theme_color, R.color.theme_color_font);
            AppLifecycleTracker.getInstance().init(IreaderApplication.getInstance());

            registerNocketReceivers();

            // 广告请求签名
            AdManager.getInstance().setISignHandler(new RequestSigner() {
                @Override
                public String sign(String content) {
                    return Security.hash(content);
                }
            });

            // 注册广播
            registerDaemonReceiver();
            APP.initPlaceholder();

            // 初始化神策数据上报
            SensorDataManager.initSensorsData(application);

        }

        // Debug logging is off in LOG, BEvent and Logger for every process.
        LOG.setDebuggable(false);

        BEvent.setDebugEnabled(false);
        BEvent.init(application);

        Logger.setDebugable(false);

        // Both listeners are created here and handed to NocketContext, and also kept so the status
        // listener can reattach them.
        fetchDataListener = new PushFetchDataListener();
        nocketListener = new PushMessageListener();
        NocketContext.getInstance().setFetchDataListener(APP.fetchDataListener);
        NocketContext.getInstance().setNocketListener(APP.nocketListener);

        nocketStatusListener = new NocketStateListener() {

            @Override
            public void onStateChanged(int status) {
                LOG.E("IreaderApplication", "onNocketStatusChange status " + status + " mMockNocketListener:" + getNocketListener());
                // Status 1 reattaches the stored listeners and status 2 detaches them; other
                // statuses are only logged.
                if (status == 1) {
                    NocketContext.getInstance().setFetchDataListener(getFetchDataListener());
                    NocketContext.getInstance().setNocketListener(getNocketListener());
                } else if (status == 2) {
                    NocketContext.getInstance().setFetchDataListener(null);
                    NocketContext.getInstance().setNocketListener(null);
                }
            }
        };
        // 注入Nocket的原始的上下文
        NocketContext.getInstance().setContext(mAppContext);
        NocketContext.getInstance().setStatusListener(nocketStatusListener);
    }

    /**
     * Posts content as UTF-8 to the signed URL and shows a result toast; empty content sends
     * nothing.
     */
    public static void onFeedBackAndAskBook(String url, String content) {
        if (TextUtils.isEmpty(content)) {
            return;
        }
        CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int event, Object obj) {
                switch (event) {
                    case 0:
                        APP.showToast(R.string.feedback_false);
                        break;
                    case 5:
                        if (obj == null) {
                            APP.showToast(R.string.feedback_false);
                        } else {
                            String rex = (String) obj;
                            // Any response containing "ok" in any case counts as success. Example:
                            // "{\"status\":\"OK\"}" shows feedback_ok. A null response or event 0
                            // shows feedback_false.
                            if (rex.toLowerCase().indexOf("ok") >= 0) {
                                APP.showToast(R.string.feedback_ok);
                            } else {
                                APP.showToast(R.string.feedback_false);
                            }
                        }
                        break;
                }
            }
        });
        try {
            // UTF-8 is always supported, so the empty catch does not run in practice.
            byte[] postBody = content.getBytes("UTF-8");
            httpClient.postBytes(URL.appendURLParam(url), postBody);
        } catch (UnsupportedEncodingException e) {

        }
    }

    public static boolean openURLByBrowser(String url) {
        try {
            if (url.startsWith("HTTPS://"))
                url = url.replaceFirst("HTTPS://", "https://");
            else if (url.startsWith("HTTP://"))
                url = url.replaceFirst("HTTP://", "http://");
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            // Returns true even when no activity is tracked and the intent is dropped; false comes
            // only from exceptions, such as a null url or no matching activity.
            APP.startActivity(intent);
            return true;
        } catch (Exception e) {
            LOG.e(e);
        }
        return false;
    }

    /**
     * The flag keeps repeated calls from pausing twice; WebView.pauseTimers affects every WebView
     * in the process, not just the cached one.
     */
    public static void pauseWebViewTimers() {

        if (APP.webView == null) {
            return;
        }
        // Pause and resume alternate through this flag, so only the first pause after a resume
        // takes effect.
        if (webViewTimersPaused) {
            return;
        }
        APP.webView.pauseTimers();
        webViewTimersPaused = true;
    }

    /**
     * Custom data is filled before the monitor is built and started, so the first report already
     * carries the installed plugin versions.
     */
    private static void initCrashReporting() {
        APP.setCustomData(APP.buildInstalledPluginData());
        APP.initCrashMonitor();
        APP.monitorCrashStart();
    }

    /**
     * The crash type is ignored; every report gets the live pageViewTags map.
     */
    private static Map getCrashCustomData(CrashType crashType) {
        return pageViewTags;
    }

    /**
     * Registers DaemonReceiver for the two schedule actions, guarded by the broadcast permission;
     * a failure is logged and daemonReceiver stays set.
     */
    private static void registerDaemonReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.torbedor.read.educom.torbedor.ad.schedule.update");
        intentFilter.addAction("com.torbedor.read.educom.torbedor.ad.schedule.updated");
        daemonReceiver = new DaemonReceiver();

        try {
            mAppContext.registerReceiver(daemonReceiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * These four receivers are registered together and unregistered together by the two methods
     * below.
     */
    private static MediaButtonReceiver mediaButtonReceiver;
    private static WxRegisterReceiver wxRegisterReceiver;
    private static PushRemoveReceiver pushRemoveReceiver;
    private static OfficeCloseReceiver officeCloseReceiver;

    /**
     * Registers the media button, share-app refresh, push removal and office close receivers, each
     * with a sender permission. A single try covers all four, so a failure stops the registrations
     * that follow it.
     */
    public static void registerBroadcastReceiversIfAboveAndroidN(Context context) {
        try {
            mediaButtonReceiver = new MediaButtonReceiver();
            final IntentFilter mediaFilter = new IntentFilter();
            mediaFilter.addAction(Intent.ACTION_MEDIA_BUTTON);
            mediaFilter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
            context.registerReceiver(mediaButtonReceiver, mediaFilter, CONSTANT.PERMISSION_BROADCAST, null);

            wxRegisterReceiver = new WxRegisterReceiver();
            final IntentFilter wxFilter = new IntentFilter();
            wxFilter.addAction("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP");
            final String recPermission = "com.tencent.mm.plugin.permission.SEND";
            context.registerReceiver(wxRegisterReceiver, wxFilter, recPermission, null);

            pushRemoveReceiver = new PushRemoveReceiver();
            final IntentFilter pushFilter = new IntentFilter();
            final String pushRecPermission = CONSTANT.PERMISSION_BROADCAST;
            pushFilter.addAction("com.torbedor.iReader.push.remove");
            context.registerReceiver(pushRemoveReceiver, pushFilter, pushRecPermission, null);

            officeCloseReceiver = new OfficeCloseReceiver();
            final IntentFilter officeFilter = new IntentFilter();
            officeFilter.addAction("cn.wps.moffice.file.close");
            officeFilter.addCategory("com.torbedor.read.edu");
            final String officeRecPermission = CONSTANT.PERMISSION_BROADCAST;
            context.registerReceiver(officeCloseReceiver, officeFilter, officeRecPermission, null);
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Unregisters in the same order as registration. The first failure stops the rest, and their
     * fields are not cleared.
     */
    public static void unregisterBroadcastReceiversIfAboveAndroidN(Context context) {
        try {
            context.unregisterReceiver(mediaButtonReceiver);
            mediaButtonReceiver = null;
            context.unregisterReceiver(wxRegisterReceiver);
            wxRegisterReceiver = null;
            context.unregisterReceiver(pushRemoveReceiver);
            pushRemoveReceiver = null;
            context.unregisterReceiver(officeCloseReceiver);
            officeCloseReceiver = null;
        } catch (Throwable e) {
            LOG.E("log", e.getMessage());
        }
    }

    /**
     * Registers the given receiver for the hotfix install action with the broadcast permission;
     * errors are printed.
     */
    public static void registerHotfixInstallReceiver(BroadcastReceiver mReceiver) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(HotfixInstallReceiver.ACTION_INSTALL);
            mAppContext.registerReceiver(mReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the given receiver for connectivity changes with the broadcast permission;
     * initOnThread passes networkChangeReceiver.
     */
    public static void registerNetworkChangeReceiver(BroadcastReceiver mReceiver) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            mAppContext.registerReceiver(mReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Exceptions such as an unregistered or null receiver are printed, so callers can unregister
     * without knowing whether registration succeeded.
     */
    public static void unregisterReceiver(BroadcastReceiver mReceiver) {
        try {
            mAppContext.unregisterReceiver(mReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Created and registered at most once until unregisterTimeTickBroadcastReceiver clears the
     * field. On each minute tick it updates the disable-time activity and, if set, asks
     * mTingDurationCallBack to check for an hour change.
     */
    public static void registerTimeTickReceiver() {
        if (null == timeTickReceiver) {
            timeTickReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    if (Intent.ACTION_TIME_TICK.equals(action)) {
                        // Util.inAppDisableTime() decides whether startOrCloseDisableAct opens or
                        // closes the activity.
                        Util.startOrCloseDisableAct(Util.inAppDisableTime());
                        if (null != mTingDurationCallBack) {
                            mTingDurationCallBack.checkHourChange();
                        }

                    }
                }

            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            try {
                mAppContext.registerReceiver(timeTickReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
            } catch (Throwable th) {
                LOG.e(th);
            }
        }
    }

    /**
     * The field is cleared in finally even if unregistering fails, so a later
     * registerTimeTickReceiver always creates and registers a new receiver.
     */
    public static void unregisterTimeTickBroadcastReceiver() {
        try {
            if (timeTickReceiver != null) {
                mAppContext.unregisterReceiver(timeTickReceiver);
            }
        } catch (Throwable th) {
            LOG.e(th);
        } finally {
            timeTickReceiver = null;
        }
    }

    private static BroadcastReceiver timeTickReceiver;
    public static ScreenFitlerReceiver receiver;
    /**
     * Assigned by initOnThread only when app lock is enabled, and unregistered in onAppExit when
     * set.
     */
    public static ScreenFitlerReceiver screenFitlerReceiver;

    /**
     * Cancels a pending lock started by either add method.
     */
    public static void removeAppLockRunnable() {
        if (null != IreaderApplication.getInstance().getHandler()) {
            IreaderApplication.getInstance().getHandler().removeCallbacks(appLockRunnable);
        }
    }

    /**
     * Removes messages of this code only from the current handler, not from other activities'
     * handlers.
     */
    public static void removeMessage(int msgLogout) {
        if (getCurrHandler() != null) {
            getCurrHandler().removeMessages(msgLogout);
        }
    }

    /**
     * Mirror of pauseWebViewTimers: it acts only when a WebView exists and the timers are paused.
     */
    public static void resumeWebViewTimers() {
        if (APP.webView == null) {
            return;
        }

        if (!webViewTimersPaused) {
            return;
        }

        APP.webView.resumeTimers();
        webViewTimersPaused = false;
    }

    /**
     * Both actions are the package name plus a fixed suffix, so only this package's broadcasts
     * match.
     */
    private static void registerNocketReceivers() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(APP.getPackageName() + "nocket_notify");

            APP.mAppContext.registerReceiver(nocketBroadcastReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);

            filter = new IntentFilter();
            filter.addAction(APP.getPackageName() + "pull_msgcenter_num");

            APP.mAppContext.registerReceiver(pushBroadcastReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);

        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Every send helper resolves the handler when called; with no activity tracked, messages go to
     * the application handler.
     */
    public static void sendEmptyMessage(int msgType) {
        if (getCurrHandler() != null) {
            getCurrHandler().sendEmptyMessage(msgType);
        }
    }

    public static void sendEmptyMessage(int msgType, long delay) {
        if (getCurrHandler() != null) {
            getCurrHandler().sendEmptyMessageDelayed(msgType, delay);
        }
    }

    /**
     * obtainMessage sets the target, so the message goes to the handler it was taken from.
     */
    public static void sendMessage(int msgType, Object obj) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = msgType;
            msg.obj = obj;
            getCurrHandler().sendMessage(msg);
        }
    }

    /**
     * Uses the given activity's handler instead of the tracked one.
     */
    public static void sendMessage(Activity activity, int msgType, Object obj) {
        if (getCurrHandler(activity) != null) {
            Message msg = getCurrHandler(activity).obtainMessage();
            msg.what = msgType;
            msg.obj = obj;
            getCurrHandler(activity).sendMessage(msg);
        }
    }

    /**
     * Same as sendMessage(int, Object) but also attaches the Bundle.
     */
    public static void sendMessage(int msgType, Object obj, Bundle data) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = msgType;
            msg.obj = obj;
            msg.setData(data);
            getCurrHandler().sendMessage(msg);
        }
    }

    public static void sendMessage(int msgType, int arg1, int arg2) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = msgType;
            msg.arg1 = arg1;
            msg.arg2 = arg2;
            getCurrHandler().sendMessage(msg);
        }
    }

    /**
     * The message is delivered to the current handler whatever handler it was obtained from.
     */
    public static void sendMessage(Message msg) {
        if (getCurrHandler() != null) {
            getCurrHandler().sendMessage(msg);
        }
    }

    /**
     * Delayed form of sendMessage(int, Object); delay is in milliseconds.
     */
    public static void sendMessageDelay(int msgType, Object obj, long delay) {
        if (getCurrHandler() != null) {
            Message msg = getCurrHandler().obtainMessage();
            msg.what = msgType;
            msg.obj = obj;
            getCurrHandler().sendMessageDelayed(msg, delay);
        }
    }

    public static void sendMessageDelay(Message msg, long delay) {
        if (getCurrHandler() != null) {
            getCurrHandler().sendMessageDelayed(msg, delay);
        }
    }

    /**
     * null clears tracking. On API 29 or later an activity is stored only if isTopActivity
     * confirms it, otherwise the previous reference stays; below 29 it is always stored.
     */
    public static synchronized void setCurrActivity(Activity act) {
        if (act == null) {
            APP.currActivityRef = null;
        } else {
            // On API 29 or later isTopActivity needs getRunningTasks to confirm the activity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (isTopActivity(act)) {
                    APP.currActivityRef = new WeakReference<>(act);
                }
            } else {
                APP.currActivityRef = new WeakReference<>(act);
            }
        }
    }

    /**
     * No check is made; callers set the pair that canBookOpen and canBookAppend read.
     */
    public static void setCurrBook(String bookName, int stat) {
        currBookName = bookName;
        currBookStatus = stat;
    }

    /**
     * A null or empty map is ignored and the previous tags stay; otherwise the whole contents are
     * replaced. The method is synchronized so concurrent replacements do not mix.
     */
    public static synchronized void setCustomData(Map<String, String> customParams) {
        if (customParams == null || customParams.isEmpty()) {
            return;
        }
        pageViewTags.clear();
        pageViewTags.putAll(customParams);
    }

    /**
     * Sets both swipe directions to the same value.
     */
    public static void setEnableGestrueScroll(boolean enable) {
        APP.setEnableScrollToLeft(enable);
        APP.setEnableScrollToRight(enable);
    }

    public static void setEnableScrollToLeft(boolean enable) {
        enableScrollToLeft = enable;
    }

    public static void setEnableScrollToRight(boolean enable) {
        enableScrollToRight = enable;
    }

    public static void setIsInit(boolean is) {
        isInited = is;
    }

    public static void setOnlineCurrIndex(int index) {
        mOnlineCurrURLIndex = index;
    }

    /**
     * Same as the two-argument form, with no custom listener.
     */
    public static void setPauseOnScrollListener(AbsListView listView) {
        setPauseOnScrollListener(listView, null);
    }

    /**
     * Picks ScrollListenerWrapper flags from the network level: 3 gives (false, false), 2 gives
     * (false, true), 1 gives (true, true). Any other level leaves the wrapper null, which removes
     * the scroll listener, including customListener.
     */
    public static void setPauseOnScrollListener(AbsListView listView, AbsListView.OnScrollListener customListener) {
        if (listView == null) {
            throw new IllegalArgumentException("view 不能为空");
        }

        int netWorkType = NetworkLevel.getNetworkLevel(APP.getAppContext());
        ScrollListenerWrapper listenerWrapper = null;
        if (netWorkType == 3) {
            listenerWrapper = new ScrollListenerWrapper(VolleyLoader.getInstance().getImageLoader(), false, false,
                    customListener);
        } else if (netWorkType == 2) { // 中网
            listenerWrapper = new ScrollListenerWrapper(VolleyLoader.getInstance().getImageLoader(), false, true,
                    customListener);
        } else if (netWorkType == 1) {
            listenerWrapper = new ScrollListenerWrapper(VolleyLoader.getInstance().getImageLoader(), true, true,
                    customListener);
        }

        // A null listView has already thrown IllegalArgumentException above, so this call always
        // has a view.
        listView.setOnScrollListener(listenerWrapper);

    }

    public static void setReDownloadBookItem(BookItem reDownloadBookItem) {
        APP.reDownloadBookItem = reDownloadBookItem;
    }

    public static void setSwitchUser(boolean switchUser) {
        APP.switchUser = switchUser;
    }

    public static void setmAppContext(Context context) {
        mAppContext = context;
    }

    /**
     * Chains to the full form with an empty query, the tracked activity and no create button.
     */
    public static void showAdd2BookListDialog(String[] bookIds, AddToBookListCallback callback) {
        APP.showAdd2BookListDialog("", bookIds, callback);
    }

    /**
     * Uses getCurrActivity(), which may be null; the success callback then only hides the progress
     * dialog.
     */
    public static void showAdd2BookListDialog(String query, final String[] bookIds, final AddToBookListCallback callback) {
        APP.showAdd2BookListDialog(APP.getCurrActivity(), false, query, bookIds, callback);
    }

    private static void initPlaceholder() {
    }

    /**
     * Shows a progress dialog, fetches the user's book lists (arguments 3, 1 and 10 plus the
     * query) and then shows a picker or falls back to the full book list dialog.
     */
    public static void showAdd2BookListDialog(final Context context, final boolean showCreateBookListButton, final String query,
                                              final String[] bookIds, final AddToBookListCallback callback) {
        APP.showProgressDialog(APP.getResources().getString(R.string.bksh_dialog_processing));
        BookListSearchManager.getInstance().fetchMyBookList(3, 1, 10, query,
                new BookListSearchManager.FetchMyBookListCallback() {

                    @Override
                    public void onFetchMyBookListError(int errorCode, final String errorMessage) {
                        // Errors hide the progress dialog and toast the message through a Handler
                        // on the main looper.
                        new Handler(APP.getAppContext().getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                APP.hideProgressDialog();
                                APP.showToast(errorMessage);
                            }
                        });

                    }

                    @Override
                    public void onFetchMyBookListSuccess(final CacheEntry<BookListChannelItemBean[]> cache) {
                        // The success result goes to the main thread through the application
                        // handler before any view is touched.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                APP.hideProgressDialog();
                                if (context == null)
                                    return;

                                // The picker needs a non-empty list and an ActivityBase context;
                                // otherwise the fallback below runs. The helper's flag is true
                                // when cache.value.length is below cache.retries; for example 10
                                // items with retries 25 gives true.
                                if (cache != null && cache.value != null && cache.value.length != 0 && context instanceof ActivityBase) {
                                    final Add2BookListDialogHelper helper = new Add2BookListDialogHelper(context, showCreateBookListButton, cache.value,
                                            bookIds, cache.value != null && cache.value.length < cache.retries, callback);
                                    AlertDialogController controller = ((ActivityBase) context).getAlertDialogController();
                                    controller.setListenerResult(new IDefaultFooterListener() {
                                        @Override
                                        public void onEvent(int event, Object o) {
                                            // Footer event 11 opens the book list dialog without a
                                            // create button; other events do nothing here.
                                            if (event == 11) {
                                                Add2BookListDialogHelper.showBookListDialog((ActivityBase) context, bookIds, false, callback);
                                            }
                                        }
                                    });

                                    controller.showDialog(context, helper.getContentView(),
                                            APP.getString(R.string.book_list_add_to_book_list_dialog__title),
                                            APP.getString(R.string.btn_cancel),
                                            APP.getString(R.string.book_list_add_to_book_list_dialog__create_new), true);
                                } else {
                                    // With an empty or missing result, an ActivityBase context
                                    // gets the full book list dialog; other contexts get nothing.
                                    if (context instanceof ActivityBase) {
                                        Add2BookListDialogHelper.showBookListDialog((ActivityBase) context, bookIds, showCreateBookListButton, callback);
                                    }
                                }

                            }
                        });
                    }
                });
    }

    /**
     * Every showDialog variant attaches the listener only to an ActivityBase and still sends the
     * message, so on other activities the dialog message goes out with no listener attached.
     * Message 3100 carries {"", content}.
     */
    public static void showDialog(String content, IDefaultFooterListener l, Object data) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(l, data);
        }

        APP.sendMessage(3100, new String[]{"", content});
    }

    public static void showDialog(String title, String content, IDefaultFooterListener l, Object data) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(l, data);
        }

        APP.sendMessage(3100, new String[]{title, content});
    }

    /**
     * Message 3103 carries the style in arg1 and {"", content} in obj; it is taken with
     * Message.obtain and sent through the current handler.
     */
    public static void showDialog(String content, int style, IDefaultFooterListener l, Object data) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(l, data);
        }
        String[] str = new String[]{"", content};
        Message msg = Message.obtain();
        msg.what = 3103;
        msg.arg1 = style;
        msg.obj = str;
        APP.sendMessage(msg);
    }

    /**
     * The message comes from the current handler when one exists, and from Message.obtain
     * otherwise.
     */
    public static void showDialog(String title, String content, int style, IDefaultFooterListener l, Object data) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(l, data);
        }
        String[] str = new String[]{title, content};
        Message msg;
        if (getCurrHandler() != null) {
            msg = getCurrHandler().obtainMessage();
        } else {
            msg = Message.obtain();
        }
        msg.what = 3103;
        msg.arg1 = style;
        msg.obj = str;
        APP.sendMessage(msg);
    }

    @Deprecated
    public static void showDialog(String title, String content, int style, ListenerDialogEvent mlistener, Object data) {
        // Adapts the old listener through toFooterListener, which maps its event codes.
        showDialog(title, content, style, toFooterListener(mlistener), data);
    }

    public static void showDialog_Cancel(String title, String content, IDefaultFooterListener l, Object data) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(l, data);
        }

        APP.sendMessage(3102, new String[]{title, content});
    }

    @Deprecated
    public static void showDialog_OK(String title, String content, ListenerDialogEvent mlistener, Object obj) {
        showDialog_OK_new(title, content, toFooterListener(mlistener), obj);
    }

    /**
     * 显示一个含确定和取消按钮的对话框
     */
    public static void showDialog_OK_new(String title, String content, IDefaultFooterListener mlistener, Object obj) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(mlistener, obj);
        }

        APP.sendMessage(3101, new String[]{title, content});
    }

    @Deprecated
    public static void showDialog_custom(String title, String content, int dialogStyle, ListenerDialogEvent mlistener,
                                         boolean cancelable, Object obj) {
        showDialog_custom(title, content, dialogStyle, toFooterListener(mlistener), cancelable, obj);
    }

    @Deprecated
    public static void showDialog_custom(String title, String content, int dialogStyle, ListenerDialogEvent mlistener,
                                         boolean cancelable, Object obj, DialogInterface.OnKeyListener listener) {
        showDialog_custom(title, content, dialogStyle, toFooterListener(mlistener), cancelable, obj, listener);
    }

    /**
     * cancelable is stored inverted in arg2: true gives 0 and false gives 1. The message comes
     * from getCurrHandler() directly.
     */
    public static void showDialog_custom(String title, String content, int dialogStyle, IDefaultFooterListener mlistener,
                                         boolean cancelable, Object obj) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(mlistener, obj);
        }
        String[] str = new String[]{title, content};
        Message msg = getCurrHandler().obtainMessage();
        msg.what = 3103;
        msg.arg1 = dialogStyle;
        // Same inverted cancelable encoding as the overload above.
        msg.arg2 = cancelable ? 0 : 1;
        msg.obj = str;
        APP.sendMessage(msg);
    }

    public static void showDialog_custom(String title, String content, int dialogStyle, IDefaultFooterListener mlistener,
                                         boolean cancelable, Object obj, DialogInterface.OnKeyListener listener) {
        Activity act = APP.getCurrActivity();
        if (act instanceof ActivityBase) {
            ((ActivityBase) act).setDialogEventListener(mlistener, obj, listener);
        }
        String[] str = new String[]{title, content};
        Message msg = getCurrHandler().obtainMessage();
        msg.what = 3103;
        msg.arg1 = dialogStyle;
        msg.arg2 = cancelable ? 0 : 1;
        msg.obj = str;
        APP.sendMessage(msg);
    }

    /**
     * Progress dialogs are requested only while an activity is tracked; message 3 carries the
     * content text, and the listener is attached only to an ActivityBase.
     */
    public static void showProgressDialog(String content, ProgressDialogListener mlistener, Object obj) {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            if (act instanceof ActivityBase) {
                ((ActivityBase) act).setDialogListener(mlistener, obj);
            }
            APP.sendMessage(3, content);
        }
    }

    public static void showProgressDialog(String content, ProgressDialogListener mlistener) {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            if (act instanceof ActivityBase) {
                ((ActivityBase) act).setDialogListener(mlistener, null);
            }
            APP.sendMessage(3, content);
        }
    }

    /**
     * Explicit-activity form: the message goes to that activity's own handler, not the tracked
     * one.
     */
    public static void showProgressDialog(final Activity activity, String content, ProgressDialogListener mlistener, Object obj) {
        if (activity != null) {
            if (activity instanceof ActivityBase) {
                ((ActivityBase) activity).setDialogListener(mlistener, obj);
            }
            APP.sendMessage(activity, 3, content);
        }
    }

    public static void showProgressDialog(final Activity activity, String content, ProgressDialogListener mlistener) {
        if (activity != null) {
            if (activity instanceof ActivityBase) {
                ((ActivityBase) activity).setDialogListener(mlistener, null);
            }
            APP.sendMessage(activity, 3, content);
        }
    }

    /**
     * No listener is attached; with no tracked activity nothing is sent.
     */
    public static void showProgressDialog(String content) {
        if (APP.getCurrActivity() != null) {
            APP.sendMessage(3, content);
        }
    }

    /**
     * Plain text toasts use message 2 and Spanned text uses message 20, both through the current
     * handler.
     */
    public static void showToast(String c) {
        APP.sendMessage(2, c);
    }

    public static void showToast(Spanned s) {
        APP.sendMessage(20, s);
    }

    public static void showDebugToast(String msg) {
    }

    /**
     * Resolves the resource before sending; a missing id throws from getString.
     */
    public static void showToast(int resId) {
        String c = APP.getString(resId);
        APP.showToast(c);
    }

    /**
     * Dropped without notice when no activity is tracked.
     */
    public static void startActivity(Intent intent) {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            act.startActivity(intent);
        }
    }

    public static void startActivityForResult(Intent intent, int requestCode) {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            act.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Unbinding goes through the tracked activity, so it pairs with bindService only if the same
     * activity is still tracked.
     */
    public static void unbindService(ServiceConnection conn) {
        Activity act = APP.getCurrActivity();
        if (act != null) {
            act.unbindService(conn);
        }
    }

    /**
     * A single try covers both receivers, so a failure on the first skips the second.
     */
    private static void unregisterNocketReceivers() {
        try {
            APP.mAppContext.unregisterReceiver(nocketBroadcastReceiver);
            APP.mAppContext.unregisterReceiver(pushBroadcastReceiver);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    // 根据记录的状态初始化书架搜索数据
    private static void initBookShelfSearch() {
        // The stored state decides which pinyin work runs: 17 skips all, 16 fills folder pinyin, 1
        // fills missing pinyin, 0 does both, and any other value does nothing. A failed read
        // leaves 0, so both run.
        int state = 0;
        try {
            state = SPHelperTemp.getInstance().getInt(BookSHUtil.UPDATE_RESULT_KEY, 0);
        } catch (Throwable e) {
            LOG.e(e);
        }
        if (state == 17) {
            return;
        }
        if (state == 16) {
            LocalBooksHolder.getInstance().fillShelfFolderPinyin();
        } else if (state == 1) {
            LocalBooksHolder.getInstance().fillMissingPinyin(true);
        } else if (state == 0) {
            LocalBooksHolder.getInstance().fillShelfFolderPinyin();
            LocalBooksHolder.getInstance().fillMissingPinyin(true);
        }
    }

    /**
     * Records the background time, unregisters every receiver, releases managers and alarms, and
     * then ends the process. With an activity tracked and skipActivityCleanup false, activities
     * are finished first and the kill is posted; otherwise the kill path runs at once.
     */
    public static final void onAppExit(boolean skipActivityCleanup) {
        SensorDataManager.onAppExit();
        // The background time is written before anything is released.
        SPHelperTemp.getInstance().setLong("key_app_background_time", System.currentTimeMillis());
        // Each unregister tolerates receivers that were never registered, so exit also works for a
        // partly initialized process.
        unregisterReceiver(networkChangeReceiver);
        unregisterReceiver(daemonReceiver);
        unregisterReceiver(hotfixInstallReceiver);
        unregisterBroadcastReceiversIfAboveAndroidN(getAppContext());
        unregisterNocketReceivers();
        unregisterTimeTickBroadcastReceiver();
        AlarmLoopManager.getInstance().cancelAlarm();
        AlarmLoopManager.getInstance().clearListeners();
        ((NotificationManager) getAppContext().getSystemService(Context.NOTIFICATION_SERVICE)).cancel(777);
        PlayNotificationManager.getInstance().stopPlayback();
        VolleyLoader.getInstance().onAppExit();
        Ebk3DownloadManager.getInstance().release();
        Account.getInstance().release();
        HistoryManager.getInstance().release();
        ChapterManager.getInstance().release();
        ApkReceiver.unregister(getAppContext());
        BEvent.exit(0);
        BookOpener.getInstance().release();
        AdManager.getInstance().release();
        setOnlineCurrIndex(0);
        AlarmChannel.release();
        isStartBookShelf = false;
        try {
            // Any exception here is swallowed so the steps below still run.
            if (getAppContext() != null && screenFitlerReceiver != null) {
                getAppContext().unregisterReceiver(screenFitlerReceiver);
            }
        } catch (Exception e) {
        }
        // With skipActivityCleanup true, or no activity tracked, this branch is skipped and the
        // direct path below runs.
        if (getCurrActivity() != null && !skipActivityCleanup) {
            // From the bookshelf, downloads are stopped and only that activity is finished; from
            // any other activity, the whole activity stack is popped.
            if (getCurrActivity() instanceof ActivityBookShelf) {
                BatchDownloaderManager.instance().exit();
                FileDownloadManager.getInstance().onQuit(mAppContext);
                try {
                    getCurrActivity().finish();
                } catch (Throwable e) {
                    LOG.e(e);
                }
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            } else {
                TorbedorActivityManager.getInstance().popAllActivity();
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            }
            // The init flags are reset so a process that survives the posted kill could initialize
            // again.
            isInited = false;
            initializing = false;
            initThreadFinish = false;
            PlayNotificationManager.getInstance().release();
            return;
        }
        // Download cleanup still runs on the direct path; killProcessWhenExit itself posts the
        // actual kill.
        FileDownloadManager.getInstance().onQuit(mAppContext);
        isInited = false;
        initializing = false;
        initThreadFinish = false;
        killProcessWhenExit();
    }

    private static BookItem reDownloadBookItem;
    /**
     * Created when the class loads; getSkinHelper returns it.
     */
    private static SkinResources skinHelper = new SkinResources();
    /**
     * Created eagerly so initOnThread can register these two and onAppExit can unregister them by
     * the same reference.
     */
    private static ConnectivityChangeReceiver networkChangeReceiver = new ConnectivityChangeReceiver();
    private static HotfixInstallReceiver hotfixInstallReceiver = new HotfixInstallReceiver();

    /**
     * Replaced on each initMonitorQueue call; getMonitorQueueHandler returns the latest one.
     */
    private static LogWriterThread monitorQueueHandler;
    private static NocketStateListener nocketStatusListener;
    private static PushFetchDataListener fetchDataListener;
    private static PushMessageListener nocketListener;

    public static volatile boolean sIsFontground = false;
    /**
     * Set by initAPPData, initAPPOnWelcome and setIsInit, and cleared in onAppExit.
     */
    private static boolean isInited = false;
    /**
     * Guards initPlugin so the initial plugins install once per process.
     */
    private static boolean pluginInited = false;
    /**
     * True only while initAPP runs from initAPPData or initAPPOnWelcome; it stops a second call
     * from starting init at the same time.
     */
    private static boolean initializing = false;
    /**
     * Set at the start of initOnThread and never cleared in this class, so that work runs once per
     * process.
     */
    private static boolean initOnThreadDone = false;
    /**
     * Written by the init thread in init and read by isInitThreadFinish.
     */
    private static boolean initThreadFinish = false;
    /**
     * A weak reference, so tracking an activity does not keep it from being collected.
     */
    private static WeakReference<Activity> currActivityRef = null;
    public static Handler mBookShelfHandler = null;
    public static int mOnlineCurrURLIndex = 0;
    /**
     * Delay in milliseconds for message 15, which init schedules at the start of its thread.
     */
    public static int mSplash = 1000; // 引导页显示时间

    public static boolean isInitPush = true;// 是否已经初始化推送

    public static boolean mNeedRefreshReadTime;

    public static final int BOOK_STATUS_APPENDED = 2;

    private static boolean mUnusedFlag = false;
    @SuppressLint("StaticFieldLeak")
    public static Activity welcomeActivity = null;
    public static boolean appIsLock = false; // 是否锁屏
    public static boolean isWeixinOpen = false;
    public static boolean is2Web = true;
    public static boolean mIsWifiDownload = false; // 是否wifi下载
    public static boolean mIsWifiPlay = false; // 是否wifi播放
    public static String mSlideHorLinePosition = "";
    public static boolean mIsInSevenDay = false;
    /**
     * Bit set for font init; the only bit used here is FLAG_FONT_INITED.
     */
    private static volatile int fontFlags;
    public static boolean mIsNocketStartAppPushSuccess = false;
    public static boolean mIsYoumengStartAppPushSuccess = false;
    private static boolean switchUser = false;

    public static boolean isMultiWindowModeInit = false;
    public static boolean isInMultiWindowMode = false;
    public static boolean isInMultiWindowBottom = false; //是否是分屏下的在底部
    public static boolean isScreenPortrait = true;//是否是竖屏
    public static volatile boolean mCalledOnCreate = false;
    public static DurationReporter mTingDurationCallBack;
    /**
     * Starts at 50 until a real battery level is stored.
     */
    public static int mCurrentBattery = 50;//默认50%

    /**
     * Tracks whether pauseWebViewTimers was the last call that took effect.
     */
    private static boolean webViewTimersPaused = false;

    /**
     * Holds the main-process WebView created by initWebViewThread; it stays null in other
     * processes.
     */
    @SuppressLint("StaticFieldLeak")
    private static WebView webView = null;

    private static boolean enableScrollToLeft = true;

    private static boolean enableScrollToRight = true;

    /**
     * Both push receivers are created eagerly and registered by registerNocketReceivers in the
     * main process only.
     */
    private static BroadcastReceiver nocketBroadcastReceiver = new NocketBroadcastReceiver();

    private static BroadcastReceiver pushBroadcastReceiver = new PushBroadcastReceiver();

    /**
     * One map serves as crash custom data and page view tags; setCustomData replaces its contents.
     */
    private static final ConcurrentHashMap<String, String> pageViewTags = new ConcurrentHashMap<String, String>();


    /**
     * Volatile because it is written on a pool thread in initCrashMonitor and read by
     * monitorCrashStart.
     */
    private static volatile MonitorCrash monitorCrash;

    /**
     * Resolves writable shared-preference and database directories from the system and stores them
     * in PATH, each with a trailing slash. resolveSharedPrefsMethod must succeed before
     * initSharedPrefsPath does anything.
     */
    public static class PathInitializer {
        /**
         * Cached reflective handle for ContextWrapper.getSharedPrefsFile(String); it stays null
         * when resolution fails.
         */
        private static Method sharedPrefsMethod;
        public static void initSharedPrefsPath(Context context) {
            if (sharedPrefsMethod == null) {
                return;
            }

            File sharedPrefsFile = null;
            try {
                // The name "A" is only a probe: the returned file is never opened, only its parent
                // directory is used. Example: ".../shared_prefs/A.xml" gives ".../shared_prefs/".
                sharedPrefsFile = (File) sharedPrefsMethod.invoke(context, "A");
            } catch (Exception e) {
                LOG.e(e);
            }

            if (sharedPrefsFile == null)
                return;

            File sharedPrefsDir = sharedPrefsFile.getParentFile();
            if (sharedPrefsDir == null)
                return;

            // Only an existing, writable directory replaces the PATH value; otherwise the value
            // set by PATH.init stays.
            if (sharedPrefsDir.isDirectory() && sharedPrefsDir.canWrite()) {
                PATH.shared_Prefs = sharedPrefsDir.getAbsolutePath();
                if (!PATH.shared_Prefs.endsWith("/")) {
                    PATH.shared_Prefs += "/";
                }
            }
        }

        public static void initDatabasePath(Context context) {
            // The database "iReader.db" is used the same way: its parent directory becomes
            // PATH.databse_path if it exists and is writable.
            File databaseFile = context.getDatabasePath("iReader.db");
            if (databaseFile == null) {
                return;
            }
            File databaseDir = databaseFile.getParentFile();
            if (databaseDir == null) {
                return;
            }
            if (databaseDir.isDirectory() && databaseDir.canWrite()) {
                PATH.databse_path = databaseDir.getAbsolutePath();
                if (!PATH.databse_path.endsWith("/")) {
                    PATH.databse_path += "/";
                }
            }
        }

        /**
         * Looks up the hidden method once. On failure it logs and returns false and leaves the
         * field null, so the next call tries again.
         */
        public static boolean resolveSharedPrefsMethod() {
            if (sharedPrefsMethod != null) {
                return true;
            }
            try {
                Class<?>[] types = new Class[]{String.class};
                // Resolved on ContextWrapper, so any application or activity context can be passed
                // to invoke.
                sharedPrefsMethod = Class.forName("android.content.ContextWrapper").getMethod("getSharedPrefsFile", types);
                return true;
            } catch (SecurityException e) {
                LOG.e(e);
            } catch (NoSuchMethodException e1) {
                LOG.e(e1);
            } catch (ClassNotFoundException e2) {
                LOG.e(e2);
            }
            return false;
        }
    }

    /**
     * Called by the activity when a progress dialog is cancelled, receiving the obj given to
     * showProgressDialog, or null for the overloads without one.
     */
    public interface ProgressDialogListener {
        void onCancel(Object obj);
    }

}
