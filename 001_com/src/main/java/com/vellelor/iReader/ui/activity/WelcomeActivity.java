/*
 * Runs the launch screen: it obtains user agreement and runtime permissions, starts app
 * initialisation on a background thread, optionally shows a splash ad, then opens the next screen
 * and finishes itself. Progress is tracked in two bit masks: readyFlags records which steps this
 * launch needs, and stepFlags records which are done. Each step sets its bit and sends message 15,
 * and handleWelcomeMessage moves on only when every required bit is set and the activity is not
 * stopped. The activity also swaps its context's class loader, resources and theme for the host
 * application's, so that inflation and resource lookups use the host's objects.
 */
package com.vellelor.iReader.ui.activity;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Process;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.baidu.mobstat.IIgnoreAutoEvent;
import com.baidu.mobstat.StatService;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Entrance.BookLauncher;
import com.torbedor.iReader.JNI.reflect.TypefaceManager;
import com.torbedor.iReader.Permission.PermissionUtils;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataManager;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.FontManager;
import com.torbedor.iReader.app.GlobalObserver;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.bookshelf.ui.ActivityBookShelf;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.cloud3.ui.CloudSyncGuide;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadManager;
import com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper;
import com.torbedor.iReader.manager.TorbedorActivityManager;
import com.torbedor.iReader.plugin.PluginPathClassLoader;
import com.torbedor.iReader.plugin.PluginResources;
import com.torbedor.iReader.read.Font.FontNameReader;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.AlertDialogController;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.dialog.IDismissListener;
import com.torbedor.read.edu.R;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Set;

import app.core.StringUtil;
import app.core.UriRouter;
import app.core.AdItem;
import app.core.ReaderStateRecovery;
import app.core.StatusBarHelper;
import app.core.PayMessageHandler;
import app.core.AdConfigManager;

public class WelcomeActivity extends Activity implements GlobalObserver.NightChangeObserver, IIgnoreAutoEvent {
    public static final String NEED_START_BOOK_SHELF = "needStartBookShelf";
    /**
     * Set in onStop and cleared in onStart; while true, message 15 does not navigate, and onStart
     * restarts the flow.
     */
    private boolean stopped = false;
    /**
     * Guards navigation so that it runs at most once, even when several message 15s reach the gate
     * after all steps are done.
     */
    private boolean backHandled;
    private Uri launchUri = null;
    private Intent launchIntent;
    public Handler handler;
    private WelcomeAdView adView;
    /**
     * Read on the init thread from key user name + "vtim" with default -1; onDestroy compares it
     * again so the page end uses the same suffix as the page start, unless the server-or-phone
     * time has passed it in between.
     */
    private long vipTime;
    /**
     * Non-null while the agreement dialog exists; checkAgreementThenStart returns early while it
     * is showing, so a second dialog is not stacked.
     */
    private AlertDialogController dialogController;

    /**
     * 步骤标志
     */
    private int stepFlags = 0x0000;
    /**
     * Bits shared by readyFlags (needed) and stepFlags (done); FLAG_AGREEMENT_DONE uses bit 0x0004
     * in both masks.
     */
    private static final int FLAG_AD_READY = 0x0001;
    private static final int FLAG_INIT_DONE = 0x0002;

    /**
     * Example: agreement required, a launcher intent and a splash ad give readyFlags = 4|2|1 = 7,
     * so stepFlags must reach 7 before navigation.
     */
    private int readyFlags = 0x0000;
    private static final int FLAG_AGREEMENT_DONE = 0x0004;
    public WelcomeActivity() {
        // The no-argument Handler binds to the current thread's looper; the system constructs
        // activities on the main thread, so messages are handled there.
        this.handler = new Handler() {
            public void handleMessage(android.os.Message msg) {
                handleWelcomeMessage(msg);
            }
        };
    }

    /**
     * Called after the permission request ends; whether or not permission was granted, the main
     * flow starts.
     */
    private PermissionUtils.PermissionCallback permissionCallback = new PermissionUtils.PermissionCallback() {

        @Override
        public void onRequested(boolean permit) {
            String iReaderVersion = SPHelper.getInstance().getString("iReader_version", "");
            // An empty stored version is used as a first-run signal; paths are only initialised if
            // storage permission is held.
            if (TextUtils.isEmpty(iReaderVersion)) {
                if (PermissionUtils.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE")) {
                    PATH.init();
                }
            }
            if (!permit) {
                // Stores today's day of year when permission is refused.
                SPHelper.getInstance().setInt("custom_permission_day_time", Calendar.getInstance().get(Calendar.DAY_OF_YEAR));
            }
            setCurrentActivity();
            startMainFlow();
        }
    };

    /**
     * Delegates to the download manager.
     */
    public void checkAndDeleteBookRecord() {
        FileDownloadManager.getInstance().checkBookAndDeleteRecord();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Starts the agreement, permission and main-flow chain once the window exists, so the
        // agreement dialog has a window to attach to.
        checkAgreementThenStart();
    }

    private void clearCurrentActivity() {
        if (APP.getCurrActivity() == this) {
            APP.setCurrActivity(null);
        }
    }

    /**
     * Returns true at once if the font file already exists. Otherwise it copies the asset to a
     * temporary file in the cache dir and renames it into the font dir, so a partial copy never
     * sits at the final path. The font is registered by its embedded name only if the font manager
     * lacks that name. A copy result of -1 or any exception gives false.
     */
    private boolean installFontFromAssets(String assetName, String tmpFileName, String fontFileName, int fontType) {
        boolean success;
        String path = PATH.getFontDir() + fontFileName;
        String tmpFile = PATH.getCacheDir() + tmpFileName;
        if (!FILE.isExist(path)) {
            try {
                FILE.delete(tmpFile);
                long result = FILE.copy(getResources().getAssets().open(assetName), tmpFile);
                if (result == -1) {
                    success = false;
                } else {
                    FILE.rename(tmpFile, path);
                    FontNameReader fontNameReader = new FontNameReader();
                    String fontName = fontNameReader.getFontNameFromPath(path);
                    if (!FontManager.getInstance().hasFont(fontName)) {
                        TypefaceManager.getInstance().addNewFont(path);
                        FontManager.getInstance().addFont(fontName, path, fontType);
                    }
                    success = true;
                }
                return success;
            } catch (Exception e) {
                success = false;
                return success;
            }
        } else {
            return true;
        }
    }

    private Field classLoaderField = null;
    private boolean classLoaderReady = false;
    public Resources cachedResources = null;

    @Override
    public ClassLoader getClassLoader() {
        // The reflected field lookup runs only on the first call; a null result is also cached,
        // and the swap below is then skipped.
        if (!classLoaderReady) {
            classLoaderField = Util.getFieldInClass(getBaseContext().getClass(), "mClassLoader");
            classLoaderReady = true;
        }

        if (classLoaderField != null) {
            try {
                Object localClassLoader = classLoaderField.get(getBaseContext());
                if (localClassLoader != null) {
                    ClassLoader hostClassLoader = IreaderApplication.getInstance().getClassLoader();

                    // Points the base context's mClassLoader at the host application's loader
                    // whenever it differs; reflection failures are ignored and the host loader is
                    // returned in every case.
                    if (localClassLoader != hostClassLoader) {
                        classLoaderField.set(getBaseContext(), hostClassLoader);
                    }
                }
            } catch (Throwable e) {
            }
        }
        ClassLoader hostClassLoader1 = IreaderApplication.getInstance().getClassLoader();
        return hostClassLoader1;
    }

    @Override
    public Resources getResources() {
        Resources localResources = IreaderApplication.getInstance().getResources();
        // Overwrites mResources in both the base context and this activity when the framework's
        // resources differ from the application's, so later lookups see the application's object.
        if (super.getResources() != localResources) {
            Util.setFieldAllClass(getBaseContext(), "mResources", localResources);
            Util.setFieldAllClass(this, "mResources", localResources);
        }

        // A plugin class loader paired with non-plugin resources is reported through the crash
        // handler as a custom crash; the resources are still returned.
        if (getClassLoader().getClass() == PluginPathClassLoader.class && localResources.getClass() != PluginResources.class) {
            String msg = "getClassLoader().getClass().getName() is " + getClassLoader().getClass().getName() + "; localResources is " + localResources.getClass().getName() + "; IreaderApplication.getInstance().mNowResources is " + IreaderApplication.getNowResources() + "; IreaderApplication.getInstance().getResources() is " + IreaderApplication.getInstance().getResources();
            CrashHandler.throwCustomCrash(new Exception(msg));
        }
        return localResources;
    }

    @Override
    public Context getApplicationContext() {
        // Returns the application singleton itself rather than the base context's application.
        return IreaderApplication.getInstance();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // The base context's outer context is set to this activity, and its resources are replaced
        // before super.attachBaseContext, so the base is attached already holding the host
        // resources.
        Util.setField(newBase, "mOuterContext", this);

        // 记录宿主Resources
        Util.setFieldAllClass((Context) newBase, "mResources", IreaderApplication.getInstance().getResources());
        Util.setFieldAllClass((Context) this, "mResources", IreaderApplication.getInstance().getResources());
        // Baseline for getTheme, which rebuilds the theme when the application's resources object
        // changes.
        cachedResources = IreaderApplication.getInstance().getResources();
        super.attachBaseContext(newBase);
    }

    @Override
    public Resources.Theme getTheme() {
        synchronized (this) {
            Resources resources = IreaderApplication.getInstance().getResources();
            // When the application's resources change, mResources is replaced and mTheme is
            // cleared on both objects, so super.getTheme creates a fresh theme from the new
            // resources. The block is synchronized so two callers don't swap at the same time.
            if (resources != null && cachedResources != resources) {
                cachedResources = resources;
                Util.setFieldAllClass(getBaseContext(), "mResources", resources);
                Util.setFieldAllClass(getBaseContext(), "mTheme", null);

                Util.setFieldAllClass(this, "mResources", resources);
                Util.setField(this, "mTheme", null);
            }
            return super.getTheme();
        }
    }

    @Override
    public Object getSystemService(String name) {
        if (Context.LAYOUT_INFLATER_SERVICE.equals(name)) {
            LayoutInflater layout = (LayoutInflater) super.getSystemService(name);
            layout.cloneInContext(this);
            // The inflater's mContext is set to this activity, so views inflated through it get
            // this activity as their context.
            Util.setField(layout, "mContext", this);
            return layout;
        }
        return super.getSystemService(name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A relaunch from the home-screen icon that only brings an existing task to front closes
        // this screen at once and skips the whole flow.
        if (getIntent() != null && (getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            if (isLauncherIntent(getIntent())) {
                finish();
                return;
            }
        }

        setCurrentActivity();
        // A transparent window background lets the splash view or the next screen show through.
        getWindow().setBackgroundDrawable(new ColorDrawable(0));
        getWindow().getDecorView().setBackgroundDrawable(null);
        stopped = false;
        launchIntent = getIntent();
        if (launchIntent != null) {
            launchUri = launchIntent.getData();
        }
        // Portrait is locked on phones except on API level 26, where setRequestedOrientation is
        // not called.
        if (!Util.isTabletDevice() && Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        GlobalObserver.getInstance().registerNightChangeObserver(this);
        // The agreement bit is required only when the helper reports the network warning is not
        // yet accepted or shown.
        if (!WelcomeDialogHelper.isNetWarnOrShown()) {
            readyFlags |= FLAG_AGREEMENT_DONE;
        }
        // Init is always required; its step bit is set by the background thread in startMainFlow.
        readyFlags |= FLAG_INIT_DONE;
        TorbedorActivityManager.getInstance().addActivity(this);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed without dispatch, so it cannot close the launch screen; all other keys
        // go to the normal dispatch.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK || super.dispatchKeyEvent(event);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Ends the page-timing session started on the init thread, with the same "uknowvip", "vip"
        // or "nvip" suffix rule.
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            if (vipTime < 0) {
                StatService.onPageEnd(APP.getAppContext(), getClass().getSimpleName() + "uknowvip");
            } else if (vipTime > Util.getServerTimeOrPhoneTime()) {
                StatService.onPageEnd(APP.getAppContext(), getClass().getSimpleName() + "vip");
            } else {
                StatService.onPageEnd(APP.getAppContext(), getClass().getSimpleName() + "nvip");
            }
        }

        clearCurrentActivity();
        GlobalObserver.getInstance().unRegisterNightChangeObserver(this);
        TorbedorActivityManager.getInstance().removeActivity(this);
        // Drops pending messages such as 15 so that no navigation runs after destruction; the
        // delayed finish uses the application's handler instead.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        setCurrentActivity();
    }

    @Override
    public void onResume() {
        super.onResume();
        setCurrentActivity();
    }

    @Override
    public void onStart() {
        super.onStart();

        setCurrentActivity();
        // Runs only when returning from onStop. With no denied permissions, a readyFlags of zero
        // just re-sends message 15; otherwise the agreement check runs again, and on the
        // permission path it calls startMainFlow, whose init thread posts 15.
        if (stopped) {
            stopped = false;
            final String[] permissions = PermissionUtils.getDeniedPermissions(PermissionUtils.PERMISSIONS);
            if (permissions == null || permissions.length == 0) {
                if (readyFlags == 0) {
                    handler.sendEmptyMessage(15);
                } else {
                    checkAgreementThenStart();
                }
            } else if (permissions.length > 0) {
                // Permissions are asked again only when agreement is not required or has already
                // been given.
                if ((readyFlags & FLAG_AGREEMENT_DONE) != FLAG_AGREEMENT_DONE || (stepFlags & FLAG_AGREEMENT_DONE) == FLAG_AGREEMENT_DONE) {
                    PermissionUtils.requestPermissions(permissions, 0, permissionCallback);
                }
            }
        }
    }

    private void checkAgreementThenStart() {
        // The agreement dialog is shown only when agreement is required and not yet recorded. In
        // every other case the permission step runs, then the main flow.
        if ((readyFlags & FLAG_AGREEMENT_DONE) == FLAG_AGREEMENT_DONE && (stepFlags & FLAG_AGREEMENT_DONE) != FLAG_AGREEMENT_DONE) {
            if (dialogController != null && dialogController.isShowing()) {
                return;
            }
            // When privacyDialogStatus is nonzero, no dialog is created and this call does nothing
            // further.
            if (WelcomeDialogHelper.privacyDialogStatus == 0) {
                // A recent answer counts as done. The recursive call then falls through to
                // the permission step.
                if (WelcomeDialogHelper.isPrivacyDialogRecent()) {
                    WelcomeDialogHelper.netWarnShown = true;
                    stepFlags |= FLAG_AGREEMENT_DONE;
                    checkAgreementThenStart();
                    return;
                }
                String rejectBtnName = "拒绝";
                String agreementBtnName = "同意";
                String title = "用户协议和隐私保护";
                String msg = APP.getResources().getString(R.string.user_agreement_bottom);
                dialogController = WelcomeDialogHelper.createUserAgreementDialog(this, title, msg, rejectBtnName, agreementBtnName, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int keyCode, Object obj) {
                        // Key code 11 is the accept button: the acceptance is recorded and privacy
                        // info and sensor data are set up. Any other key records a refusal. Both
                        // branches mark the agreement step done.
                        if (keyCode == 11) {
                            WelcomeDialogHelper.recordNetWarnAllowed();
                            Device.initPrivacyInfo();
                            addStepFlag(FLAG_AGREEMENT_DONE);
                            SensorDataManager.initSensorsData(IreaderApplication.getInstance());
                        } else {
                            WelcomeDialogHelper.recordPrivacyDisagree();
                            WelcomeDialogHelper.netWarnShown = true;
                            addStepFlag(FLAG_AGREEMENT_DONE);
                        }

                        // Re-entering now takes the else branch, since the agreement bit is set in
                        // stepFlags.
                        checkAgreementThenStart();
                    }
                });
                dialogController.setDismissListener(new IDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog, Object tag) {
                        // Releases the controller on dismiss, so a later check can build a new
                        // dialog.
                        if (dialogController != null) {
                            dialogController.dismiss();
                            dialogController = null;
                        }
                    }
                });
            }
        }
        else {

            requestPermissionsThenStart();
        }
    }

    private void setCurrentActivity() {
        // Publishes this activity as the app's current and welcome activity; it is repeated on
        // create, restart, resume, start and the permission callback, so other code sees it after
        // any return.
        APP.setCurrActivity(this);
        APP.welcomeActivity = this;
    }

    /**
     * Sets the agreement bit and re-runs the check, which then goes on to the permission step.
     */
    private void onAgreementAccepted() {
        stepFlags |= FLAG_AGREEMENT_DONE;
        checkAgreementThenStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopped = true;

        // Pending navigation is dropped while stopped; onStart resends it or restarts the flow.
        handler.removeMessages(15);

    }

    public boolean isStopped() {
        return stopped;
    }

    public Handler getHandler() {
        return handler;
    }

    public void handleWelcomeMessage(Message msg) {
        switch (msg.what) {
            case 22:
                // Message 22 comes from the ad view through the shared handler; it marks the ad
                // step done and re-evaluates the gate.
                addStepFlag(FLAG_AD_READY);
                handler.sendEmptyMessage(15);

                break;


            case 15:
                // During the in-app disable window, a separate disable screen is opened instead,
                // and pending navigation is cancelled.
                if (Util.inAppDisableTime()) {
                    handler.removeMessages(15);
                    Util.startOrCloseDisableAct(true);
                    break;
                }

                // After the ad is closed and another activity has become current, further
                // navigation messages are discarded.
                if (adView != null && adView.isAdClosed() && !(APP.getCurrActivity() instanceof WelcomeActivity)) {
                    handler.removeMessages(15);
                    break;
                }

                // Passes only when every bit required in readyFlags is also set in stepFlags.
                // Example: readyFlags 7 and stepFlags 6 (agreement and init done, ad pending)
                // gives 6 & 7 = 6, not 7, so it waits for message 22.
                if ((stepFlags & readyFlags) == readyFlags && !stopped) {
                    if (adView != null) {
                        adView.releaseAd();
                    }
                    if (!backHandled) {
                        backHandled = true;
                        // A read-book URI with closeback=true is routed directly, and the welcome
                        // screen closes at once, so Back from the reader leaves the program.
                        if (UriRouter.isReadBookUri(launchUri) && "true".equals(launchUri.getQueryParameter("closeback"))) {
                            BookshelfIntentRouter.handleIntent(this, launchIntent);
                            Util.overridePendingTransition(this, 0, 0);
                            finish();
                            APP.welcomeActivity = null;
                        } else {
                            // Otherwise the ad view's intent is preferred as the destination; if
                            // it is null or starting it throws, the bookshelf launch intent is
                            // used.
                            UriRouter.handleMainTab(launchUri);
                            Intent destIntent = null;
                            if (adView != null) {
                                destIntent = adView.getIntent();
                            }

                            if (destIntent == null) {
                                ReaderStateRecovery.startActivitySafely(WelcomeActivity.this, launchIntent);
                                overridePendingTransition(0, 0);
                            } else {
                                try {
                                    ReaderStateRecovery.startActivitySafely(WelcomeActivity.this, destIntent);
                                } catch (Throwable e) {
                                    ReaderStateRecovery.startActivitySafely(WelcomeActivity.this, launchIntent);
                                }
                            }

                            // The finish is delayed one second on the application's handler, which
                            // onDestroy does not clear. The null check skips it when this screen
                            // was already finished.
                            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (APP.welcomeActivity != null) {
                                        WelcomeActivity.this.finish();
                                        APP.welcomeActivity = null;
                                    }
                                }

                            }, 1000);
                        }
                    }
                }
                break;

            case 2:
                // Message 2 passes its string payload to the payment message handler.
                PayMessageHandler.handle((String) msg.obj);
                break;

            case 402:
            case 920006:
                // Messages 402 and 920006 open the launch intent, building a bookshelf intent with
                // clear-top and single-top flags if none exists.
                if (launchIntent == null) {
                    launchIntent = new Intent(this, ActivityBookShelf.class);
                    launchIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                }
                ReaderStateRecovery.startActivitySafely(this, launchIntent);
                break;

            case 110:
                // Message 110 opens a book from the path, book id, chapter id and online/web flags
                // in its data bundle, then clears book status and hides the progress dialog.
                Activity_BookBrowser_TXT.sFirstOpenFlag = true;
                BookLauncher.startBookBrowser(msg.getData().getString("BookPathName"),
                        msg.getData().getInt("BookId"), msg.getData().getInt("ChapID"),
                        msg.getData().getBoolean("OnlineRead"), false, msg.getData().getBoolean("FromWeb"));
                Util.overridePendingTransition(this, 0, 0);
                APP.clearBookStatus();
                APP.hideProgressDialog();
                break;


        }
    }

    /**
     * Synchronized because both the UI thread and the init thread set step bits.
     */
    private synchronized void addStepFlag(int step) {
        this.stepFlags |= step;
    }

    private void requestPermissionsThenStart() {
        final String[] permissions = PermissionUtils.getDeniedPermissions(PermissionUtils.PERMISSIONS);
        // Skips the request when nothing is denied or PermissionUtils reports the request as
        // limited; otherwise the request is posted 100 ms after prepareRequest.
        if (permissions == null || permissions.length <= 0 || PermissionUtils.isRequestLimited()) {
            startMainFlow();
        } else {
            PermissionUtils.prepareRequest();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    PermissionUtils.requestPermissions(permissions, 0, permissionCallback);
                }
            }, 100);
        }
    }

    private void startMainFlow() {
        // Marks the network warning as shown before device and account setup, so later checks in
        // this process treat it as shown.
        WelcomeDialogHelper.netWarnShown = true;
        Device.initDeviceInfo();
        if (WelcomeDialogHelper.isNetWarnEnabled()) {
            Device.initPrivacyInfo();
        }
        Account.getInstance().refreshAccount(APP.getAppContext(), null);
        SensorDataManager.trackAppInstall();
        if (!TextUtils.isEmpty(Account.getInstance().getUserName())) {
            SensorDataManager.setLoginId(Account.getInstance().getUserName());
        }
        SensorDataUtil.INSTANCE.initApp("cold");


        APP.initAdManager();
        // The splash ad is considered only for a home-screen launch outside the disable window.
        // When considered, the ad bit becomes required. With no configured item for slot "6", the
        // bit is satisfied at once and an exposure with a null id is reported.
        boolean enableSplash = !Util.inAppDisableTime() && isLauncherIntent(launchIntent);
        LOG.I("LOG", "enableSplash:" + enableSplash);
        if (enableSplash) {
            readyFlags |= FLAG_AD_READY;

            AdItem item = AdConfigManager.getInstance().getAdItem("6");

            if (item != null) {
                // The ad view gets this handler, the channel through which it later sends message
                // 22.
                adView = new WelcomeAdView(this, handler);
                adView.startNightAnimation();
                setContentView(adView);
                DiffShapeScreenUtil.checkIfLeftNotchScreen(getWindow(), adView);

                adView.loadAd(item);
                reportLaunchExposure(item);
            } else {
                reportLaunchExposure(null);
                addStepFlag(FLAG_AD_READY);
            }
        }

        new Thread(new Runnable() {

            @Override
            public void run() {
                Uri deepLink = null;
                Bundle bundle = null;
                if (getLaunchIntent() != null) {
                    deepLink = getLaunchIntent().getData();
                    bundle = getLaunchIntent().getExtras();
                }
                // The launch intent is replaced by a bookshelf intent that keeps the original data
                // URI and extras, so deep links and push payloads still reach the bookshelf.
                // launchUri keeps the original URI for routing.
                setLaunchIntent(new Intent(WelcomeActivity.this, ActivityBookShelf.class));
                if (deepLink != null) {
                    getLaunchIntent().setData(deepLink);
                }
                if (bundle != null) {
                    getLaunchIntent().putExtras(bundle);
                }
                getLaunchIntent().addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // 初始化APP
                APP.initAPPOnWelcome();
                // Init is marked done right after the core APP init; the 15 is sent at the front
                // of the queue so the gate is checked before other queued work. The rest of this
                // thread runs after that and does not block navigation.
                addStepFlag(FLAG_INIT_DONE);

                Message message = Message.obtain();
                message.what = 15;
                handler.sendMessageAtFrontOfQueue(message);

                // The default -1 means no stored value, which selects the "uknowvip" suffix below.
                vipTime = SPHelperTemp.getInstance().getLong(Account.getInstance().getUserName() + "vtim", -1);

                if (WelcomeDialogHelper.isNetWarnEnabled()) {
                    if (vipTime < 0) {
                        StatService.onPageStart(APP.getAppContext(), WelcomeActivity.this.getClass().getSimpleName() + "uknowvip");
                    } else if (vipTime > Util.getServerTimeOrPhoneTime()) {
                        StatService.onPageStart(APP.getAppContext(), WelcomeActivity.this.getClass().getSimpleName() + "vip");
                    } else {
                        StatService.onPageStart(APP.getAppContext(), WelcomeActivity.this.getClass().getSimpleName() + "nvip");
                    }
                }

                // 降低初始化线程的优先级
                Process.setThreadPriority(Thread.MIN_PRIORITY + 18);
                try {
                    Thread.yield();
                } catch (Throwable e) {
                }
                // A pushId extra is parsed as an integer notification id and that notification is
                // cancelled, clearing the notification that opened the app.
                if (bundle != null && bundle.containsKey("pushId")) {
                    int NOTIFY_ID = Integer.parseInt(bundle.getString("pushId"));
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.cancel(NOTIFY_ID);
                }
                AccountLoginBase.showLoginIfNeeded();

                // Each bundled font is installed at most once per flag; the flag is set whatever
                // installFontFromAssets returns.
                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_FZYH", false)) {
                    installFontFromAssets("FZYouH.ttf", "FZYouH", "FZYouH.ttf", 0);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_FZYH", true);
                }

                if (!SPHelperTemp.getInstance().getBoolean("KEY_UZIP_NotoSerif", false)) {
                    installFontFromAssets("Noto Serif.ttf", "Noto Serif", "Noto Serif.ftf", 1);
                    SPHelperTemp.getInstance().setBoolean("KEY_UZIP_NotoSerif", true);
                }

                APP.initOnThread();

                AutoDownloadHelper.startAutoDownload();
                AutoDownloadHelper.scheduleDelayedAutoDownload();
                Util.isMIUI();
                Util.isFlyme();
                CloudSyncGuide.setNewUserFlag(!Account.getInstance().isLoggedIn());
                // Android N以上注册广播接收者
                APP.registerBroadcastReceiversIfAboveAndroidN(APP.getAppContext());
                APP.registerTimeTickReceiver();
            }
        }).start();

        // The status bar is styled when an ad view exists or the stored bar type is absent (-1) or
        // zero.
        if (adView != null || SPHelperTemp.getInstance().getInt("KEY_STATUS_BAR_TYPE", -1) <= 0) {
            StatusBarHelper.setStatusBar(this, true);
        }
    }

    private static void reportLaunchExposure(AdItem adItem) {
        // Sends one exposure event for the launch page; the "id" entry is the ad id, or null when
        // there is no ad item.
        EventMapData mapData = new EventMapData();
        mapData.page_key = "launch_page";
        mapData.page_name = "启动画面";
        mapData.cli_res_type = "expose";
        mapData.cli_res_name = "启动页面曝光";
        SimpleArrayMap ext = new ArrayMap<>();
        ext.put("id", adItem == null ? null : adItem.adId);
        mapData.ext = ext;
        Util.showEvent(mapData);
    }

    private Intent getLaunchIntent() {
        return launchIntent;
    }

    private void setLaunchIntent(Intent intent) {
        this.launchIntent = intent;
    }

    private boolean isLauncherIntent(Intent intent) {
        // A null intent yields false. Otherwise the intent must have the MAIN action and the
        // LAUNCHER category, as a home-screen icon tap has.
        final String action = intent == null ? "" : intent.getAction();
        final Set<String> category = intent == null ? null : intent.getCategories();

        final boolean isLauncher = !StringUtil.isEmpty(action) && action.equals("android.intent.action.MAIN") && category != null && category.contains("android.intent.category.LAUNCHER");

        return isLauncher;
    }

    @Override
    public void onPause() {
        // The bottom bar height is cached before pausing, while this window is still in front.
        cacheBottomStatusHeight();
        super.onPause();
    }

    private void cacheBottomStatusHeight() {
        try {
            // Computed only while the shared value is 0, so the first successful non-zero reading
            // is kept; failures are logged and leave it 0 for a later try.
            if (IMenu.MENU_FOOT_HEI == 0) {
                IMenu.MENU_FOOT_HEI = Util.getBottomStatusHeight(this);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override
    public void onNightChanged() {
        // Called by the global observer registered in onCreate; only a showing ad view reacts.
        if (adView != null) {
            adView.startNightAnimation();
        }
    }
}
