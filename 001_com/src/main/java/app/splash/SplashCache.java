/*
 * Keeps a process-wide map from a splash image's local path to the ad whose download for that path
 * is under way. All access is synchronized on the class, and add keeps the first entry for a path.
 */
package app.splash;

import java.util.HashMap;

public class SplashCache {

    public static HashMap<String, SplashAd> cache = new HashMap<String, SplashAd>();
	
    public static synchronized void add(String localPath, SplashAd data) {
        if (!cache.containsKey(localPath)) {
            cache.put(localPath, data);
        }
    }

    public static synchronized boolean contains(String localPath) {
        return cache.containsKey(localPath);
    }

    public static synchronized void remove(String localPath) {
        if (cache.containsKey(localPath)) {
            cache.remove(localPath);
        }
    }
}
