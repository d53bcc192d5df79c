/*
 * Keeps bubble cover items in memory and on disk, and tracks a per-account user key, through one
 * shared instance. fetchCovers asks DanmuRequests for the item list, stores each item that has
 * both productId and pic via putCover, then calls prefetchCovers. prefetchCovers downloads absent
 * images to the path from getCoverPath through loadCover, whose ScaledImageListener scales and
 * caches them. For files already on disk, it rebuilds a missing scaled bitmap on TaskExecutor
 * instead. The userKey string is read from and written to SPHelperTemp under the account's user
 * name, and only while logged in.
 */
package cover;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import callback.ListCallback;
import danmu.bubble.DanmuBubbleDrawable;
import app.volley.BitmapUtils;
import bubble.BubbleBase;
import bubble.BubbleItem;
import app.danmu2.DanmuRequests;
import app.core.TaskExecutor;

import java.util.HashMap;
import java.util.List;

/**
 * 封面管理器
 */
public class CoverManager {
    /**
     * SPHelperTemp key under which fetchCovers stores the time of the last network fetch.
     */
    public static final String PREF_KEY_COVER = "";

    /**
     * Cleared at the end of prefetchCovers; once false, later prefetch calls proceed only when
     * needScale is true.
     */
    public static volatile boolean shouldRefresh = true;

    public static final String PREF_KEY_AD = "";
    public static final String PREF_KEY_SPLASH = "";

    /**
     * Eagerly created single instance returned by getInstance and used by DrawableCache.
     */
    public static CoverManager instance = new CoverManager();

    /**
     * In-memory copy of the user key; refreshUserKey reloads it and updateUserKey replaces and
     * persists it.
     */
    public String userKey = "";

    /**
     * Keyed by productId when filled through putCover, or by any caller-chosen key through
     * putCoverWithKey.
     */
    public HashMap<String, BubbleBase> coverCache = new HashMap<>();

    /**
     * 获取单例实例
     *
     * @return 附着图管理器实例
     */
    public static CoverManager getInstance() {
        return instance;
    }

    /**
     * 获取用户名
     *
     * @return 用户名
     */
    private String getUserNameKey() {
        // Appending "" means a null user name yields the string "null" rather than a null key.
        return Account.getInstance().getUserName() + "";
    }

    /**
     * The caller's listener may be null; ScaledImageListener then still scales and caches the
     * bitmap but notifies no one.
     */
    public static void loadCover(String url, String savePath, ImageListener listener) {
        ImageListener coverListener = new ScaledImageListener(savePath, listener);
        PluginRely.volleyGetWh(coverListener, url, savePath, 0, 0);
    }

    /**
     * 预下载预览图
     *
     * @param list 列表
     */
    public void prefetchCovers(final boolean needScale, List<BubbleItem> list) {
        // fetchCovers passes needScale = !fromCache, so a cache-served list only prefetches when
        // no earlier prefetch pass has finished.
        if (!needScale && !shouldRefresh) return;


        // shouldRefresh保证每次只检查一次
        if (list == null || list.isEmpty()) return;

        for (BubbleItem item : list) {
            if (item != null) {

                // Items need both productId and pic: the id names the disk file and pic is the
                // download URL.
                if (!TextUtils.isEmpty(item.productId) && !TextUtils.isEmpty(item.pic)) {
                    final String path = getInstance().getCoverPath(item.productId);

                    // A missing file triggers a download. An existing file only needs its scaled
                    // in-memory copy checked.
                    if (!FILE.isExist(path)) {
                        // 预下载到本地磁盘
                        loadCover(item.pic, path, null);
                    } else {
                        // Target size is width = (int)(cachedHeight * aspectRatio), height =
                        // cachedHeight; e.g. 60 and 2.5 give 150 x 60.
                        final Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(path, (int)(DanmuBubbleDrawable.cachedHeight* DanmuBubbleDrawable.aspectRatio), DanmuBubbleDrawable.cachedHeight);

                        // 没有有效的bitmap 重新计算
                        if (BitmapUtils.isBitmapUnusable(cachedBitmap)) {
                            // Decoding and scaling run off the calling thread. The key is built
                            // from the same path and dimensions used in the lookup above, so that
                            // lookup can find the bitmap.
                            TaskExecutor.execute(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Bitmap origin = VolleyLoader.getInstance().get(APP.getAppContext(), path);
                                        // 无有效数据，无需处理
                                        if (BitmapUtils.isBitmapUnusable(origin)) {
                                            return;
                                        }
                                        Bitmap bitmap = Bitmap.createScaledBitmap(origin, (int)(DanmuBubbleDrawable.cachedHeight* DanmuBubbleDrawable.aspectRatio), DanmuBubbleDrawable.cachedHeight, true);

                                        String key = BitmapUtils.createCacheKey(path, (int)(DanmuBubbleDrawable.cachedHeight* DanmuBubbleDrawable.aspectRatio), DanmuBubbleDrawable.cachedHeight);

                                        VolleyLoader.getInstance().addCache(key, bitmap);
                                    } catch (Throwable throwable) {
                                        LOG.e(throwable);
                                    }
                                }
                            });
                        }
                    }
                }
            }
        }
        // Reached only after iterating a non-empty list. An empty or null list returns earlier and
        // leaves shouldRefresh true. Downloads started above may still be pending here.
        shouldRefresh = false;
    }

    /**
     * 清空缓存
     */
    public void clearCache(){
        if (coverCache != null) {
            this.coverCache.clear();
        }
    }

    public boolean containsCover(String key) {
        return coverCache.containsKey(key);
    }

    /**
     * 从本地加载id
     *
     * @return 用户id
     */
    public String loadUserKey() {
        // Logged out gives "", and persistUserKey writes nothing in that state.
        if (!PluginRely.isLoginSuccess()) {
            return "";
        }
        return SPHelperTemp.getInstance().getString(getUserNameKey(), "");
    }

    public BubbleBase getCover(@NonNull String key) {
        return coverCache.get(key);
    }

    /**
     * 获取资源path
     *
     * @param key 主键
     * @return key对应的本地path
     */
    public String getCoverPath(String key) {
        // The file name is the decimal hashCode of the key, so keys with equal hash codes share a
        // path, and a null key uses the hash of "null".
        return PATH.getCoverDir() + (key + "").hashCode();
    }

    /**
     * 返回用户id
     *
     * @return 用户id
     */
    public String getUserKey() {
        return userKey;
    }

    /**
     * 保存cover
     *
     * @param bubbleItem 封面图
     */
    public void putCover(BubbleItem bubbleItem) {
        // Items without productId or pic are ignored; a second item with the same productId
        // replaces the first.
        if (bubbleItem != null && !TextUtils.isEmpty(bubbleItem.productId) && !TextUtils.isEmpty(bubbleItem.pic)) {
            this.coverCache.put(bubbleItem.productId, bubbleItem);
        }
    }

    /**
     * 保存cover
     *
     * @param key        key
     * @param bubbleItem 封面图
     */
    public void putCoverWithKey(String key, BubbleItem bubbleItem) {
        // No validation here, unlike putCover.
        this.coverCache.put(key, bubbleItem);
    }

    /**
     * 刷新用户id
     */
    public void refreshUserKey() {
        // Returns "" when not logged in, which also clears the in-memory key.
        this.userKey = loadUserKey();
    }

    /**
     * 从缓存中保存到本地
     */
    public void saveUserKey() {
        persistUserKey(this.userKey);
    }

    /**
     * 保存id到本地
     */
    public void persistUserKey(String key) {
        if (!PluginRely.isLoginSuccess()) {
            return;
        }
        SPHelperTemp.getInstance().setString(getUserNameKey(), key);
    }

    /**
     * 保存用户id到缓存中及本地
     *
     * @param key id
     */
    public void updateUserKey(String key) {
        // The in-memory value changes even when logged out, though saveUserKey then persists
        // nothing.
        this.userKey = key;
        this.saveUserKey();
    }

    /**
     * 请求弹幕气泡
     */
    public void fetchCovers(){
        long current  = System.currentTimeMillis();
        long lastQueryTime = SPHelperTemp.getInstance().getLong(PREF_KEY_COVER, 0);
        // Local variable, separate from the static field. It is true when more than 18 hours
        // (64,800,000 ms) have passed. A missing timestamp defaults to 0, so the first run
        // refreshes, and abs also covers a clock moved backwards.
        boolean shouldRefresh = Math.abs(current - lastQueryTime) > 18*3600*1000;

        DanmuRequests.fetchBubbleProducts(shouldRefresh, new ListCallback<List<BubbleItem>>() {
            @Override
            public void onSuccess(List<BubbleItem> bubbleItems, boolean fromCache) {
                // Only network results move the timestamp, so cached answers do not delay the next
                // forced refresh.
                if(!fromCache){
                    long current = System.currentTimeMillis();
                    SPHelperTemp.getInstance().setLong(PREF_KEY_COVER, current);
                }
                if (bubbleItems == null || bubbleItems.isEmpty()) {
                    return;
                }
                for (BubbleItem item : bubbleItems) {
                    if (item != null && !TextUtils.isEmpty(item.productId) && !TextUtils.isEmpty(item.pic)) {
                        putCover(item);
                    }
                }

                // 缓存附着图
                prefetchCovers(!fromCache, bubbleItems);
            }

            // Failures are ignored, and the timestamp stays unchanged so the next call retries.
            @Override
            public void onFailure(int code, String message) {
            }
        });
    }
}
