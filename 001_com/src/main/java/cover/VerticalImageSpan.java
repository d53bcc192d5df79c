/*
 * ImageSpan that centres its drawable on the text's vertical middle and adds horizontal margins.
 * getSize reports the drawable width plus both margins and, when given metrics, rewrites the
 * line's ascent and descent around the drawable's half-height. draw computes a centred top from
 * the cached font metrics, clamps it to the line top, and translates by leftMargin.
 */
package cover;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.annotation.DrawableRes;
import android.text.style.ImageSpan;

public class VerticalImageSpan extends ImageSpan {
    public int leftMargin;
    public int rightMargin;
    /**
     * Set by every getSize call that has metrics and a drawable; draw fills it only when still
     * null.
     */
    public Paint.FontMetricsInt cachedFontMetrics;
    public int extraOffset = 0;

    public VerticalImageSpan(Context context, Bitmap bitmap) {
        super(context, bitmap);
    }

    public VerticalImageSpan(Context context, Bitmap bitmap, int verticalAlignment) {
        super(context, bitmap, verticalAlignment);
    }

    public VerticalImageSpan(Drawable drawable) {
        super(drawable);
    }

    public VerticalImageSpan(Drawable drawable, int verticalAlignment) {
        super(drawable, verticalAlignment);
    }

    public VerticalImageSpan(Drawable drawable, String source) {
        super(drawable, source);
    }

    public VerticalImageSpan(Drawable drawable, String source, int verticalAlignment) {
        super(drawable, source, verticalAlignment);
    }

    public VerticalImageSpan(Context context, Uri uri) {
        super(context, uri);
    }

    public VerticalImageSpan(Context context, Uri uri, int verticalAlignment) {
        super(context, uri, verticalAlignment);
    }

    public VerticalImageSpan(Context context, @DrawableRes int resourceId) {
        super(context, resourceId);
    }

    public VerticalImageSpan(Context context, @DrawableRes int resourceId, int verticalAlignment) {
        super(context, resourceId, verticalAlignment);
    }

    /**
     * 设置左右边距（单位：像素）
     * @param leftMargin 左侧需要增加的空白
     * @param rightMargin 右侧需要增加的空白
     */
    public void setMargins(int leftMargin, int rightMargin) {
        // Both margins widen the width returned by getSize; only leftMargin shifts where draw
        // paints.
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
    }

    /**
     * 设置额外的纵向偏移量（绘制时未使用）
     * @param offset 偏移量
     */
    public void setExtraOffset(int offset) {
        this.extraOffset = offset;
    }

    @Override
    public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
        Drawable drawable = this.getDrawable();
        // Without a drawable there is nothing to centre, so the base ImageSpan draws.
        if (drawable == null) {
            super.draw(canvas, text, start, end, x, top, y, bottom, paint);
            return;
        }
        if (this.cachedFontMetrics == null) {
            Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();
            this.cachedFontMetrics = paintMetrics;
        }

        Paint.FontMetricsInt fontMetrics = this.cachedFontMetrics;
        int descent = fontMetrics.descent;
        // Example: ascent -40, descent 10 gives halfTextHeight 25; a drawable bottom of 30 gives
        // 15. With y 100, centeredY = 100 + 10 - 25 - 15 = 70, so the image spans 70..100 centred
        // at 85.
        int halfTextHeight = (descent - fontMetrics.ascent) / 2;
        // bounds.bottom stands in for the height, which holds when bounds.top is 0.
        int halfDrawableHeight = drawable.getBounds().bottom / 2;
        // 图片中心与文字中心对齐
        int centeredY = y + descent - halfTextHeight - halfDrawableHeight;
        // Clamped so a tall drawable never starts above the line's top.
        if (centeredY < top) {
            centeredY = top;
        }

        int drawY = centeredY;
        int alignment = mVerticalAlignment;
        // Value 1 is DynamicDrawableSpan.ALIGN_BASELINE; that mode lifts the image by the current
        // paint's descent.
        if (alignment == 1) {
            Paint.FontMetricsInt currentMetrics = paint.getFontMetricsInt();
            drawY -= currentMetrics.descent;
        }

        canvas.save();
        canvas.translate(x+leftMargin, drawY);
        drawable.draw(canvas);
        canvas.restore();
    }

    @Override
    public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
        Drawable drawable = this.getDrawable();
        Rect rect = null;
        if (drawable != null) {
            rect = drawable.getBounds();
        }

        if (fm != null) {
            if (rect != null) {
                Paint.FontMetricsInt paintMetrics = paint.getFontMetricsInt();
                this.cachedFontMetrics = paintMetrics;
                // Example: drawable height 30 and font bottom-top 48 give top = -15 - 12 = -27 and
                // bottom = 15 - 12 = 3. Integer division truncates each half.
                fm.top = -(rect.bottom - rect.top)/2 - (this.cachedFontMetrics.bottom - this.cachedFontMetrics.top)/4;
                fm.bottom = (rect.bottom - rect.top)/2 -  (this.cachedFontMetrics.bottom - this.cachedFontMetrics.top)/4;
                fm.ascent = fm.top;
                fm.descent = fm.bottom;
            }
        }
        // A missing drawable still reserves the two margins.
        return (rect == null ? 0 : rect.right) + leftMargin + rightMargin; //把左右间距也算上
    }
}
