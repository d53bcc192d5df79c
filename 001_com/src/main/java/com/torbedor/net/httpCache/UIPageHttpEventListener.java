/*
 * Caller callback for a page result and whether cache or network produced it.
 */
package com.torbedor.net.httpCache;

public interface UIPageHttpEventListener {

    enum Source {
        Cache,
        Net
    }

    void onUIHttpEvent(String cacheFilePath, String url, ResultType type, Object obj, Source src);
}
