/*
 * Hands out notification channel IDs for three notification kinds and makes sure each channel
 * exists before its ID is used. getChannelId calls the create method for the requested type; on
 * API 26 and later that method builds the channel once, caches it in a static field and registers
 * it with the system NotificationManager obtained from the application context. On older versions
 * only the ID is returned.
 */
package app.core;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.torbedor.iReader.app.APP;

public class NotificationChannels {

    /**
     * Type codes accepted by getChannelId; each maps to the channel ID written with the same
     * digit.
     */
    public static final int TYPE_ACTIVITY = 1;
    public static final int TYPE_AUDIO = 2;
    public static final int TYPE_PROGRESS = 3;

    private static final String ACTIVITY_CHANNEL_NAME = "活动通知";
    private static final String AUDIO_CHANNEL_NAME = "音频通知";
    private static final String PROGRESS_CHANNEL_NAME = "进度通知";
    /**
     * The IDs are what callers pass when posting notifications, while the names above are the
     * labels the user sees for these channels in system settings.
     */
    private static final String ACTIVITY_CHANNEL_ID = "1";
    private static final String AUDIO_CHANNEL_ID = "2";
    private static final String PROGRESS_CHANNEL_ID = "3";

    /**
     * Cached channels; a non-null field means this process has already built that channel, so
     * later calls skip creating it again.
     */
    private static volatile NotificationChannel activityChannel;
    private static volatile NotificationChannel audioChannel;
    private static volatile NotificationChannel progressChannel;

    @SuppressLint("WrongConstant")
    private static void createActivityChannel() {
        // NotificationChannel exists only from API 26, so earlier versions return before touching
        // it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (activityChannel == null) {
            // Default importance here, while the audio and progress channels are created with low
            // importance.
            activityChannel = new NotificationChannel(ACTIVITY_CHANNEL_ID, ACTIVITY_CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(activityChannel);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private static void createProgressChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (progressChannel == null) {
            progressChannel = new NotificationChannel(PROGRESS_CHANNEL_ID, PROGRESS_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(progressChannel);
            }
        }
    }

    @SuppressLint("WrongConstant")
    private static void createAudioChannel() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        if (audioChannel == null) {
            audioChannel = new NotificationChannel(AUDIO_CHANNEL_ID, AUDIO_CHANNEL_NAME, NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) APP.getAppContext().getSystemService(Context.NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(audioChannel);
            }
        }
    }

    /**
     * Unknown type codes fall back to the activity channel, so the result is always one of the
     * three IDs.
     */
    public static String getChannelId(int type) {
        switch (type) {
            case TYPE_ACTIVITY:
                createActivityChannel();
                return ACTIVITY_CHANNEL_ID;
            case TYPE_AUDIO:
                createAudioChannel();
                return AUDIO_CHANNEL_ID;
            case TYPE_PROGRESS:
                createProgressChannel();
                return PROGRESS_CHANNEL_ID;
            default:
                createActivityChannel();
                return ACTIVITY_CHANNEL_ID;
        }
    }
}
