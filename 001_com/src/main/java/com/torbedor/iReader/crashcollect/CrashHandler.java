/*
 * Installs itself as the process-wide default uncaught-exception handler and records each crash
 * through CrashCollector before deciding how the process ends. init must run first: it stores the
 * context used for reporting, optionally keeps the prior default handler, and sets the
 * CrashCollector log directory. A repeat crash from the same thread name skips reporting and goes
 * straight to the prior handler or a process kill. Threads registered through wrapIgnoreThread are
 * reported and then swallowed. Otherwise the process name decides: a process named differently
 * from the package stops its services and kills itself, while the main process resets reader state
 * and notifies watchers before handing off to the prior handler.
 */
package com.torbedor.iReader.crashcollect;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.taobao.accs.ChannelService;
import com.umeng.message.UmengIntentService;
import com.torbedor.ad.AdService;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.service.NotificationService;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.nocket.keepalive.KeepAliveService;
import com.torbedor.nocket.service.AbsGrayService;
import com.torbedor.nocket.service.NocketService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.core.ReaderStateRecovery;

public class CrashHandler implements Thread.UncaughtExceptionHandler
{

    /**
     * The single shared instance holds a Context, which is why the static-field lint warning is
     * suppressed.
     */
    @SuppressLint("StaticFieldLeak")
    private static CrashHandler instance;
    private Context context;
    /**
     * Stays null when init is called with ignorePreviousHandler set to true.
     */
    private Thread.UncaughtExceptionHandler previousHandler; //系统默认的UncaughtException处理类
    /**
     * Filled by wrapIgnoreThread. Crashes on these threads are still reported before being
     * swallowed.
     */
    private List<Long> ignoredThreadIds = new ArrayList<Long>();//捕获异常后需要忽略处理的线程
    /**
     * Only the most recent crashing thread's name is kept, and it is compared by name rather than
     * identity.
     */
    private String lastThreadName = null;

    private CrashHandler()
    {
    }

    /**
     * The second null check inside the lock stops two racing first callers from each creating an
     * instance.
     */
    public static CrashHandler getInstance()
    {
        if (instance == null)
        {
            synchronized (CrashHandler.class)
            {
                if (instance == null)
                {
                    instance = new CrashHandler();
                }
            }
        }
        return instance;
    }


    /**
     * Returns true only for back-to-back crashes from threads with the same name. Names A then A
     * give true on the second crash, while A, B, A gives false each time.
     */
    private synchronized boolean isDuplicateThread(Thread thread)
    {
        //相同线程只捕捉一次奔溃
        //需要线程同步，防止多线程异常
        boolean duplicate = lastThreadName != null && lastThreadName.equals(thread.getName());
        lastThreadName = thread.getName();
        return duplicate;
    }

    /**
     * Collector failures are logged and not rethrown, so uncaughtException continues with its
     * shutdown path.
     */
    private void reportThrowable(Throwable throwable)
    {
        if (throwable == null)
        {
            return;
        }

        try
        {
            CrashCollector.collect(context, throwable);
        } catch (Exception e)
        {
            LOG.e(e);
        }
    }

    /**
     * Reports under a new Throwable with a fixed message and the given cause, without ending the
     * process. This relies on getInstance having already created the singleton.
     */
    public static void throwCustomCrash(Throwable throwable)
    {
        Throwable t = new Throwable("DEBUGt_CRASH", throwable);
        instance.reportThrowable(t);
    }

    /**
     * Reports the throwable unchanged, with the same singleton precondition as throwCustomCrash.
     */
    public static void throwNativeCrash(Throwable throwable)
    {
        instance.reportThrowable(throwable);
    }

    public void init(Context context,boolean ignorePreviousHandler)
    {
        this.context = context;
        if(!ignorePreviousHandler){
            // The prior handler is read before this one replaces it; reversing the order would
            // make previousHandler point back at this handler.
            previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
        CrashCollector.logDir = PATH.getLogDir();
    }


    @Override
    public void uncaughtException(Thread thread, Throwable ex)
    {
        // A repeat crash is not reported again.
        if(isDuplicateThread(thread)){
            //相同线程只捕捉一次奔溃
            if(previousHandler != null)
            {
                previousHandler.uncaughtException(thread, ex);
            } else
            {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(1);//关闭已启动的线程
            }
            return;
        }
        reportThrowable(ex);
        // Reporting happens before this check, so ignored threads still leave a crash record.
        if (thread != null && ignoredThreadIds.contains(thread.getId()))
        {
            //在奔溃的线程中有忽略处理的直接吞掉奔溃
            return;
        }
        // If the process lookup below throws, this stays true and the main-process path is taken.
        boolean reStartApp = true;
        try
        {
            ActivityManager am = (ActivityManager) IreaderApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> appList = am.getRunningAppProcesses();
            String process = IreaderApplication.getInstance().getPackageName();
            int pid = android.os.Process.myPid();
            // Finds the entry whose pid is ours. If its name differs from the package, for example
            // a ":push"-style subprocess, this is a secondary process and the loop stops.
            for (Iterator<ActivityManager.RunningAppProcessInfo> it = appList.iterator(); it.hasNext(); )
            {
                ActivityManager.RunningAppProcessInfo appProcess = it.next();
                if (appProcess.pid == pid)
                {
                    if (appProcess.processName.equals(process))
                    {
                        reStartApp = true;
                    } else
                    {
                        reStartApp = false;
                        break;
                    }
                }
            }
        } catch (Throwable e)
        {
            LOG.e(e);
        }
        if (!reStartApp)
        {
            try
            {
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AdService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), ChannelService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), UmengIntentService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NotificationService.class));
                IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), NocketService.class));
                // Two of the services are stopped only on newer API levels: above 18 and 21 or
                // later.
                if (Build.VERSION.SDK_INT > 18)
                {
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), AbsGrayService.AbsGrayInnerService.class));
                }
                if (Build.VERSION.SDK_INT >= 21)
                {
                    IreaderApplication.getInstance().stopService(new Intent(IreaderApplication.getInstance(), KeepAliveService.class));
                }
                // Since reStartApp is false here, the delegation block below is skipped.
                android.os.Process.killProcess(android.os.Process.myPid());
            } catch (Throwable e)
            {
                LOG.e(e);
            }
        }
        if (reStartApp && previousHandler != null)
        {
            try
            {
                // A failure here is ignored so that the remaining cleanup and the delegation still
                // run.
                ReaderStateRecovery.setCurrentState(0);
            } catch (Throwable e)
            {
            }
            Watcher.getInstance().notifyWatcher(1001, null);
            BEvent.exit(1);
            //保存插件异常崩溃信息
            PluginManager.onCrash(context);
            // The prior handler runs last, after the app-side cleanup.
            previousHandler.uncaughtException(thread, ex);
        }
    }

    /**
     * 绑定忽略异常处理的线程
     */
    public void wrapIgnoreThread(Thread thread)
    {
        // A null thread is ignored.
        if (thread == null)
        {
            return;
        }
        ignoredThreadIds.add(thread.getId());
        // The handler is also set on the thread itself, so that thread's crashes reach
        // uncaughtException directly.
        thread.setUncaughtExceptionHandler(this);
    }


}
