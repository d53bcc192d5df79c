/*
 * Android service that keeps one download notification up to date. A broadcast with
 * ACTION_DOWNLOAD_ADD looks up the task's ThemeItem in FileDownloadManager by its filePath extra
 * and passes it to NotificationHelper; ACTION_DOWNLOAD_CANCEL drops that path. The helper keeps
 * the status-1 tasks in a LinkedHashMap and rebuilds the notification from it. The receiver is
 * registered in onCreate and unregistered in onDestroy, and both clear any notification still
 * shown. LocalBinder gives bound clients the service instance.
 */
package com.torbedor.iReader.fileDownload;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.vellelor.iReader.ui.activity.WelcomeActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.NotificationChannels;
import app.core.StringUtil;
import app.core.ThemeItem;

public class ServiceDownloadNC extends Service {
    public static final String ACTION_DOWNLOAD_ADD = "com.torbedor.iReader.download.add";
    public static final String ACTION_DOWNLOAD_CANCEL = "com.torbedor.iReader.download.cancel";
    private static final String NOTIFICATION_TAG = "downloadNFC";
    private DownloadReceiver2 receiver;
    private NotificationManager notificationManager;
    private NotificationHelper notificationHelper;

    public class DownloadReceiver2 extends BroadcastReceiver {
        private DownloadReceiver2() {
        }

        @Override // android.content.BroadcastReceiver
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both actions read the path from the filePath extra. For add, getProperty returns
            // null for an empty or unknown path, and updateNotificationTask ignores that.
            if (action.equals(ServiceDownloadNC.ACTION_DOWNLOAD_ADD)) {
                String stringExtra = intent.getStringExtra("filePath");
                ServiceDownloadNC.this.updateNotificationTask(FileDownloadManager.getInstance().getProperty(stringExtra));
            } else if (action.equals(ServiceDownloadNC.ACTION_DOWNLOAD_CANCEL)) {
                String stringExtra2 = intent.getStringExtra("filePath");
                ServiceDownloadNC.this.removeNotificationTask(stringExtra2);
            }
        }
    }

    public class NotificationHelper {
        private static final int NOTIFICATION_ID = 7500003;
        private Notification notification;
        private PendingIntent pendingIntent;
        /**
         * Holds the manager's own ThemeItem objects, so later changes to their status and progress
         * show up on the next refresh.
         */
        private LinkedHashMap<String, ThemeItem> pendingTasks = new LinkedHashMap<>();
        /**
         * Starts at zero so the first refresh always passes the 500 ms check.
         */
        private long lastUpdateTime = 0;

        private NotificationHelper() {
            Intent intent = new Intent();
            intent.setClass(ServiceDownloadNC.this.getApplicationContext(), WelcomeActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.setData(Uri.parse("local://download/notification"));
            this.notification = new Notification();
            // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. A tap opens
            // WelcomeActivity with the download notification URI.
            this.pendingIntent = PendingIntent.getActivity(ServiceDownloadNC.this.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
            // This initial notification cannot be swiped away.
            this.notification.flags |= Notification.FLAG_NO_CLEAR;
            this.notification.contentIntent = this.pendingIntent;
            this.notification.icon = R.drawable.ic_dlg;
        }

        // Updates are throttled to one every 500 ms; with no running task the notification is removed.
        private void refreshNotification() {
            LinkedHashMap<String, ThemeItem> linkedHashMap = this.pendingTasks;
            if (linkedHashMap == null || linkedHashMap.isEmpty()) {
                ServiceDownloadNC.this.dismissNotification();
                return;
            }
            long elapsedRealtime = SystemClock.elapsedRealtime();
            // An update inside the window is dropped, not deferred. If events come 0, 300 and 700
            // ms after the last post, only the one at 700 posts, so a change stays hidden until
            // some later event.
            if (elapsedRealtime - this.lastUpdateTime >= 500) {
                String contentText = "点击进入查看下载详情";
                String contentTitle = "";
                boolean autoCancel = false;
                // With more than one task, only the count is shown. A single task shows its name
                // and percentage, or a completion title with auto-cancel when its status is 4.
                if (this.pendingTasks.size() > 1) {
                    contentTitle = "共有 " + this.pendingTasks.size() + " 个任务正在下载";
                } else if (this.pendingTasks.size() == 1) {
                    Iterator<Map.Entry<String, ThemeItem>> it = this.pendingTasks.entrySet().iterator();
                    if (it.hasNext()) {
                        ThemeItem value = it.next().getValue();
                        if (value.downloadInfo.downloadStatus == 4) {
                            this.notification.flags &= ~Notification.FLAG_NO_CLEAR;
                            this.notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            contentTitle = "下载完成";
                            autoCancel = true;
                        } else {
                            contentTitle = value.name + " 正在下载";
                            contentText = APP.getString(R.string.download_progress) + value.downloadInfo.progress + "%";
                        }
                    }
                }
                this.lastUpdateTime = SystemClock.elapsedRealtime();
                // A new notification is built on every update, on the channel id returned for 3,
                // and replaces the one made in the constructor.
                this.notification = new NotificationCompat.Builder(ServiceDownloadNC.this.getApplicationContext()).setSmallIcon(R.drawable.ic_dlg).setContentIntent(this.pendingIntent).setAutoCancel(autoCancel).setContentTitle(contentTitle).setContentText(contentText).setWhen(System.currentTimeMillis()).setChannelId(NotificationChannels.getChannelId(3)).build();
                // This tag literal must stay equal to NOTIFICATION_TAG, since dismissNotification
                // cancels by that constant and this id.
                ServiceDownloadNC.this.notificationManager.notify("downloadNFC", NOTIFICATION_ID, this.notification);
            }
        }

        private void onTaskChanged(ThemeItem themeItem) {
            // Items without extra are ignored.
            if (themeItem == null || themeItem.extra == null || themeItem.extra == null) {
                return;
            }
            int downloadStatus = themeItem.downloadInfo.downloadStatus;
            String filePath = themeItem.downloadInfo.filePathName;
            // Removing before adding again moves an updated task to the end of the order; any
            // status other than 1 drops it from the notification.
            this.pendingTasks.remove(filePath);
            if (downloadStatus == 1) {
                this.pendingTasks.put(filePath, themeItem);
            }
            refreshNotification();
        }

        private void removeTask(String filePath) {
            // The refresh runs even when the path was absent.
            if (this.pendingTasks.containsKey(filePath)) {
                this.pendingTasks.remove(filePath);
            }
            refreshNotification();
        }
    }

    public class LocalBinder extends Binder {
        private LocalBinder() {
        }

        public ServiceDownloadNC getService() {
            return ServiceDownloadNC.this;
        }
    }

    private void updateNotificationTask(ThemeItem themeItem) {
        if (themeItem == null) {
            return;
        }
        this.notificationHelper.onTaskChanged(themeItem);
    }

    private void removeNotificationTask(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return;
        }
        this.notificationHelper.removeTask(filePath);
    }

    private void dismissNotification() {
        try {
            // Any Throwable from the cancel is logged instead of propagating.
            this.notificationManager.cancel(NOTIFICATION_TAG, NotificationHelper.NOTIFICATION_ID);
        } catch (Throwable th) {
            LOG.e(th);
        }
    }

    private void registerDownloadReceiver() {
        this.receiver = new DownloadReceiver2();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_DOWNLOAD_ADD);
        intentFilter.addAction(ACTION_DOWNLOAD_CANCEL);
        try {
            // Only broadcasts from senders holding CONSTANT.PERMISSION_BROADCAST are delivered. If
            // registration fails, the error is logged and the service runs without a receiver.
            registerReceiver(this.receiver, intentFilter, CONSTANT.PERMISSION_BROADCAST, null);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    @Override // android.app.Service
    public IBinder onBind(Intent intent) {
        // Each bind gets a new LocalBinder, whose getService returns this service.
        return new LocalBinder();
    }

    @Override // android.app.Service
    public void onCreate() {
        super.onCreate();
        // The manager and helper must exist before the receiver is registered, because onReceive
        // uses both. The string used here is the value of Context.NOTIFICATION_SERVICE.
        this.notificationManager = (NotificationManager) getSystemService("notification");
        this.notificationHelper = new NotificationHelper();
        registerDownloadReceiver();
        dismissNotification();
    }

    @Override // android.app.Service
    public void onDestroy() {
        super.onDestroy();
        try {
            // Unregistering a receiver that was never registered throws; that is logged, and the
            // notification is still cleared.
            unregisterReceiver(this.receiver);
        } catch (Exception e) {
            LOG.e(e);
        }
        dismissNotification();
    }

    @Override // android.app.Service
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
    }

    @Override // android.app.Service
    public int onStartCommand(Intent intent, int flags, int startId) {
        return super.onStartCommand(intent, flags, startId);
    }
}
