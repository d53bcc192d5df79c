// Stand-in for the Umeng push message handler (com.umeng.message.UmengMessageHandler): shows notification messages as notifications.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    private static final String CHANNEL_ID = "upush_default";

    /** Custom messages carry app data and show nothing; the app overrides this to use them. */
    public void dealWithCustomMessage(Context context, UMessage msg) {
        android.util.Log.d("UmengMessageHandler", "custom message not handled: " + (msg != null ? msg.msg_id : null));
    }

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null || msg == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Push", NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        int icon = context.getApplicationInfo().icon;
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.stat_notify_chat).setContentTitle(msg.title).setContentText(msg.text)
                .setAutoCancel(true);
        manager.notify(msg.msg_id != null ? msg.msg_id.hashCode() : msg.hashCode(), builder.build());
    }
}
