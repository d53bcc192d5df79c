/*
 * Tracks splash entries whose image download is under way, keyed by cache file path; every method
 * locks on the class.
 */
package com.torbedor.iReader.Platform.Splash;

import java.util.HashMap;

class SplashCache {
    public SplashCache() {

    }
    private static HashMap<String, SplashInfo> cache = new HashMap<String, SplashInfo>();

    public synchronized static void remove(String key) {
        if (cache.containsKey(key)) {
            cache.remove(key);
        }
    }

    public static synchronized boolean contains(String key) {
        return cache.containsKey(key);
    }

    /**
     * A key already present keeps its first value.
     */
    public static synchronized void put(String key, SplashInfo value) {
        if (!cache.containsKey(key)) {
            cache.put(key, value);
        }
    }
}
