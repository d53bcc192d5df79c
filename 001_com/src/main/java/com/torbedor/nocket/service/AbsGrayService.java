package com.torbedor.nocket.service;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import app.core.Logger;

/**
 * 
 * Service基类,所有Service基于Android灰色保活服务.
 * 
 *
 */
public abstract class AbsGrayService extends Service {

    private static final String TAG = AbsGrayService.class.getSimpleName();
    /**
     * 前台服务通知用的的id
     */
    public static final int NOTIFICATION_ID = -9526;
    
    /**
     * 当前前台服务通知id
     */
    private static int currentForegroundId = -1001;

    public static int getCurrentForegroundId() {
        return currentForegroundId;
    }

    public static String getTag() {
        return TAG;
    }

    public abstract int getForegroundId();

    public abstract void handleCommand(Intent intent, int flags, int startId);


    public void stopGray() {
        stopSelf();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public void onCreate() {
        Logger.debug(TAG + this + "->onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        Logger.debug(TAG + this + "->onDestroy");
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        currentForegroundId = getForegroundId();
        Logger.debug(TAG + this + "->onStartCommand" + currentForegroundId);

        if (Build.VERSION.SDK_INT < 18) {
            startForeground(currentForegroundId, new Notification());

        } else if (Build.VERSION.SDK_INT > 18) {
            // 先启动内服务以相同id进入前台,再自身进入前台
            try {
                startService(new Intent(this, AbsGrayInnerService.class));
                startForeground(currentForegroundId, new Notification());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        handleCommand(intent, flags, startId);
        return START_STICKY;
    }

    /**
     * 灰色保进程 - 内服务
     */
    public static class AbsGrayInnerService extends Service {

        @Override
        public IBinder onBind(Intent intent) {
            throw new UnsupportedOperationException("Not yet implemented");
        }

        @Override
        public void onCreate() {
            Logger.debug(AbsGrayService.getTag() + this + " -> onCreate");
            super.onCreate();
        }

        @Override
        public void onDestroy() {
            Logger.debug(AbsGrayService.getTag() + this + " -> onDestroy");
            super.onDestroy();
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Logger.debug(AbsGrayService.getTag() + this + " -> onStartCommand" + AbsGrayService.getCurrentForegroundId());
            try {
                startForeground(AbsGrayService.getCurrentForegroundId(), new Notification());
            } catch (Throwable e) {
                e.printStackTrace();
            }
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

    }

}
