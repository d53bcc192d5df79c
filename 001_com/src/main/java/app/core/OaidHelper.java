package app.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class OaidHelper {
    public static final String TAG = OaidHelper.class.getSimpleName() + "#";
    /**
     * create() expects args[0] to be a Context.
     */
    public static LazyValue<OaidClient> lazyHelper = new LazyValue<OaidClient>() {
        @Override
        public OaidClient create(Object... args) {
            return new OaidClient((Context) args[0]);
        }
    };

    public static void addListener(OaidListener listener) {
        OaidClient.addListener(listener);
    }

    public static void removeListener(OaidListener listener) {
        OaidClient.removeListener(listener);
    }

    public static boolean isOaidEnabled(Context context) {
        // The enabled check comes first, so the client is not fetched when reporting is disabled.
        return ApmReporter.isEnabled() && lazyHelper.get(context).supported;
    }

    public static Map getOaidMap(Context context) {
        SystemClock.elapsedRealtime();
        OaidClient helper = lazyHelper.get(context);
        boolean locked = false;
        Map ret;
        // Unsupported clients return null without loading.
        if (!helper.supported) {
            ret = null;
        } else {
            helper.load();
            // If load() has not produced a map yet, wait up to 100 ms for the client's lock and
            // release it at once. The map is then read again and may still be null.
            if (helper.apiMap == null) {
                // 最多等待100毫秒获取锁
                SystemClock.elapsedRealtime();
                try {
                    locked = helper.lock.tryLock(100L, TimeUnit.MILLISECONDS);
                    SystemClock.elapsedRealtime();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    if (locked) {
                        helper.lock.unlock();
                    }
                }
            }
            CacheDirs.newBuilder("Oaid#getOaid return apiMap=").append(helper.apiMap);
            ret = helper.apiMap;
        }
        SystemClock.elapsedRealtime();
        return ret;
    }

    public static String optId(JSONObject holder) {
        // A null holder or a missing "id" yields null rather than an empty string.
        return holder != null ? holder.optString("id", null) : null;
    }

    public static String readDeviceId(SharedPreferences sharedPreferences) {
        SystemClock.elapsedRealtime();
        String ret = DeviceIdProvider.INSTANCE.read(sharedPreferences);
        SystemClock.elapsedRealtime();
        return ret;
    }
}
