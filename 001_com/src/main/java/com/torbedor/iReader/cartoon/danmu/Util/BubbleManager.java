/*
 * Keeps the danmu bubble styles the app knows, keyed by product id, along with the bubble id the
 * user has selected. fetchBubbleList gets the product list from DanmuLoader and forces a fresh
 * fetch when the last network success is over 64800000 ms (18 hours) old. It stores each style
 * that has an id and a picture, then preloads their images. Preloading downloads missing image
 * files or, for files already on disk, decodes and scales them on the shared pool, then puts the
 * scaled bitmap in the VolleyLoader memory cache under a key built from path and size. The
 * selection is kept per user name in SPHelperTemp, only while logged in.
 */
package com.torbedor.iReader.cartoon.danmu.Util;

import static com.torbedor.iReader.cartoon.danmu.ui.DanmuDrawable.bubbleAspectRatio;
import static com.torbedor.iReader.cartoon.danmu.ui.DanmuDrawable.minBubbleHeight;

import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cache.CacheUtils;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cartoon.danmu.loader.DanmuLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.HashMap;
import java.util.List;

import app.core.DanmuConfig;
import app.core.DefaultStyle;
import app.core.FetchCallback;

public class BubbleManager {
    private static BubbleManager INSTANCE = new BubbleManager();
    private HashMap<String, DanmuConfig> bubbleMap;

    private static final String LAST_REFRESH_TIME_KEY = "d_b_r_l_u_time";
    /**
     * Lets one preload run from cached data; later preloads need network data.
     */
    private volatile static boolean firstLoad = true;

    private String currentBubbleId;

    public static final String SELECTED_FLAG = "1";
    public static final String DEFAULT_BUBBLE_ID = "0";

    private BubbleManager() {
        super();
        currentBubbleId = DEFAULT_BUBBLE_ID;
        bubbleMap = new HashMap<>();
    }

    /**
     * Downloads an image, scales it to bubble size off the UI thread, caches the scaled bitmap and
     * hands it to the listener on the UI thread. A response without a usable bitmap, or one
     * CacheUtils rejects, reaches the listener through neither callback.
     */
    public static void preloadBubbleImage(final String imgUrl, final String path, final ImageListener listener) {
        PluginRely.volleyGetWh(new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (listener != null)
                    listener.onErrorResponse(error);
            }

            @Override
            public void onResponse(final ImageContainer response, final boolean isFromCache) {
                if (response != null && response.mBitmap != null && !response.mBitmap.isRecycled()) {
                    SharedThreadPool.execute3(new Runnable() {
                        @Override
                        public void run() {
                            if (CacheUtils.isInvalidBitmap(response.mBitmap)) {
                                return;
                            }
                            // Width is minBubbleHeight times bubbleAspectRatio, truncated to int;
                            // the key below uses the same size so lookups elsewhere match.
                            Bitmap d = Bitmap.createScaledBitmap(response.mBitmap, (int) (minBubbleHeight * bubbleAspectRatio), minBubbleHeight, true);
                            String key = CacheUtils.buildKey(path, (int) (minBubbleHeight * bubbleAspectRatio), minBubbleHeight);
                            VolleyLoader.getInstance().addCache(key, d);

                            // The listener gets the scaled bitmap, not the downloaded one.
                            response.mBitmap = d;
                            if (listener != null) {
                                PluginRely.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        listener.onResponse(response, isFromCache);
                                    }
                                });

                            }
                        }
                    });
                }
            }
        }, imgUrl, path, 0, 0);
    }

    private String getBubbleIdUserSelectSpKey() {
        // Including the user name gives each account its own saved selection.
        return "d_b_l_s_" + Account.getInstance().getUserName();
    }

    public static BubbleManager getInstance() {
        return INSTANCE;
    }

    public DanmuConfig getBubble(@NonNull final String bubbleId) {
        return bubbleMap.get(bubbleId);
    }

    //获取弹幕套餐图片的缓存路径
    public String getCachePath(String productId) {
        // The file name is the hashCode of "pic" plus the id, so one id always maps to the same
        // file and preloadBubbles can test for it.
        return PATH.getCoverDir() + ("pic" + productId).hashCode();
    }

    public boolean containsBubble(String bubbleId) {
        return bubbleMap.containsKey(bubbleId);
    }

    /**
     * Unlike addBubble, stores the style without checking id or picture.
     */
    public void putBubble(String bubbleId, DefaultStyle style) {
        bubbleMap.put(bubbleId, style);
    }

    public void addBubble(DefaultStyle style) {
        if (style == null || TextUtils.isEmpty(style.productId) || TextUtils.isEmpty(style.pic))
            return;

        bubbleMap.put(style.productId, style);

    }

    /**
     * 加载用户选择的弹幕小泡泡，如果用户没有选择就用默认的
     */
    public void loadCurrentSelection() {
        this.currentBubbleId = getBubbleIdUserLastSelect();
    }

    /**
     * 保存用户选择的弹幕
     */
    public void saveCurrentSelection() {
        saveBubbleIdUserSelect(currentBubbleId);
    }



    /**
     * 读取登录用户上次选择的弹幕套餐id，未登录时返回默认id
     */
    public String getBubbleIdUserLastSelect() {
        // Without a login the saved preference is not read at all.
        if (!PluginRely.isLoginSuccess())
            return DEFAULT_BUBBLE_ID;

        String bubbleId = SPHelperTemp.getInstance().getString(getBubbleIdUserSelectSpKey(), DEFAULT_BUBBLE_ID);
        return bubbleId;
    }

    public String getCurrentSelectBubbleId() {
        return currentBubbleId;
    }

    /**
     * 用户选择了某个弹幕套餐
     */
    public void saveBubbleIdUserSelect(String bubbleId) {
        // Without a login the choice is not stored and lives only in memory.
        if (!PluginRely.isLoginSuccess()) return;

        SPHelperTemp.getInstance().setString(getBubbleIdUserSelectSpKey(), bubbleId);
    }

    public void fetchBubbleList() {
        // Math.abs also forces a refresh if the clock moved backwards; a missing time reads as 0,
        // so the first fetch is forced.
        boolean needForce = Math.abs(System.currentTimeMillis() - SPHelperTemp.getInstance().getLong(LAST_REFRESH_TIME_KEY, 0)) > 64800000;
        DanmuLoader.fetchBubbleProducts(needForce, new FetchCallback<List<DefaultStyle>>() {
            @Override
            public void onSuccess(List<DefaultStyle> defaultStyles, boolean isFromCache) {
                // Only network results move the refresh time, so cached answers never postpone the
                // forced refresh.
                if (!isFromCache) {
                    SPHelperTemp.getInstance().setLong(LAST_REFRESH_TIME_KEY, System.currentTimeMillis());
                }
                if (defaultStyles == null || defaultStyles.isEmpty())
                    return;

                for (DefaultStyle item : defaultStyles) {
                    if (item == null || TextUtils.isEmpty(item.productId) || TextUtils.isEmpty(item.pic))
                        continue;
                    addBubble(item);
                }
                // The full list is passed on; preloadBubbles skips invalid entries itself.
                preloadBubbles(!isFromCache, defaultStyles);
            }

            @Override
            public void onFailure(int eCode, String errMsg) {

            }
        });
    }

    public void clearBubbles() {
        if (bubbleMap != null)
            bubbleMap.clear();
    }

    //预加载弹幕小泡泡
    public void preloadBubbles(boolean isFromNet, List<DefaultStyle> bubbleList) {
        // Network data always preloads; cached data preloads only on the first run.
        if (!isFromNet && !firstLoad) return;

        //加载所有弹幕套餐图片
        if (bubbleList == null || bubbleList.isEmpty()) return;

        for (DefaultStyle bubbleModel : bubbleList) {
            if (bubbleModel == null || TextUtils.isEmpty(bubbleModel.productId) || TextUtils.isEmpty(bubbleModel.pic))
                continue;

            //对bitmap预加载
            final String cachePath = getInstance().getCachePath(bubbleModel.productId);
            // If there is no file yet, it is downloaded. If the file is present, the scaled bitmap
            // is rebuilt only when the memory cache lacks a valid one at bubble size.
            if (!FILE.isExist(cachePath)) {
                preloadBubbleImage(bubbleModel.pic, cachePath, null);
            } else {
                Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(cachePath, (int) (minBubbleHeight * bubbleAspectRatio), minBubbleHeight);
                if (CacheUtils.isInvalidBitmap(bitmap)) {
                    SharedThreadPool.execute3(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Decoding and scaling run on the pool thread; any failure is
                                // logged and that bubble is skipped.
                                Bitmap b = VolleyLoader.getInstance().get(APP.getAppContext(), cachePath);
                                if (CacheUtils.isInvalidBitmap(b))
                                    return;
                                Bitmap d = Bitmap.createScaledBitmap(b, (int) (minBubbleHeight * bubbleAspectRatio), minBubbleHeight, true);
                                VolleyLoader.getInstance().addCache(CacheUtils.buildKey(cachePath, (int) (minBubbleHeight * bubbleAspectRatio), minBubbleHeight), d);
                            } catch (Throwable t) {
                                LOG.e(t);
                            }
                        }
                    });

                }
            }
        }
        // Reached only past the early returns, so a null or empty list leaves firstLoad set.
        firstLoad = false;
    }

    public void setCurrentSelectBubbleId(String bubbleId) {
        currentBubbleId = bubbleId;
        // Saves at once, which stores nothing when not logged in.
        saveCurrentSelection();
    }
}
