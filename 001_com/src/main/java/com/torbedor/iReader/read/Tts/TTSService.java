/*
 * Keeps a foreground text-to-speech notification in step with playback, driven by start intents.
 * onStartCommand dispatches on the action: show builds the tap intent, the notification and its
 * RemoteViews, starts an asynchronous cover load and posts at once; update re-renders the title,
 * message and play/pause control; clear leaves foreground and stops the service. Every post goes
 * through updateNotification, which calls startForeground with one fixed id so each call replaces
 * the last. Only showNotification sets notificationManager, contentIntent and remoteViews, so
 * updates that arrive before a show are dropped, and isNotificationShown decides whether updates
 * may post.
 */
package com.torbedor.iReader.read.Tts;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.service.AudioNotificationServiceBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.read.edu.R;

import app.core.NotificationChannels;
import app.core.EmuiUtil;

/**
 * A started-only service: onBind returns null, so callers drive it solely through the action
 * intents declared below.
 */
public class TTSService extends Service {
    /**
     * Every startForeground call uses this id, so a new post replaces the visible notification
     * instead of adding a second one.
     */
    private static final int NOTIFICATION_ID = 7001001;
    public static final String ACTION_SHOW_NOTIFICATION = "com.torbedor.ireader.tts.shownotification";
    public static final String ACTION_UPDATE_NOTIFICATION = "com.torbedor.ireader.tts.updatenotification";
    public static final String ACTION_CLEAR_NOTIFICATION = "com.torbedor.ireader.tts.clearnotification";

    public static final String EXTRA_TITLE = "title";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_COVER_PATH = "coverpath";
    public static final String EXTRA_COVER_URL = "coverurl";
    /**
     * Read with a default of 0 when absent, and 0 matches neither status constant below.
     */
    public static final String EXTRA_STATUS = "status";
    public static final int STATUS_PLAYING = 2;
    public static final int STATUS_PAUSED = 3;

    private NotificationManager notificationManager;
    private Notification notification;
    private PendingIntent contentIntent;
    /**
     * Starts true and is set false only by the clear action. While it is false, updates still
     * rebuild the content but never post it, until a show action sets it true again.
     */
    private boolean isNotificationShown = true;
    private RemoteViews remoteViews;
    private Bitmap pauseIcon;
    private Bitmap playIcon;

    /**
     * Must run before updateNotification can do anything, because it sets the fields that method
     * checks. The cover request is sized to Util.dipToPixel2(this, 48) on both sides.
     */
    private void showNotification(String msg, String title, String coverPath, String coverUrl, final int status) {
        int width = Util.dipToPixel2(this, 48);
        int height = Util.dipToPixel2(this, 48);
        // Tapping the notification reopens the TXT reader as a launcher-style start.
        // FLAG_ACTIVITY_NEW_TASK is needed because the start does not come from an activity, and
        // recent Android requires a mutability flag such as FLAG_IMMUTABLE on every PendingIntent.
        Intent notificationIntent = new Intent(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        notificationIntent.setClass(this, Activity_BookBrowser_TXT.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Uses a platform MediaStyle notification with one compact action when
        // supportsNativeMediaNotification() is false and the device runs API 24 or newer, and a
        // custom RemoteViews layout otherwise.
        if (!AudioNotificationServiceBase.supportsNativeMediaNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The action icon is fixed to pause here; the updateNotification call at the end of
            // this method rebuilds it from the real status. The play button sends a broadcast
            // whose action is APP.getPackageName() followed by the play suffix.
            android.app.Notification.Builder builder = new android.app.Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .addAction(R.drawable.pause, "Pause",
                            PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setStyle(new android.app.Notification.MediaStyle()
                            .setShowActionsInCompactView(0))
                    .setColor(Color.parseColor("#FFFFFF"));
            // Notification channels exist only from API 26, and on those versions the platform
            // builder needs the channel id set explicitly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(NotificationChannels.getChannelId(2));
            }
            notification = builder.build();
            // Created in this branch too, so the cover callback, which checks for non-null
            // RemoteViews, still has a view to write the cover into.
            remoteViews = new RemoteViews(getPackageName(), R.layout.tts_notification_bar);
        } else {
            // EMUI devices get their own layout. The play and exit broadcasts share request code 0
            // but remain separate PendingIntents, because their intent actions differ.
            remoteViews = new RemoteViews(getPackageName(), EmuiUtil.isEmui() ? R.layout.tts_notification_bar_emui : R.layout.tts_notification_bar);
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_play, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            remoteViews.setOnClickPendingIntent(R.id.btn_notification_exit, PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.exit"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            //--------------新建notification--------------
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContent(remoteViews)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(contentIntent)
                    .setChannelId(NotificationChannels.getChannelId(2))
                    .build();
            AudioNotificationServiceBase.applyNotificationColors(remoteViews);
        }
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The cover loads asynchronously. On success the bitmap goes into the cover view and the
        // notification is posted again; errors are ignored, which leaves the notification without
        // a cover.
        VolleyLoader.getInstance().get(coverUrl, coverPath, new ImageListener() {
            @Override
            public void onResponse(ImageContainer container, boolean arg1) {
                // A recycled bitmap cannot be drawn by RemoteViews, so it is skipped.
                if (!BitmapUtil.isRecycled(container.mBitmap)) {
                    if (getRemoteViews(TTSService.this) != null) {
                        getRemoteViews(TTSService.this).setImageViewBitmap(R.id.img_notification_cover, container.mBitmap);
                        updateNotification(msg, title, status);
                    }
                }
            }

            @Override
            public void onErrorResponse(ErrorVolley error) {

            }
        }, width, height);
        // Posts at once so the notification does not wait for the cover; a later cover success
        // posts it again.
        updateNotification(msg, title, status);
    }

    /**
     * Static accessor used by the anonymous cover listener; it returns null before the first show.
     */
    public static RemoteViews getRemoteViews(TTSService ttsService) {
        return ttsService.remoteViews;
    }

    public void updateNotification(String msg, String title, int status) {
        // Both fields are set only by showNotification, so an update action that arrives before
        // any show does nothing.
        if (notificationManager == null || contentIntent == null) {
            return;
        }
        if (!AudioNotificationServiceBase.supportsNativeMediaNotification() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // Rebuilds the whole MediaStyle notification on each update. Status 2 shows pause; any
            // other value, including the default 0, shows play. Both fire the same play broadcast.
            android.app.Notification.Builder builder = new android.app.Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContentIntent(contentIntent)
                    .addAction(status == STATUS_PLAYING ? R.drawable.pause : R.drawable.play,
                            status == STATUS_PLAYING ? "Pause" : "Play",
                            PendingIntent.getBroadcast(this, 0, new Intent(APP.getPackageName() + "com.torbedor.iReader.tts.play"), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                    .setStyle(new android.app.Notification.MediaStyle()
                            .setShowActionsInCompactView(0))
                    .setColor(Color.parseColor("#FFFFFF"));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId(NotificationChannels.getChannelId(2));
            }
            notification = builder.build();
        } else {
            // The custom-layout path changes the existing remoteViews in place and then posts
            // again.
            remoteViews.setTextViewText(R.id.tex_notification_titile, title);
            remoteViews.setTextViewText(R.id.tex_notification_msg, msg);

            // From Android Q on, the EMUI drawables are set as resources. Below Q, tinted bitmaps
            // come from getTintedBitmap and are cached in pauseIcon and playIcon, and are built
            // again when BitmapUtil.isRecycled reports the cached one. A status other than 2 or 3
            // leaves the button image as it was.
            if (Util.isAboveAndroidQ()) {
                remoteViews.setImageViewResource(R.id.btn_notification_exit, R.drawable.img_tts_notification_exit_emui);
                if (status == STATUS_PLAYING) {
                    remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_pause_emui);
                } else if (status == STATUS_PAUSED) {
                    remoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_play_emui);
                }
            } else {
                if (status == STATUS_PLAYING) {
                    if (BitmapUtil.isRecycled(pauseIcon)) {
                        pauseIcon = AudioNotificationServiceBase.getTintedBitmap(R.drawable.img_tts_notification_pause);
                    }
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, pauseIcon);
                } else if (status == STATUS_PAUSED) {
                    if (BitmapUtil.isRecycled(playIcon)) {
                        playIcon = AudioNotificationServiceBase.getTintedBitmap(R.drawable.img_tts_notification_play);
                    }
                    remoteViews.setImageViewBitmap(R.id.btn_notification_play, playIcon);
                }
            }
        }
        // Calling startForeground again with the same id also refreshes the visible notification.
        // Failures are logged instead of being thrown back to the caller.
        synchronized (this) {
            try {
                if (isNotificationShown) {
                    startForeground(NOTIFICATION_ID, notification);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    public void stopNotification() {
        try {
            // stopForeground(true) also removes the notification. Any exception it throws is
            // ignored, so stopSelf still runs.
            stopForeground(true);
        } catch (Exception e) {
        }
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Leaves foreground here as well, for the case where the service is destroyed without a
        // clear action.
        stopForeground(true);

        // The cached tinted icons are recycled here; updateNotification builds them again when
        // isRecycled reports them.
        if (!BitmapUtil.isRecycled(playIcon)) {
            if (playIcon != null) {
                playIcon.recycle();
            }
        }
        if (!BitmapUtil.isRecycled(pauseIcon)) {
            if (pauseIcon != null) {
                pauseIcon.recycle();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored, and the return value comes from the base Service
        // implementation.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_SHOW_NOTIFICATION.equals(action)) {
                isNotificationShown = true;
                String title = intent.getStringExtra(EXTRA_TITLE);
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                String coverPath = intent.getStringExtra(EXTRA_COVER_PATH);
                String coverUrl = intent.getStringExtra(EXTRA_COVER_URL);
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                showNotification(msg, title, coverPath, coverUrl, status);
            } else if (ACTION_UPDATE_NOTIFICATION.equals(action)) {
                String title = intent.getStringExtra(EXTRA_TITLE);
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                updateNotification(msg, title, status);
            } else if (ACTION_CLEAR_NOTIFICATION.equals(action)) {
                stopNotification();
                // Cleared only after the stop, so later update actions cannot post until a show
                // action arrives.
                isNotificationShown = false;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
