/*
 * Runs a started, unbound service that shows an ongoing playback notification and puts itself in
 * the foreground with it. Subclasses supply a service flag and the action strings, and
 * onStartCommand dispatches on those actions to show, update, clear, stop foreground or start
 * foreground. Showing builds the notification and content intent, then forces a play-state update
 * that calls startForeground. Later updates redraw only when the playing state changes. Static
 * fields shared by all subclasses record which service showed most recently: only that one goes
 * foreground, and an earlier, different one is sent its clear action.
 */
package com.torbedor.iReader.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.RemoteViews;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.reject.VersionCode;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.EmuiUtil;
import app.core.NotificationChannels;
import app.core.StringUtil;

@VersionCode(750)
public abstract class AudioNotificationServiceBase extends Service {
    public static final String  EXTRA_TITLE = "title";
    public static final String  EXTRA_MESSAGE = "message";
    public static final String  EXTRA_COVER_PATH = "coverpath";
    public static final String  EXTRA_COVER_URL = "coverurl";
    public static final String  EXTRA_STATUS = "status";
    /**
     * Value of lastServiceFlag before any subclass has handled the show action.
     */
    private static final int    INVALID_FLAG = -1;
    /**
     * Every subclass posts and goes foreground under this same id.
     */
    private static final int    NOTIFICATION_ID = 7001001;

    private PendingIntent mContentIntent;
    private NotificationManager mNotificationManager;
    private PowerManager.WakeLock mWakeLock;
    private WifiManager.WifiLock mWifiLock;
    private boolean mIsPlaying = false;
    private  RemoteViews mRemoteViews;
    private  Notification mNotification;
    /**
     * Set by the show action and cleared by the clear action. While false, updatePlayState returns
     * without doing anything.
     */
    private  boolean mNotificationEnabled = true;

    /**
     * Static, so it is shared across subclasses: the flag of whichever service last handled the
     * show action.
     */
    private static int lastServiceFlag = INVALID_FLAG;
    private static ColorStateList fitIconColor;
    private static boolean needsWhiteIcon = false;
    private static int titleColor;
    private static int messageColor;
    /**
     * Clear action of the service recorded in lastServiceFlag, sent to it when another service
     * shows.
     */
    private static String lastClearAction;
    private AlarmManager mAlarmManager;
    private Notification.Action pauseAction;
    private Notification.Action playAction;
    private Notification.Action exitAction;

    /**
     * Compared with lastServiceFlag; each subclass needs a distinct value for the handoff between
     * services to work.
     */
    public abstract int getServiceFlag();

    public abstract String getActionStopForeground();

    public abstract String getActionStartForeground();

    public abstract String getActionShowNotification();

    public abstract String getActionUpdateNotification();

    public abstract String getActionClearNotification();

    /**
     * Appended to the package name to form the broadcast action fired by the play/pause button;
     * getNotificationExit does the same for the exit button.
     */
    public abstract String getNotificationPlay();

    public abstract String getNotificationExit();

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored and only the default return applies.
        if (intent != null) {
            String act = intent.getAction();
            if (getActionShowNotification().equals(act)) {
                mNotificationEnabled = true;
                mIsPlaying = false;
                // Example: service A with flag 1 shows, then service B with flag 2 shows. B posts
                // A's clear action for flag 1. If A shows again itself, the flags match and
                // nothing is cleared.
                if (lastServiceFlag != INVALID_FLAG) {
                    if (!StringUtil.isEmpty(lastClearAction) && lastServiceFlag != getServiceFlag()) {
                        final int flag = lastServiceFlag;
                        final String clearAction = lastClearAction;
                        // The clear is posted to the application handler, so it runs after this
                        // command returns rather than inside it.
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                //清除上一个服务的通知
                                PluginRely.startService(flag, null, null, clearAction);
                            }
                        });
                    }
                }
                // Recorded before showNotification so that its forced update passes the
                // getServiceFlag() == lastServiceFlag check and reaches startForeground.
                lastServiceFlag = getServiceFlag();
                lastClearAction = getActionClearNotification();

                String bookName = intent.getStringExtra(EXTRA_TITLE);
                String msg = intent.getStringExtra(EXTRA_MESSAGE);
                String path = intent.getStringExtra(EXTRA_COVER_PATH);
                String url = intent.getStringExtra(EXTRA_COVER_URL);
                // A missing status defaults to 0, which updateStatus treats as not playing.
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                Bundle extras = intent.getExtras();

                showNotification(msg, bookName, path, url, status, extras);
            } else if (getActionUpdateNotification().equals(act)) {
                int status = intent.getIntExtra(EXTRA_STATUS, 0);
                updateStatus(status, false);
            } else if (getActionClearNotification().equals(act)) {
                // Stops the foreground state and the service, then blocks further updates until
                // the next show.
                dismissNotification();
                mNotificationEnabled = false;
            } else if (getActionStopForeground().equals(act)) {
                stopForegroundNotification();
            } else if (getActionStartForeground().equals(act)) {
                startForegroundIfNeeded();
            }
        }
        // Returns the start mode chosen by Service's default implementation.
        return super.onStartCommand(intent, flags, startId);
    }

    public static boolean supportsNativeMediaNotification() {
        return true;
    }

    private void dismissNotification() {
        stopForegroundNotification();
        stopSelf();
    }

    private void updateStatus(final int status, boolean forceUpdate) {
        // 3: 播放中
        updatePlayState(status == 3, forceUpdate);
    }

    private void updatePlayState(final boolean isPlaying, boolean forceUpdate) {
        // Nothing can be redrawn until showNotification has built the notification, intent and
        // manager, or after a clear has disabled it.
        if (mNotificationManager == null || mContentIntent == null || mNotification == null||!mNotificationEnabled) {

            return;
        }
        // Repeated updates with the same state skip the redraw and the repost; the show path and
        // the cover load pass forceUpdate to get past this check.
        if (this.mIsPlaying == isPlaying && !forceUpdate) {
            return;
        }
        this.mIsPlaying = isPlaying;

        if (!supportsNativeMediaNotification() && Build.VERSION.SDK_INT >= 24) {
            if (mNotification.actions != null) {
                // Slot 0 holds the play/pause action because the actions were set in the order
                // (pause, exit).
                mNotification.actions[0] = this.mIsPlaying ? getActionPause() : getActionPlay();
            }
        } else {
            // On Android Q and later, fixed EMUI drawables are used for both buttons. Older
            // versions tint the play/pause bitmap at runtime instead.
            if (Util.isAboveAndroidQ()) {
                mRemoteViews.setImageViewResource(R.id.btn_notification_exit, R.drawable.img_tts_notification_exit_emui);
                if (this.mIsPlaying) {
                    mRemoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_pause_emui);
                } else {
                    mRemoteViews.setImageViewResource(R.id.btn_notification_play, R.drawable.img_tts_notification_play_emui);
                }
            } else {
                if (this.mIsPlaying) {
                    mRemoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_pause));
                } else {
                    mRemoteViews.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_play));
                }
            }

        }
        // startForeground both reposts the changed notification and keeps the service in the
        // foreground. Only the most recently shown service does this, and any exception is logged
        // and the repost dropped.
        synchronized (AudioNotificationServiceBase.this) {
            try {
                if (getServiceFlag() == lastServiceFlag) {
                    startForeground(NOTIFICATION_ID, mNotification);
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    private void showNotification(String msg, final String bookName, final String coverPath, final String imgUrl, int status, Bundle extras) {
        Notification.Builder builder;

        // The cover is requested at 48dp square.
        final int w = Util.dipToPixel2(this, 48);
        final int h = Util.dipToPixel2(this, 48);

        Intent intent = new Intent();
        // Tapping the notification opens the subclass's activity with every extra from the show
        // intent.
        intent.setClass(this, getIntentComponentClass());
        intent.putExtras(extras);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent;
        // FLAG_IMMUTABLE keeps receivers from altering it.
        mContentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean shouldCreateNativeNotification = !supportsNativeMediaNotification() && Build.VERSION.SDK_INT >= 24;
        if(shouldCreateNativeNotification) {
            int c = Color.parseColor("#FFFFFF");
            builder = new Notification.Builder(this)
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(bookName)
                    .setContentText(msg)
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setActions(getActionPause(), getActionExit())
                    .setContentIntent(mContentIntent)
                    .setStyle((new Notification.MediaStyle()
                            .setShowActionsInCompactView(0, 1)))
                    .setColor(c);
            if (Build.VERSION.SDK_INT >= 26) {
                // Notification channels exist only from API 26, so the channel is set just there.
                builder.setChannelId(NotificationChannels.getChannelId(2));
            }
            mNotification = builder.build();
        } else {
            // The layout variant depends on whether EMUI is detected.
            mRemoteViews = new RemoteViews(getPackageName(), EmuiUtil.isEmui() ? R.layout.tts_notification_bar_emui : R.layout.tts_notification_bar);

            // Both buttons send broadcasts whose action is the package name plus the subclass
            // suffix; this service does not handle them itself.
            mRemoteViews.setOnClickPendingIntent(R.id.btn_notification_play,PendingIntent.getBroadcast(this,0,new Intent(APP.getPackageName() + getNotificationPlay()),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            mRemoteViews.setOnClickPendingIntent(R.id.btn_notification_exit,PendingIntent.getBroadcast(this,0,new Intent(APP.getPackageName() + getNotificationExit()),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));

            mRemoteViews.setTextViewText(R.id.tex_notification_titile, bookName);

            mRemoteViews.setTextViewText(R.id.tex_notification_msg, msg);
            mNotification = new NotificationCompat.Builder(this)
                    // 必须设置 - 状态栏的小图标
                    .setSmallIcon(Util.getNotificationIconId())
                    .setContentTitle(bookName)
                    .setContentText(msg)
                    .setContent(mRemoteViews)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setContentIntent(mContentIntent)
                    .setStyle(new NotificationCompat.DecoratedCustomViewStyle())
                    .setChannelId(NotificationChannels.getChannelId(2))
                    .build();
            // Sets the text colors and the initial pause and exit icons; the updateStatus call at
            // the end then picks the play or pause icon for the real status.
            applyNotificationColors(mRemoteViews);
            // The default cover is shown until the real cover loads; on a load error it stays.
            mRemoteViews.setImageViewBitmap(R.id.img_notification_cover, VolleyLoader.getInstance().get(this, R.drawable.book_cover_default));

            // Loads the cover asynchronously, from the URL or local path, at the requested size.
            VolleyLoader.getInstance().get(imgUrl, coverPath, new ImageListener() {
                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer imgCont, boolean isImmediate) {
                    if (BitmapUtil.isBitmapInvalid(imgCont.mBitmap)) {
                        return;
                    }

                    if (getRemoteViews(AudioNotificationServiceBase.this) != null) {
                        getRemoteViews(AudioNotificationServiceBase.this).setImageViewBitmap(R.id.img_notification_cover, imgCont.mBitmap);
                        // Forced because the play state has not changed, so the dedup check would
                        // otherwise skip the repost, and the new cover shows only once the
                        // notification is posted again.
                        refreshNotification(AudioNotificationServiceBase.this, isBasePlaying(AudioNotificationServiceBase.this), true);
                    }
                }

            }, w, h);

        }
        // The manager is assigned last, so updatePlayState's guard lets updates through only after
        // a full show.
        mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Forced so the first post happens even though mIsPlaying was just reset to false and may
        // already match the status.
        updateStatus(status, true);
    }

    /**
     * Locks are acquired unconditionally. Foreground starts only when the application's base
     * context is attached, this service showed last, and a notification exists; any Throwable is
     * logged.
     */
    private void startForegroundIfNeeded() {
        acquireLocks(APP.getAppContext());
        if (APP.getAppContext() instanceof IreaderApplication) {
            if (((IreaderApplication)APP.getAppContext()).getBaseContext() != null) {
                if (getServiceFlag() == lastServiceFlag && mNotification != null) {
                    try {
                        startForeground(NOTIFICATION_ID, mNotification);
                    } catch (Throwable e) {
                        LOG.e(e);
                    }
                }
            }
        }
    }

    /**
     * Locks are released before stopForeground(true) removes the notification, so they are freed
     * even if that call throws; the exception is swallowed.
     */
    private void stopForegroundNotification() {
        releaseLocks();
        try {
            AudioNotificationServiceBase.super.stopForeground(true);
        } catch (Exception e) {
        }
    }

    /**
     * The tint is computed on the first call and cached statically, so later changes to
     * needsWhiteIcon do not alter icons for any subclass.
     */
    public static Bitmap getTintedBitmap(int resId) {
        if (fitIconColor == null) {
            fitIconColor = getFitIconColor();
        }

        Drawable drawable = ContextCompat.getDrawable(APP.getAppContext(), resId);
        // mutate gives this drawable its own state, so the tint does not spread to other users of
        // the same resource.
        drawable = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTintList(drawable, fitIconColor);
        return BitmapUtil.drawableToBitmap(drawable);
    }

    /**
     * inverse selects the NotificationTitle style, otherwise NotificationInfo. The style's
     * textColor is read and the TypedArray is recycled afterwards.
     */
    private static ColorStateList getNotificationTextColor(boolean inverse) {
        int[] attrs = new int[]{android.R.attr.textColor};
        int themeId = inverse ? R.style.NotificationTitle : R.style.NotificationInfo;
        TypedArray ta = APP.getAppContext().getTheme().obtainStyledAttributes(themeId, attrs);
        ColorStateList colors = ta.getColorStateList(0);
        ta.recycle();
        return colors;
    }

    public static void applyNotificationColors(RemoteViews remoteView) {
        // Recomputed on every call, but the icon tint may already be fixed by an earlier
        // getTintedBitmap call.
        needsWhiteIcon = isSpecialDevice();
        if (remoteView != null) {
            if (needsWhiteIcon) {
                titleColor = Color.WHITE;
                messageColor = Color.WHITE;
                remoteView.setTextColor(R.id.tex_notification_titile, titleColor);
                remoteView.setTextColor(R.id.tex_notification_msg, messageColor);
            }
            remoteView.setImageViewBitmap(R.id.btn_notification_play, getTintedBitmap(R.drawable.img_tts_notification_pause));
            remoteView.setImageViewBitmap(R.id.btn_notification_exit, getTintedBitmap(R.drawable.img_tts_notification_exit));
        }
    }

    private static ColorStateList getFitIconColor() {
        if (needsWhiteIcon) {
            return ColorStateList.valueOf(Color.WHITE);
        } else {
            // API 19 and below take the info style color; later versions take the title style
            // color.
            return Build.VERSION.SDK_INT <= 19 ? getNotificationTextColor(false) : getNotificationTextColor(true);
        }
    }

    /**
     * The device model is upper-cased and matched exactly against a fixed list of two model names;
     * an empty model returns false.
     */
    private static final boolean isSpecialDevice() {
        boolean result = false;
        String[] mSpecialDeviceList = new String[]{"OPPO A33", "MI NOTE 2"};
        String mCurrentMode = DeviceInfor.mModelNumber;
        if (TextUtils.isEmpty(mCurrentMode))
            return false;
        String mCurrentModeL = mCurrentMode.toUpperCase();
        for (int i = 0; i < mSpecialDeviceList.length; i++) {
            String str = mSpecialDeviceList[i];
            if (TextUtils.equals(mCurrentModeL, str)) {
                result = true;
                return result;
            }
        }

        return result;
    }

    /**
     * Built lazily and only on API 24 and later; returns null below that.
     */
    private Notification.Action getActionPause() {
        if (pauseAction == null && Build.VERSION.SDK_INT >= 24) {
            // Pause and play both broadcast the getNotificationPlay action; only the icon and
            // label differ.
            pauseAction = new Notification.Action(R.drawable.pause, "Pause",
                    PendingIntent.getBroadcast(this,0,new Intent(APP.getPackageName() + getNotificationPlay()),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return pauseAction;
    }

    private Notification.Action getActionPlay() {
        if (playAction == null && Build.VERSION.SDK_INT >= 24) {
            playAction = new Notification.Action(R.drawable.play, "Play",
                    PendingIntent.getBroadcast(this,0,new Intent(APP.getPackageName() + getNotificationPlay()),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return playAction;
    }

    private Notification.Action getActionExit() {
        if (exitAction == null && Build.VERSION.SDK_INT >= 24) {
            exitAction = new Notification.Action(R.drawable.notification_close, "Close",
                    PendingIntent.getBroadcast(this,0,new Intent(APP.getPackageName() + getNotificationExit()),PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return exitAction;
    }

    public abstract Class getIntentComponentClass();

    /**
     * Static accessors used by the anonymous cover listener in showNotification.
     */
    public static void refreshNotification(AudioNotificationServiceBase instance, boolean isPlaying, boolean isUpdate) {
        instance.updatePlayState(isPlaying,isUpdate);
    }

    public static RemoteViews getRemoteViews(AudioNotificationServiceBase instance) {
        return instance.mRemoteViews;
    }

    public static boolean isBasePlaying(AudioNotificationServiceBase instance) {
        return instance.mIsPlaying;
    }

    @SuppressLint("InvalidWakeLockTag")
    public synchronized void acquireLocks(Context ctx) {
        PowerManager pm = (PowerManager) ctx.getSystemService(POWER_SERVICE);
        if (mWakeLock == null) {
            mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "zyWakeLock");
        }
        if (mWakeLock != null && !mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }
        if (mWifiLock == null) {
            WifiManager wm = (WifiManager) ctx.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            mWifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "zyTrPlayWifiLock");
        }
        if (mWifiLock != null && !mWifiLock.isHeld()) {
            mWifiLock.acquire();
        }
    }

    /**
     * Locks are nulled after release, so the next acquireLocks creates fresh ones.
     */
    public synchronized void releaseLocks() {
        if (mWifiLock != null && mWifiLock.isHeld()) {
            mWifiLock.release();
            mWifiLock = null;
        }
        if (mWakeLock != null && mWakeLock.isHeld()) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the notification and releases the locks when the service is destroyed.
        stopForeground(true);
        releaseLocks();
    }
}
