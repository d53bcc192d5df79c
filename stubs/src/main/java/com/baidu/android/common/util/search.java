// Stand-in for the Baidu common device-id utility (com.baidu.android.common.util, a shrunk class name).
package com.baidu.android.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.baidu.mobstat.av;

import java.security.MessageDigest;
import java.util.UUID;

public final class search {
    private static volatile search instance;
    private final av channelStore;

    private search(Context context) {
        channelStore = new av(context);
    }

    public static search judian(Context context) {
        if (instance == null) {
            synchronized (search.class) {
                if (instance == null) {
                    instance = new search(context);
                }
            }
        }
        return instance;
    }

    public av b() {
        return channelStore;
    }

    /** The device id: MD5 of the Android id and a random id kept on the device, upper-case hex. */
    public static synchronized String s(Context context) {
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("bd_cuid", Context.MODE_PRIVATE);
        String cuid = prefs.getString("cuid", null);
        if (cuid != null) {
            return cuid;
        }
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        String seed = androidId + UUID.randomUUID();
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(seed.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02X", b & 0xff));
            }
            cuid = sb.toString();
        } catch (Exception e) {
            cuid = UUID.randomUUID().toString().replace("-", "").toUpperCase();
        }
        prefs.edit().putString("cuid", cuid).apply();
        return cuid;
    }
}
