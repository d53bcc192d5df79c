/*
 * Shows one cartoon page bitmap that the user can pan, pinch-zoom, fling and double-tap-zoom, and
 * draws a danmu layer on top of it. Touch input arrives in onTouchEvent and, for double taps, in
 * onDoubleClick. Both only change the pan and scale held by the inner ZoomScroller. The change is
 * either applied at once (duration 0) or animated over time and advanced in computeScroll. On each
 * draw, updateScaledRects turns that state into scaledRect, and onDraw crops the visible part of
 * the bitmap from it. When gestures are disabled, the plain ImageView draws the image instead, and
 * the danmu canvas is scaled from list size to view size.
 */
package com.torbedor.iReader.cartoon.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

import androidx.annotation.Px;

import app.core.DoubleClickDetector;
import app.core.OnPositionChangedListener;

import com.torbedor.iReader.cartoon.CartoonHelper;
import com.torbedor.iReader.cartoon.danmu.Util.DanmuUtil;
import com.torbedor.iReader.cartoon.danmu.controller.DanmuViewController;
import com.torbedor.read.edu.R;

/**
 * Implements OnPositionChangedListener so that the DoubleClickDetector built in initTouch can
 * report double taps to onDoubleClick.
 */
public class ZoomImageView extends ImageView implements OnPositionChangedListener {
    /**
     * A multiple of the fit-width scale, not an absolute scale. startFling multiplies it by
     * viewWidth / imageWidth, so with a 1080 px view and a 720 px bitmap the limit is 3.0 * 1.5 =
     * 4.5.
     */
    private float maxScale = 3.0f;

    /**
     * Multiplier over the fit-width scale for double-tap zoom. animateZoom also uses it as a
     * selector value to pick the zoom-in branch.
     */
    private static final float DOUBLE_TAP_SCALE = 1.5f;

    private static final int STATE_IDLE = 0;
    /**
     * Holds one of the STATE_ constants: PRESSED on down, DRAGGING once movement leaves the slop
     * box or a second finger lifts, ZOOMING while two fingers are down, and IDLE after up or
     * cancel.
     */
    private int touchMode = 0;
    private int touchSlop;
    private static final int STATE_PRESSED = 1;
    private static final int STATE_RESERVED = 2;
    private static final int STATE_DRAGGING = 3;
    private static final int STATE_ZOOMING = 4;
    /**
     * Anchor point for scaling, in view coordinates. A two-finger press sets it to the midpoint of
     * the two fingers, and a double tap sets it to the tap point. startFling and animateZoom scale
     * around it.
     */
    private int pinchCenterX;
    private int pinchCenterY;
    private int lastX;
    private int lastY;
    /**
     * Finger distance and scale captured when the second finger goes down. Each pinch move
     * computes the target scale from them, so the zoom does not pile up rounding from one move
     * event to the next.
     */
    private float pinchStartSpan;
    private float pinchStartScale;
    private VelocityTracker velocityTracker;
    /**
     * Width of the grandparent view, with a height that keeps this view's aspect ratio. Both stay
     * 0 until onLayout finds a grandparent, and drawDanmu skips layout and canvas scaling while
     * they are 0.
     */
    private int listWidth;
    private int listHeight;
    private int viewWidth;
    private int viewHeight;
    /**
     * Pixel size of the last non-null bitmap. setImageBitmap(null) leaves these values unchanged.
     */
    private int imageWidth;
    private int imageHeight;
    private Bitmap bitmap;
    private Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    /**
     * dstRect is the on-screen area the bitmap is drawn into. srcRect is the matching area of the
     * bitmap in bitmap pixels. scaledRect is where the whole scaled bitmap would sit in view
     * coordinates, even where it lies off-screen.
     */
    private Rect dstRect = new Rect();
    private Rect srcRect = new Rect();
    /**
     * Float copy of scaledRect without integer rounding. It is public and rebuilt in place by
     * updateScaledRects.
     */
    public RectF scaledRectF = new RectF();
    private Rect scaledRect = new Rect();
    /**
     * Together these turn a fling velocity into a distance of 0.2 * 0.8 = 0.16 of the speed, so
     * 2000 px/s moves the image 320 px.
     */
    private float flingVelocityScale = 0.2f;
    private float flingDistanceScale = 0.8f;
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator overshootInterpolator = new OvershootInterpolator();
    private ZoomScroller zoomAnimator = new ZoomScroller(decelerateInterpolator);
    private boolean gestureEnabled = true;
    private DanmuViewController danmuController;
    private boolean danmuSuspended;
    private boolean danmuEnabled = true;
    private boolean danmuDirty;
    /**
     * Height of the strip redrawn by invalidateDanmuRect when the view spans the list: one margin
     * plus six rows of avatar and padding.
     */
    private int danmuRectHeight = DanmuUtil.MARGIN_PX
            + (DanmuUtil.AVATAR_SIZE_PX + DanmuUtil.PADDING_PX) * 6;
    /**
     * When true, dragging skips the edge clamping and centring in onTouchEvent and moves the image
     * by the raw finger delta.
     */
    private boolean freePan;
    private int danmuVisibility = View.VISIBLE;

    public ZoomImageView(Context context) {
        super(context);
        initTouch();
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouch();
    }

    public ZoomImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initTouch();
    }

    private DoubleClickDetector doubleClickDetector;

    /**
     * Builds scaledRect and scaledRectF from the scroller state. The bitmap size is scaled, the
     * result is centred in the view, and then it is shifted by the pan. Pan is therefore an offset
     * from the centred position. Example: a 720x1000 image at scale 1.5 becomes 1080x1500.
     * Centring in a 1080x1920 view puts its top at 210, and a pan of -100 moves the top to 110.
     */
    private void updateScaledRects() {
        scaledRect.set( 0, 0, imageWidth, imageHeight);
        scaleRect(scaledRect, zoomAnimator.getScale());
        scaledRect.offset(viewWidth / 2 - scaledRect.centerX(), viewHeight / 2 - scaledRect.centerY());
        scaledRect.offset(zoomAnimator.getPanX(), zoomAnimator.getPanY());

        // Same steps in floats, so scaledRectF keeps the fractional edges that scaledRect rounds
        // away.
        scaledRectF.set(0, 0, imageWidth, imageHeight);
        scaleRectF(scaledRectF, zoomAnimator.getScale());
        scaledRectF.offset(viewWidth / 2 - scaledRectF.centerX(), viewHeight / 2 - scaledRectF.centerY());
        scaledRectF.offset(zoomAnimator.getPanX(), zoomAnimator.getPanY());
    }

    /**
     * Returns true when this view should keep the drag and pan the image. It returns false when
     * the image cannot move further in the drag direction, and the caller then hands the gesture
     * to the parent. Must run after scaledRect is current.
     */
    private boolean shouldPassToParent(int dx, int dy) {
        // If the whole image is visible, there is nothing to pan, so the view always yields.
        if (scaledRect.left >= 0 && scaledRect.right <= getWidth() && scaledRect.top >= 0 && scaledRect.bottom <= getHeight()) {
            return false;
        }
        // Counts as horizontal when |dx| is at least half of |dy|. For example, dx 10 and dy 15
        // gives 20 >= 15, so it is horizontal. A drag toward an edge that is already visible
        // yields.
        if (Math.abs(dx) * 2 >= Math.abs(dy)) {
            if (dx > 0 && scaledRect.left >= 0) {
                return false;
            }
            if (dx < 0 && scaledRect.right <= viewWidth) {
                return false;
            }
        } else {
            // Vertical drags yield only when the vertical edge in the drag direction is visible
            // and the horizontal edge in the dx direction is visible too. With dx 0, neither
            // horizontal check holds, so the view keeps the drag.
            if (dy > 0) {
                if (scaledRect.top >= 0 && ((dx > 0 && scaledRect.left >= 0) || (dx < 0 && scaledRect.right <= viewWidth))) {
                    return false;
                }
            } else {
                if (scaledRect.bottom <= getHeight() && ((dx > 0 && scaledRect.left >= 0) || (dx < 0 && scaledRect.right <= viewWidth))) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Draws the danmu layer after the page on every draw. It binds and lays out the controller,
     * syncs pause or resume with the suspended and enabled flags, and then draws under a saved
     * canvas state so the scale does not leak into later drawing.
     */
    private void drawDanmu(Canvas canvas) {
        if (danmuController == null || bitmap == null) {
            return;
        }
        danmuController.bindView(this);
        if (listWidth != 0 && listHeight != 0) {
            // Inside a CartoonListView, the layer covers the list area from the origin and is laid
            // out again only when its width or top has changed. Elsewhere it follows the scaled
            // image bounds on each draw.
            if (getParent() != null && getParent().getParent() instanceof CartoonListView) {
                if (danmuController.getWidth() != listWidth || danmuController.getTop() != 0) {
                    danmuController.layout(0, 0, listWidth, listHeight);
                }
                danmuDirty = false;
            } else {
                danmuController.layout(scaledRect.left, scaledRect.top, scaledRect.right, scaledRect.bottom);
            }
        }
        // A stopped controller is hidden. Drawing goes on only if it reports ready, so a stopped
        // controller that is not ready draws nothing.
        if (danmuController.isStopped()) {
            danmuController.hide();
            if (!danmuController.isReady()) {
                return;
            }
        }
        // Suspended or disabled pauses playback. Resume needs both a paused state and a visible
        // controller, so a hidden layer stays paused.
        if (danmuSuspended || !danmuEnabled) {
            if (danmuController.isPlaying()) {
                danmuController.pause();
            }
        } else {
            if (danmuController.isPaused() && danmuController.getVisibility() == View.VISIBLE) {
                danmuController.resume();
            }
        }
        canvas.save();
        // In non-gesture mode the layer was laid out at list size, so the canvas is shrunk to the
        // view size. For example, a 540 px view in a 1080 px list gives 0.5. In gesture mode the
        // layer instead gets the zoom relative to fit width, for example 1.5 when zoomed to 1.5x.
        if (imageWidth > 0 && (!gestureEnabled)) {
            if (listWidth != 0 && listHeight != 0) {
                float scaleX = 1f * viewWidth / listWidth;
                float scaleY = 1f * viewHeight / listHeight;
                canvas.scale(scaleX, scaleY, 0, 0);
            }
        } else {
            float scale = zoomAnimator.getScale() / zoomAnimator.getOriginScale();
            danmuController.setScale(scale);
        }
        danmuController.draw(canvas);
        canvas.restore();
    }

    /**
     * Called from every constructor. It builds the double-tap detector from the system slop and
     * timeout values and registers this view as its listener.
     */
    private void initTouch() {

        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();

        doubleClickDetector = new DoubleClickDetector(touchSlop, ViewConfiguration.getDoubleTapTimeout(),
                ViewConfiguration.get(getContext()).getScaledDoubleTapSlop());
        doubleClickDetector.setDoubleClickListener(this);
    }

    /**
     * Runs when a finger lifts. It is skipped while an animation is still running. Below fit
     * width, it animates back to fit width and centres the image. Above the maximum, it shrinks to
     * the maximum around the pinch centre. Otherwise it flings by the velocity, clamped to the
     * image edges.
     */
    private void startFling(float velocityX, float velocityY) {
        if (!zoomAnimator.isFinished() || bitmap == null) {
            return;
        }
        updateScaledRects();
        zoomAnimator.setInterpolator(decelerateInterpolator);
        float originScale = (float) viewWidth / imageWidth;
        // Local absolute limit that hides the field, which holds only a multiple.
        float maxScale = this.maxScale * originScale;
        int dx, dy;
        float ds;
        float scale = zoomAnimator.getScale();
        int duration = 400;
        if (scale < originScale) {
            ds = originScale - scale;
            dx = viewWidth / 2 - scaledRect.centerX();
            dy = viewHeight / 2 - scaledRect.centerY();
        } else if (scale > maxScale) {
            ds = maxScale - scale;
            // Scaling by maxScale / scale pulls the image centre toward the pinch point by this
            // fraction. For example, scale 6 and max 4.5 give 0.25, so a centre 200 px right of
            // the pinch point moves 50 px left and the pinch point stays put.
            float deltaScale = 1 - maxScale / scale;
            dx = (int) ((pinchCenterX - scaledRect.centerX()) * deltaScale);
            dy = (int) ((pinchCenterY - scaledRect.centerY()) * deltaScale);
        } else {
            ds = 0;
            // The velocity is cut to an int before it is scaled, so speeds below 1 px/s give no
            // movement.
            dx = (int) ((int) velocityX * flingVelocityScale * flingDistanceScale);
            dy = (int) ((int) velocityY * flingVelocityScale * flingDistanceScale);
            // Duration grows with distance along atan and levels off below 700 ms. For example, dx
            // 1000 gives atan(1) * 1400 / π = 350 ms. The floor is 200 ms.
            int flingDuration = (int) ((float) Math.atan(Math.abs(dx * 0.001)) * 1400 / 3.1415925f);
            if (flingDuration < 200) {
                flingDuration = 200;
            }
            // Horizontal rules, checked in order. If the left edge is already inside the view, it
            // snaps back. If the fling would pull the left edge in, it stops there with an
            // overshoot. The same two rules apply to the right edge. Each of these forces 400 ms.
            if (scaledRect.left > 0) {
                dx = -scaledRect.left;
                flingDuration = 400;
            } else if (scaledRect.left <= 0 && scaledRect.left + dx > 0) {
                dx = -scaledRect.left;
                zoomAnimator.setInterpolator(overshootInterpolator);
                flingDuration = 400;
            } else if (scaledRect.right >= viewWidth && scaledRect.right + dx < viewWidth) {
                dx = viewWidth - scaledRect.right;
                zoomAnimator.setInterpolator(overshootInterpolator);
                flingDuration = 400;
            } else if (scaledRect.right < viewWidth) {
                dx = viewWidth - scaledRect.right;
                flingDuration = 400;
            }
            // The fling duration is only used when no vertical correction is needed
            if (scaledRect.height() < viewHeight) {
                // Shorter than the view means the image is centred vertically. For example, height
                // 1200 in a 1920 view with top 100 gives 960 - 600 - 100 = 260, so the top ends at
                // 360.
                dy = viewHeight / 2 - scaledRect.height() / 2 - scaledRect.top;
            } else if (scaledRect.top > 0) {
                dy = -scaledRect.top;
            } else if (scaledRect.top <= 0 && scaledRect.top + dy > 0) {
                dy = -scaledRect.top;
                zoomAnimator.setInterpolator(overshootInterpolator);
            } else if (scaledRect.bottom >= viewHeight && scaledRect.bottom + dy < viewHeight) {
                dy = viewHeight - scaledRect.bottom;
                zoomAnimator.setInterpolator(overshootInterpolator);
            } else if (scaledRect.bottom < viewHeight) {
                dy = viewHeight - scaledRect.bottom;
            } else {
                duration = flingDuration;
            }
        }
        // Nothing is started when no change is needed, so a fling with no velocity inside the
        // bounds leaves the scroller finished.
        if (dx != 0 || dy != 0 || ds != 0) {
            zoomAnimator.startAnimation(dx, dy, ds, duration);
            invalidate();
        }
    }

    /**
     * The argument selects the target rather than setting it. A value equal to the fit-width scale
     * returns to fit width and centres the image. A value equal to DOUBLE_TAP_SCALE zooms to 1.5x
     * fit width around pinchCenterX/Y. Any other value starts nothing. The fit-width comparison is
     * checked first.
     */
    private void animateZoom(float originZoomScale) {
        if (!zoomAnimator.isFinished() || bitmap == null) {
            return;
        }
        updateScaledRects();
        zoomAnimator.setInterpolator(decelerateInterpolator);
        float originScale = (float) viewWidth / imageWidth;
        float zoomScale = originScale * DOUBLE_TAP_SCALE;
        int dx = 0;
        int dy = 0;
        float ds = 0;
        int duration = 400;
        float scale = zoomAnimator.getScale();
        if (originZoomScale == originScale) {
            ds = originScale - scale;
            dx = viewWidth / 2 - scaledRect.centerX();
            dy = viewHeight / 2 - scaledRect.centerY();
        } else if (originZoomScale == DOUBLE_TAP_SCALE) {
            ds = zoomScale - scale;
            // Negative when zooming in. For example, scale 1.5 to 2.25 gives 1 - 1.5 = -0.5. A tap
            // 100 px left of the image centre then gives dx = +50, which keeps the tapped point
            // under the finger.
            float deltaScale = 1f - zoomScale / scale;
            dx = (int) ((pinchCenterX - scaledRect.centerX()) * deltaScale);
            dy = (int) ((pinchCenterY - scaledRect.centerY()) * deltaScale);
        }
        if (dx != 0 || dy != 0 || ds != 0) {
            zoomAnimator.startAnimation(dx, dy, ds, duration);
            invalidate();
        }
    }

    /**
     * Hides the current layer without unbinding it and clears the dirty flag.
     */
    public void prepareDanmu() {
        if (danmuController != null) {
            danmuController.hide();
        }
        danmuDirty = false;
    }

    /**
     * Binds and redraws only when a different controller is passed. Passing null drops the current
     * one, and drawDanmu then skips the layer.
     */
    public void setDanmuController(DanmuViewController controller) {
        if (danmuController != controller) {
            danmuController = controller;
            if (danmuController != null) {
                danmuController.bindView(this);
            }
            invalidate();
        }
    }

    @SuppressLint("MissingSuperCall")
    @Override
    public void requestLayout() {
        // Layout requests are deliberately ignored
    }

    /**
     * The framework calls this while drawing. Each frame advances the animation and asks for
     * another frame, until update returns false.
     */
    @Override
    public void computeScroll() {
        if (zoomAnimator.update()) {
            invalidate();
        }
    }

    /**
     * Redraws only the danmu strip, from the top of the last drawn page area down by
     * getDanmuRectBottom. On API 16 and later the redraw waits for the next animation frame.
     */
    public void invalidateDanmuRect() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postInvalidateOnAnimation(0, dstRect.top, getWidth(), dstRect.top + getDanmuRectBottom());
        } else {
            invalidate(0, dstRect.top, getWidth(), dstRect.top + getDanmuRectBottom());
        }
    }

    public boolean isGestureEnabled() {
        return gestureEnabled;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /** Lets go of the danmu stopped on this page: the bound list plays again from its start. The picture stays. */
    public void release() {
        refreshDanmu();
    }

    public DanmuViewController getDanmuController() {
        return danmuController;
    }

    public int getDanmuRectBottom() {
        // When the view is as wide as the list, only the fixed danmu strip height is used.
        // Otherwise the whole measured height is used.
        if (getMeasuredWidth() == listWidth) {
            return danmuRectHeight;
        } else {
            return getMeasuredHeight();
        }
    }

    /**
     * Returns the same Rect that updateScaledRects overwrites in place, not a copy.
     */
    public Rect getRectScale(){
        return scaledRect;
    }

    public boolean isDanmuEnabled() {
        return danmuEnabled;
    }

    /**
     * The requestLayout call here reaches the empty override above, so only the two flags change.
     */
    public void resetDanmu() {
        danmuDirty = false;
        danmuSuspended = false;
        requestLayout();
    }

    public void pauseDanmu() {
        if (danmuController != null) {
            danmuController.pause();
        }
    }

    /**
     * Starts the controller, if there is one, and always redraws. release() reaches its behaviour
     * through this method.
     */
    public void refreshDanmu() {
        if (danmuController != null) {
            danmuController.start();
        }
        invalidate();
    }

    /**
     * Scales in place and rounds each edge by adding 0.5 and casting. The cast truncates toward
     * zero, so -10.4 becomes -9.9 and then -9. A scale of exactly 1 leaves the Rect untouched.
     */
    public void scaleRect(Rect rect, float scale) {
        if (scale != 1) {
            rect.left = (int) (rect.left * scale + 0.5f);
            rect.top = (int) (rect.top * scale + 0.5f);
            rect.right = (int) (rect.right * scale + 0.5f);
            rect.bottom = (int) (rect.bottom * scale + 0.5f);
        }
    }

    public void scaleRectF(RectF rect, float scale) {
        if (scale != 1) {
            rect.left *= scale;
            rect.top *= scale;
            rect.right *= scale;
            rect.bottom *= scale;
        }
    }

    /**
     * Applies the pan at once with duration 0. This also marks any running animation as finished,
     * and it stays at its current values.
     */
    public void panBy(int dx, int dy) {
        zoomAnimator.startAnimation(dx, dy, 0, 0);
        invalidate();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        danmuDirty = false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Pan and scale go back to 0. The next onDraw then sees scale 0 and sets fit width again
        // for the new view size.
        zoomAnimator.reset();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        danmuDirty = false;
        if (danmuController != null) {
            // Sets the controller's play state to 0 when the view leaves the window.
            danmuController.setPlayState(0);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {

        // Gesture mode draws the bitmap itself. Otherwise ImageView draws the bitmap it was given
        // in setImageBitmap.
        if (gestureEnabled && bitmap != null) {
            if (bitmap != null) {

                if (viewWidth == 0 || viewHeight == 0) {
                    return;
                }

                // Scale 0 marks a reset state, set by reset() or before the first draw, so the
                // fit-width scale is set here before any bounds are computed.
                if (zoomAnimator.getScale() == 0) {
                    zoomAnimator.setOriginScale((float) viewWidth / imageWidth);
                }
                updateScaledRects();

                // Horizontal crop. When the image starts right of the view edge, the crop starts
                // at its left edge. Otherwise it starts where the view's left edge cuts the image.
                // Example: left -300 and right 1320 in a 1080 view gives a source of 300..1380 in
                // scaled pixels and a destination of 0..1080.
                if (scaledRect.left > 0) {
                    srcRect.right = Math.min(viewWidth - scaledRect.left, scaledRect.width());
                    srcRect.left = 0;
                    dstRect.left = scaledRect.left;
                    dstRect.right = Math.min(viewWidth, scaledRect.right);
                } else {
                    srcRect.right = Math.min(viewWidth, scaledRect.right) - scaledRect.left;
                    srcRect.left = -scaledRect.left;
                    dstRect.left = 0;
                    dstRect.right = Math.min(viewWidth, scaledRect.right);
                }
                // Same crop for the vertical axis.
                if (scaledRect.top > 0) {
                    srcRect.top = 0;
                    srcRect.bottom = Math.min(viewHeight - scaledRect.top, scaledRect.height());
                    dstRect.top = scaledRect.top;
                    dstRect.bottom = Math.min(viewHeight, scaledRect.bottom);
                } else {
                    srcRect.top = -scaledRect.top;
                    srcRect.bottom = Math.min(viewHeight, scaledRect.bottom) - scaledRect.top;
                    dstRect.top = 0;
                    dstRect.bottom = Math.min(viewHeight, scaledRect.bottom);
                }
                // Converts the crop from scaled pixels to bitmap pixels. At scale 2.25, the
                // 300..1380 crop becomes 133..613.
                scaleRect(srcRect, 1.0f / zoomAnimator.getScale());
                canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
            }
            drawDanmu(canvas);
        } else {
            super.onDraw(canvas);
            drawDanmu(canvas);
        }
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // A zero width is skipped, so the sizes keep their last valid values.
        if (getWidth() == 0) {
            return;
        }
        viewWidth = getWidth();
        viewHeight = getHeight();
        if (getParent() != null && getParent().getParent() != null) {
            if (viewWidth != 0) {
                listWidth = ((View) getParent().getParent()).getWidth();
                // Keeps the view's aspect ratio at list width. For example, a 540x960 view in a
                // 1080 px list gives listHeight 1920.
                listHeight = listWidth * viewHeight / viewWidth;
            }
        }
        if (getParent() != null && getParent().getParent() instanceof CartoonListView) {
            if (danmuController != null && (danmuController.getWidth() != listWidth || danmuController.getTop() != 0)) {
                danmuController.layout(0, 0, listWidth, listHeight);
            }
            danmuDirty = false;
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        doubleClickDetector.updateBounds(w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false in non-gesture mode lets the touch fall through to other handlers.
        if (!gestureEnabled) {
            return false;
        }
        // The danmu layer gets the first chance at each event and can take it whole.
        if (danmuController != null && danmuController.onTouchEvent(event)) {
            return true;
        }
        // The detector sees every event, even without a bitmap, so it can still track taps. Its
        // result decides whether a press stops a running animation.
        final boolean consumed = doubleClickDetector.onTouchEvent(event);
        // With no bitmap, events are consumed but nothing moves.
        if (bitmap == null) {
            return true;
        }
        int currX, currY;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = STATE_PRESSED;
                currX = (int) event.getX();
                currY = (int) event.getY();
                lastX = currX;
                lastY = currY;

                // A press that the detector did not take freezes any running animation at its
                // current frame.
                if (!consumed) {
                    zoomAnimator.stop();
                }
                // A fresh velocity tracker is made for each press and recycled on up or cancel.
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);

                // When part of the image is off-screen, the parent is told not to intercept, so
                // the drag can pan the image.
                if (scaledRect.left < 0 || scaledRect.right > getWidth() || scaledRect.top < 0 || scaledRect.bottom > getHeight()) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
            case MotionEvent.ACTION_MOVE: {
                currX = (int) event.getX();
                currY = (int) event.getY();
                switch (touchMode) {
                    case STATE_PRESSED: {
                        // Movement counts as a drag only once it leaves a square box of touchSlop
                        // around the press point.
                        if (currX < lastX - touchSlop || currX > lastX + touchSlop
                                || currY < lastY - touchSlop || currY > lastY + touchSlop) {
                            touchMode = STATE_DRAGGING;
                        }
                        break;
                    }
                    case STATE_DRAGGING: {
                        final int dx = currX - lastX;
                        final int dy = currY - lastY;
                        // Moves during an animation are ignored. lastX/lastY are not updated, so
                        // the first move after the animation ends moves the image by all the
                        // finger travel since then.
                        if (!zoomAnimator.isFinished()) {
                            break;
                        }
                        // When the view yields, the parent may intercept again, and returning
                        // false passes this event on.
                        if (!shouldPassToParent(dx, dy)) {
                            getParent().requestDisallowInterceptTouchEvent(false);
                            return false;
                        }
                        int deltaX = dx;
                        int deltaY = dy;
                        // Clamped drag. An image taller than the view cannot show a gap past its
                        // top or bottom edge, and a shorter one is held centred. For example, top
                        // -50 with deltaY +80 is cut to +50. The same rules apply horizontally.
                        if (!freePan) {
                            if (scaledRect.height() < viewHeight) {
                                deltaY = viewHeight / 2 - scaledRect.centerY();
                            } else {
                                if (scaledRect.top + deltaY > 0) {
                                    deltaY = -scaledRect.top;
                                }
                                if (scaledRect.bottom + deltaY < viewHeight) {
                                    deltaY = viewHeight - scaledRect.bottom;
                                }
                            }
                            if (scaledRect.width() < viewWidth) {
                                deltaX = viewWidth / 2 - scaledRect.centerX();
                            } else {
                                if (scaledRect.left + deltaX > 0) {
                                    deltaX = -scaledRect.left;
                                }
                                if (scaledRect.right + deltaX < viewWidth) {
                                    deltaX = viewWidth - scaledRect.right;
                                }
                            }
                        }
                        // Duration 0 applies the pan at once. The redraw comes from invalidate
                        // below.
                        zoomAnimator.startAnimation(deltaX, deltaY, 0, 0);

                        lastX = currX;
                        lastY = currY;
                        if (velocityTracker != null) {
                            velocityTracker.addMovement(event);
                        }

                        invalidate();
                    }
                    break;
                    case STATE_ZOOMING:
                        // Pointer 0 comes from currX/currY and pointer 1 from index 1. Any other
                        // fingers are ignored.
                        if (event.getPointerCount() > 1) {
                            final int curScrollX1 = (int) event.getX(1);
                            final int curScrollY1 = (int) event.getY(1);
                            final int pinchSpanX = curScrollX1 - currX;
                            final int pinchSpanY = curScrollY1 - currY;
                            final float pinchSpan = (float) Math.sqrt(pinchSpanX * pinchSpanX + pinchSpanY * pinchSpanY);

                            final float originScale = zoomAnimator.getScale();
                            // The target scale is relative to the scale at pinch start, and the
                            // change is applied relative to the current scale. The image centre
                            // moves away from the pinch point in proportion. For example, going
                            // from 1.5 to 3 gives deltaScale 1, so a centre 100 px right of the
                            // pinch point moves another 100 px right.
                            final float finalScale = pinchStartScale * pinchSpan / pinchStartSpan;
                            final float deltaScale = finalScale / originScale - 1;
                            final float deltaPanX = deltaScale * (scaledRect.centerX() - pinchCenterX);
                            final float deltaPanY = deltaScale * (scaledRect.centerY() - pinchCenterY);
                            zoomAnimator.startAnimation((int) deltaPanX, (int) deltaPanY, finalScale - originScale, 0);

                            invalidate();
                        }
                        break;
                }

                break;
            }
            // Only the first two pointers set up the pinch. Later pointers reset it from pointers
            // 0 and 1.
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = STATE_ZOOMING;

                getParent().requestDisallowInterceptTouchEvent(true);

                lastX = (int) event.getX();
                lastY = (int) event.getY();

                final int pinchScrollX1 = (int) event.getX(1);
                final int pinchScrollY1 = (int) event.getY(1);

                pinchCenterX = (lastX + pinchScrollX1) / 2;
                pinchCenterY = (lastY + pinchScrollY1) / 2;

                final int pinchSpanX = pinchScrollX1 - lastX;
                final int pinchSpanY = pinchScrollY1 - lastY;
                pinchStartSpan = (float) Math.sqrt(pinchSpanX * pinchSpanX + pinchSpanY * pinchSpanY);
                pinchStartScale = zoomAnimator.getScale();
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = STATE_DRAGGING;

                // After a finger lifts, tracking continues from the finger that is still down.
                // startFling with zero velocity then pulls the scale back into range or snaps the
                // edges back.
                int upIndex = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (upIndex == 0) {
                    lastX = (int) event.getX(1);
                    lastY = (int) event.getY(1);
                } else if (upIndex == 1) {
                    lastX = (int) event.getX();
                    lastY = (int) event.getY();
                }
                startFling(0, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMode = STATE_IDLE;

                getParent().requestDisallowInterceptTouchEvent(false);

                // Velocity is computed in pixels per second to match the fling factors.
                if (velocityTracker != null) {
                    velocityTracker.addMovement(event);
                    velocityTracker.computeCurrentVelocity(1000);
                    startFling(velocityTracker.getXVelocity(), velocityTracker.getYVelocity());

                    velocityTracker.recycle();
                    velocityTracker = null;
                }
                break;
        }

        return true;
    }

    /**
     * Does nothing when the value is unchanged. Otherwise it redraws only the danmu strip, and
     * drawDanmu applies pause or resume there.
     */
    public void setDanmuSuspended(boolean danmuSuspended) {
        if (this.danmuSuspended == danmuSuspended) {
            return;
        }
        this.danmuSuspended = danmuSuspended;
        invalidateDanmuRect();
    }

    public void setDanmuEnabled(boolean danmuEnabled) {
        if (this.danmuEnabled == danmuEnabled) {
            return;
        }
        this.danmuEnabled = danmuEnabled;
        invalidateDanmuRect();
    }

    @Override
    public void scrollBy(@Px int x, @Px int y) {
        super.scrollBy(x, y);
    }

    @Override
    public void onDoubleClick(int x, int y) {
        if (gestureEnabled && bitmap != null) {
            if (!CartoonHelper.isDoubleClickZoomable()) {
                return;
            }
            // The tap point becomes the anchor that animateZoom scales around.
            pinchCenterX = x;
            pinchCenterY = y;
            float originScale = (float) viewWidth / imageWidth;
            // Toggle on the scaled width in whole pixels. At fit width it zooms to 1.5x around the
            // tap. At any other scale it returns to fit width.
            if (Math.round(zoomAnimator.getScale() * imageWidth) != viewWidth) {
                animateZoom(originScale);
            } else {
                animateZoom(DOUBLE_TAP_SCALE);
            }
        }
    }

    /**
     * Stores the bitmap and its size. In gesture mode the bitmap is not handed to ImageView.
     * Instead the scroller is reset so the next draw fits it to width. Gesture mode is read here,
     * so setGestureEnable should come before this call.
     */
    @Override
    public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        if (bm != null) {
            imageWidth = bm.getWidth();
            imageHeight = bm.getHeight();
        }
        // The background is transparent only for a non-null bitmap in non-gesture mode. Every
        // other case gets the page background colour.
        if (bitmap != null && !gestureEnabled) {
            setBackgroundResource(R.color.transparent);
        } else {
            setBackgroundResource(R.color.cartoon_page_bg);
        }
        if (!gestureEnabled) {
            super.setImageBitmap(bm);
        } else {
            zoomAnimator.reset();
            invalidate();
        }
    }

    public void setDanmuVisibility(int visibility) {
        danmuVisibility = visibility;
        if (danmuController != null) {
            danmuController.setVisibility(visibility);
        }
        invalidateDanmuRect();
    }

    /**
     * Changes only the flag. The drawing path for a bitmap that is already set stays as chosen
     * when setImageBitmap ran.
     */
    public void setGestureEnable(boolean enable) {
        gestureEnabled = enable;
    }

    public void setMaxScale(float scale) {
        maxScale = scale;
    }

    /**
     * Sets an absolute scale, not a multiple of fit width, and redraws. It does not stop an
     * animation that is running.
     */
    public void setScale(float scale) {
        zoomAnimator.setScale(scale);
        invalidate();
    }

    /**
     * Holds the page's pan and scale. startAnimation either applies a change at once or records
     * start values and deltas. update then moves between them by elapsed time and the current
     * interpolator.
     */
    public class ZoomScroller {
        private boolean finished = true;
        private int duration;
        private int startPanX;
        private int startPanY;
        private int panX;
        private int panY;
        private float deltaPanX, deltaPanY;
        private float inverseDuration;
        private long startTime;
        private Interpolator interpolator;
        private float scale;
        private float deltaScale;
        private float startScale;
        private float originScale;

        public final boolean isFinished() {
            return finished;
        }

        public ZoomScroller(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        /**
         * Scale 0 marks the state as uninitialised for onDraw. originScale is left unchanged.
         */
        public void reset() {
            panY = panX = 0;
            scale = 0f;
        }

        /**
         * With duration 0, the deltas add straight onto the current values and any animation ends.
         * Otherwise the animation runs from the current values to current plus delta, replacing
         * any earlier target.
         */
        public void startAnimation(int deltaPanX, int deltaPanY, float deltaScale, int duration) {
            if (duration == 0) {
                finished = true;
                panX += deltaPanX;
                panY += deltaPanY;
                scale += deltaScale;
            } else {
                finished = false;
                this.duration = duration;
                startTime = AnimationUtils.currentAnimationTimeMillis();
                startPanX = panX;
                startPanY = panY;
                startScale = scale;
                this.deltaPanX = deltaPanX;
                this.deltaPanY = deltaPanY;
                this.deltaScale = deltaScale;
                inverseDuration = 1.0f / this.duration;
            }
        }

        /**
         * Freezes at the last value update produced, unlike finishAnimation, which jumps to the
         * end values.
         */
        public final void stop() {
            finished = true;
        }

        public float getOriginScale() {
            return originScale;
        }

        public int getPanX() {
            return panX;
        }

        public int getPanY() {
            return panY;
        }

        public float getScale() {
            return scale;
        }

        /**
         * Returns true for every frame it changes, including the last one, so the caller draws the
         * final position. Example with the default decelerate curve: duration 400 and elapsed 100
         * give 0.25, which becomes 1 - 0.75² = 0.4375, so a 320 px pan has moved 140 px.
         */
        public boolean update() {
            if (finished) {
                return false;
            }
            int elapsed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
            if (elapsed < duration) {
                float percent = elapsed * inverseDuration;
                float interpolatePercent = interpolator.getInterpolation(percent);
                panX = startPanX + Math.round(deltaPanX * interpolatePercent);
                panY = startPanY + Math.round(deltaPanY * interpolatePercent);
                scale = startScale + interpolatePercent * deltaScale;
            } else {
                panX = (int) (startPanX + deltaPanX);
                panY = (int) (startPanY + deltaPanY);
                scale = startScale + deltaScale;
                finished = true;
            }
            return true;
        }

        public void finishAnimation() {
            panX = (int) (startPanX + deltaPanX);
            panY = (int) (startPanY + deltaPanY);
            scale = startScale + deltaScale;
            finished = true;
        }

        public void setInterpolator(Interpolator interpolator) {
            this.interpolator = interpolator;
        }

        /**
         * Also sets the current scale, so the first draw after a reset starts exactly at fit
         * width.
         */
        public void setOriginScale(float originScale) {
            this.originScale = originScale;
            this.scale = originScale;
        }

        public void setPanX(int panX) {
            this.panX = panX;
        }

        public void setPanY(int panY) {
            this.panY = panY;
        }

        public void setScale(float scale) {
            this.scale = scale;
        }
    }
}
