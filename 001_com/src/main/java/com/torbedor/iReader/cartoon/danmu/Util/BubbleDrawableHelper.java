package com.torbedor.iReader.cartoon.danmu.Util;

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
import com.torbedor.iReader.cartoon.danmu.ui.DanmuDrawable;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Map;

import app.core.DefaultStyle;
import app.core.NinePatchChunk;

/**
 * Bubble Drawable 创建和缓存帮助类
 * <p>
 * 职责：
 * - 创建 NinePatch Drawable
 * - 缓存 Drawable 实例
 * - 异步加载 Bubble 图片并创建 Drawable
 */
public class BubbleDrawableHelper {

    // Drawable 缓存：key -> Drawable
    private static Map<String, Drawable> cachedBubbles = new HashMap<>();

    // NinePatch Drawable 缓存：productId -> Drawable
    private static Map<String, Drawable> bubbleDrawables = new HashMap<>();

    /**
     * 获取或创建缓存的 Bubble Drawable
     *
     * @param key 缓存 key
     * @param rs Resources
     * @param resourceBitmap Bubble 资源图片
     * @param paddHRatio 拉伸区域起始位置比例
     * @param paddVRatio 左侧 padding 比例
     * @return Bubble Drawable
     */
    public static Drawable getCachedBubble(String key, Resources rs, Bitmap resourceBitmap,
                                           double paddHRatio, double paddVRatio) {
        // A null drawable is stored too, but it reads back as a miss, so creation is retried on
        // every call until it succeeds.
        Drawable cached = cachedBubbles.get(key);
        if (cached != null) {
            return cached;
        }

        Drawable drawable = createBubbleDrawable(rs, resourceBitmap, paddHRatio, paddVRatio);
        cachedBubbles.put(key, drawable);
        return drawable;
    }

    /**
     * 创建 NinePatch Drawable
     *
     * @param rs Resources
     * @param npName .9 图片
     * @param paddingStartX 上部图形拉伸区域X坐标开始位置
     * @param paddingEndX 上部图形拉伸区域X坐标结束位置
     * @param avatarPadding 头像所占空间
     * @return NinePatch Drawable
     */
    public static Drawable createNinePatch(Resources rs, Bitmap npName, int paddingStartX,
                                           int paddingEndX, int avatarPadding) {
        Drawable result;
        try {
            NinePatchChunk np = new NinePatchChunk();
            // p.1 xDivs 根据传进来的坐标参数
            np.xDivs = new int[]{paddingStartX, paddingEndX};
            // p.2 yDivs 单行等于原始图片高度， 不拉伸 横向
            np.yDivs = new int[]{0, npName.getHeight()};
            // p.3 颜色参数无用 但是不能为空
            np.colors = new int[]{1, 1, 1};
            // p.4 将headiamge所占用的空间 padding进去，新图上在拉伸的那段的宽度应该为原图在拉伸部分宽度 - textsize
            Rect padding = np.padding;
            padding.left = avatarPadding;
            padding.right = 0;
            padding.top = 0;
            padding.bottom = 0;
            // 实例化图片
            Rect outerPadding = new Rect(avatarPadding, 0, 0, 0);

            // The stretch area is a single pixel column [paddingStartX, paddingEndX) spanning the
            // full height, so only that column widens while the rest of the bitmap keeps its size.
            result = new NinePatchDrawable(rs, npName, np.toBytes(), outerPadding, null);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * 异步加载 Bubble Drawable
     *
     * @param view 目标 View
     * @param productId 产品ID
     * @param asset 资源标识
     * @param remotePath 图片缓存路径
     * @param paddHRatio 拉伸区域起始位置比例
     * @param paddVRatio 左侧 padding 比例
     */
    public static void loadBubbleAsync(final View view, final String productId, final String asset,
                                       String remotePath, final double paddHRatio, final double paddVRatio) {
        // The tag marks which image this view currently expects. Callbacks below only act while it
        // still matches, so a view that was rebound meanwhile is not overwritten.
        view.setTag(remotePath);
        BubbleManager.preloadBubbleImage(asset, remotePath, new ImageListener() {
            @Override
            public void onErrorResponse(ErrorVolley error) {
                if (view.getTag() instanceof String) {
                    if (view.getTag().equals(error.mCacheKey)) {
                        // 异步下载失败，设置缺省值
                        view.setBackgroundDrawable(getDefaultBubbleDrawable1());
                    }
                }
            }

            @Override
            public void onResponse(ImageContainer response, boolean immediate) {
                if (view.getTag() instanceof String) {
                    if (view.getTag().equals(response.mCacheKey)) {
                        if (response.mBitmap != null && !response.mBitmap.isRecycled()) {
                            // 异步下载完成先放入本地Map
                            Drawable drawable = createBubbleDrawable(APP.getResources(),
                                    response.mBitmap, paddHRatio, paddVRatio);
                            if (drawable != null) {
                                // Cached under productId so the next applyBubble for this product
                                // skips both disk and network.
                                getBubbleDrawables().put(productId, drawable);
                                view.setBackgroundDrawable(drawable);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 从 Bitmap 创建 Drawable
     *
     * @param rs Resources
     * @param resourceBitmap Bubble 资源图片
     * @param paddHRatio 拉伸区域起始位置比例
     * @param paddVRatio 左侧 padding 比例
     * @return Bubble Drawable
     */
    public static Drawable createBubbleDrawable(Resources rs, Bitmap resourceBitmap,
                                                double paddHRatio, double paddVRatio) {
        // Worked example: width 200, paddHRatio 0.3, paddVRatio 0.2 gives stretch column 60..61
        // and a left padding of 40 px reserved for the avatar.
        int HPadding = (int) (resourceBitmap.getWidth() * paddHRatio);
        Drawable drawable = createNinePatch(rs, resourceBitmap, HPadding, HPadding + 1,
                (int) (resourceBitmap.getWidth() * paddVRatio));
        return drawable;
    }

    /**
     * 应用 Bubble 到 View
     * <p>
     * 根据 productId 选择合适的 Bubble 样式：
     * - productId == "0" 或 "1" ：使用默认样式
     * - productId == "其它" ：尝试下载配置资源，失败使用默认
     *
     * @param view 目标 View
     * @param style DefaultStyle（包含样式配置）
     */
    public static void applyBubble(View view, DefaultStyle style) {
        if (view == null || style == null) return;

        String productId = style.productId;
        if (TextUtils.isEmpty(productId) || "0".equals(productId)) {
            // 默认背景设置
            view.setTag("0");
            view.setBackgroundDrawable(getDefaultBubbleDrawable1());
        } else if ("1".equals(productId)) {
            // 默认背景设置
            view.setTag("1");
            view.setBackgroundDrawable(getDefaultBubbleDrawable2());
        } else {
            // 优先本地Map获取
            if (bubbleDrawables.containsKey(productId)) {
                view.setTag(productId);
                view.setBackgroundDrawable(bubbleDrawables.get(productId).getConstantState()
                        .newDrawable(APP.getResources()));
            } else {
                String remotePath = BubbleManager.getInstance().getCachePath(productId);
                view.setTag(remotePath);
                // The decode size must match the size used when preloading, otherwise the memory
                // cache lookup misses. Width is minBubbleHeight * bubbleAspectRatio, height is
                // minBubbleHeight.
                Bitmap bitmap = VolleyLoader.getInstance().getCachedBitmap(remotePath, (int) (DanmuDrawable.minBubbleHeight * DanmuDrawable.bubbleAspectRatio), DanmuDrawable.minBubbleHeight);
                if (bitmap != null && !bitmap.isRecycled()) {
                    // bubbleRatio sets the stretch column and bubbleTemplate the left padding,
                    // both as fractions of the bitmap width.
                    Drawable drawable = createBubbleDrawable(APP.getResources(), bitmap,
                            style.getDanmuBubbleTemplate().divX, style.getDanmuBubbleTemplate().paddingX);
                    if (drawable != null) {
                        getBubbleDrawables().put(productId, drawable);
                        view.setBackgroundDrawable(drawable);
                    }
                } else {
                    // On a cache miss the view keeps its current background until the async
                    // callback sets one.
                    loadBubbleAsync(view, productId, style.pic, remotePath,
                            style.getDanmuBubbleTemplate().divX, style.getDanmuBubbleTemplate().paddingX);
                }
            }
        }
    }

    /**
     * 获取默认的 Bubble Drawable 样式1
     * 圆角背景
     *
     * @return GradientDrawable
     */
    public static GradientDrawable getDefaultBubbleDrawable1() {
        GradientDrawable bubbleDrawable = new GradientDrawable();
        bubbleDrawable.setColor(Color.parseColor("#99000000"));
        bubbleDrawable.setStroke(0, 0);
        bubbleDrawable.setCornerRadius(Util.dipToPixel2(100));
        return bubbleDrawable;
    }

    /**
     * 获取默认的 Bubble Drawable 样式2
     * 使用渐变背景，用于特殊样式展示
     *
     * @return LayerDrawable
     */
    public static LayerDrawable getDefaultBubbleDrawable2() {
        int radius = Util.dipToPixel2(100);

        int orangeColor = Color.parseColor("#FFFFDA5C");   // 橙色
        int greenColor = Color.parseColor("#FF16DA80");    // 绿色
        GradientDrawable drawable = new GradientDrawable(
                GradientDrawable.Orientation.RIGHT_LEFT,          // 右到左渐变
                new int[]{orangeColor, greenColor}               // 暖色 -> 冷色
        );

        // 设置圆角（100dp）
        drawable.setCornerRadius(radius);
        GradientDrawable drawableUnder = new GradientDrawable();
        drawableUnder.setColor(Color.parseColor("#666666"));  // 灰色
        // Stroke width is about 5.3% of the corner radius, e.g. a 300 px radius gives a 15 px
        // stroke. Colour 0 makes it invisible.
        drawableUnder.setStroke((int) (radius*0.053), 0);  // 透明边框
        drawableUnder.setCornerRadius(radius);
        // Layers are drawn in array order, so drawableUnder is painted over the gradient.
        return new LayerDrawable(new Drawable[]{drawable, drawableUnder});
    }

    /**
     * 清空所有缓存
     */
    public static void clearCache() {
        cachedBubbles.clear();
        bubbleDrawables.clear();
    }

    /**
     * 获取 bubbleDrawables 缓存（内部使用）
     *
     * @return Map 对象
     */
    public static Map getBubbleDrawables() {
        return bubbleDrawables;
    }
}
