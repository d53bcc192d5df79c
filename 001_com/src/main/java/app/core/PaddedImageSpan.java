package app.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.style.ImageSpan;

import androidx.annotation.DrawableRes;

/**
 * 带 Padding 的图片 Span
 *
 * <p>继承自 ImageSpan，支持设置左右内边距，并可记录最大尺寸。
 */
public class PaddedImageSpan extends ImageSpan
{
    /**
     * 左内边距
     */
    public int paddingLeft;

    /**
     * 右内边距
     */
    public int paddingRight;
    
    /**
     * 最大尺寸
     */
    public int maxSize = 0;

    /**
     * 缓存的字体度量信息
     */
    public Paint.FontMetricsInt cachedFontMetrics;

    // ==================== 构造函数委托 ====================

    /**
     * 从现有 Drawable 构造
     *
     * @param drawable Drawable 对象
     */
    public PaddedImageSpan(Drawable drawable)
    {
        super(drawable);
    }

    /**
     * 从现有 Drawable 构造并指定垂直对齐方式
     *
     * @param drawable 绘图资源
     * @param verticalAlignment 垂直对齐方式
     */
    public PaddedImageSpan(Drawable drawable, int verticalAlignment)
    {
        super(drawable, verticalAlignment);
    }

    /**
     * 从现有 Drawable 构造，带 source 字符串
     *
     * @param drawable Drawable 对象
     * @param source 图片来源字符串
     */
    public PaddedImageSpan(Drawable drawable, String source)
    {
        super(drawable, source);
    }

    /**
     * 从现有 Drawable 构造，指定垂直对齐方式和 source 字符串
     *
     * @param drawable Drawable 对象
     * @param source 图片来源字符串
     * @param verticalAlignment 垂直对齐方式
     */
    public PaddedImageSpan(Drawable drawable, String source, int verticalAlignment)
    {
        super(drawable, source, verticalAlignment);
    }

    /**
     * 从 Bitmap 构造
     *
     * @param b Bitmap 对象
     */
    public PaddedImageSpan(Context context, Bitmap b)
    {
        super(context, b);
    }

    /**
     * 从 Bitmap 构造并指定垂直对齐方式
     *
     * @param b Bitmap 对象
     * @param verticalAlignment 垂直对齐方式
     */
    public PaddedImageSpan(Context context, Bitmap b, int verticalAlignment)
    {
        super(context, b, verticalAlignment);
    }

    /**
     * 从 Uri 构造
     *
     * @param uri 图片 Uri
     */
    public PaddedImageSpan(Context context, Uri uri)
    {
        super(context, uri);
    }

    /**
     * 从 Uri 构造并指定垂直对齐方式
     *
     * @param uri 图片 Uri
     * @param verticalAlignment 垂直对齐方式
     */
    public PaddedImageSpan(Context context, Uri uri, int verticalAlignment)
    {
        super(context, uri, verticalAlignment);
    }

    /**
     * 从 Resource ID 构造
     *
     * @param resourceId 资源 Id
     */
    public PaddedImageSpan(Context context, @DrawableRes int resourceId)
    {
        super(context, resourceId);
    }

    /**
     * 从 Resource ID 构造并指定垂直对齐方式
     *
     * @param resourceId 资源 Id
     * @param verticalAlignment 垂直对齐方式
     */
    public PaddedImageSpan(Context context, @DrawableRes int resourceId, int verticalAlignment)
    {
        super(context, resourceId, verticalAlignment);
    }

    /**
     * 绘制图片
     *
     * @param canvas  画布
     * @param text    文本
     * @param start   开始位置
     * @param end     结束位置
     * @param x       x 坐标
     * @param top     顶部 y 坐标
     * @param y       y 坐标
     * @param bottom  底部 y 坐标
     * @param paint   画笔
     */
    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint)
    {
        Drawable d = getDrawable();
        if (d == null)
        {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }
        // Metrics cached by getSize are reused here even if this paint differs. Without an earlier
        // getSize, this paint's metrics are cached.
        if (cachedFontMetrics == null)
        {
            cachedFontMetrics = paint.getFontMetricsInt();
        }

        Paint.FontMetricsInt fmPaint = cachedFontMetrics;
        int descent = fmPaint.descent;
        // bounds.bottom is taken as the height, which matches the real height only when the bounds
        // start at 0.
        int drawableHeight = d.getBounds().bottom;
        // 相对文字垂直居中，且不高于行顶部
        int positionY = y + descent - (descent - fmPaint.ascent) / 2 - drawableHeight / 2;
        // Centers the image on the text's ascent-to-descent span and never starts it above the
        // line top. For example, y=100, ascent=-30, descent=10 and height 20 give 100+10-20-10 =
        // 80.
        int transY = positionY >= top ? positionY : top;

        // With baseline alignment the image is raised further by the current paint's descent.
        if (mVerticalAlignment == ALIGN_BASELINE)
        {
            transY -= paint.getFontMetricsInt().descent;
        }
        canvas.save();
        // paddingLeft shifts the image right, while paddingRight only widens the span through
        // getSize.
        canvas.translate(x + paddingLeft, transY);
        d.draw(canvas);
        canvas.restore();
    }

    /**
     * 获取尺寸
     *
     * @param paint   画笔
     * @param text    文本
     * @param start   开始位置
     * @param end     结束位置
     * @param fm      字体度量
     * @return 尺寸
     */
    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
    {
        Drawable d = getDrawable();
        Rect rect = d != null ? d.getBounds() : null;
        // Line metrics are rewritten only when both fm and the drawable bounds exist, centred on
        // the image. For example, image height 40 and font height 20 give ascent and top -25,
        // descent and bottom 15.
        if (fm != null && rect != null)
        {
            Paint.FontMetricsInt fmPaint = paint.getFontMetricsInt();
            // Stored so draw can position the image with the same metrics.
            cachedFontMetrics = fmPaint;
            int fontHeight = fmPaint.bottom - fmPaint.top;
            int drHeight = rect.bottom - rect.top;
            int centerY = drHeight / 2;
            int quarterFont = fontHeight / 4;
            int top = centerY + quarterFont;
            int bottom = centerY - quarterFont;
            fm.ascent = -top;
            fm.top = -top;
            fm.bottom = bottom;
            fm.descent = bottom;
        }
        // The span width is the image's right edge plus both paddings.
        return paddingLeft + paddingRight + (rect != null ? rect.right : 0);
    }

    /**
     * 设置左右 Padding
     *
     * @param left 左 padding
     * @param right 右 padding
     */
    public void setPadding(int left, int right)
    {
        paddingLeft = left;
        paddingRight = right;
    }

    /**
     * 设置最大尺寸
     *
     * @param maxSize 最大尺寸
     */
    public void setMaxSize(int maxSize)
    {
        this.maxSize = maxSize;
    }
}
