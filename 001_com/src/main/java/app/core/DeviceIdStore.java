package app.core;

import android.content.Context;

/** Keeps the generated device id in the app's preferences so it stays the same across starts. */
public class DeviceIdStore {
    private static final String PREFS = "device_id_store";
    private static final String KEY_ID = "distinct_id";

    public static String load(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_ID, null);
    }

    public static void save(Context context, String deviceId) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_ID, deviceId).apply();
    }
}
