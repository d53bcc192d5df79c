/*
 * Keeps a shared concurrent map from key to UrlFilterEntry. register adds or replaces an entry and
 * ignores an empty key or a null entry; isAllowed matches a URL's bytes against that entry's
 * checker.
 */
package app.core;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

public class UrlCacheRegistry {

    public static ConcurrentHashMap<String, UrlFilterEntry> cache = new ConcurrentHashMap<>();

    public static boolean isAllowed(String key, String url) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(url)) {
            return false;
        }

        UrlFilterEntry e = cache.get(key);
        // No entry, or a cacheDuration of exactly 1800000 ms, gives false before any matching is
        // done.
        if (e == null || e.cacheDuration == 1800000L) {
            return false;
        }
        if (ApiConfig.isDebugMode()) {
            StatLogger.logStrings(new String[]{url});
        }
        return e.checker.matches(ByteUtils.toBytes(url));
    }

    public static void register(String key, UrlFilterEntry n) {
        if (TextUtils.isEmpty(key) || n == null) {
            return;
        }
        cache.put(key, n);
    }

    public static MarkerInterface4 marker;
}
