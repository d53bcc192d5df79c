// Stand-in for the Umeng push tracker (com.umeng.message.UTrack): records message clicks on the device.
package com.umeng.message;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static volatile UTrack instance;
    private final SharedPreferences prefs;

    private UTrack(Context context) {
        prefs = context.getApplicationContext().getSharedPreferences("umeng_push_track", Context.MODE_PRIVATE);
    }

    public static UTrack getInstance(Context context) {
        if (instance == null) {
            synchronized (UTrack.class) {
                if (instance == null) {
                    instance = new UTrack(context);
                }
            }
        }
        return instance;
    }

    public void trackMsgClick(UMessage msg) {
        if (msg == null) {
            return;
        }
        prefs.edit().putLong("click_" + msg.msg_id, System.currentTimeMillis()).apply();
    }
}
