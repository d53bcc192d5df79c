/*
 * Caches PackageManager lookups in two process-wide maps. The first holds package info keyed by
 * flags, context and package name. The second holds package presence keyed by context and package
 * name. The version helpers look up the calling app's own package and return 0 or "" when that
 * fails. A failed info lookup stores nothing, so it is retried on the next call.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PackageInfoCache {

    private static final Map<String, PackageInfo> infoCache = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> existsCache = new ConcurrentHashMap<>();
	
    public static PackageInfo getPackageInfo2(Context context, String packageName) {
        return getPackageInfoWithFlags(context, packageName, PackageManager.GET_SIGNATURES);
    }

    public static int getVersionCode(Context context) {
        PackageInfo pInfo = getPackageInfoNoFlags(context, context.getPackageName());
        return pInfo != null ? pInfo.versionCode : 0;
    }

    public static String getVersionName(Context context) {
        PackageInfo pInfo = getPackageInfoNoFlags(context, context.getPackageName());
        return pInfo != null ? pInfo.versionName : "";
    }

    public static PackageInfo getPackageInfoNoFlags(Context context, String packageName) {
        return getPackageInfoWithFlags(context, packageName, 0);
    }

    private static PackageInfo getPackageInfoWithFlags(Context context, String packageName, int flags) {
        context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String key = flags + ":" + context.hashCode() + "@" + packageName;
        synchronized (infoCache) {
            // Holding the lock makes the check, fetch and put one step, so concurrent callers
            // never query the same key twice.
            if (!infoCache.containsKey(key)) {
                try {
                    PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, flags);
                    infoCache.put(key, pInfo);
                } catch (Throwable e){}
            }
            // Returns null if the lookup threw.
            return infoCache.get(key);
        }
    }

    public static boolean hasPackage(Context context, String packageName) {
        context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        String key = context.hashCode() + "@" + packageName;
        synchronized (existsCache) {
            if (!existsCache.containsKey(key)) {
                try {
                    PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 16384);
                    existsCache.put(key, info != null);
                } catch (Throwable e) {
                    // Unlike the info cache, this map stores failures as false, so a package
                    // installed later still reports as absent.
                    existsCache.put(key, false);
                }
            }
            return Boolean.TRUE.equals(existsCache.get(key));
        }
    }

}
