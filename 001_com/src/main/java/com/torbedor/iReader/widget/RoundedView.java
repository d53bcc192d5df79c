/*
 * Draws a book cover with rounded corners, with its height derived from its width by a ratio.
 * Until a usable cover bitmap is set, the view draws a translucent rounded backdrop with a centred
 * default logo. Once a cover is present, it is drawn on top with an alpha tied to the inherited
 * animation progress, fading it in. clipRect, bounds and cornerRadius are public so subclasses can
 * draw over the same rounded area. onSizeChanged keeps them matched to the view size.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;

import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.roundedimageview.RoundedDrawable;
import com.torbedor.read.edu.R;

import app.core.BaseAnimation;

public class RoundedView extends CustomAnimationView {
    private RoundedDrawable coverDrawable2;
    /**
     * Resized in onSizeChanged; the cover drawable is bounded to it and subclasses read it after
     * calling super.onSizeChanged.
     */
    public Rect clipRect;
    public RectF bounds;
    private Paint fillPaint;
    public int cornerRadius;
    /**
     * Height is width divided by this ratio, e.g. 300px wide gives height 173.
     */
    private float hwRatio = 1.730337F;

    private RoundedDrawable defaultDrawable;
    private Paint overlayPaint;

    public RoundedView(Context context) {
        super(context);
        initView(context);
    }

    public RoundedView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);

    }

    public RoundedView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }


    private void initView(Context context) {
        cornerRadius = Util.dipToPixel2(context, 4);
        coverDrawable2 = new RoundedDrawable();
        coverDrawable2.setCornerRadius(cornerRadius);
        defaultDrawable = new RoundedDrawable();
        defaultDrawable.setCornerRadius(cornerRadius);
        bounds = new RectF();
        clipRect = new Rect();
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        overlayPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        overlayPaint.setColor(Util.getAlphaColor(0.1f, 0xFF222222));
        overlayPaint.setStyle(Paint.Style.FILL);
        // The default logo is loaded once at construction; setDafaultBitmap can replace it later.
        defaultDrawable.setBitmap(VolleyLoader.getInstance().get(getContext(), R.drawable.logo));
    }

    /**
     * Uses postInvalidateOnAnimation on API 16 and later, and plain invalidate on older versions.
     */
    private void postInvalidateCompat() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation();
        } else {
            invalidate();
        }
    }

    @Override
    public boolean shouldAnimate() {
        // True while there is no usable cover (no bitmap, or a recycled one), which is the phase
        // where the placeholder is shown.
        return coverDrawable2 == null || coverDrawable2.getSourceBitmap() == null || coverDrawable2.getSourceBitmap().isRecycled();
    }

    /**
     * Returns true only when the bitmap reference differs from the current one. Unlike
     * clearCoverBitmap, it does not call invalidate itself.
     */
    public boolean setCoverBitmap(Bitmap coverBitmap) {
        cancelAnimation();
        boolean isNewBitmap = coverDrawable2.getSourceBitmap() != coverBitmap;
        coverDrawable2.setBitmap(coverBitmap);
        return isNewBitmap;
    }

    public void clearCoverBitmap() {
        cancelAnimation();
        coverDrawable2.setBitmap(null);
        invalidate();
    }

    public Bitmap getCoverBitmap() {
        return coverDrawable2.getSourceBitmap();
    }

    @Override
    public void onDraw(Canvas canvas) {
        // With a cover present and no running animation, progress is forced to 1 so the
        // placeholder below is skipped.
        if (!shouldAnimate()) {
            BaseAnimation currentAnimation = animation;
            if (currentAnimation == null || currentAnimation.hasEnded()) {
                this.animationProgress = 1.0f;
            }
        }
        // During a fade the placeholder is still drawn first, and the partly transparent cover is
        // laid over it.
        if (animationProgress < 1.0f) {

            canvas.drawRoundRect(bounds, cornerRadius, cornerRadius, overlayPaint);
            if (defaultDrawable.getSourceBitmap() != null) {
                // Centres the logo at its own pixel size; e.g. a 300x173 view and a 100x60 logo
                // give bounds (100, 56, 200, 116).
                defaultDrawable.setBounds((getWidth() - defaultDrawable.getSourceBitmap().getWidth()) / 2, (getHeight() - defaultDrawable.getSourceBitmap().getHeight()) / 2, (getWidth() + defaultDrawable.getSourceBitmap().getWidth()) / 2, (getHeight() + defaultDrawable.getSourceBitmap().getHeight()) / 2);
                defaultDrawable.draw(canvas);
            }
        }
        if (!shouldAnimate()) {
            if (animation != null) {
                animation.animate(this);
            }
            if (animation != null && animation.hasStarted() && !animation.hasEnded()) {
                // Alpha follows the progress, e.g. 0.5 gives 127.
                coverDrawable2.setAlpha((int) (animationProgress * 255));
            } else {
                // Full opacity whenever no animation is in progress.
                coverDrawable2.setAlpha(255);
            }
            coverDrawable2.setBounds(clipRect);
            coverDrawable2.draw(canvas);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height spec is ignored; height always comes from width and hwRatio.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = (int) (width / hwRatio);
        setMeasuredDimension(width, height);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        clipRect.set(0, 0, getWidth(), getHeight());
        bounds.set(0, 0, getWidth(), getHeight());
    }

    /**
     * Keeps the field and both drawables in step, since subclasses draw with the field.
     */
    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
        coverDrawable2.setCornerRadius(cornerRadius);
        defaultDrawable.setCornerRadius(this.cornerRadius);
    }

    public void setDafaultBitmap(Bitmap bitmap) {
        defaultDrawable.setBitmap(bitmap);
    }

    /**
     * Takes effect on the next measure pass; this call does not request one.
     */
    public void setHWRatio(float ratio) {
        hwRatio = ratio;
    }

    @Override
    public void setPressed(boolean pressed) {
        super.setPressed(pressed);
        if (pressed) {
            if (defaultDrawable != null) {
                // SRC_ATOP tints only the drawable's opaque pixels, so the rounded corners stay
                // transparent.
                defaultDrawable.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.item_book_pressed_color), PorterDuff.Mode.SRC_ATOP));
            }
            coverDrawable2.setColorFilter(new PorterDuffColorFilter(getResources().getColor(R.color.item_book_pressed_color), PorterDuff.Mode.SRC_ATOP));
        } else {
            if (defaultDrawable != null) {
                defaultDrawable.setColorFilter(null);
            }
            coverDrawable2.setColorFilter(null);
        }
        postInvalidateCompat();
    }
}
