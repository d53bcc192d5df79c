/*
 * Hosts the main bookshelf screen: it builds a night-animated root frame, starts the main tab
 * fragment in the cover fragment manager, and runs the launch-time work. onCreate picks
 * first-install guide setup or channel loading from a stored version marker, keeps one live
 * instance through a static weak reference, and registers a receiver for system-dialog-close
 * broadcasts. onPostCreate routes the launch intent, bumps a run counter, sets up the alarm
 * channel, starts the long-connection service, loads dialog caches on a worker thread and checks
 * the grade. onPostResume does push setup, and back presses go to the fragment manager first, then
 * to a two-press exit.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.torbedor.iReader.BroadcastReceiver.HomeKeyEventReceiver;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.msg.channel.TaskFileCache;
import com.torbedor.iReader.View.box.NightAnimateMainTabFrameLayout;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.manager.AppLaunchReporter;
import com.torbedor.iReader.globalDialog.GlobalDialogLoader;
import com.torbedor.iReader.globalDialog.ReadPlanDialogHelper;
import com.torbedor.iReader.globalDialog.ReceivePraiseCache;
import com.torbedor.iReader.globalDialog.StuRewardCache;
import com.torbedor.iReader.grade.ActivitySelectGrade;
import com.torbedor.iReader.internal.InternalBooks;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.manager.RestMindManager;
import com.torbedor.iReader.plugin.GlobalFieldRely;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.service.ScreenFilterService;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.MainTabFragment;
import com.torbedor.iReader.ui.fragment.WebFragment;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.fragment.base.CoverFragmentManager;
import com.torbedor.iReader.voice.media.PlayNotificationManager;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.nocket.core.NocketClient;
import com.torbedor.nocket.service.NocketService;
import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AlarmChannel;
import app.core.CommonWindowManager;
import app.core.FileBackup;
import app.core.GuideConfig;
import app.core.HttpEventListener;
import app.core.MainTabs;
import app.core.NocketPushAgent;
import app.core.PushConfig;
import app.core.RemoteConfigHandler;
import app.core.RootViewHost;
import app.core.StatusBarHelper;
import app.core.StringUtil;

public class ActivityBookShelf extends ActivityBase implements RootViewHost {
    private NightAnimateMainTabFrameLayout rootLayout;
    private View shadowView;
    private BaseFragment currentFragment;
    /**
     * Static and shared across instances; onCreate sets it to true and nothing in this class
     * clears it.
     */
    public static boolean isActive = false;
    /**
     * Points at the most recently created instance; onCreate finishes any other live instance it
     * still holds, so only one bookshelf stays open.
     */
    private static WeakReference<ActivityBase> sCurrentActivity;
    /**
     * Guards the push init and register in onPostResume so they run once per activity instance,
     * not on every resume.
     */
    private boolean postResumeDone = false;
    /**
     * Counts back presses that reach handleBackExit; exitResetTask sets it back to 0 after 1500
     * ms, and onPause resets it too.
     */
    private int backPressCount;

    /**
     * Registered in onCreate and unregistered in onDestroy; both calls catch and log their
     * failures.
     */
    private BroadcastReceiver homeKeyReceiver = new HomeKeyEventReceiver();

    @Override
    public boolean isEnableGuesture() {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Key events go first to mControl; when it consumes one, the normal dispatch is skipped.
        if (mControl != null && mControl.dispathKey(event))
            return true;

        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }

    @Override
    public CoverFragmentManager getCoverFragmentManager() {
        return mFragmentManager;
    }

    @Override
    public Handler getHandler() {
        // Prefers the top fragment's handler, so runnables posted through getHandler() run on that
        // fragment's handler whenever a fragment is on top.
        if (getCoverFragmentManager() != null && getCoverFragmentManager().getTopFragment() != null) {
            return getCoverFragmentManager().getTopFragment().getHandler();
        }
        return super.getHandler();
    }

    @Override
    public ViewGroup getRootView() {
        return rootLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG.E("LOG", "onActivityCreate " + this);
        super.onCreate(savedInstanceState);
        isActive = true;
        rootLayout = new NightAnimateMainTabFrameLayout(this);
        rootLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(rootLayout);
        // Called before the isExit check, so even an exiting launch can trigger the notification
        // permission prompt.
        requestPostNotificationPermission();
        // Once the root layout finishes drawing, the welcome screen is closed 20 ms later by a
        // post on the same layout, so it stays up until real content is on screen.
        rootLayout.setOnCompleteDrawListener(new NightAnimateMainTabFrameLayout.OnCompleteDrawListener() {
            @Override
            public void onCompleteDraw() {

                getTabFrameLayout(ActivityBookShelf.this).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        closeWelcome(ActivityBookShelf.this);
                    }
                }, 20L);
            }
        });

        APP.isStartBookShelf = true;
        Intent intent = getIntent();
        // An "isExit" extra finishes the activity and skips all setup; the process kill is posted
        // so it runs after this callback returns.
        if (intent != null && intent.getExtras() != null && intent.getExtras().getBoolean("isExit")) {
            finish();
            getHandler().post(new Runnable() {

                @Override
                public void run() {
                    APP.killProcessWhenExit();
                }
            });
            return;
        }
        // Drops fullscreen and makes the window and decor backgrounds transparent or absent,
        // leaving the root layout to paint the screen.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);

        boolean bIsFirst = true;

        // When preferences hold no version, the value in file backup slot 2 is restored and copied
        // back into preferences, so the marker survives preference loss.
        String iReader_version = SPHelper.getInstance().getString(
                "iReader_version", "");
        if (StringUtil.isEmpty(iReader_version)) {
            if (FileBackup.exists(2)) {
                iReader_version = FileBackup.read(2);
                if (!StringUtil.isEmpty(iReader_version)) {
                    SPHelper.getInstance().setString(
                            "iReader_version", iReader_version);
                }
            }
        }

        // Only a marker equal to 14091953, the value initGuideView writes, or null, counts as a
        // returning install. For example, a stored "14091953" loads channels, while any other
        // value runs the guide setup.
        if (iReader_version == null || iReader_version.equals(String.valueOf(14091953)))
            bIsFirst = false;

        if (!bIsFirst) {
            ChannelManager.getInstance().load(null);
        } else {//是否是新安装应用
            initGuideView(iReader_version);
        }


        // The main tab fragment is started on both branches; the guide setup only schedules
        // background work and does not block this.
        showMainTabFragment();
        reserved();

        // Finishes an older bookshelf instance that is still alive before this one takes over the
        // static reference.
        if (sCurrentActivity != null && sCurrentActivity.get() != null && sCurrentActivity.get() != this) {
            sCurrentActivity.get().finish();
        }

        sCurrentActivity = new WeakReference<>(this);
        registerHomeKeyReceiver();
        DiffShapeScreenUtil.checkIfLeftNotchScreen(getWindow(), rootLayout);
        // A positive "custom_permission_day_time" arms a one-shot phone-state permission request.
        // It fires 1 s later only if some permission is still ungranted, no rationale is needed,
        // and no global dialog is showing at either check. The value is set to -1 before
        // requesting, so it fires once per arming.
        if (SPHelper.getInstance().getInt("custom_permission_day_time", -1) > 0 && !GlobalFieldRely.isShowingGlobalDialog) {
            final String[] permissions = PermissionUtils.filterUngrantedPermissions(PermissionUtils.PHONE_STATE_PERMISSIONS);
            if (permissions != null && permissions.length > 0 && !PermissionUtils.shouldShowRationale(this, permissions)) {
                getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!GlobalFieldRely.isShowingGlobalDialog) {
                            SPHelper.getInstance().setInt("custom_permission_day_time", -1);
                            PermissionUtils.request(permissions);
                        }
                    }
                }, 1000);
            }
        }
    }

    // 初始化引导页，新用户在线程中加载
    private boolean initGuideView(String iReader_version) {
        // A user is new when the last login did not succeed. New users get the book import, flag
        // and marker writes on a worker thread; returning users get the marker written
        // synchronously and are flagged as old.
        boolean bNew = !Account.getInstance().isLastLoginOk();
        if (bNew) {
            FifoThreadPool.execute(new Runnable() {
                @Override
                public void run() {
                    InternalBooks.getInternalBooks();//导入内置书籍
                    GuideConfig.markNewUser();
                    SPHelperTemp.getInstance().setBoolean("key_is_new_user", true);
                    // The version marker is written after the internal book import, so a launch
                    // that dies mid-import still sees no marker next time and repeats the setup.
                    SPHelper.getInstance().setStringSync("iReader_version", String.valueOf(14091953));
                    FileBackup.write(2, String.valueOf(14091953));// 尝试备份version到文件中
                }
            });

        } else {
            SPHelper.getInstance().setStringSync("iReader_version", String.valueOf(14091953));
            FileBackup.write(2, String.valueOf(14091953));// 尝试备份version到文件中
            GuideConfig.markOldUser();

        }
        LOG.I("TAG", "initGuidView result:" + bNew);
        return bNew;
    }

    private void showMainTabFragment() {
        currentFragment = new MainTabFragment();
        // The fragment is hosted inside rootLayout, and currentFragment keeps it so setBottomNavi
        // can message its handler.
        getCoverFragmentManager().startFragment(currentFragment, rootLayout);
    }

    private void reserved() {
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so later getIntent() calls see this one.
        setIntent(intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // An "isOnline" extra opens a WebFragment built from the same bundle.
            if (bundle.getBoolean("isOnline", false)) {
                getCoverFragmentManager().startFragment(WebFragment.newInstance(bundle));
            }
            // Unlike onCreate, this path does not return after finishing, so the status bar,
            // welcome-close and routing steps below still run.
            if (bundle.getBoolean("isExit")) {
                finish();
                getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        APP.killProcessWhenExit();
                    }
                });
            }
        }
        StatusBarHelper.apply(this, true);
        closeWelcomeActivity();
        APP.setCurrActivity(this);
        BookshelfIntentRouter.handleIntent(this, intent);
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A null state means a fresh start rather than a recreation, so the launch intent is
        // routed only once and not replayed after a restore.
        if (savedInstanceState == null) {
            BookshelfIntentRouter.handleIntent(this, getIntent());
        }
        // Edit selections are cleared and the shelf is forced to Normal mode on each creation.
        BookshelfEditManager.getInstance().clear();
        BookshelfEditManager.getInstance().setShelfMode(BookShelfFragment.ShelfMode.Normal);
        // The counter steps 0 to 1 to 2 and then stays at 2, so it tells the first, second and
        // later launches apart.
        int runtimes = SPHelper.getInstance().getInt("RunTimes17050203", 0);
        if (runtimes == 1) {
            SPHelper.getInstance().setInt("RunTimes17050203", 2);
        } else if (runtimes == 0) {
            SPHelper.getInstance().setInt("RunTimes17050203", 1);
        }
        initVersionTasks();

        RestMindManager.getInstance().restoreRestMind(this);

        //开启nocket长链
        if (SPHelperTemp.getInstance().getBoolean("nocket_switch", true)) {
            Intent serviceIntent = new Intent(getApplicationContext(), NocketService.class);
            serviceIntent.putExtra("do_command", 1);
            serviceIntent.putExtra("username", Account.getInstance().getUserName());
            serviceIntent.putExtra("nocket_switch", true);
            try {
                startService(serviceIntent);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        // The dialog caches and widget refresh run on the FIFO pool, off the UI thread, in this
        // order.
        FifoThreadPool.execute(new Runnable() {
            @Override
            public void run() {
                GlobalDialogLoader.load();
                ReadPlanDialogHelper.load();
                StuRewardCache.load();
                ReceivePraiseCache.load();
                Util.notifyAppWidgetDataChangedIfNeed(false);
            }
        });

        checkGrade();
    }

    public void checkGrade() {

        // A user who is not logged in is sent to grade selection (request code 8482) only when no
        // grade is selected locally. A logged-in user gets the grade checked by the server
        // instead.
        if (!PluginRely.isLoginSuccess()) {
            if (TextUtils.isEmpty(K12Rely.getSelectedGradeId())) {
                ActivitySelectGrade.startForResult(ActivityBookShelf.this, 8482);
            }
            return;
        }

        CacheHttpClient client = new CacheHttpClient();
        Map<String, String> params = new HashMap<>();
        params.put("ku", Account.getInstance().getkUser());
        // The "ku" parameter is signed, and the URL is the base grade-info URL plus the
        // URL-encoded parameters.
        AccountLoginBase.signParamsWithHash(params);


        String url = URL.appendURLParam(URL.URL_GRADE_INFO) + "&" + Util.getUrledParamStr(params, "ku");
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel request, int event, Object data) {
                // Only event 5 is handled, and its data is cast to the String response body; other
                // events are ignored.
                if (event == 5) {
                    // Parsing moves to the UI thread because it may start an activity.
                    PluginRely.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            String str = (String) data;
                            try {
                                JSONObject obj = new JSONObject(str);
                                if (obj.optInt("code", -1) == 0) {
                                    JSONObject body = obj.optJSONObject("body");

                                    if (body != null) {
                                        String gradeId = body.optString("gradeId", "");


                                        // An empty or "0" gradeId opens grade selection. For
                                        // example, {"code":0,"body":{"gradeId":"0"}} opens it,
                                        // while a nonzero code or a missing body does nothing.
                                        if (gradeId.isEmpty() || "0".equals(gradeId)) {
                                            ActivitySelectGrade.startForResult(ActivityBookShelf.this, 8482);

                                        }
                                    }
                                }

                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        });
        client.get2(url);
    }


    private boolean isNonZero(int index) {
        return index != 0;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 初始化版本任务
     */
    private void initVersionTasks() {
        // Task cache file 9 is deleted once per app update version: the new version is stored
        // right after, so later launches on the same version skip the delete.
        String oldTasks = SPHelper.getInstance().getString("iReader_version_task_use", "");
        if (!oldTasks.equals(Device.APP_UPDATE_VERSION)) {
            TaskFileCache.getInstance().deleteFile(String.valueOf(9));
            SPHelper.getInstance().setString("iReader_version_task_use", Device.APP_UPDATE_VERSION);
        }
        String curVersion = SPHelper.getInstance().getString(
                "iReader_version", "");
        boolean isOld = false;
        if (curVersion.equals(String.valueOf(14091953))) isOld = true;

        // Bit flags: 0x01 is set below for a returning user without the marker, and a value with
        // both 0x01 and 0x02 set short-circuits to "N".
        int oldUsrAndFirstShow = SPHelperTemp.getInstance().getInt("oldUsrAndFirstShow", 0);

        // With both low bits set, the channel is started with "N" and the rest of the decision is
        // skipped.
        if ((oldUsrAndFirstShow & 0x03) == 0x03) {
            AlarmChannel.getInstance().initWithName(getApplicationContext(), new RemoteConfigHandler(),
                    "N");
            AlarmChannel.getInstance().start();
            return;
        }

        // Without the marker, a successful last login sets flag 0x01 and uses "Y"; otherwise "N"
        // is used.
        if (!isOld) {
            if (Account.getInstance().isLastLoginOk()) {
                SPHelperTemp.getInstance().setInt("oldUsrAndFirstShow", 0x01);
                AlarmChannel.getInstance().initWithName(getApplicationContext(), new RemoteConfigHandler(),
                        "Y");
            } else {
                AlarmChannel.getInstance().initWithName(getApplicationContext(), new RemoteConfigHandler(),
                        "N");
            }
        } else {
            // With the marker, flag 0 gives "N". With bit 0x01 set, the compressed cache "10oduf"
            // decides: a non-empty value gives "N" and an empty one gives "Y". For example, flag 1
            // with nothing cached gives "Y".
            if (oldUsrAndFirstShow == 0) {
                AlarmChannel.getInstance().initWithName(getApplicationContext(), new RemoteConfigHandler(),
                        "N");
            } else if ((oldUsrAndFirstShow & 0x03) == 0x03) {
                AlarmChannel.getInstance().initWithName(getApplicationContext(), new RemoteConfigHandler(),
                        "N");
            } else if ((oldUsrAndFirstShow & 0x01) == 0x01) {
                String localString = TaskFileCache.getInstance().readCompressed("10oduf");
                if (!TextUtils.isEmpty(localString)) {
                    AlarmChannel.getInstance().initWithName(getApplicationContext(), new RemoteConfigHandler(),
                            "N");
                } else {
                    AlarmChannel.getInstance().initWithName(getApplicationContext(), new RemoteConfigHandler(),
                            "Y");
                }
            }

        }
        AlarmChannel.getInstance().start();
    }


    /**
     * These static accessors let the anonymous runnables and listeners reach instance state
     * through an explicit activity argument.
     */
    public static void closeWelcome(ActivityBookShelf act) {
        act.closeWelcomeActivity();
    }

    public static NightAnimateMainTabFrameLayout getTabFrameLayout(ActivityBookShelf act) {
        return act.rootLayout;
    }

    public static boolean isPostResumeDone(ActivityBookShelf act) {
        return act.postResumeDone;
    }

    public static boolean setPostResumeDone(ActivityBookShelf act, boolean done) {
        return act.postResumeDone = done;
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Runs 400 ms after resume. Alias binding, state sync and the sys-init report repeat on
        // every resume; only the init and register are guarded by postResumeDone.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                //防止频繁调用
                if (!isPostResumeDone(ActivityBookShelf.this)) {
                    PushConfig.getInstance().init(ActivityBookShelf.this);
                    PushConfig.getInstance().register(ActivityBookShelf.this, Device.channel);
                    setPostResumeDone(ActivityBookShelf.this, true);
                }
                // The alias is bound only while no push-start success is recorded, the switch is
                // on, and both the device id and the user name are non-empty.
                if (!APP.mIsNocketStartAppPushSuccess && SPHelperTemp.getInstance().getBoolean("nocket_switch", true) &&
                        !TextUtils.isEmpty(NocketClient.getInstance().getDeviceId())
                        && !TextUtils.isEmpty(Account.getInstance().getUserName())) {
                    com.torbedor.iReader.thirdplatform.push.PushManager.getInstance().bindPushAlias(NocketPushAgent.getInstance().getAppKey(), NocketClient.getInstance().getDeviceId(), 8, Account.getInstance().getUserName());
                }
                com.torbedor.iReader.thirdplatform.push.PushManager.getInstance().syncState();
                AppLaunchReporter.requestSysInit(URL.URL_SYS_INIT);

            }
        }, 400);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The exit counter and its pending reset are cleared, so a press from before leaving the
        // screen does not count toward exit.
        backPressCount = 0;
        getHandler().removeCallbacks(exitResetTask);
    }


    @Override
    public void onResume() {
        super.onResume();
        // The screen filter service is started on each resume while the protect-eyes read setting
        // is on.
        if (ConfigMgr.getInstance().getReadConfig().mProtectEyes) {
            ScreenFilterService.start(this);
        }
        alertSdcard();
    }

    public static int setBackPressCount(ActivityBookShelf act, int count) {
        act.backPressCount = count;
        return count;
    }

    @Override
    public void onBackPressed() {
        // The fragment stack gets the back press first; the exit logic runs only when it declines.
        if (getCoverFragmentManager() != null) {
            if (getCoverFragmentManager().onBackPress())
                return;
        }
        handleBackExit();
    }

    /**
     * 用户连续点击返回键可以退出
     * 回退计数器在onPause时重置
     */
    private void handleBackExit() {

        // The first press shows a toast, clears expired cache, reloads cloud sync if it changed,
        // and arms a 1500 ms reset. A second press before the reset exits. For example, presses at
        // 0 and 800 ms exit, while a press at 2000 ms counts as a first press again.
        backPressCount++;

        if (backPressCount == 1) {
            APP.showToast(R.string.app_exist);
            FileOps.clearExpiredCache();
            com.torbedor.iReader.bookshelf.manager.CloudSyncManager.getInstance().reloadIfChanged();
            getHandler().postDelayed(exitResetTask, 1500);
        } else {
            // The pending reset is cancelled before exiting, and both window callbacks are nulled.
            getHandler().removeCallbacks(exitResetTask);
            APP.onAppExit();
            CommonWindowManager.getInstance().setIJSBkctCallBack(null);
            CommonWindowManager.getInstance().setIJSReOrderCallbk(null);
        }
    }

    private Runnable exitResetTask = new Runnable() {
        @Override
        public void run() {
            setBackPressCount(ActivityBookShelf.this, 0);
        }
    };

    private void registerHomeKeyReceiver() {
        try {
            // Listens for ACTION_CLOSE_SYSTEM_DIALOGS. Only senders holding
            // CONSTANT.PERMISSION_BROADCAST are delivered, and a registration failure is logged
            // rather than crashing onCreate.
            IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
            registerReceiver(homeKeyReceiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void unregisterHomeKeyReceiver() {
        try {
            // Wrapped because unregistering a receiver that never registered throws
            // IllegalArgumentException.
            unregisterReceiver(homeKeyReceiver);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void uploadBookData() {
        int n = SPHelperTemp.getInstance().getInt("uploadSendBookData", 0);
        if (n > 0 && Device.getNetType() != -1) {
            CacheHttpClient hc = new CacheHttpClient();
            hc.setOnHttpEventListener(new HttpEventListener() {
                @Override
                public void onHttpEvent(HttpChannel request, int event, Object obj) {
                    switch (event) {
                        case 0:
                            SPHelperTemp.getInstance().setInt("uploadSendBookData", 0);
                            break;
                        case 5:
                            String buf = (String) obj;
                            try {
                                JSONObject json = new JSONObject(buf);
                                int code = json.optInt("code", -1);
                                if (code == 0) {
                                    SPHelperTemp.getInstance().setInt("uploadSendBookData", 0);
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                            break;
                    }

                }
            });
            String url = URL.URL_PREFERENCE_SET + n;
            url = URL.appendURLParam(url);
            hc.get2(url);
        }
    }

    @Override
    public void onDestroy() {
        // The receiver is removed and playback stopped before super.onDestroy.
        unregisterHomeKeyReceiver();
        PlayNotificationManager.getInstance().stopPlayback();// app退出时停止播放
        super.onDestroy();
        // The static reference is cleared only if it still names this instance, so an older
        // instance being destroyed cannot wipe a newer one's reference.
        if (sCurrentActivity != null && sCurrentActivity.get() == this) {
            sCurrentActivity = null;
        }

    }

    @Override
    public boolean handleMessage(Message msg) {
        boolean ret = false;

        switch (msg.what) {
            // Message 910029 carries a Boolean night flag in obj and starts the shadow animation;
            // any other message goes to the superclass.
            case 910029:
                ret = true;
                boolean isNight = (Boolean) msg.obj;
                getNightShadowView().startNightShadowAnimation(isNight);
                break;
        }

        if (ret)
            return true;

        return super.handleMessage(msg);
    }

    @Override
    public void onThemeChanged(boolean night) {
        super.onThemeChanged(night);
        setStatusBarColor(MainTabs.currentTab);
    }

    @Override
    public void onNightChanged() {
        // The status bar is reapplied and the night shadow view redrawn; any failure while
        // redrawing is swallowed.
        StatusBarHelper.apply(this, true);
        try {
            View view = (View) this.getNightShadowView();
            if (view != null) {
                view.invalidate();
            }
        } catch (Throwable e) {
        }
    }

    public void setBottomNavi(int index) {
        // Indices 0 to 3 are forwarded as message 910033 with the index in arg1 to the current
        // fragment's handler; other values, or no fragment, are ignored.
        if (index >= 0 && index < 4 && currentFragment != null) {
            android.os.Message m = currentFragment.getHandler().obtainMessage();
            m.what = 910033;
            m.arg1 = index;
            currentFragment.getHandler().sendMessage(m);
        }
    }

    public void setStatusBarColor(int tab) {
    }

    private void requestPostNotificationPermission() {
        // The request runs only on Android T and up while notifications are not granted. It is
        // made at most 3 times, each more than 3 days (259,200,000 ms) after the previous one. For
        // example, a stored time of 0 requests now and sets the count to 1, and a launch one day
        // later does nothing.
        if (!Util.isAndroidT()) return;
        if (PermissionUtils.isPermissionGranted(Manifest.permission.POST_NOTIFICATIONS)) {
            return;
        }
        long lastTime = SPHelper.getInstance().getLong("post_notifications_request_time", 0L);
        int retryCount = SPHelper.getInstance().getInt("post_notifications_request_count", 0);
        long currentTime = System.currentTimeMillis();
        if (retryCount >= 3) return;
        boolean isExpired = (lastTime == 0 || currentTime - lastTime > 3 * 24 * 60 * 60 * 1000L);
        if (isExpired) {
            // The time and count are saved before the prompt, so a dismissed or interrupted prompt
            // still uses one of the 3 attempts.
            SPHelper.getInstance().setLong("post_notifications_request_time", currentTime);
            SPHelper.getInstance().setInt("post_notifications_request_count", retryCount + 1);
            PermissionUtils.requestPermissions(
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    0,
                    null
            );
        }
    }
}
