package com.torbedor.iReader.ui.extension.view;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import app.core.SyncMessage;

/**
 * Full-screen layer of the bookshelf that grows a book cover from its place on the shelf to the
 * whole screen when a book opens, and shrinks it back to the shelf when the reader closes.
 */
public class OpenBookView extends View {

    private static final int DURATION = 300;

    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final RectF startRect = new RectF();
    private final RectF drawRect = new RectF();
    private final Rect srcRect = new Rect();
    private Bitmap coverBitmap;
    private Point firstPoint;
    private ValueAnimator animator;

    public OpenBookView(Context context) {
        super(context);
    }

    public boolean isFirstPointSetted() {
        return firstPoint != null;
    }

    /** Where the cover goes back to when endAnim runs. */
    public void setFirstPoint(Point point) {
        firstPoint = point;
    }

    public void startAnim(Animator.AnimatorListener listener, Bitmap cover, int coverWidth, int coverHeight,
                          int x, int y, int coverStyle) {
        coverBitmap = cover;
        startRect.set(x, y, x + coverWidth, y + coverHeight);
        run(0f, 1f, listener);
    }

    public void startAnim(Animator.AnimatorListener listener, Bitmap cover, int coverWidth, int coverHeight,
                          float x, float y, String bookPath) {
        startAnim(listener, cover, coverWidth, coverHeight, (int) x, (int) y, 0);
    }

    /** Closes onto the cover of the book just read, when it names one. */
    public void endAnim(Animator.AnimatorListener listener, SyncMessage closedBook) {
        if (closedBook != null && !TextUtils.isEmpty(closedBook.coverPath)) {
            Bitmap cover = BitmapFactory.decodeFile(closedBook.coverPath);
            if (cover != null) {
                coverBitmap = cover;
            }
        }
        endAnim(listener);
    }

    /** Closes onto a cover of the given size; a null cover keeps the current one. */
    public void endAnim(Animator.AnimatorListener listener, Bitmap cover, int coverWidth, int coverHeight, String bookPath) {
        if (cover != null) {
            coverBitmap = cover;
        }
        startRect.right = startRect.left + coverWidth;
        startRect.bottom = startRect.top + coverHeight;
        endAnim(listener);
    }

    public void endAnim(Animator.AnimatorListener listener) {
        if (firstPoint != null) {
            startRect.offsetTo(firstPoint.x, firstPoint.y);
        }
        run(1f, 0f, listener);
    }

    private void run(float from, float to, Animator.AnimatorListener listener) {
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(from, to);
        animator.setDuration(DURATION);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float f = (Float) animation.getAnimatedValue();
                drawRect.set(startRect.left * (1 - f), startRect.top * (1 - f),
                        startRect.right + (getWidth() - startRect.right) * f,
                        startRect.bottom + (getHeight() - startRect.bottom) * f);
                invalidate();
            }
        });
        if (listener != null) {
            animator.addListener(listener);
        }
        animator.start();
    }

    /** Drops the cover and the recorded point. */
    public void clearCache() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        coverBitmap = null;
        firstPoint = null;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (coverBitmap == null || coverBitmap.isRecycled() || drawRect.isEmpty()) {
            return;
        }
        srcRect.set(0, 0, coverBitmap.getWidth(), coverBitmap.getHeight());
        canvas.drawBitmap(coverBitmap, srcRect, drawRect, paint);
    }
}
