/*
 * Draws one cover bitmap stretched into the padded content area, or a default bitmap when no
 * usable cover is set. setImageBitmapInternal can fade the cover in over the default. It animates
 * the shared paint's alpha from 0 to 255 in 300 ms and redraws on each step. reset and clearImage
 * cancel any running fade and restore full alpha, so a later cover never stays partly transparent.
 */
package com.torbedor.iReader.batch.ui.view;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

/**
 * 
 * @Description :   封面加载控件
 *
 */
public class CoverView extends View {
    private Bitmap defaultCover;
    private Bitmap cover;
    /**
     * The alpha of this paint applies only to the cover; onDraw draws the default with a null
     * paint, so the default is always fully opaque.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Rect dstRect = new Rect();
    /**
     * Keeps the most recent fade so the next reset or set call can cancel it before it writes
     * alpha again.
     */
    private ValueAnimator fadeAnimator;

    public CoverView(Context context) {
        super(context);
    }

    public CoverView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public CoverView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null default is accepted; onDraw then draws nothing until a cover is set.
     */
    public void setImageDefault(Bitmap defaultBitmap) {
        defaultCover = defaultBitmap;
        invalidate();
    }

    public void setImageDefault(BitmapDrawable defaultDrawable) {
        setImageDefault(defaultDrawable == null ? null : defaultDrawable.getBitmap());
    }

    /** Drops the loaded cover, so the default one shows. */
    public void reset() {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        cover = null;
        // A fade cancelled partway can leave alpha at, say, 128, which would draw the next cover
        // half-transparent.
        paint.setAlpha(255);
        invalidate();
    }

    public void showDefaultCover() {
        reset();
    }

    public void setImageBitmapInternal(Bitmap defaultBitmap, boolean needAnim) {
        if (fadeAnimator != null) {
            fadeAnimator.cancel();
        }
        cover = defaultBitmap;
        // Without an animation (needAnim false or a null bitmap), no animator is created and the
        // cover is drawn at full opacity.
        paint.setAlpha(255);
        if (needAnim && cover != null) {
            fadeAnimator = ValueAnimator.ofInt(0, 255);
            fadeAnimator.setDuration(300);
            fadeAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // The cast to Integer matches the ofInt animator created above.
                    paint.setAlpha((Integer) animation.getAnimatedValue());
                    invalidate();
                }
            });
            fadeAnimator.start();
        }
        invalidate();
    }

    public void setImageBitmap(Bitmap bitmap) {
        setImageBitmapInternal(bitmap, false);
    }

    public void clearImage(){
        reset();
        // After reset drops the cover, clearing the default leaves onDraw with nothing to draw.
        defaultCover = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The rectangle is rebuilt on every draw so size and padding changes apply; the whole
        // bitmap is scaled to fill it, with no aspect-ratio fit.
        dstRect.set(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom());
        Bitmap shown = cover != null && !cover.isRecycled() ? cover : defaultCover;
        if (shown == null || shown.isRecycled()) {
            return;
        }
        // While a fade runs (alpha below 255), the default is drawn underneath so the cover blends
        // over it rather than the background. For example, at alpha 64 the cover shows at about a
        // quarter strength over the default.
        if (shown == cover && defaultCover != null && !defaultCover.isRecycled() && paint.getAlpha() < 255) {
            canvas.drawBitmap(defaultCover, null, dstRect, null);
        }
        canvas.drawBitmap(shown, null, dstRect, shown == cover ? paint : null);
    }
}
