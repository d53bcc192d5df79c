package app.core;

import android.app.ActivityManager;
import android.content.Context;
import android.text.format.Formatter;
import android.util.DisplayMetrics;

public final class MemoryCacheSizer {

    private static final String TAG = "fs";
    private static final int MIN_POOL_SIZE = 2;
    private static final int MAX_POOL_SIZE = 4;
    private static final float DEFAULT_SCREEN_FACTOR = 0.4f;

    private static final float DEFAULT_SIZE_FACTOR = 0.33f;

    private static final int BYTES_PER_MB = 1024 * 1024;

    private static final int DEFAULT_SCREENS = 4;
    private final int cacheSize;

    private Context context;

    /**
     * Cache size is min(target, maxSize). The two trailing factors are not read here.
     */
    public MemoryCacheSizer(Context context, ActivityManager activityManager, float screensMemoryFactor, float maxMemoryFactor, float bitmapPoolSizeFactor) {
        this.context = context;
        int maxSize = calculateMaxSize(activityManager);
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        // Bytes for one full screen at 4 bytes per pixel. Example: 1080 × 1920 × 4 = 8,294,400.
        int screenSize = displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
        // With the default of 4 screens, 8,294,400 × 4 = 33,177,600 bytes.
        int targetMemoryCacheSize = Math.round(screensMemoryFactor * screenSize);
        this.cacheSize = targetMemoryCacheSize <= maxSize ? targetMemoryCacheSize : maxSize;
    }

    private String formatSize(int size) {
        return Formatter.formatFileSize(context, size);
    }

    /**
     * Below 32 MB of memory class the cap is 4 MB; below 64 MB it is 6 MB. Otherwise it is a
     * fifth, e.g. 256 MB gives 53,687,091 bytes.
     */
    private int calculateMaxSize(ActivityManager activityManager) {
        // memoryClassBytes, 返回定义 Dalvik 堆大小的近似值，以 MB 为单位。 大于此界限的 Java 堆分配将抛出一个 OutOfMemoryError。
        int memoryClassBytes = Math.min(activityManager.getMemoryClass() * BYTES_PER_MB, Integer.MAX_VALUE);
        final int maxSize;
        if (memoryClassBytes < 32 * BYTES_PER_MB) {
            // 小于32m
            maxSize = 4 * BYTES_PER_MB;
        } else if (memoryClassBytes < 64 * BYTES_PER_MB) {
            // 小于64m
            maxSize = 6 * BYTES_PER_MB;
        } else {
            // 不小于64m
            maxSize = memoryClassBytes / 5;
        }
        return maxSize;
    }

    public int getMemoryCacheSize() {
        return cacheSize;
    }

    public static final class Builder {
        private Context context;
        private ActivityManager activityManager;
        private float screensMemoryFactor = DEFAULT_SCREENS;
        private float maxSizeMultiplier = DEFAULT_SCREEN_FACTOR;
        private float bitmapPoolMultiplier = DEFAULT_SIZE_FACTOR;

        public Builder(Context context) {
            this.context = context;
            this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        }

        /**
         * Zero passes the check and yields a cache size of 0.
         */
        public Builder setMemoryCacheScreens(float memoryCacheScreens) {
            if (memoryCacheScreens < 0) {
                throw new IllegalArgumentException("memoryCacheScreens 必须大于0");
            }
            this.screensMemoryFactor = memoryCacheScreens;
            return this;
        }

        /**
         * Both bounds are inclusive.
         */
        public Builder setMaxSizeMultiplier(float maxSizeMultiplier) {
            if (maxSizeMultiplier < 0 || maxSizeMultiplier > 1) {
                throw new IllegalArgumentException("maxSizeMultiplier 必须在0到1之间");
            }
            this.maxSizeMultiplier = maxSizeMultiplier;
            return this;
        }

        public Builder setBitmapPoolMultiplier(float maxSizeMultiplier) {
            if (maxSizeMultiplier < 0 || maxSizeMultiplier > 1) {
                throw new IllegalArgumentException("maxSizeMultiplier 必须在0到1之间");
            }
            this.bitmapPoolMultiplier = maxSizeMultiplier;
            return this;
        }

        public MemoryCacheSizer build() {
            return new MemoryCacheSizer(context, activityManager, screensMemoryFactor, maxSizeMultiplier, bitmapPoolMultiplier);
        }
    }
}
