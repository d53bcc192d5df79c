/*
 * Shows one bitmap that opens from a start position with a scale-up animation and can then be
 * pinched, dragged, flung, double-tapped, or dismissed by a tap or a vertical drag. The geometry
 * lives in shared fields: offsetX/offsetY hold the image centre in view coordinates, mScaleAdjust
 * holds the current scale and rotation holds the angle. onDraw translates, rotates and scales the
 * canvas by these fields around a drawable whose bounds are centred on the origin. onMeasure and
 * onLayout feed setupCanvas, which computes the fit scale mStartingScale and the centre, and
 * onLayout then starts the open animation. While a finger is down, onTouchEvent changes the fields
 * directly; on release it hands off to ImageViewInBookAnimation (offset, scale and rotation) or
 * OffSetAnimation (offset only). Both animations interpolate between the anim* start and end
 * fields, which must be set before startAnimation, and the book animation's end reports show and
 * dismiss through onImageViewStateChangeListener.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.NinePatch;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.view.animation.Transformation;

import com.torbedor.iReader.View.box.NightShadowImageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

public class PinchImageView extends NightShadowImageView {

    // 双指缩放结束后，mScaleAdjust 不超过 mStartingScale 的该倍数
    public float maxScaleRatio = 4.0f;

    private static final int MODE_NONE = 0;// 无操作
    private static final int MODE_DRAG = 1;// 单指拖动
    private static final int MODE_ZOOM = 2;// 纵向拖动关闭
    private static final int MODE_FLING = 3;// 双指缩放

    private boolean needAnimationOnShow = true;
    private boolean hasOpenAnim = true;// 图片加载完成后是否播放放大动效，默认播放
    private int touchMode = MODE_NONE;
    /**
     * Each bound flag is a distinct bit, so the boundary checks can OR several sides into one int
     * and callers test each side with a mask.
     */
    private static final int BOUND_LEFT = 0x00000001;// 左边有边界
    private static final int BOUND_RIGHT = 0x00000002;// 右边有边界
    private static final int BOUND_TOP = 0x00000008;// 上边边界
    private static final int BOUND_BOTTOM = 0x00000010;// 下边边界
    /**
     * Shared by the open, snap, double-tap and dismiss paths, which each set its type and the
     * anim* fields before starting it again.
     */
    public ImageViewInBookAnimation bookAnimation = new ImageViewInBookAnimation();

    private Paint paint;
    private ColorFilter colorFilter;

    private BitmapDrawable bitmapDrawable;

    private NinePatch backgroundPatch;
    private Rect patchRect;

    // 记录上次手指点击点
    private PointF lastTouchPoint = new PointF();
    // 记录手指下去的点
    private PointF downPoint = new PointF();
    // 双指缩放时第一个触点的上一次位置
    private PointF pinchStartMid = new PointF();
    // 双指缩放时第二个触点的上一次位置
    private PointF pinchCurrentMid = new PointF();

    // 双指按下时的距离
    private float pinchDistance;
    // 是否移动了,或是进行了缩放等等动作
    private boolean isMoving = false;
    // 当前缩放状态的放大倍数的基准
    private float pinchStartScale = 1.0f;

    // 中心点位置
    private float centerX;
    private float centerY;
    /**
     * Screen position the open animation starts from and the dismiss animation returns to. Both
     * fields start at 0 until setStartingPosition is called.
     */
    private Float startPosX = 0.0f;
    private Float startPosY = startPosX;

    // 当前缩放倍数、适应控件大小时的缩放倍数
    public float mScaleAdjust = 1.0f;
    /**
     * A value of -1 means the fit scale is not computed yet. setupCanvas computes it from the
     * bitmap and the padded view size.
     */
    public float mStartingScale = -1.0f;

    // 偏移动画起点（x,y）、终点（x,y）变量
    private float animStartX = 0.0f;
    private float animEndX = 0.0f;
    private float animStartY = 0.0f;
    private float animEndY = 0.0f;
    // 放大动画起点、终点变量
    private float animStartScale = 0.0f;
    private float animEndScale = 0.0f;
    // 图片当前的偏移量
    private float offsetX = 0.0f;
    private float offsetY = 0.0f;
    private PaintFlagsDrawFilter drawFilter;

    // 旋转角度
    private float rotation = 0;

    private onImageViewStateChangeListener onImageState = null;
    private boolean layoutDone = false;
    private int imageAlpha = 255;
    private int lastOrientation = -1;
    private Rect viewRect;
    private int viewHeight, viewWidth;
    private int halfImageWidth, halfImageHeight;
    private int maxAlpha = 255;

    // 初始缩放
    private float initalScale = 1.0f;

    private VelocityTracker velocityTracker;

    // 在图片边距上滚动时的速度衰减，0.5f表示衰减一半
    private float edgeDamping = 0.5f;
    // 显示动画已开始
    private boolean isAnimating = false;
    // 按下后500ms内视为点击
    private boolean longPressPending = false;

    // 是需要重新适应
    private boolean needRefit = false;
    // 是否已经初始化过位置
    private boolean positionInitialized = false;
    /**
     * Only the first FIX_TYPE animation to end records the displayed size as fixWidth/fixHeight.
     * setIsFirstFix(false) then stops later snaps from doing so.
     */
    private boolean isFirstFix = true;
    // 是否需要适应屏幕边框的方式显示
    private boolean needFixScale = false;
    // 以适应屏幕边框的方式显示时的缩放比例
    private float fixScale = 1.0f;
    private int fixWidth = 0;
    private int fixHeight = 0;

    // 离手速度换算为惯性偏移量时使用的两个系数
    private float minVelocityFactor = 0.2f;
    private float maxVelocityFactor = 0.8f;

    // 惯性滑动及在边缘位置反弹时使用的Interpolator
    private Interpolator decelerateInterpolator = new DecelerateInterpolator();
    private Interpolator overshootInterpolator = new OvershootInterpolator();

    // 点击计数，用于判断双击
    private int tapCount = 0;

    // 双击是否有效的判定时间
    private long doubleTapDelay = 200;

    // 纵向拖动的有效截止时间
    private long lastDoubleTapTime;
    // 动画控制
    private OffSetAnimation offsetAnimation = new OffSetAnimation();

    public PinchImageView(Context ctx) {
        super(ctx);
        initView();
    }

    public PinchImageView(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        initView();
    }

    /**
     * The black paint is drawn over the whole view under the image, and onDraw changes its alpha
     * with the scale to fade the backdrop. The draw filter turns on anti-aliasing and bitmap
     * filtering for the transformed draw.
     */
    private void initView() {
        paint = new Paint();
        paint.setColor(0xFF000000);
        drawFilter = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        viewRect = new Rect();
        initImage();
    }

    /**
     * Turns the release velocity into a target offset and runs OffSetAnimation toward it,
     * correcting the target where the image edges would leave gaps. Width and height are the
     * scaled image size, and since offsetX/offsetY are the image centre, left = offsetX - width/2.
     * Does nothing if no tracker exists, and it recycles the tracker at the end, so a second call
     * in the same gesture is a no-op.
     */
    private void onFlingRelease(MotionEvent event) {
        if (velocityTracker != null) {
            float width = getScale() * getImageWidth();
            float height = getScale() * getImageHeight();
            // 计算出离手时的最终速度
            velocityTracker.addMovement(event);
            velocityTracker.computeCurrentVelocity(1000);
            offsetAnimation.setInterpolator(decelerateInterpolator);

            float xVelocity = velocityTracker.getXVelocity();
            float yVelocity = velocityTracker.getYVelocity();

            // The velocity, in px/s because computeCurrentVelocity got 1000, becomes a travel
            // distance of 0.2 × 0.8 = 16% of it: 2000 px/s becomes 320 px.
            int aimCurrXVelocity = (int) ((int) xVelocity * minVelocityFactor * maxVelocityFactor);
            int aimCurrYVelocity = (int) ((int) yVelocity * minVelocityFactor * maxVelocityFactor);

            // 惯性动画的持续时间，由横向速度决定，最少200ms
            int maxDuration = 400;
            // Duration grows with horizontal speed through atan. 320 px gives atan(0.32) ≈ 0.31
            // rad, which times 1400/π is about 138 ms and is raised to 200 ms. Because atan stays
            // below π/2, the result stays below 700 ms.
            float scaleLen = (float) Math.atan(Math.abs(aimCurrXVelocity * .001));
            int duration = (int) (scaleLen * 1400.0f / 3.1415925f);
            if (duration < 200) {
                duration = 200;
            }
            int right = (int) (offsetX + width / 2);
            int left = (int) (offsetX - width / 2);
            // The horizontal cases are checked in order. An existing left gap pulls the left edge
            // back to 0. A fling that would open a left gap lands the left edge on 0 with an
            // overshoot. The mirror cases align the right edge with getWidth(). The x-based
            // duration only matters when the vertical axis falls into the final else branch.
            if (left > 0) {
                aimCurrXVelocity = -left;
                duration = maxDuration;
            } else if (left <= 0 && (left + aimCurrXVelocity) > 0) {
                aimCurrXVelocity = -left;
                offsetAnimation.setInterpolator(overshootInterpolator);
                duration = maxDuration;
            } else if (right >= getWidth() && (right + aimCurrXVelocity) < getWidth()) {
                aimCurrXVelocity = getWidth() - right;
                offsetAnimation.setInterpolator(overshootInterpolator);
                duration = maxDuration;
            } else if (right < getWidth()) {
                aimCurrXVelocity = getWidth() - right;
                duration = maxDuration;
            }
            // 纵向需要居中或回弹时使用固定时长
            int animDuration = maxDuration;
            int top = (int) (offsetY - height / 2);
            int bottom = (int) (offsetY + height / 2);
            // A shorter image is centred vertically. With getHeight() 1000, height 600 and top
            // 150, the target top is 200, so the image moves down 50.
            if (height < getHeight()) {
                // 图片高度小于控件高度时纵向居中
                aimCurrYVelocity = (int) (getHeight() / 2 - height / 2 - top);
            } else if (top > 0) {
                aimCurrYVelocity = -top;
            } else if (top <= 0 && (top + aimCurrYVelocity) > 0) {
                aimCurrYVelocity = -top;
                offsetAnimation.setInterpolator(overshootInterpolator);
            } else if (bottom >= getHeight() && (bottom + aimCurrYVelocity) < getHeight()) {
                aimCurrYVelocity = getHeight() - bottom;
                offsetAnimation.setInterpolator(overshootInterpolator);
            } else if (bottom < getHeight()) {
                aimCurrYVelocity = getHeight() - bottom;
            } else {
                // Only when neither vertical edge needs correcting does the speed-based duration
                // apply. Every corrected case keeps the fixed 400 ms.
                animDuration = duration;
            }

            // 最终offset偏移量
            int xOffset = aimCurrXVelocity;

            int yOffset = aimCurrYVelocity;

            offsetAnimation.setDuration(animDuration);

            animStartX = offsetX;
            animEndX = offsetX + xOffset;
            animStartY = offsetY;
            animEndY = offsetY + yOffset;
            startAnimation(offsetAnimation);

            // The tracker is released here, and nulling it lets the next ACTION_DOWN obtain a
            // fresh one.
            velocityTracker.recycle();
            velocityTracker = null;
        }

    }

    /**
     * A side is flagged only when a gap already exists inside the padding on that side and the
     * finger moved since lastTouchPoint in the direction that widens it. For example, BOUND_TOP is
     * set when the top edge is below the padding and the finger moves down.
     */
    private int getBoundFlagsForTouch(MotionEvent event) {
        float width = getScale() * getImageWidth();
        float height = getScale() * getImageHeight();

        int flag = 0;
        // 是否触顶
        if ((offsetY - height / 2) > getPaddingTop() && event.getY() - lastTouchPoint.y > 0)
            flag = BOUND_TOP;
        // 是否触底
        if ((offsetY + height / 2) < viewHeight - getPaddingBottom()
                && event.getY() - lastTouchPoint.y < 0)
            flag |= BOUND_BOTTOM;
        // 是否触左
        if ((offsetX - width / 2) > getPaddingLeft() && event.getX() - lastTouchPoint.x > 0)
            flag |= BOUND_LEFT;
        // 是否触右
        if ((offsetX + width / 2) < viewWidth - getPaddingRight() && event.getX() - lastTouchPoint.x < 0)
            flag |= BOUND_RIGHT;
        return flag;
    }

    private void computeMidPoint(PointF point, MotionEvent event) {
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }

    private float distance(PointF pt0, PointF pt1) {
        float dx = pt0.x - pt1.x;
        float dy = pt0.y - pt1.y;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * With one pointer, the stored pinchDistance is returned, so the pinch formula gives a ratio
     * of 1 and falls back to pinchStartScale.
     */
    private float getPinchDistance(MotionEvent event) {
        if (event.getPointerCount() > 1) {
            float x = event.getX(0) - event.getX(1);
            float y = event.getY(0) - event.getY(1);
            return (float) Math.sqrt(x * x + y * y);
        }
        return pinchDistance;
    }

    /**
     * 判断图片四周与控件边缘之间是否留有空隙
     */
    private int getBoundAround() {
        // Same gap test as getBoundFlagsForTouch but without the movement direction, so it reports
        // every side where the image leaves space inside the padding.
        float width = getScale() * getImageWidth();
        float height = getScale() * getImageHeight();

        int flag = 0;
        // 是否触顶
        if ((offsetY - height / 2) > getPaddingTop())
            flag = BOUND_TOP;
        // 是否触底
        if ((offsetY + height / 2) < viewHeight - getPaddingBottom())
            flag |= BOUND_BOTTOM;
        // 是否触左
        if ((offsetX - width / 2) > getPaddingLeft())
            flag |= BOUND_LEFT;
        // 是否触右
        if ((offsetX + width / 2) < viewWidth - getPaddingRight())
            flag |= BOUND_RIGHT;
        return flag;
    }

    /**
     * Moves only the offsets and leaves scale and rotation unchanged. onFlingRelease picks its
     * interpolator and duration for each fling.
     */
    public class OffSetAnimation extends Animation {
        @Override
        public void applyTransformation(float interpolatedTime, Transformation trans) {
            offsetX = animStartX + (animEndX - animStartX) * interpolatedTime;
            offsetY = animStartY + (animEndY - animStartY) * interpolatedTime;
            redraw();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
        }
    }

    /**
     * The type chosen by setAnimationType decides what onAnimationEnd reports: GONE_TYPE calls
     * onImageViewDismiss, SHOW_TYPE calls onImageViewShow, and the first FIX_TYPE records the
     * fixed size.
     */
    public class ImageViewInBookAnimation extends Animation {
        /**
         * 显示动画
         */
        public static final int SHOW_TYPE = 0x1;
        /**
         * 归位动画
         */
        public static final int FIX_TYPE = 0x2;
        /**
         * 消失动画
         */
        public static final int GONE_TYPE = 0x3;

        public static final long SHOW_TYPE_DURATION_MILLIS = 300;
        public static final long FIX_TYPE_DURATION_MILLIS = 300;
        public static final long GONE_TYPE_DURATION_MILLIS = 300;

        private int animationType = SHOW_TYPE;
        private float startRotation = 0;
        private float endRotation = 0;

        @Override
        public void applyTransformation(float interpolatedTime, Transformation trans) {
            offsetX = animStartX + (animEndX - animStartX) * interpolatedTime;
            offsetY = animStartY + (animEndY - animStartY) * interpolatedTime;
            // At the last frame, the scale is set exactly to animEndScale rather than
            // interpolated. This lets the equality checks against mStartingScale in onTouchEvent
            // hold after a snap.
            mScaleAdjust = interpolatedTime >= 1.0f ? animEndScale
                    : animStartScale + (animEndScale - animStartScale) * interpolatedTime;
            // Runs from startRotation at t = 0 to endRotation at t = 1. Because resetDate zeroes
            // endRotation, the image turns back to 0 unless setEndRotation is called.
            rotation = endRotation + (startRotation - endRotation) * (1.0f - interpolatedTime);
            redraw();
        }

        @Override
        public void initialize(int width, int height, int parentWidth, int parentHeight) {
            super.initialize(width, height, parentWidth, parentHeight);
            // Runs on each start of the animation, so it replaces the interpolator with a linear
            // one and installs a fresh listener. It also overwrites any startRotation given
            // earlier with the live rotation.
            setInterpolator(new LinearInterpolator());
            startRotation = rotation;

            setAnimationListener(new AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Callbacks are posted rather than called, so the listener runs after this
                    // animation callback has returned. Each callback is skipped when no listener
                    // is set.
                    clearAnimation();
                    if (animationType == GONE_TYPE) {
                        if (onImageState != null) {
                            PinchImageView.this.post(new Runnable() {

                                @Override
                                public void run() {
                                    onImageState.onImageViewDismiss();
                                }
                            });

                        }
                    } else if (animationType == SHOW_TYPE) {
                        if (onImageState != null) {
                            // needRefit makes the next setupCanvas re-derive initalScale from
                            // patchRect. It is set only when a listener exists.
                            needRefit = true;
                            PinchImageView.this.post(new Runnable() {

                                @Override
                                public void run() {
                                    onImageState.onImageViewShow();
                                }
                            });
                        }
                    } else if (animationType == FIX_TYPE) {
                        // The size the image has after its first snap is kept, and setupCanvas
                        // turns it into fixScale on the next layout pass.
                        if (isFirstFix) {
                            needFixScale = true;
                            fixWidth = (int) (getImageWidth() * mScaleAdjust);
                            fixHeight = (int) (getImageHeight() * mScaleAdjust);
                            setIsFirstFix(false);
                            if (onImageState != null) {
                                needRefit = true;
                                PinchImageView.this.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        onImageState.onImageViewShow();
                                    }
                                });
                            }
                        }
                    }
                }
            });
        }

        public void setAnimationType(int type) {
            this.animationType = type;
            // Every type gets the show duration; all three constants are 300 ms.
            setDuration(SHOW_TYPE_DURATION_MILLIS);
        }

        public void setStartRotation(final float startRotation) {
            this.startRotation = startRotation;
        }

        public void setEndRotation(final float endRotation) {
            this.endRotation = endRotation;
        }

        /**
         * Returns the animation to its default state before each new use, so settings left over
         * from the previous run do not carry over.
         */
        public void resetDate() {
            startRotation = 0;
            endRotation = 0;
            animationType = SHOW_TYPE;
        }
    }

    /**
     * onShareShow and onShareHide are called from onDraw on every frame, depending on whether the
     * image sits at its fit scale.
     */
    public interface onImageViewStateChangeListener {
        void onImageViewDismiss();

        void onImageViewShow();

        void onShareShow();

        void onShareHide();
    }

    public void setonImageViewStateChangeListener(onImageViewStateChangeListener onImageState) {
        this.onImageState = onImageState;
    }

    // 通过一个真实图片的大小去得到以这个图片，在同等比例下放大到当前屏幕大小时需要的缩放倍数
    public void computeCropScale(int bmpW, int bmpH, int dispW, int dispH) {
        computeStartingScale(bmpW, bmpH, dispW, dispH);
    }

    // 计算以适应指定宽高的方式显示时的缩放倍数
    public void computeFixScale(int bmpW, int bmpH, int needFitWid, int needFitHei) {
        // The largest scale that fits the bitmap inside the given box. For a 1000×2000 bitmap in a
        // 500×500 box, min(0.25, 0.5) = 0.25.
        fixScale = Math.min((float) needFitHei / (float) bmpH, (float) needFitWid / (float) bmpW);
    }

    // 通过一个真实图片的大小去得到以这个图片，在同等比例下放大到当前屏幕大小时需要的缩放倍数
    public void computeStartingScale(int bmpW, int bmpH, int dispW, int dispH) {
        // The fit scale keeps the aspect ratio inside the display. For a 1000×2000 bitmap on
        // 1080×1920, min(0.96, 1.08) = 0.96, so the height fills the display.
        mStartingScale = Math.min((float) dispH / (float) bmpH, (float) dispW / (float) bmpW);
    }

    /**
     * Animates back to the start position and initalScale. Because the type is GONE_TYPE,
     * onImageViewDismiss is posted when it ends.
     */
    public void dismiss() {
        bookAnimation.resetDate();
        bookAnimation.setAnimationType(ImageViewInBookAnimation.GONE_TYPE);
        animStartX = offsetX;
        animEndX = startPosX;
        animStartY = offsetY;
        animEndY = startPosY;
        animStartScale = mScaleAdjust;
        animEndScale = initalScale;
        startAnimation(bookAnimation);
    }

    public float getCenterX() {
        return centerX;
    }

    public float getCenterY() {
        return centerY;
    }

    // 角度计算
    public double getDegrees(double x0, double y0, double x1, double y1, double x2, double y2, double x3, double y3) {
        double dx1 = x1 - x0;
        double dx2 = x3 - x2;
        double dy1 = y1 - y0;
        double dy2 = y3 - y2;
        // The angle between the two segments comes from acos of their dot product divided by the
        // product of their lengths. The sign is negative when the second slope is not greater than
        // the first. For (0,0)-(1,0) and (0,0)-(0,1), the dot product is 0, so the angle is 90°,
        // and +Infinity <= 0 is false, so the result is +90. A zero-length segment makes the
        // quotient 0/0, and the result is NaN.
        double included = Math.toDegrees(Math.acos((dx1 * dx2 + dy1 * dy2)
                / Math.sqrt((dx1 * dx1 + dy1 * dy1) * (dx2 * dx2 + dy2 * dy2))));
        // 根据两条线段的斜率判断夹角的正负
        return dy2 / dx2 <= dy1 / dx1 ? -included : included;
    }

    @Override
    public Drawable getDrawable() {
        return bitmapDrawable;
    }

    public float getDrawableRotation() {
        return rotation;
    }

    /**
     * Uses the bitmap's pixel height, falls back to the drawable's intrinsic height when that is
     * not positive, and gives 0 without a drawable. getImageWidth works the same way for width.
     */
    public int getImageHeight() {
        int mBitmapHeight = 0;
        if (bitmapDrawable != null) {
            Drawable drawable = bitmapDrawable;
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null)
                    mBitmapHeight = bitmap.getHeight();
            }
            if (mBitmapHeight <= 0)
                mBitmapHeight = bitmapDrawable.getIntrinsicHeight();
        }
        return mBitmapHeight;
    }

    public int getImageWidth() {
        int mBitmapWidth = 0;
        if (bitmapDrawable != null) {
            Drawable drawable = bitmapDrawable;
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null)
                    mBitmapWidth = bitmap.getWidth();
            }
            if (mBitmapWidth <= 0)
                mBitmapWidth = bitmapDrawable.getIntrinsicWidth();
        }
        return mBitmapWidth;
    }

    public float getInitalScale() {
        return initalScale;
    }

    public float getScale() {
        return mScaleAdjust;
    }

    /**
     * Applies the stored alpha, bitmap filtering and any colour filter to the current drawable. It
     * asks for a new layout only while layoutDone is false, so the geometry is computed again for
     * a new bitmap.
     */
    public void initImage() {
        if (bitmapDrawable != null) {
            bitmapDrawable.setAlpha(imageAlpha);
            bitmapDrawable.setFilterBitmap(true);
            if (colorFilter != null)
                bitmapDrawable.setColorFilter(colorFilter);
        }
        if (!layoutDone) {
            requestLayout();
            redraw();
        }
    }

    /**
     * Reports false when there is no drawable or bitmap, so onDraw only skips drawing for a bitmap
     * that really was recycled.
     */
    public boolean isRecycled() {
        if (bitmapDrawable != null) {
            Drawable drawable = bitmapDrawable;
            if (drawable instanceof BitmapDrawable) {
                Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
                if (bitmap != null)
                    return bitmap.isRecycled();
            }
        }
        return false;
    }

    /**
     * moveBy and moveTo change only the offsets, so callers must call redraw to see the result.
     */
    public void moveBy(float x, float y) {
        offsetX += x;
        offsetY += y;
    }

    public void moveTo(float x, float y) {
        offsetX = x;
        offsetY = y;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public void onDetachedFromWindow() {
        // Clearing layoutDone makes the next onLayout run setupCanvas again after the view is
        // reattached.
        layoutDone = false;
        super.onDetachedFromWindow();
    }

    @Override
    public void onDraw(Canvas canvas) {
        if (bitmapDrawable != null && !isRecycled()) {
            // Both scales are rounded to four decimals before comparing, so 1.00004 and 1.0 count
            // as equal and show the share option. Any other scale hides it.
            if ((Math.round(mStartingScale * 10000f) / 10000f) == (Math.round(mScaleAdjust * 10000f) / 10000f)) {
                if (onImageState != null) {
                    onImageState.onShareShow();
                }
            } else {
                if (onImageState != null) {
                    onImageState.onShareHide();
                }
            }
            // 根据当前缩放设置背景透明度
            if (Build.VERSION.SDK_INT >= 14) {
                int alpha = 0;
                if (mScaleAdjust >= mStartingScale) {
                    alpha = maxAlpha;
                } else if (mScaleAdjust <= initalScale) {
                    alpha = 0;
                } else {
                    // Between initalScale and mStartingScale, the backdrop alpha rises linearly.
                    // With 0.3 and 1.0, a scale of 0.65 gives 0.35/0.7 × 255 = 127. It is capped
                    // by maxAlpha, which the vertical drag lowers.
                    alpha = (int) (Math.abs(((mScaleAdjust - initalScale) / (mStartingScale - initalScale))) * maxAlpha);
                }
                alpha = alpha > maxAlpha ? maxAlpha : alpha;
                paint.setAlpha(alpha);
            }
            // The nine-patch is drawn into patchRect before the backdrop. Any error while drawing
            // it is dropped, so the image is still drawn.
            if (backgroundPatch != null) {
                try {
                    backgroundPatch.draw(canvas, patchRect);
                } catch (Throwable e) {
                }
            }
            canvas.drawRect(viewRect, paint);
            canvas.save();
            canvas.setDrawFilter(drawFilter);

            // Translate, then rotate, then scale. Because the drawable is centred on the origin,
            // rotation and scaling pivot on the image centre at (offsetX, offsetY).
            canvas.translate(offsetX, offsetY);

            if (rotation != 0.0f) {
                canvas.rotate(rotation);
            }
            if (mScaleAdjust != 1.0f)
                canvas.scale(mScaleAdjust, mScaleAdjust);
            try {
                bitmapDrawable.draw(canvas);
            } catch (Throwable e) {
                LOG.e(e);
            }
            canvas.restore();
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // Uses the size stored by onMeasure. setupCanvas does the work only while layoutDone is
        // false or the orientation changed.
        if (changed || !layoutDone)
            setupCanvas(viewWidth, viewHeight, getResources().getConfiguration().orientation);

        maxAlpha = 255;
        // The open animation runs from the start position at initalScale to the centre at
        // mStartingScale. isAnimating keeps later layout passes from starting it again, and it
        // stays true until a pass takes the non-animated branch.
        if (needAnimationOnShow) {
            if (isAnimating) {
                return;
            }
            isAnimating = true;
            // 处理图片的初始化显示
            bookAnimation.resetDate();
            animStartX = startPosX;
            animEndX = centerX;
            animStartY = startPosY;
            animEndY = centerY;
            animStartScale = initalScale;
            animEndScale = mStartingScale;
            if (hasOpenAnim) {
                bookAnimation.setAnimationType(ImageViewInBookAnimation.SHOW_TYPE);
            }
            // 开始动画
            startAnimation(bookAnimation);
        } else {
            // Without an open animation, the image jumps to the start position at initalScale. It
            // jumps to fixScale instead when a first snap recorded a fixed size, and that request
            // is used up here.
            if (!needFixScale) {
                offsetX = startPosX;
                offsetY = startPosY;
                pinchStartScale = mScaleAdjust = initalScale;
            } else {
                pinchStartScale = mScaleAdjust = fixScale;
            }
            needFixScale = false;
            rotation = 0.0f;
            isAnimating = false;
        }
        // Keeps initalScale just below the fit scale, so the two are never equal. Through
        // setInitalScale, this also moves the current scale and pinchStartScale to the lowered
        // value.
        if (initalScale == mStartingScale) {
            final float adjust = 0.01f;
            setInitalScale(initalScale - adjust);
        }
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewHeight = MeasureSpec.getSize(heightMeasureSpec);
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        if (bitmapDrawable != null) {
            ViewGroup.LayoutParams params = getLayoutParams();
            if (params.height == ViewGroup.LayoutParams.WRAP_CONTENT) {
                // A wrap_content height follows the bitmap's aspect ratio. An 800×600 bitmap in a
                // 1080-wide view gets a height of 600/800 × 1080 = 810.
                viewHeight = Math.round(getImageHeight() / (float) getImageWidth() * viewWidth);
            }
        }
        setMeasuredDimension(viewWidth, viewHeight);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The backdrop rectangle covers the whole measured view.
        viewRect.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {

        // The first if-chain only tracks whether the press still counts as a tap. The second chain
        // drives the gesture modes: MODE_DRAG for one finger, MODE_ZOOM once a fit-scale drag
        // turns vertical, and MODE_FLING for a two-finger pinch.
        int eventType = event.getAction() & MotionEvent.ACTION_MASK;
        int pointerCount = event.getPointerCount();

        // A press counts as a tap only if it is released within 500 ms and without moving more
        // than the 10 dp slop.
        if (eventType == MotionEvent.ACTION_DOWN) {
            longPressPending = true;
            postDelayed(new Runnable() {

                @Override
                public void run() {
                    longPressPending = false;
                }
            }, 500);// 超过500ms后不再视为点击
        } else if (eventType == MotionEvent.ACTION_UP && longPressPending) {
            longPressPending = false;

            // When zoomed in, a tap is handled here and returns at once. One tap zooms back to fit
            // after doubleTapDelay (200 ms), and a second tap in that time cancels the delayed run
            // and zooms back right away.
            if (mScaleAdjust > mStartingScale) {
                ++tapCount;
                postDelayed(resetAnimRunnable, doubleTapDelay);
                if (tapCount >= 2) {
                    removeCallbacks(resetAnimRunnable);
                    post(resetAnimRunnable);
                }

                return true;
            }

        } else if (eventType == MotionEvent.ACTION_MOVE) {
            // Moving more than the distance that Util.dipToPixel gives for 10 from the press point
            // cancels the tap.
            if (distance(downPoint, new PointF(event.getX(), event.getY())) > Util.dipToPixel(getContext(), 10)) {
                longPressPending = false;
            }
        } else {
            longPressPending = false;
        }

        // A new VelocityTracker is obtained per gesture; onFlingRelease or the next press recycles it.
        if (eventType == MotionEvent.ACTION_DOWN) {

            // 记录速度，用于离手后的惯性滑动
            if (velocityTracker != null) {
                velocityTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            // Away from the fit scale, the parent is kept from taking the gesture. At the fit
            // scale it may still intercept, unless a second finger comes down.
            if (mScaleAdjust != mStartingScale) {
                getParent().requestDisallowInterceptTouchEvent(true);
            }
            downPoint.set(event.getX(), event.getY());
            lastTouchPoint.set(event.getX(), event.getY());
            isMoving = false;
            touchMode = MODE_DRAG;
        } else if (eventType == MotionEvent.ACTION_POINTER_DOWN) {

            getParent().requestDisallowInterceptTouchEvent(true);

            // A second finger starts a pinch from the current scale. pinchStartMid and
            // pinchCurrentMid store the two pointers' positions, not midpoints. Pinch mode starts
            // only if the fingers are more than 10 px apart.
            pinchDistance = getPinchDistance(event);
            pinchStartMid.set(event.getX(0), event.getY(0));
            pinchCurrentMid.set(event.getX(1), event.getY(1));
            pinchStartScale = mScaleAdjust;

            // 双指距离足够时进入缩放模式
            if (pinchDistance > 10.0f) {
                setMaxAlpha(255);
                touchMode = MODE_FLING;
                redraw();
                return true;
            }
        } else if (eventType == MotionEvent.ACTION_MOVE) {

            if (touchMode == MODE_DRAG) {

                // 放大状态下单指拖动图片
                if (getScale() > mStartingScale) {
                    if (velocityTracker != null) {
                        velocityTracker.addMovement(event);
                    }
                    isMoving = true;
                    float ratio = 1.0f;
                    // When the drag would widen a gap at the top or bottom, only half of that move
                    // is applied, because edgeDamping is 0.5.
                    int boundFlag = getBoundFlagsForTouch(event);
                    if ((boundFlag & BOUND_BOTTOM) == BOUND_BOTTOM || (boundFlag & BOUND_TOP) == BOUND_TOP) {
                        ratio = edgeDamping;// 触顶或触底时设定一个滑动损失
                    }
                    if ((boundFlag & BOUND_RIGHT) == BOUND_RIGHT || (boundFlag & BOUND_LEFT) == BOUND_LEFT) {
                        // A drag that would open a left or right gap is rewritten as ACTION_UP and
                        // passed back through onTouchEvent. The release path snaps or flings and
                        // lets the parent intercept again, and returning false reports this move
                        // as not consumed.
                        event.setAction(MotionEvent.ACTION_UP);
                        onTouchEvent(event);
                        return false;
                    }
                    // Vertical panning is allowed only when the scaled image is taller than the
                    // padded view. Otherwise only x moves, and lastTouchPoint keeps its old y.
                    if (getImageHeight() * getScale() > (viewHeight - getPaddingBottom() - getPaddingTop())) {
                        moveBy((event.getX() - lastTouchPoint.x) * ratio, (event.getY() - lastTouchPoint.y) * ratio);
                        lastTouchPoint.set(event.getX(), event.getY());
                    } else {
                        moveBy((event.getX() - lastTouchPoint.x) * 1.0f, 0);
                        lastTouchPoint.set(event.getX(), lastTouchPoint.y);

                    }
                    redraw();
                    return true;
                } else {
                    // At exactly the fit scale, a move whose vertical part is more than three
                    // times its horizontal part starts the vertical drag-to-close mode.
                    if (getScale() == mStartingScale && Math.abs(event.getX() - lastTouchPoint.x) * 3 < Math.abs(event.getY()
                            - lastTouchPoint.y)) {
                        isMoving = true;
                        moveBy(0, event.getY() - lastTouchPoint.y);
                        lastTouchPoint.set(lastTouchPoint.x, event.getY());
                        // The backdrop fades as the image leaves the centre. With viewHeight 1800,
                        // a 300 px drag gives ratio 0.5 and maxAlpha 127, and 600 px or more gives
                        // 0.
                        float ratio = Math.abs(offsetY - centerY) * 3 / (float) viewHeight;
                        if (ratio >= 1.0f) {
                            setMaxAlpha(0);

                        } else {
                            setMaxAlpha((int) ((1.0f - ratio) * 255));
                        }
                        touchMode = MODE_ZOOM;
                        redraw();
                        return true;
                    }
                }
            } else if (touchMode == MODE_ZOOM) {
                // A move is applied only while its time is before lastDoubleTapTime. A move at or
                // after that time is skipped and opens a new 500 ms window, so the first move in
                // this mode and one move after each window only renew it.
                if (event.getEventTime() < lastDoubleTapTime) {
                    isMoving = true;
                    moveBy(0, event.getY() - lastTouchPoint.y);
                    lastTouchPoint.set(lastTouchPoint.x, event.getY());
                    float ratio = Math.abs(offsetY - centerY) * 3 / (float) viewHeight;
                    if (ratio >= 1.0f) {
                        setMaxAlpha(0);
                    } else {
                        setMaxAlpha((int) ((1.0f - ratio) * 255));
                    }
                    redraw();
                    return true;
                }
                lastDoubleTapTime = event.getEventTime() + 500;
            } else if (touchMode == MODE_FLING || pointerCount == 2) {// 只要进行双指缩放就能走进来缩放判断，此时为双指
                try {
                    float dist = getPinchDistance(event);

                    isMoving = true;
                    // Scale tracks the change in finger distance since the second finger came
                    // down. Fingers 200 px apart at the start and 300 px now at start scale 1.0
                    // give 1.5.
                    mScaleAdjust = dist / pinchDistance * pinchStartScale;

                    // The image pans by how far the midpoint between the fingers moved since the
                    // last event. Both pointer positions are then stored, so the next move
                    // compares against this one.
                    PointF startPinchMid = new PointF();
                    startPinchMid.set((pinchStartMid.x + pinchCurrentMid.x) / 2, (pinchStartMid.y + pinchCurrentMid.y) / 2);

                    PointF currentPinchMid = new PointF();
                    computeMidPoint(currentPinchMid, event);
                    moveBy(currentPinchMid.x - startPinchMid.x, currentPinchMid.y - startPinchMid.y);

                    redraw();

                    pinchStartMid.set(event.getX(0), event.getY(0));
                    pinchCurrentMid.set(event.getX(1), event.getY(1));
                } catch (Throwable e) {
                    LOG.e(e);
                }
                return true;
            }
        } else {

            // A single-pointer cancel still runs the fling, which also recycles the tracker.
            if (pointerCount == 1 && eventType == MotionEvent.ACTION_CANCEL) {
                onFlingRelease(event);
            }

            // 单指抬起时处理点击、双击以及拖动结束的动作
            if (pointerCount == 1 && eventType == MotionEvent.ACTION_UP) {

                // Releasing a vertical drag dismisses the image whatever the distance dragged,
                // because fitAnimRunnable plays GONE_TYPE.
                if (touchMode == MODE_ZOOM) {
                    post(fitAnimRunnable);
                } else if (touchMode == MODE_DRAG && !isMoving) {
                    // 双击放大
                    postDelayed(fitAnimRunnable, doubleTapDelay);
                    // One tap at or below the fit scale dismisses after 200 ms. A second tap
                    // within that time cancels the dismiss and zooms to twice the fit scale at the
                    // centre.
                    ++tapCount;
                    if (tapCount >= 2) {
                        tapCount = 0;
                        removeCallbacks(fitAnimRunnable);
                        bookAnimation.resetDate();
                        bookAnimation.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
                        animStartX = offsetX;
                        animEndX = centerX;
                        animStartY = offsetY;
                        animEndY = centerY;

                        animStartScale = mScaleAdjust;
                        animEndScale = mStartingScale * 2;
                        startAnimation(bookAnimation);
                    }
                } else if (touchMode == MODE_DRAG && isMoving) {

                    // 图片边界自动调整
                    int aroundFlag = getBoundAround();
                    // Gaps are measured inside the padding. With viewHeight 1800, no padding and
                    // image height 2400, offsetY 1300 puts the top at 100, so BOUND_TOP gives
                    // affixY = -100 to pull the top edge to 0.
                    float width = getScale() * getImageWidth();
                    float height = getScale() * getImageHeight();

                    float affixX = 0;
                    float affixY = 0;
                    // 下方留有空隙
                    if ((aroundFlag & BOUND_BOTTOM) == BOUND_BOTTOM)
                        affixY = viewHeight - getPaddingBottom() - (offsetY + height / 2);
                    // 上方留有空隙
                    if ((aroundFlag & BOUND_TOP) == BOUND_TOP)
                        affixY = getPaddingTop() - (offsetY - height / 2);
                    // 左侧留有空隙
                    if ((aroundFlag & BOUND_LEFT) == BOUND_LEFT)
                        affixX = getPaddingLeft() - (offsetX - width / 2);
                    // 右侧留有空隙
                    if ((aroundFlag & BOUND_RIGHT) == BOUND_RIGHT)
                        affixX = viewWidth - getPaddingRight() - (offsetX + width / 2);

                    // An image no taller than the padded view keeps its vertical position, so only
                    // a horizontal correction can apply.
                    if (height <= viewHeight - getPaddingTop() - getPaddingBottom()) {
                        // 图片高度小于父窗口边框，不进行纵向自动调整
                        affixY = 0;
                    }
                    // With no gap, the release velocity decides the motion. Otherwise a FIX_TYPE
                    // animation slides the edges back at the same scale, keeping the current
                    // rotation as its end.
                    if (affixX == 0.0 && affixY == 0.0f) {
                        // 图片边缘没有空隙，按离手速度进行惯性滑动
                        onFlingRelease(event);
                    } else {
                        bookAnimation.resetDate();
                        bookAnimation.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
                        bookAnimation.setStartRotation(rotation);
                        bookAnimation.setEndRotation(rotation);

                        animStartX = offsetX;
                        animEndX = offsetX + affixX;
                        animStartY = offsetY;
                        animEndY = offsetY + affixY;

                        animStartScale = mScaleAdjust;
                        animEndScale = mScaleAdjust;
                        startAnimation(bookAnimation);
                    }
                }
            }
            // Also runs on ACTION_POINTER_UP, so lifting either finger ends the pinch, and
            // touchMode is then set to MODE_NONE.
            if (touchMode == MODE_FLING) {
                // Ratio r = scale / fit scale. For 0.7 ≤ r ≤ 1 the image snaps back to fit at the
                // centre, below 0.7 it flies back to the start position (GONE_TYPE), and above 1
                // it recentres and keeps its scale.
                if (mScaleAdjust / mStartingScale >= 0.7f && mScaleAdjust / mStartingScale <= 1) {
                    bookAnimation.resetDate();
                    bookAnimation.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
                    bookAnimation.setStartRotation(rotation);
                    animStartX = offsetX;
                    animEndX = centerX;
                    animStartY = offsetY;
                    animEndY = centerY;
                    animStartScale = mScaleAdjust;
                    animEndScale = mStartingScale;
                    startAnimation(bookAnimation);
                } else if (mScaleAdjust / mStartingScale < 0.7) {
                    bookAnimation.resetDate();
                    bookAnimation.setAnimationType(ImageViewInBookAnimation.GONE_TYPE);
                    bookAnimation.setStartRotation(rotation);
                    animStartX = offsetX;
                    animEndX = startPosX;
                    animStartY = offsetY;
                    animEndY = startPosY;
                    animStartScale = mScaleAdjust;
                    animEndScale = initalScale;
                    startAnimation(bookAnimation);
                } else if (mScaleAdjust / mStartingScale > 1) {
                    bookAnimation.resetDate();
                    bookAnimation.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
                    bookAnimation.setStartRotation(rotation);
                    animStartX = offsetX;
                    animEndX = centerX;
                    animStartY = offsetY;
                    animEndY = centerY;
                    animStartScale = mScaleAdjust;
                    // 缩放倍数不超过 maxScaleRatio 倍
                    if (mScaleAdjust / mStartingScale > maxScaleRatio) {
                        // The result is capped at maxScaleRatio times the fit scale. With fit 0.5
                        // and a pinch to 2.5, r = 5 > 4, so the image ends at 2.0.
                        animEndScale = mStartingScale * maxScaleRatio;
                    } else {
                        animEndScale = mScaleAdjust;
                    }

                    startAnimation(bookAnimation);
                }
            }

            // Only a final release, cancel or outside event gives the parent back its
            // interception. A pointer-up keeps it blocked.
            if (eventType == MotionEvent.ACTION_UP || eventType == MotionEvent.ACTION_CANCEL
                    || eventType == MotionEvent.ACTION_OUTSIDE) {
                getParent().requestDisallowInterceptTouchEvent(false);
            }
            // Every event that reaches this branch ends the current mode, so the next move does
            // nothing until a new ACTION_DOWN or second finger sets a mode.
            touchMode = MODE_NONE;
            if (!(Math.abs(event.getX() - downPoint.x) > 10.0f)) {
                Math.abs(event.getY() - downPoint.y);
            }
        }
        return true;
    }

    /**
     * postInvalidate can be called from any thread and queues onDraw.
     */
    public void redraw() {
        postInvalidate();
    }

    /**
     * Jumps without animation to the fit scale at the centre and restores the full backdrop alpha.
     */
    public void reset() {
        offsetX = centerX;
        offsetY = centerY;
        mScaleAdjust = mStartingScale;
        maxAlpha = 255;
        redraw();
    }

    /**
     * Adds to the current angle without redrawing.
     */
    public void rotationBy(float rotation) {
        this.rotation += rotation;
    }

    @Override
    public void setAlpha(int alpha) {
        // Kept in imageAlpha, so initImage can apply it again to a drawable set later.
        imageAlpha = alpha;
        if (bitmapDrawable != null)
            bitmapDrawable.setAlpha(imageAlpha);
    }

    @Override
    public void setImageBitmap(Bitmap bmp) {
        // A null bitmap keeps the previous drawable, but the layout is still marked stale and set
        // up again.
        if (bmp != null)
            bitmapDrawable = new BitmapDrawable(getResources(), bmp);
        layoutDone = false;
        initImage();
    }

    @Override
    public void setImageResource(int id) {
        setImageBitmap(BitmapFactory.decodeResource(getResources(), id));
    }

    public void setImageViewBgNinePath(Bitmap bgBagitmap) {
        // The nine-patch uses the bitmap's own chunk and is drawn into the rectangle given by
        // setImageViewRect. A null bitmap removes it.
        if (bgBagitmap != null)
            backgroundPatch = new NinePatch(bgBagitmap, bgBagitmap.getNinePatchChunk(), null);
        else
            backgroundPatch = null;
    }

    public void setImageViewRect(Rect bgRect) {
        patchRect = bgRect;
    }

    /**
     * Also resets the current scale and the pinch base, so the image is drawn at this scale until
     * something else changes it.
     */
    public void setInitalScale(float s) {
        initalScale = s;
        mScaleAdjust = initalScale;
        pinchStartScale = s;
    }

    public void setIsFirstFix(boolean isFirstFix) {
        this.isFirstFix = isFirstFix;
    }

    public void setMaxAlpha(int alpha) {
        maxAlpha = alpha;
    }

    public void setStartingPosition(float x, float y) {
        startPosX = x;
        startPosY = y;
    }

    public void setisHasOpenAnim(boolean isRun) {
        hasOpenAnim = isRun;
    }

    public void setisNeedAnimationOnShow(boolean onShow) {
        needAnimationOnShow = onShow;
    }

    /**
     * Computes the fit scale, centre, starting offsets and drawable bounds once for each layout.
     * Later calls do nothing until layoutDone is cleared by a new bitmap, a detach or an
     * orientation change.
     */
    public void setupCanvas(int w, int h, int orientation) {
        // A new orientation forces the geometry to be computed again, even if the size passed in
        // is the same.
        if (lastOrientation != orientation) {
            layoutDone = false;
            lastOrientation = orientation;
        }
        if (this.bitmapDrawable != null && !layoutDone) {
            int bw = getImageWidth();
            int bh = getImageHeight();
            halfImageWidth = Math.round(bw / 2.0f);
            halfImageHeight = Math.round(bh / 2.0f);

            int vw = w - getPaddingLeft() - getPaddingRight();
            int vh = h - getPaddingTop() - getPaddingBottom();
            // Sets mStartingScale to the fit scale for the padded content area.
            computeCropScale(bw, bh, vw, vh);

            if (mStartingScale <= 0) { // missing initial scale
                computeStartingScale(bw, bh, vw, vh);
            }

            // When no open or fixed-size animation is pending, the image starts at the fit scale.
            if (!needAnimationOnShow && !needFixScale) {// 不播放显示动画时直接使用适应控件大小的缩放倍数
                mScaleAdjust = mStartingScale;
            }
            if (needRefit) {
                if (!needFixScale) {
                    mScaleAdjust = mStartingScale;
                }
                // After the first show or snap, initalScale becomes patchRect's width over the
                // bitmap width. For example, 270 / 1080 = 0.25, so dismissing shrinks the image
                // back to that rectangle's scale.
                initalScale = (float) patchRect.width() / (float) bw;// 获取当前实际比率
                needRefit = false;
            }

            if (needFixScale) {
                // Turns the size recorded at the first snap into a scale for the current bitmap.
                computeFixScale(bw, bh, fixWidth, fixHeight);
            }

            // The centre is the padding offset plus half the padded content size.
            centerX = getPaddingLeft() + vw / 2.0f;
            centerY = getPaddingTop() + vh / 2.0f;

            // The start position is copied into the offsets only on the first setup, so later
            // layout passes keep the current position.
            if (startPosX != null && !positionInitialized) {
                offsetX = startPosX.floatValue();
            }
            if (startPosY != null && !positionInitialized) {
                offsetY = startPosY.floatValue();
                positionInitialized = true;
            }

            // Centring the bounds on the origin makes offsetX/offsetY the image centre after
            // onDraw's translate. An odd width such as 1001 rounds to half 501, so the bounds span
            // 1002.
            bitmapDrawable.setBounds(-halfImageWidth, -halfImageHeight, halfImageWidth, halfImageHeight);
            layoutDone = true;
        }
    }

    /**
     * Reports whether the last gesture moved or scaled the image rather than being a tap.
     */
    public boolean showInCenterOnHandler() {
        return isMoving;
    }

    /**
     * Animates back to the fit scale at the centre and clears the tap count. It is used for taps
     * while zoomed in.
     */
    private Runnable resetAnimRunnable = new Runnable() {

        @Override
        public void run() {
            tapCount = 0;
            bookAnimation.resetDate();
            bookAnimation.setAnimationType(ImageViewInBookAnimation.FIX_TYPE);
            animStartX = offsetX;
            animEndX = centerX;
            animStartY = offsetY;
            animEndY = centerY;

            animStartScale = mScaleAdjust;
            animEndScale = mStartingScale;
            startAnimation(bookAnimation);
        }
    };

    /**
     * Despite its name, plays GONE_TYPE back to the start position and initalScale, so when it
     * ends onImageViewDismiss is posted.
     */
    private Runnable fitAnimRunnable = new Runnable() {

        @Override
        public void run() {
            tapCount = 0;
            bookAnimation.resetDate();
            bookAnimation.setAnimationType(ImageViewInBookAnimation.GONE_TYPE);
            animStartX = offsetX;
            animEndX = startPosX;
            animStartY = offsetY;
            animEndY = startPosY;

            animStartScale = mScaleAdjust;
            animEndScale = initalScale;
            startAnimation(bookAnimation);
        }
    };
}
