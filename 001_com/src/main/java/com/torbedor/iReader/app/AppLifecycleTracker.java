/*
 * Tracks whether any of the app's activities is visible by counting activity starts against stops,
 * and turns each change into foreground or background work. init builds the listener and hands it
 * to registerLifecycleCallbacks, which registers with the Application at most once per tracker.
 * The first start fires onForeground, and a stop that leaves the count at zero or below fires
 * onBackground. Going to background stops the alarm channel and loop, records the time, pauses
 * WebView timers and schedules a memory trim five seconds later on the application handler.
 * Returning cancels that trim, restarts those parts and may start NocketService; both paths act
 * only after APP.isInited().
 */
package com.torbedor.iReader.app;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.nocket.service.NocketService;

import app.core.AlarmChannel;
import app.core.AppStateListener;

public class AppLifecycleTracker {

    /**
     * Shared tracker, created lazily on the first getInstance call.
     */
    private static AppLifecycleTracker instance;
    /**
     * Number of activities between onStart and onStop; zero means none is visible.
     */
    private int startedCount = 0;
    /**
     * Set after the first registration so a second call cannot add callbacks that would count
     * every start and stop twice.
     */
    private boolean registered = false;

    private AppLifecycleTracker() {
    }

    public static AppLifecycleTracker getInstance() {
        if (instance == null) {
            synchronized (AppLifecycleTracker.class) {
                instance = new AppLifecycleTracker();
            }
        }
        return instance;
    }

    /**
     * Kept in a field so onForeground can remove this same Runnable if the app returns before it
     * runs. It frees image loader memory, clears expired cached files and requests a garbage
     * collection.
     */
    private Runnable memoryTrimTask = new Runnable() {

        public void run() {
            if (VolleyLoader.getInstance().getImageLoader() != null) {
                VolleyLoader.getInstance().getImageLoader().onLowMemory();
            }
            FileOps.clearExpiredCache();
            System.gc();
        }
    };

    public void init(Application app) {
        registerLifecycleCallbacks(app, new AppStateListener() {
            @Override
            public void onBackground() {
                APP.sIsFontground = false;
                if (APP.isInited()) {
                    AlarmChannel.getInstance().stopAlarmChannel();

                    if (com.torbedor.iReader.message.loop.AlarmLoopManager.isStarted()) {
                        com.torbedor.iReader.message.loop.AlarmLoopManager.getInstance().stop();
                    }
                    // Records when the app went to background, in epoch milliseconds.
                    SPHelperTemp.getInstance().setLong("key_app_background_time", System.currentTimeMillis());
                    /** 程序进入后台  暂停WebView timers */
                    APP.pauseWebViewTimers();
                    // The trim waits 5 * 1000 = 5000 ms, so a quick return to the app cancels it
                    // before it runs.
                    IreaderApplication.getInstance().getHandler().postDelayed(memoryTrimTask, 5 * 1000);
                }
            }

            @Override
            public void onForeground() {
                APP.sIsFontground = true;
                if (APP.isInited()) {
                    /** 程序切换到前台时取消trim内存任务 */
                    IreaderApplication.getInstance().getHandler().removeCallbacks(memoryTrimTask);
                    AlarmChannel.getInstance().enableAlarmChannel();

                    if (com.torbedor.iReader.message.loop.AlarmLoopManager.isStarted()) {
                        com.torbedor.iReader.message.loop.AlarmLoopManager.getInstance().start();
                    }
                    /** 恢复后台暂停的WebView timers */
                    APP.resumeWebViewTimers();
                    com.torbedor.iReader.manager.RestMindManager.getInstance().showRestMindIfLocked();
                    //设置禁用 ，恢复前台检查禁用状态
                    Util.startOrCloseDisableAct(Util.inAppDisableTime());
                    // A missing "nocket_switch" reads as true, so the service is started unless
                    // the switch was saved as false.
                    boolean nocketSwitch = SPHelperTemp.getInstance().getBoolean("nocket_switch", true);
                    if (nocketSwitch) {
                        Intent nocketIntent = new Intent(APP.getAppContext(), NocketService.class);
                        nocketIntent.putExtra("do_command", 1);
                        nocketIntent.putExtra("username", Account.getInstance().getUserName());
                        nocketIntent.putExtra("nocket_switch", true);
                        // Any Throwable from startService is logged and swallowed so it does not
                        // escape the lifecycle callback.
                        try {
                            APP.getAppContext().startService(nocketIntent);  //恢复前台（再次显示）启动Nocket
                        } catch (Throwable t) {
                            LOG.e(t);
                        }
                    }
                }
            }
        });
    }

    public void registerLifecycleCallbacks(Application app, final AppStateListener listener) {
        if (registered) {
            return;
        }
        app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // Android starts the next activity before stopping the previous one, so moving
                // between screens keeps the count above zero. For example, A starts (1,
                // foreground), B starts (2), A stops (1), B stops (0, background).
                startedCount++;
                if (startedCount == 1) {
                    listener.onForeground();
                    // A first visible activity of type WelcomeActivity skips this "hot" call.
                    if (!(activity instanceof WelcomeActivity)) {
                        SensorDataUtil.INSTANCE.initApp("hot");
                    }
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedCount--;
                // Using <= 0 still signals background if the count has dropped below zero.
                if (startedCount <= 0) {
                    listener.onBackground();
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });

        registered = true;
    }
}
