/*
 * Reacts to broadcasts in three steps inside one try: it handles connectivity changes, may show a
 * toast, then restarts batch downloads. Because all three share one try, a throw in an earlier
 * step skips the later ones and is only logged. The toast and download steps run for every intent
 * received, not only the connectivity action. On a network type change it notifies the app and
 * schedules a delayed refresh on the application handler.
 */
package com.torbedor.net;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelper;
import app.core.AlarmChannel;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.drm.DRMHelper;
import com.torbedor.iReader.duration.DurationReporter;
import com.torbedor.iReader.fileDownload.apk.AutoDownloadHelper;
import com.torbedor.iReader.read.manager.ReadCacheManager;
import com.torbedor.iReader.threadpool.FifoThreadPool;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.pop.item.Watcher;
import com.torbedor.iReader.voice.media.VoicePlayManager;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

    /**
     * Made once and reused, so removeCallbacks can cancel a refresh that is still pending.
     */
    private Runnable netChangeTask = null;

    /**
     * Types -1 and 3 count as not connected; every other value counts as connected.
     */
    private boolean isNetworkConnected() {
        int newType = Device.getNetType();
        return newType != -1
                && newType != 3;
    }

    private void handleConnectivityChange(Context context, Intent received) {
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(received.getAction())) {
            int lastType = DeviceInfor.getLastNetType(context);
            int newType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());
            DeviceInfor.setNetType(newType);
            DeviceInfor.setURL(APP.getAppContext());
            LOG.E("LOG", "New Type:" + newType + " lastType: " + lastType);

            // Only a real change notifies others: it starts auto-download, sends app message
            // 910026 with both types, and sends the com.torbedor.iReader.net.change broadcast with
            // both types as extras.
            if (lastType != newType) {
                AutoDownloadHelper.startAutoDownload();
                APP.sendMessage(910026, lastType, newType);
                Intent intentbroadcast = new Intent("com.torbedor.iReader.net.change");
                intentbroadcast.putExtra("lastType", lastType);
                intentbroadcast.putExtra("newType", newType);
                context.sendBroadcast(intentbroadcast);

                // 延迟执行，短时间内多次变化只执行最后一次
                if (newType != -1) {
                    if (netChangeTask == null) {
                        netChangeTask = new Runnable() {
                            @Override
                            public void run() {
                                AccountLoginBase.showLoginIfNeeded();
                                new DRMHelper().getTimeStamp();
                                Watcher.getInstance().notifyWatcher(1001, null);

                                FifoThreadPool.execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The alarm is refreshed only while the key_disable_start
                                        // preference is empty; cache clearing and the widget
                                        // update always run.
                                        if (TextUtils.isEmpty(SPHelper.getInstance().getString("key_disable_start", ""))) {
                                            AlarmChannel.getInstance().refreshAlarm();
                                        }
                                        ReadCacheManager.getInstance().clearBookCaches();
                                        ReadCacheManager.getInstance().clearUserChapters();
                                        Util.notifyAppWidgetDataChangedIfNeed(false);
                                    }
                                });
                                DurationReporter.startUpload();
                            }
                        };
                    }

                    IreaderApplication.getInstance().getHandler().removeCallbacks(netChangeTask);
                    // Three changes within 2 s post three times, but each removes the previous
                    // post, so the refresh runs once, 2000 ms after the last change.
                    IreaderApplication.getInstance().getHandler().postDelayed(netChangeTask, 2 * 1000);
                }

            }
        }
    }

    private boolean isVoicePlayingOnMobile() {
        int voicePlayerState = VoicePlayManager.getInstance().getPlayState();
        // True when the data source type is 1 and the play state is neither 0 nor 4.
        return VoicePlayManager.getInstance().getDataSourceType() == 1
                && voicePlayerState != 0
                && voicePlayerState != 4;
    }

    private void showMobileToastIfNeeded(Context context, Intent received) {
        // isMobileDataAllowed returns false, so the toast depends on a connected type and
        // isVoicePlayingOnMobile.
        if (isNetworkConnected()
                && (isMobileDataAllowed() || isVoicePlayingOnMobile())) {
            APP.showToast("已切换为移动网络播放");
        }
    }

    private void restartDownloads(Context context, Intent received) {
        BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(true);
    }

    @Override
    public void onReceive(Context context, Intent received) {
        try {
            handleConnectivityChange(context, received);
            showMobileToastIfNeeded(context, received);
            restartDownloads(context, received);
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

    private boolean isMobileDataAllowed() {
        return false;
    }
}
