package app.core;

import android.annotation.TargetApi;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;

import com.torbedor.iReader.cache.ImageLoader;

/**
 * An ImageLoader that also receives system memory callbacks. A trim level is passed to the memory
 * cache's trimMemory, low memory clears the cache, and configuration changes are ignored. Each
 * call is skipped when the cache is null.
 */
@TargetApi(14)
public class MemoryTrimCallbacks extends ImageLoader implements ComponentCallbacks2 {

    public MemoryTrimCallbacks(MemoryCache cache) {
        super(cache);
    }

    @Override public void onTrimMemory(int level) {
        if (memoryCache != null) memoryCache.trimMemory(level);
    }

    @Override public void onLowMemory() {
        if (memoryCache != null) memoryCache.clearMemory();
    }

    @Override public void onConfigurationChanged(Configuration newConfig) {}
}
