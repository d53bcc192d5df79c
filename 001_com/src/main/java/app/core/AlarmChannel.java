/*
 * Runs a singleton polling channel. It registers a receiver for the message broadcast action and
 * drives periodic server pulls through an AlarmTaskScheduler. Call init or initWithName first,
 * since most methods use the scheduler without a null check. Then call start, which registers the
 * receiver and schedules the first pull after one second. Each refreshAlarm queues a sync task
 * through the scheduler's lock pool, once an hour also resets the ad schedule and message
 * channels, and on KitKat and later re-arms the alarm five minutes out. stopAlarmChannel and
 * release undo this setup.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.torbedor.iReader.Platform.msg.channel.BroadcastReceiverRate;
import com.torbedor.iReader.Platform.msg.channel.ChannelTask;
import com.torbedor.iReader.Platform.msg.channel.MsgChannelManager;
import com.torbedor.iReader.Platform.msg.channel.ServerTaskSync;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class AlarmChannel {

    private AlarmTaskScheduler scheduler;

    private static volatile AlarmChannel instance;

    private boolean taskInit = false;

    private BroadcastReceiverRate receiver;

    /**
     * Uptime when the hourly reset last ran. It starts at construction, so the first reset comes
     * at least an hour after the instance is created, and time in deep sleep does not count toward
     * the hour.
     */
    private long lastAlarmTime = SystemClock.uptimeMillis();

    private AlarmChannel() {
    }

    /**
     * 注册任务 主动拉消息
     */
    private void scheduleRefresh() {
        addTask(new ServerTaskSync(9527, scheduler.enabledFlag));

        //每隔一定时间 重置广告计划表
        if (SystemClock.uptimeMillis() - lastAlarmTime >= ( 60 * 60 * 1000)) {
            lastAlarmTime = SystemClock.uptimeMillis();
            APP.getAppContext().sendBroadcast(new Intent("com.torbedor.read.educom.torbedor.ad.schedule.update"));
            MsgChannelManager.init();
            Util.notifyAppWidgetDataChangedIfNeed(false);
        }
    }

    /**
     * 按任务id设置锁状态
     */
    private void applyLock(ChannelTask task) {
        if (task == null) {
            return;
        }
        // Looks up the lock for this task's id in the scheduler's pool; addTask calls this before
        // dispatchIfUnlocked so the task carries that lock when handed over.
        task.setLock(scheduler.lockPool.getLock(task.getId()));
    }

    /**
     * Double-checked locking: instance is volatile, so a thread that sees it non-null also sees
     * the finished constructor.
     */
    public static AlarmChannel getInstance() {
        if (instance == null) {
            synchronized (AlarmChannel.class) {
                if (instance == null) {
                    instance = new AlarmChannel();
                }
            }
        }
        return instance;
    }

    /**
     * Builds a fresh scheduler named "N" and a new receiver, replacing whatever an earlier init
     * set; initWithName does the same with a caller-given name.
     */
    public synchronized void init(Context context, ConfigCallback gusturInterface) {
        scheduler = new AlarmTaskScheduler(context, gusturInterface, "N");
        receiver = new BroadcastReceiverRate();
    }

    public synchronized void initWithName(Context context, ConfigCallback gusturInterface, String name) {
        scheduler = new AlarmTaskScheduler(context, gusturInterface, name);
        receiver = new BroadcastReceiverRate();
    }

    public boolean isTaskInit() {
        return taskInit;
    }

    /**
     * Forwards to the scheduler's listener as a config event; sendMessage below does the same
     * through onConfigUpdate, adding a priority.
     */
    public final void sendNotice(int type, int level, String msg, String content, String params) {
        // The message is dropped silently when no listener is set.
        if (scheduler.listener != null) {
            scheduler.listener.onConfigEvent(type, level, msg, content, params);
        }
    }


    public final void sendMessage(int type, String msg, String content, String params, String priority) {
        if (scheduler.listener != null) {
            scheduler.listener.onConfigUpdate(type, msg, content, params, priority);
        }
    }


    /**
     * The steps run in order inside one try: clear the lock pool, unregister, cancel the alarm; if
     * an earlier step throws, the later ones are skipped and the exception is only logged.
     */
    public synchronized void stopAlarmChannel() {
        try {
            LOG.I("LOG", "----stopAlarmChannel-----");
            scheduler.lockPool.clear();
            scheduler.appContext.unregisterReceiver(receiver);
            scheduler.cancelAlarm();
        } catch (Exception e) {
            LOG.I("LOG", "----stopAlarmChannel-----Exception");
        }
    }

    /** Starts polling after init or initWithName. */
    public void start() {
        enableAlarmChannel();
    }

    /** Stops the channel on app exit; the next getInstance makes a new one. */
    public static void release() {
        // Holds the class lock that getInstance uses to create, so no new instance is built until
        // the old one is stopped and cleared.
        synchronized (AlarmChannel.class) {
            if (instance != null) {
                instance.stopAlarmChannel();
                instance = null;
            }
        }
    }

    public synchronized AlarmTaskScheduler getMsgConfig() {
        return scheduler;
    }

    public synchronized void addTask(ChannelTask task) {
        applyLock(task);
        scheduler.lockPool.dispatchIfUnlocked(task);
    }

    /**
     * Runs for each poll: queues the sync task, maybe runs the hourly reset, then on API 19 and
     * later re-arms for 1000 * 60 * 5 = 300,000 ms; below API 19 no new alarm is scheduled here.
     */
    public synchronized void refreshAlarm() {
        scheduleRefresh();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            scheduler.schedule(1000 * 60 * 5);
        }
    }

    public synchronized void enableAlarmChannel() {
        LOG.I("LOG", "----enableAlarmChannel-----");
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.torbedor.iReader.msg");
            // Registration and scheduling are skipped if no scheduler or context is set; any
            // Throwable from them is logged and swallowed.
            if (scheduler != null && scheduler.appContext != null) {
                scheduler.appContext.registerReceiver(receiver, filter, CONSTANT.PERMISSION_BROADCAST, null);
                //延迟一秒轮询拉取消息
                scheduler.schedule(1000);
            }
        } catch (Throwable e) {
            LOG.I("LOG", "----enableAlarmChannel-----Exception");
            LOG.e(e);
        }
    }


    public void setTaskInit(boolean taskInit) {
        this.taskInit = taskInit;
    }


}
