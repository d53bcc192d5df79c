/*
 * Builds the background drawables for bubble views and caches them in two static maps.
 * applyBackground picks by productId: empty or "0" gets a plain rounded shape, "1" a layered
 * gradient, and any other id a nine-patch built from its cover bitmap. That bitmap comes from
 * backgroundDrawables, from VolleyLoader's memory cache, or asynchronously through loadBackground.
 * The view's tag records what it was last bound to, and asynchronous results are applied only
 * while the tag still matches. A successful load stores the drawable in backgroundDrawables, so
 * later binds of the same id reuse it.
 */
package cover;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.tools.Util;

import danmu.bubble.DanmuBubbleDrawable;
import bubble.BubbleItem;
import app.core.NinePatchChunk;

import java.util.HashMap;
import java.util.Map;

public class DrawableCache {
    /**
     * Filled only by getOrCreateDrawable, keyed by whatever key the caller supplies.
     */
    public static Map<String, Drawable> scaledDrawables = new HashMap<>();
    /**
     * Keyed by productId and filled by applyBackground and loadBackground.
     */
    public static Map<String, Drawable> backgroundDrawables = new HashMap<>();

    /**
     * 获取背景缓存
     *
     * @return 缓存map
     */
    public static Map getBackgroundDrawables() {
        return backgroundDrawables;
    }

    /**
     * 清除缓存
     */
    public static void clearCaches() {
        // After clearing, the next applyBackground rebuilds drawables from the bitmap cache or by
        // loading.
        scaledDrawables.clear();
        backgroundDrawables.clear();
    }

    /**
     * 根据位图创建合适的尺寸的Drawable
     *
     * @param resources 资源
     * @param bitmap bitmap数据
     * @param leftAndTopSize  拉伸位置占位图宽度的比例
     * @param rightAndBottomSize  左侧padding占位图宽度的比例
     * @return Drawable
     */
    public static Drawable createScaledDrawable(Resources resources, Bitmap bitmap, double leftAndTopSize, double rightAndBottomSize) {
        // 拉伸区域，大小1像素
        int startValue = (int) (bitmap.getWidth() * leftAndTopSize);
        // Both fractions are of the bitmap width. For example, width 200 with 0.3 and 0.1 gives
        // stretch column 60..61 and left padding 20.
        int endValue = startValue + 1;
        // padding
        int padding = (int) (bitmap.getWidth() * rightAndBottomSize);
        // May return null when buildNinePatch fails, so callers check for null.
        return buildNinePatch(resources, bitmap, startValue, endValue, padding);
    }

    /**
     * 获取或创建缓存的Drawable
     *
     * @param key 缓存键
     * @param resources 资源
     * @param bitmap 位图
     * @param leftAndTopSize  拉伸位置占位图宽度的比例
     * @param rightAndBottomSize  左侧padding占位图宽度的比例
     * @return 缓存的Drawable
     */
    public static Drawable getOrCreateDrawable(String key, Resources resources, Bitmap bitmap, double leftAndTopSize, double rightAndBottomSize) {
        // A hit ignores the bitmap and ratios passed in, so the key must identify them. A stored
        // null is rebuilt on the next call because get returns null.
        Drawable drawable = scaledDrawables.get(key);
        if (drawable != null) {
            return drawable;
        } else {
            drawable = createScaledDrawable(resources, bitmap, leftAndTopSize, rightAndBottomSize);
            scaledDrawables.put(key, drawable);
            return drawable;
        }
    }

    /**
     * 构建9SliceDrawable
     *
     * @param resources   资源
     * @param bitmap      基准图
     * @param startValue  起始点
     * @param endValue    终点
     * @param paddingLeft padding
     * @return ninePatchDrawable
     */
    public static Drawable buildNinePatch(Resources resources, Bitmap bitmap, int startValue, int endValue, int paddingLeft) {
        try {
            NinePatchChunk builder2 = new NinePatchChunk();
            // One horizontal stretch region from startValue to endValue; the vertical region spans
            // the full bitmap height.
            int[] xDivs = new int[]{startValue, endValue};
            builder2.xDivs = xDivs;
            int[] yDivs = new int[]{0, bitmap.getHeight()};
            builder2.yDivs = yDivs;
            int[] colors = new int[]{1, 1, 1};
            builder2.colors = colors;
            // Only left padding is set, matching the padding Rect passed to NinePatchDrawable
            // below.
            builder2.padding.left = paddingLeft;
            builder2.padding.right = 0;
            builder2.padding.top = 0;
            builder2.padding.bottom = 0;
            Rect rect = new Rect(paddingLeft, 0, 0, 0);
            return new NinePatchDrawable(resources, bitmap, builder2.toBytes(), rect, null);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 创建默认背景色
     */
    public static GradientDrawable createEmptyBackground() {
        GradientDrawable emptyBackground = new GradientDrawable();
        int colorId = Color.parseColor("");
        emptyBackground.setColor(colorId);
        emptyBackground.setStroke(0, 0);
        // Corner radius comes from Util.dipToPixel2(100); the same value is used in
        // createLayeredBackground.
        int radius = Util.dipToPixel2(100);
        emptyBackground.setCornerRadius((float) radius);
        return emptyBackground;
    }

    /**
     * The gradient layer sits at index 0 and the stroked layer at index 1, which is drawn over it.
     * Both use the same corner radius.
     */
    public static LayerDrawable createLayeredBackground() {
        int radius = Util.dipToPixel2(100);
        int colorId = Color.parseColor("");
        int colorId2 = Color.parseColor("");

        // 渐变背景
        GradientDrawable mainBackground = new GradientDrawable(GradientDrawable.Orientation.RIGHT_LEFT,
                new int[]{colorId, colorId2});
        mainBackground.setCornerRadius((float) radius);

        // 描边背景
        GradientDrawable insetBackground = new GradientDrawable();
        int colorId3 = Color.parseColor("");
        insetBackground.setColor(colorId3);
        double strokeWidth = 0.053; // 描边宽度占圆角半径的比例
        double fakeWidth = strokeWidth * (double)radius;
        // Stroke width is 5.3% of the radius, truncated; for example, radius 300 gives 15.9, so 15
        // px.
        int realWidth = (int) fakeWidth;
        insetBackground.setStroke(realWidth, 0);
        insetBackground.setCornerRadius((float) radius);

        // 创建一张图层 Drawable
        Drawable[] layer = new Drawable[2];
        layer[0] = mainBackground;
        layer[1] = insetBackground;
        return new LayerDrawable(layer);
    }

    public static void loadBackground(View view, final String key, String imageUrl, String path, final double left, final double top) {
        // The tag is set before the request so the callbacks can tell whether this view was
        // rebound meanwhile.
        view.setTag(path);
        CoverManager.loadCover(imageUrl, path, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley errorVolley) {
                // Errors arrive straight from ScaledImageListener. The fallback is applied only if
                // the tag still equals the failed request's cache key.
                if (view.getTag() instanceof String && view.getTag().equals(errorVolley.mCacheKey)) {
                    view.setBackgroundDrawable(createEmptyBackground());
                }
            }

            @Override
            public void onResponse(ImageContainer container, boolean isFromCache) {
                // Through ScaleAndCacheTask, mBitmap here is already the scaled bitmap, delivered
                // via PluginRely.runOnUiThread. A tag mismatch means the view now shows something
                // else, so the result is dropped.
                if (view.getTag() instanceof String && view.getTag().equals(container.mCacheKey)) {
                    if (container.mBitmap != null && !container.mBitmap.isRecycled()) {
                        Drawable drawable = DrawableCache.createScaledDrawable(APP.getResources(), container.mBitmap, left, top);
                        if (drawable != null) {
                            // Cached under the productId key so the next applyBackground for this
                            // id takes the cache branch.
                            DrawableCache.getBackgroundDrawables().put(key, drawable);
                            view.setBackgroundDrawable(drawable);
                        }
                    }
                }
            }
        });
    }

    /**
     * 加载view背景
     *
     * @param bubbleItem item
     */
    public static void applyBackground(View view, BubbleItem bubbleItem) {
        if (view != null && bubbleItem != null) {
            String productId = bubbleItem.productId;
            // Empty or "0" ids fall to the plain background; "1" is handled separately before any
            // cover lookup.
            if (!TextUtils.isEmpty(productId) && !"0".equals(productId)) {
                if ("1".equals(productId)) {
                    // 默认气泡
                    view.setTag("1");
                    LayerDrawable layeredBackground = createLayeredBackground();
                    view.setBackgroundDrawable(layeredBackground);
                } else {
                    // Cache hit: the tag becomes the productId, so any pending load for this view,
                    // which compares against a path, is ignored.
                    if (backgroundDrawables.containsKey(productId)) {
                        view.setTag(productId);
                        Drawable cachedDrawable = backgroundDrawables.get(productId);
                        view.setBackgroundDrawable(cachedDrawable);
                    } else {
                        String coverPath = CoverManager.getInstance().getCoverPath(productId);
                        // The same path string loadBackground would set, so a later asynchronous
                        // result still matches this tag.
                        view.setTag(coverPath);

                        // bitmap and bitmap1 are the width and height used by prefetchCovers and
                        // ScaleAndCacheTask when caching scaled covers.
                        int bitmap = (int)(DanmuBubbleDrawable.cachedHeight* DanmuBubbleDrawable.aspectRatio);
                        int bitmap1 = DanmuBubbleDrawable.cachedHeight;

                        Bitmap cachedBitmap = VolleyLoader.getInstance().getCachedBitmap(coverPath, bitmap, bitmap1);
                        if (cachedBitmap != null && !cachedBitmap.isRecycled()) {
                            // The style's dividerX sets the stretch position and paddingX the left
                            // padding, both as fractions of the bitmap width.
                            Drawable drawable = createScaledDrawable(APP.getResources(), cachedBitmap, bubbleItem.getStyle().dividerX, bubbleItem.getStyle().paddingX);
                            if (drawable != null) {
                                backgroundDrawables.put(productId, drawable);
                                view.setBackgroundDrawable(drawable);
                            }
                        } else {
                            // Memory miss: the background is set later, when the download or disk
                            // load finishes.
                            loadBackground(view, productId, bubbleItem.pic, coverPath, bubbleItem.getStyle().dividerX, bubbleItem.getStyle().paddingX);
                        }

                    }
                }
            } else {
                // 默认气泡
                view.setTag("0");
                // Tag "0" marks the view as showing the plain background.
                GradientDrawable emptyBackground = createEmptyBackground();
                view.setBackgroundDrawable(emptyBackground);
            }
        }
    }
}
