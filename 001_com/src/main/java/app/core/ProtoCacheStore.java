package app.core;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.bumptech.glide.disklrucache.DiskLruCache;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;

/**
 * All instances share one static disk cache, and each instance reads and writes a single entry.
 */
public class ProtoCacheStore implements CacheFile{

    private  long timestamp = 0;

    private static DiskLruCache sCache;

    private String cacheKey = null;

    private final String separator = "##_#_##";

    private final long maxSize = 30 * 1024 * 1024L;
    private final int maxCount = 6000;

    public ProtoCacheStore(String cacheKey) {
        // Only the key's hashCode is kept, so keys with equal hash codes share one entry.
        this.cacheKey = String.valueOf(cacheKey.hashCode());
        initCache();
    }

    private void initCache() {
        try {
            // The class lock makes concurrent constructors open the cache once. If opening fails,
            // sCache stays null and the next constructor tries again.
            synchronized (ProtoCacheStore.class) {
                if (sCache == null) {
                    File cacheDir = resolveCacheDir(APP.getAppContext(), ".proto");
                    if (!cacheDir.exists()) {
                        cacheDir.mkdirs();
                    }
                    sCache = DiskLruCache.open(cacheDir, 1, 1, maxSize);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * Returns a cache directory, on external storage when available.
     *
     * @param context The {@link Context} to use to create a cache directory.
     * @param cacheName The sub-path where this cached content should be stored.
     * @return A {@link File} which can be used to store cache data.
     */
    public  File resolveCacheDir(Context context, String cacheName) {
        // 获取路径
        File cacheDir;
        boolean sdCardExist = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        // The internal cache is used only when storage is unmounted and removable. Otherwise the
        // external cache is used, or a path under SDCARD if that call throws or returns null.
        if (!sdCardExist && Environment.isExternalStorageRemovable()) {
            cacheDir = context.getCacheDir();
        } else {
            try {
                cacheDir = context.getExternalCacheDir();
            } catch (Throwable e) {
                cacheDir = null;
            }
            if (cacheDir == null) {
                cacheDir = new File(SDCARD.getStorageDir() + "Android/data/" + context.getPackageName() + "/cache/");
            }
        }

        return new File(cacheDir, cacheName);
    }

    // Removes the cached entry.
    @Override
    public boolean isOpen() {
        if (sCache != null) {
            try {
                return sCache.remove(cacheKey);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }

    @Override
    public long getLastModifyTime() {
        if (sCache != null) {
            try {
                DiskLruCache.Value value = sCache.get(cacheKey);
                return value == null ? 0 : value.getFile(0).lastModified();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return 0;
    }
    /**
     * Saves the content prefixed with its hash code.
     *
     * @param content
     *            data
     * @return false when there is no cache, the content is empty or the write fails
     */
    @Override
    public boolean save(String content) {
        if (sCache == null || TextUtils.isEmpty(content)) {
            return false;
        }
        DiskLruCache.Editor editor = null;
        try {
            editor=sCache.edit(cacheKey);
            if (editor != null) {
                // Stored as hash, separator, content: "hello" becomes "99162322##_#_##hello", and
                // load checks that hash.
                editor.set(0, content.hashCode()+separator+content);
                editor.commit();
                sCache.flush();
                return true;
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
            close();
        }
        return false;
    }

    /**
     * Loads the cached content.
     *
     * @return the content, or null when its hash check fails
     */
    @Override
    public String load() {
        String o = "";
        try {
            DiskLruCache.Value snapshot=sCache.get(cacheKey);
            if (snapshot != null) {
                String cpValue = snapshot.getString(0);
                String[] array = cpValue.split(separator);
                if (array != null && array.length >= 2) {
                    // A stored hash of 0 skips the check. A mismatch deletes the entry and returns
                    // null, and a missing entry yields an empty string.
                    timestamp = Integer.parseInt(array[0]);
                    o = array[1];
                    if (timestamp != 0 && timestamp != o.hashCode()) {
                        sCache.remove(cacheKey);
                        return null;
                    }
                }
            }
        } catch (Throwable e) {
            // On any read error the entry is removed through isOpen.
            isOpen();
            LOG.e(e);
        }
        return o;
    }

    /**
     * check the cached data exists.
     *
     * @return
     */
    @Override
    public boolean exists() {
        if (sCache != null) {
            try {
                DiskLruCache.Value snapshot=sCache.get(cacheKey);
                if (snapshot != null) {
                    return true;
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }

    @Override
    public void close() {
    }

    @Override
    public boolean isReady() {
        return sCache != null;
    }

    /** An entry is stored under the given cache key. */
    @Override
    public boolean hasEntry(String key) {
        if (sCache != null && key != null) {
            try {
                return sCache.get(String.valueOf(key.hashCode())) != null;
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return false;
    }
}
