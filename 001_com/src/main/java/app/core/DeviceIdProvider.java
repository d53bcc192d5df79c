/*
 * Lazily yields a device id stored under "cdid" in the SharedPreferences passed as the first
 * argument; when that value is missing or empty, a random UUID is made and saved there, so later
 * reads return the same id.
 */
package app.core;

import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.UUID;

public final class DeviceIdProvider {
    public static LazyValue<String> deviceId = new LazyValue<String>() {
        @Override
        public String create(Object... args) {
            SharedPreferences pref = (SharedPreferences) args[0];
            String id = pref.getString("cdid", "");
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString();
                CacheDirs.putString(pref, "cdid", id);
            }
            return id;
        }
    };
}
