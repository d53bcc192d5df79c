// Stand-in for the UTDID SDK (com.ta.utdid2.device.UTDevice): a random device id made once and kept on the device.
package com.ta.utdid2.device;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.security.SecureRandom;

public final class UTDevice {
    private static volatile String utdid;

    private UTDevice() {
    }

    public static synchronized String getUtdid(Context context) {
        if (utdid != null) {
            return utdid;
        }
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences("utdid", Context.MODE_PRIVATE);
        utdid = prefs.getString("utdid", null);
        if (utdid == null) {
            // 24 characters, as the SDK's ids: time, random and a version byte, Base64 encoded.
            byte[] random = new byte[9];
            new SecureRandom().nextBytes(random);
            ByteBuffer buffer = ByteBuffer.allocate(18);
            buffer.putLong(System.currentTimeMillis()).put(random).put((byte) 1);
            utdid = Base64.encodeToString(buffer.array(), Base64.NO_WRAP);
            prefs.edit().putString("utdid", utdid).apply();
        }
        return utdid;
    }
}
