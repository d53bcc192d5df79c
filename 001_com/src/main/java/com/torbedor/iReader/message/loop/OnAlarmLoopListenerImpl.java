package com.torbedor.iReader.message.loop;

import com.torbedor.iReader.read.chap.ChapUpdateManager;
import com.torbedor.iReader.threadpool.SharedThreadPool;

/**
 * Each alarm runs the chapter update check on the shared pool, off the thread that delivers the
 * broadcast.
 */
public class OnAlarmLoopListenerImpl implements AlarmLoopManager.OnAlarmLoopListener {
    @Override
    public void onAlarm() {
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                // The flag is set to false before checkUpdate runs, so that call sees it already
                // cleared.
                ChapUpdateManager.getInstance().setCanRequestListenBookUpdate(false);
                ChapUpdateManager.getInstance().checkUpdate();
            }
        });
    }
}
