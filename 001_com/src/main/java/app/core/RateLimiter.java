/*
 * Counts calls per key in a static map shared by the whole process, and reports when a key's count
 * has reached its limit. Nothing in this class ever resets a count.
 */
package app.core;

import android.text.TextUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 简单的计数限流器
 */
public class RateLimiter {

    private static final ConcurrentHashMap<String, Long> callCounts = new ConcurrentHashMap<>();


    public static synchronized boolean tryAcquire(Object context, String key, long limit) {
        if (key == null) {
            return false;
        }
        Long count = callCounts.get(key);
        if (count == null) {
            count = 0L;
        }
        callCounts.put(key, count + 1);
        // The result uses the count from before this call: with limit 2, the calls return false,
        // false, true, true. A null key returns false and is not counted.
        return (count >= limit);
    }

    public static boolean tryAcquireForKey(Object context, String key) {
        if (TextUtils.isEmpty(key)) {
            return true;
        }
        // An empty key returns true without counting; other keys are counted by their Md5Util
        // hash.
        return tryAcquire(context, Md5Util.md5(key), FeatureSwitch.getKeyLimit(context));
    }

    public static boolean tryAcquireAll(Object context) {
        if (context == null) {
            // A null context is replaced by judian()'s result before the limit is read.
            context = com.apm.insight.search.judian();
        }
        return tryAcquire(context, "ensure_all", FeatureSwitch.getEnsureAllLimit(context));
    }
}
