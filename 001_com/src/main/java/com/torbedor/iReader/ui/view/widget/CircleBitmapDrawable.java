/*
 * Draws up to two bitmaps as circles of one shared radius and centre, a background underneath and
 * a cover on top, each scaled to fill the circle with a centre crop. Setting either bitmap
 * rebuilds its BitmapShader, resets the bounds to this drawable's own width and height, recomputes
 * the radius, refits both shaders through updateMatrices and invalidates. setImage can start a
 * one-second linear ValueAnimator whose fraction, kept in progress, fades the cover in while draw
 * fades the background out by the same amount. The size comes from the cover if set, else the
 * background, capped at defaultSize in each dimension.
 */
package com.torbedor.iReader.ui.view.widget;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.view.animation.LinearInterpolator;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.Util;

public class CircleBitmapDrawable extends Drawable {
    /**
     * Cap in pixels, 30dp for the app context's density; getWidth and getHeight clamp to it and
     * return it when no bitmap is set.
     */
    public static final int defaultSize = Util.dipToPixel(APP.getAppContext(), 30);

    
    /**
     * 封面图片
     */
    public Bitmap imageBitmap;
    /*
     * 背景图片
     * */
    private Bitmap bgBitmap;
    /**
     * 封面画笔
     */
    public Paint imagePaint;

    /**
     * 背景画笔
     */
    public Paint bgPaint;

    /**
     * Shared by both circles; set to half the smaller of width and height, with integer halving,
     * so a 30x25 size gives 12.
     */
    private float radius;

    /**
     * Fade fraction from 0 to 1, written by the animator's update listener; draw reads it only
     * while animating is true.
     */
    private float progress = 0f;

    /**
     * Rectangle the shader matrices fit the bitmaps into, reset to (0, 0, getWidth(), getHeight())
     * whenever a shader is rebuilt.
     */
    public RectF bounds;
    private Shader imageShader;
    private Shader bgShader;

    private Matrix imageMatrix;
    private Matrix bgMatrix;

    public CircleBitmapDrawable() {
        this(null);
    }

    /**
     * Set by the animator's start callback and cleared on end or cancel; setImage checks it so an
     * animated call during a running fade does not restart it.
     */
    private boolean animating = false;

    /**
     * initPaints must run first, since updateImageShader uses the paints, bounds and matrices it
     * creates; a null bitmap leaves no shader.
     */
    public CircleBitmapDrawable(Bitmap imageBitmap) {
        this.imageBitmap = imageBitmap;
        initPaints();
        updateImageShader();
    }

    /**
     * Returns early on a null cover, keeping any old shader on imagePaint. Otherwise getWidth and
     * getHeight already read the new bitmap, and updateMatrices also refits the background shader
     * to the new bounds.
     */
    private void updateImageShader() {
        if (imageBitmap == null)
            return;
        setBounds(0, 0, getWidth(), getHeight());
        imageShader = new BitmapShader(imageBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        imagePaint.setShader(imageShader);
        bounds.set(0, 0, getWidth(), getHeight());
        radius = Math.min(getHeight() / 2, getWidth() / 2);
        updateMatrices();
        invalidateSelf();
    }

    /**
     * Same steps for the background. Since getWidth and getHeight prefer the cover, a background
     * set while a cover exists is fitted to the cover's size, not its own.
     */
    private void updateBgShader() {
        if (bgBitmap == null)
            return;
        setBounds(0, 0, getWidth(), getHeight());
        bgShader = new BitmapShader(bgBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        bgPaint.setShader(bgShader);
        bounds.set(0, 0, getWidth(), getHeight());
        radius = Math.min(getWidth() / 2, getHeight() / 2);

        updateMatrices();
        invalidateSelf();
    }

    private void initPaints() {
        imagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bounds = new RectF();
        imageMatrix = new Matrix();
        bgMatrix = new Matrix();
    }

    /**
     * Centre crop for each bitmap: aspect ratios are compared by cross-multiplying, the bitmap is
     * scaled to cover the bounds and the overflow is centred. Example: a 60x30 bitmap in 30x30
     * bounds gives 60*30 > 30*30, so scale = 30/30 = 1 and translateX = (30 - 60) * 0.5 = -15.
     */
    private void updateMatrices() {
        imageMatrix.set(null);
        bgMatrix.set(null);
        imageMatrix.reset();
        bgMatrix.reset();
        float translateX = 0;
        float translateY = 0;
        float scale = 0;
        if (imageBitmap != null) {

            if (imageBitmap.getWidth() * bounds.height() > bounds.width() * imageBitmap.getHeight()) {
                scale = bounds.height() / imageBitmap.getHeight();
                translateX = (bounds.width() - imageBitmap.getWidth() * scale) * 0.5f;
            } else {
                scale = bounds.width() / imageBitmap.getWidth();
                translateY = (bounds.height() - imageBitmap.getHeight() * scale) * 0.5f;
            }
            if (imageShader != null) {
                imageMatrix.setScale(scale, scale);
                // Offsets are applied after the scale and cast to int after adding 0.5; the cast
                // truncates toward zero, so -15 becomes -14.
                imageMatrix.postTranslate((int) (translateX + 0.5f), (int) (translateY + 0.5f));
                imageShader.setLocalMatrix(imageMatrix);
            }
        }

        if (bgBitmap != null) {
            // Offsets are reset because values left from the cover computation would otherwise
            // carry over; scale is overwritten in both branches.
            translateX = 0;
            translateY = 0;
            if (bgBitmap.getWidth() * bounds.height() > bounds.width() * bgBitmap.getHeight()) {
                scale = bounds.height() / bgBitmap.getHeight();
                translateX = (bounds.width() - bgBitmap.getWidth() * scale) * 0.5f;
            } else {
                scale = bounds.width() / bgBitmap.getWidth();
                translateY = (bounds.height() - bgBitmap.getHeight() * scale) * 0.5f;
            }

            if (bgShader != null) {
                bgMatrix.setScale(scale, scale);
                bgMatrix.postTranslate((int) (translateX + 0.5f), (int) (translateY + 0.5f));
                bgShader.setLocalMatrix(bgMatrix);
            }
        }

    }

    /**
     * 设置封面图片
     *
     * @param bitmap
     * @param hasAnim
     */
    public void setImage(Bitmap bitmap, boolean hasAnim) {
        // The shader is rebuilt before the fade decision. With hasAnim true and no fade running, a
        // fresh fade starts; otherwise progress becomes 1, which the next update of a
        // still-running fade overwrites.
        this.imageBitmap = bitmap;
        updateImageShader();
        if (hasAnim && !animating) {
            startAnimation();
        } else {
            progress = 1f;
        }
    }


    /**
     * 设置背景图片
     *
     * @param bitmap
     */
    public void setBgBitmap(Bitmap bitmap) {
        this.bgBitmap = bitmap;
        updateBgShader();
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Background is drawn first so the cover lies on top. During a fade the background alpha
        // is 255*(1-progress) and the cover 255*progress, so at 0.25 they are 191 and 63; outside
        // a fade both are 255.
        if (bgBitmap != null) {
            if (imageBitmap != null && animating) {
                bgPaint.setAlpha((int) (255 * (1 - progress)));
            } else {
                bgPaint.setAlpha(255);
            }
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, bgPaint);
        }
        if (imageBitmap != null) {
            if (animating) {
                imagePaint.setAlpha((int) (255 * progress));
            } else {
                imagePaint.setAlpha(255);
            }
            canvas.drawCircle(getWidth() / 2, getHeight() / 2, radius, imagePaint);
        }
    }

    private ValueAnimator animator;

    /**
     * 停止动画
     */
    public void cancelAnimation() {
        // Cancelling a running animator fires onAnimationCancel, which clears animating, before
        // the reference is dropped; progress returns to 0.
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        progress = 0f;
    }

    /**
     * 开始动画
     */
    public void startAnimation() {
        // The previous animator is cancelled first so only one update listener writes progress;
        // each update invalidates so draw picks up the new fraction.
        cancelAnimation();
        animator = ValueAnimator.ofFloat(0, 1f);
        animator.setDuration(1000);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = animation.getAnimatedFraction();
                CircleBitmapDrawable.this.invalidateSelf();
            }
        });
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.setInterpolator(new LinearInterpolator());

        if (!animator.isRunning()) {
            animator.start();
        }
    }

    /**
     * Prefers the cover's height, then the background's, then defaultSize, and caps the result at
     * defaultSize; a 200 px cover with a 90 px defaultSize yields 90.
     */
    public int getHeight() {
        int value = 0;
        if (imageBitmap != null) {
            value = imageBitmap.getHeight();
        } else if (bgBitmap != null){
            value = bgBitmap.getHeight();
        } else {
            value = defaultSize;
        }
        return Math.min(value, defaultSize);
    }

    /**
     * Same preference order and cap as getHeight, applied to width.
     */
    public int getWidth() {
        int value = 0;
        if (imageBitmap != null) {
            value = imageBitmap.getWidth();
        } else if(bgBitmap != null){
            value = bgBitmap.getWidth();
        } else {
            value = defaultSize;
        }
        return Math.min(value, defaultSize);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }

    /**
     * 设置封面图片
     *
     * @param image
     */
    public void setImageBitmap(Bitmap image) {
        this.setImage(image, false);
    }

    @Override
    public void setAlpha(@IntRange(from = 0, to = 255) int alpha) {
        imagePaint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setBounds(int left, int top, int right, int bottom) {
        super.setBounds(left, top, right, bottom);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter colorFilter) {
        imagePaint.setColorFilter(colorFilter);
        invalidateSelf();
    }
}
