package com.torbedor.iReader.message.loop;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.SystemClock;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A process-wide singleton that notifies registered listeners every intervalMillis through an
 * AlarmManager broadcast.
 */
public class AlarmLoopManager {
    private static AlarmLoopManager instance;
    public static final String ALARM_ACTION = "com.torbedor.iReader.AlarmLooper";
    /**
     * 15 * 60 * 1000 = 900000 ms.
     */
    private long intervalMillis = 15 * 60 * 1000; // 15分钟

    private AlarmManager alarmManager;
    private PendingIntent alarmIntent;
    private Object lock = new Object();
    private List<OnAlarmLoopListener> listeners = new ArrayList<OnAlarmLoopListener>();

    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent i) {
            LOG.I("LOG", "----onReceive-----");
            // On KITKAT and later the alarm is one-shot via setExact, so each delivery must re-arm
            // it before notifying. Older releases use setRepeating and need no re-arm.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                scheduleAlarm();
            }
            notifyListeners();
        }
    };

    private AlarmLoopManager() {}

    public synchronized static boolean isStarted() {
        return instance != null;
    }

    private void initAlarm() {
        alarmManager = (AlarmManager) APP.getAppContext().getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(ALARM_ACTION);
        // Request code 0 with FLAG_UPDATE_CURRENT gives the same PendingIntent each time.
        // Scheduling again replaces the pending alarm instead of adding a second one.
        alarmIntent = PendingIntent.getBroadcast(APP.getAppContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        registerReceiver2();
    }

    private void registerReceiver2() {
        try {
            IntentFilter i = new IntentFilter();
            i.addAction(ALARM_ACTION);
            // Only senders holding CONSTANT.PERMISSION_BROADCAST can trigger the receiver. A
            // failed registration is logged and swallowed.
            APP.getAppContext().registerReceiver(receiver, i, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Creation registers the receiver but schedules nothing. start() must be called to arm the
     * alarm.
     */
    public static AlarmLoopManager getInstance() {
        if (instance == null) {
            synchronized (AlarmLoopManager.class) {
                if (instance == null) {
                    instance = new AlarmLoopManager();
                    instance.initAlarm();
                }
            }
        }
        return instance;
    }

    /**
     * Listeners run on the receiver's thread in insertion order, and null entries are skipped.
     */
    public void notifyListeners() {
        if (listeners.size() == 0) {
            return;
        }
        for (OnAlarmLoopListener l : listeners) {
            if (l != null) {
                l.onAlarm();
            }
        }
    }

    /**
     * Unregisters the receiver and cancels the pending alarm. Every throwable is swallowed.
     */
    public synchronized void stop() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
            if (alarmManager != null && alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Removing a listener that is not present does nothing. A null listener throws
     * NullPointerException.
     */
    public void removeListener(OnAlarmLoopListener l) {
        Objects.requireNonNull(l, "OnAlarmLoopListener 不能为 null");
        synchronized (lock) {
            if (listeners.contains(l)) {
                listeners.remove(l);
            }
        }
    }

    /**
     * Arms the first alarm. It fires after intervalMillis on KITKAT and later, and after about 1 s
     * on older releases.
     */
    public synchronized void start() {
        registerReceiver2();
        scheduleAlarm();
    }

    /**
     * A new interval applies from the next scheduleAlarm call. An alarm already pending keeps its
     * old trigger time.
     */
    public AlarmLoopManager setIntervalMillis(long intervalMillis) {
        this.intervalMillis = intervalMillis;
        return instance;
    }

    public void scheduleAlarm() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                // ELAPSED_REALTIME does not wake the device, so an alarm that comes due during
                // sleep is delivered on wake. With the default, the trigger time is now + 900000
                // ms.
                alarmManager.setExact(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + intervalMillis, alarmIntent);
            } catch (Throwable e) {
                LOG.e(e);
            }
        } else {
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 1000, intervalMillis,
                    alarmIntent);
        }
    }

    /**
     * Unlike stop(), this does not cancel the pending alarm, and it drops the receiver reference.
     */
    public synchronized void destroy() {
        try {
            APP.getAppContext().unregisterReceiver(receiver);
        } catch (Throwable e) {
            LOG.e(e);
        }
        receiver = null;
    }

    /** Cancels the pending alarm; the receiver stays registered. */
    public synchronized void cancelAlarm() {
        if (alarmManager != null && alarmIntent != null) {
            alarmManager.cancel(alarmIntent);
        }
    }

    public void clearListeners() {
        synchronized (lock) {
            if (listeners != null) {
                listeners.clear();
            }
        }
    }

    /**
     * Adding a listener that is already present does nothing. A null listener throws
     * NullPointerException.
     */
    public void addListener(OnAlarmLoopListener l) {
        Objects.requireNonNull(l, "OnAlarmLoopListener 不能为 null");
        synchronized (lock) {
            if (!listeners.contains(l)) {
                listeners.add(l);
            }
        }
    }

    public interface OnAlarmLoopListener {
        // 定时器触发
        void onAlarm();
    }
}
