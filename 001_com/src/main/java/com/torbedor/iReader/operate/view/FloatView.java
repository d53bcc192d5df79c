/*
 * Turns an image into a floating button that the user drags within its parent and that snaps to
 * the left or right edge on release. dispatchTouchEvent sends every touch to DragHelper, then
 * ClickHelper, then an optional touch listener. A drag release, hideToEdge and restorePosition all
 * animate X through animateWithMode, which turns drag and click off while it runs. onLayout
 * rebuilds the movement bounds from the parent's size. Once touches and most animations end, a
 * delayed message on WeakHandler fades the view to partial alpha, and the next touch restores it.
 */
package com.torbedor.iReader.operate.view;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import java.lang.ref.WeakReference;

public class FloatView extends AppCompatImageView implements View.OnClickListener {

    private static final int MODE_MOVE = 1;
    private static final int MODE_ROTATE_IN = 2;
    private static final int MODE_ROTATE_OUT = 3;
    public static final int POSITION_LEFT = 0;
    public static final int POSITION_RIGHT = 1;
    public static final int POSITION_CENTER = 2;
    private static final float SCALE_PRESSED = 1.10F;
    private static final float SCALE_NORMAL = 1.00F;
    private static final float ROTATION_LEFT = 135.0F;
    private static final float ROTATION_RIGHT = -135.0F;
    /**
     * Share of the view's width that may sit off-screen at the side edges in updateBounds;
     * WeakHandler also uses this value as the alpha the fade ends at.
     */
    private static final float HIDDEN_RATIO = 0.4F;
    private static final long ANIM_DURATION_MS = 300L;
    private static final long HIDE_DELAY_MS = 500L;
    private static final int MSG_HIDE = 1;
    private static final int MARGIN_TOP_DP = 30;
    private static final int MARGIN_BOTTOM_DP = 35;
    /**
     * How far the finger may move vertically, while the view is pinned against a bound, before
     * abortTouchEvent becomes true.
     */
    private static final int DRAG_THRESHOLD_DP = 20;
    /**
     * The STATE_ values are only stored and returned by getState; nothing in this class branches
     * on them.
     */
    public static final int STATE_NORMAL = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_HIDDEN = 2;
    private ObjectAnimator alphaAnimator;
    private AnimatorSet animatorSet;
    private DragHelper dragHelper;
    /**
     * Limits for the view's top-left X and Y, not a visible rectangle; onLayout recomputes them.
     */
    private Rect bounds;
    private int state;
    private ClickHelper clickHelper;
    private View.OnClickListener clickListener;
    private View.OnTouchListener touchListener;
    private Handler hideHandler;
    /**
     * Stays true after the fade has run, until cancelScheduledHide clears it, so the next touch
     * can still restore full alpha.
     */
    private boolean hideScheduled;
    private int parentWidth;
    private ValueAnimator positionAnimator;
    private ObjectAnimator rotationAnimator;
    private PositionAnimationListener positionListener;
    private int dragThreshold;
    private boolean abortTouchEvent;
    /**
     * There are two flag pairs: callers set draggable and clickable, while this class clears
     * dragEnabled and clickEnabled during edge animations; isDraggable and isClickable need both
     * flags of a pair to be true.
     */
    private boolean dragEnabled;
    private boolean draggable;
    private boolean clickEnabled;
    private boolean clickable;
    /**
     * Holds one of the POSITION_ values; viewPrePosition keeps the value from before the last
     * setViewPosition, and both start at POSITION_RIGHT.
     */
    private int viewPosition;
    private int viewPrePosition;

    public FloatView(Context context) {
        super(context);
        dragEnabled = true;
        draggable = true;
        clickEnabled = true;
        clickable = true;
        state = 0;
        viewPosition = 1;
        viewPrePosition = 1;
        abortTouchEvent = false;
        setScaleType(ScaleType.FIT_XY);
        // The handler holds only a weak reference, so a pending fade message does not keep a
        // detached view alive.
        hideHandler = new WeakHandler(this);
        dragHelper = new DragHelper();
        clickHelper = new ClickHelper();
        bounds = new Rect();
        dragThreshold = dpToPx(getContext(), DRAG_THRESHOLD_DP);

        // ClickListener分发
        super.setOnClickListener(this);
    }

    /**
     * Returns the current Y moved by dy and held inside bounds, for example with top 90, getY 100
     * and dy -30 the result is 90.
     */
    private float clampY(float dy) {
        float y = getY() + dy;
        if (y < bounds.top) {
            y = bounds.top;
        }
        if (y > bounds.bottom) {
            y = bounds.bottom;
        }
        return y;
    }

    /**
     * Picks the nearer side by comparing X with the centred X. With parent width 1080 and view
     * width 100 the centre is 490, so X 300 goes to bounds.left and X 600 goes to bounds.right.
     */
    private void snapToEdge() {
        setInDraggableAndClickable(false);
        int centerX = parentWidth / 2 - getMeasuredWidth() / 2;
        int newX;
        if (getX() < centerX) {
            newX = bounds.left;
            setViewPosition(POSITION_LEFT);
        } else {
            newX = bounds.right;
            setViewPosition(POSITION_RIGHT);
        }
        animateMove((int) getX(), (int) getY(), newX, (int) getY());
    }


    /**
     * Each axis is set only when its value lies inside bounds; an out-of-range value leaves that
     * axis unchanged instead of clamping it, so callers clamp first.
     */
    private void moveWithinBounds(float x, float y) {
        if (x >= bounds.left && x <= bounds.right) {
            setX(x);
        }
        if (y >= bounds.top && y <= bounds.bottom) {
            setY(y);
        }
    }

    private void animateMove(int startX, int startY, int endX, int endY) {
        animateWithMode(MODE_MOVE, startX, startY, endX, endY, 0, 0);
    }

    /**
     * Cancels running animators and any pending fade, then animates only X from startX to endX,
     * with rotation in parallel for the two rotate modes; Y keeps its current value.
     */
    private void animateWithMode(final int mode, int startX, int startY, int endX, int endY, float startRotation, float endRotation) {

        cancelAnimations();
        cancelScheduledHide();

        positionAnimator = createPositionAnimator(startX, endX);
        animatorSet = new AnimatorSet();
        if (mode == MODE_ROTATE_IN) {
            rotationAnimator = createRotationAnimator(startRotation, endRotation);
            animatorSet.play(positionAnimator).with(rotationAnimator);
        } else if (mode == MODE_ROTATE_OUT) {
            rotationAnimator = createRotationAnimator(startRotation, endRotation);
            animatorSet.play(positionAnimator).with(rotationAnimator);
        } else if (mode == MODE_MOVE) {
            animatorSet.play(positionAnimator);
        }
        AnimatorSet.AnimatorListener listener = new AnimatorSet.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {
                // Turning drag and click off at the start blocks new gestures mid-animation; end
                // and cancel turn them back on.
                setInDraggableAndClickable(false);
                if (positionListener != null) {
                    positionListener.onAnimationStart2(getViewPosition());
                }
            }

            @Override
            public void onAnimationRepeat(Animator arg0) {
            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                setInDraggableAndClickable(true);
                // Moves and rotate-outs start the fade, but a rotate-in from hideToEdge leaves the
                // view opaque.
                if (mode == MODE_ROTATE_OUT || mode == MODE_MOVE) {
                    scheduleHide();
                }
                if (positionListener != null) {
                    positionListener.onAnimationEnd2(getViewPosition());
                }
            }

            @Override
            public void onAnimationCancel(Animator arg0) {
                setInDraggableAndClickable(true);
                if (positionListener != null) {
                    positionListener.onAnimationCancel2(getViewPosition());
                }
            }
        };

        animatorSet.addListener(listener);
        animatorSet.start();
    }

    /**
     * Straight-line distance truncated to int, for example (0,0) to (3,4) gives 5.
     */
    private static int computeDistance(float startX, float startY, float endX, float endY) {
        float offsetX = endX - startX;
        float offsetY = endY - startY;
        return (int) Math.sqrt(offsetX * offsetX + offsetY * offsetY);
    }

    private void setScale(float scale) {
        setScaleX(scale);
        setScaleY(scale);
    }

    /**
     * Needs a ViewGroup parent that has already been measured. With parent width 1080 and view
     * width 100, left is -40 and right is 1080-60=1020, so 40px of the view can sit past either
     * side.
     */
    private void updateBounds() {
        ViewGroup viewGroup = (ViewGroup) getParent();
        parentWidth = viewGroup.getMeasuredWidth();
        int parentHeight = viewGroup.getMeasuredHeight();

        int topMargin = dpToPx(getContext(), MARGIN_TOP_DP);
        int bottomMargin = dpToPx(getContext(), MARGIN_BOTTOM_DP);
        // 允许部分隐藏,系数 0.4
        int left = -(int) (getMeasuredWidth() * HIDDEN_RATIO);
        int right = parentWidth - (int) (getMeasuredWidth() * (1 - HIDDEN_RATIO));
        int top = topMargin;
        // Keeps the view's bottom edge a bottom margin above the parent's bottom.
        int bottom = parentHeight - getMeasuredHeight() - bottomMargin;
        bounds.set(left, top, right, bottom);
    }

    private ObjectAnimator createAlphaAnimator(float start, float end) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "alpha", start, end);
        animator.setDuration(ANIM_DURATION_MS);
        return animator;
    }

    private ObjectAnimator createRotationAnimator(float start, float end) {
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "rotation", start, end);
        animator.setDuration(ANIM_DURATION_MS);
        return animator;
    }

    /**
     * Integer values, so the X steps in whole pixels, and each step passes through
     * moveWithinBounds.
     */
    private ValueAnimator createPositionAnimator(int start, int end) {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                moveWithinBounds(value, getY());
            }
        });
        animator.setDuration(ANIM_DURATION_MS);
        return animator;
    }

    /**
     * Same clamping as clampY, for the horizontal axis.
     */
    private float clampX(float dx) {
        float x = getX() + dx;
        if (x < bounds.left) {
            x = bounds.left;
        }
        if (x > bounds.right) {
            x = bounds.right;
        }
        return x;
    }

    /**
     * Undoes hideToEdge: returns to the side stored in viewPrePosition while turning rotation from
     * ±135 back to 0. If the previous position was CENTER, X and rotation stay where they are.
     */
    public void restorePosition() {
        setInDraggableAndClickable(false);
        int newX = (int) getX();
        float endRotation = 0.0F;
        if (getViewPrePosition() == POSITION_LEFT) {
            newX = bounds.left;
            endRotation = ROTATION_LEFT;
        } else if (getViewPrePosition() == POSITION_RIGHT) {
            newX = bounds.right;
            endRotation = ROTATION_RIGHT;
        }
        setViewPosition(getViewPrePosition());
        animateWithMode(MODE_ROTATE_OUT, (int) getX(), (int) getY(), newX, (int) getY(), endRotation, 0.00F);
    }

    /**
     * Slides one view width inward from the current side while turning 135 degrees, then records
     * CENTER, which moves the old side into viewPrePosition for restorePosition.
     */
    public void hideToEdge() {
        setInDraggableAndClickable(false);
        int newX = (int) getX();
        float endRotation = 0.0F;
        if (getViewPosition() == POSITION_LEFT) {
            newX = bounds.left + getMeasuredWidth();
            endRotation = ROTATION_LEFT;
        } else if (getViewPosition() == POSITION_RIGHT) {
            newX = bounds.right - getMeasuredWidth();
            endRotation = ROTATION_RIGHT;
        }
        setViewPosition(POSITION_CENTER);
        animateWithMode(MODE_ROTATE_IN, (int) getX(), (int) getY(), newX, (int) getY(), 0.00F, endRotation);
    }

    public boolean isAbortTouchEvent() {
        return abortTouchEvent;
    }

    public boolean isDraggable() {
        return draggable && dragEnabled;
    }

    public void hide() {
        this.setVisibility(GONE);
        if (state != STATE_HIDDEN) {
            state = STATE_HIDDEN;
        }
    }

    public void setStateActive() {
        if (state != STATE_ACTIVE) {
            state = STATE_ACTIVE;
        }
    }

    public void setStateIdle() {
        if (state != STATE_NORMAL) {
            state = STATE_NORMAL;
        }
    }

    /**
     * Each call queues another message; the removeMessages call in cancelScheduledHide drops all
     * of them. Without a handler, nothing is scheduled and the flag stays as it was.
     */
    public void scheduleHide() {
        if (hideHandler != null) {
            hideHandler.sendEmptyMessageDelayed(MSG_HIDE, HIDE_DELAY_MS);
            hideScheduled = true;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // While not visible the event is consumed and nothing else runs.
        if (getVisibility() != VISIBLE) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // 取消隐藏
                cancelScheduledHide();
                break;
            // On a drag release this hide is scheduled first, then snapToEdge's animation cancels
            // it, and the animation's end schedules it again, so the fade starts 500ms after the
            // snap ends.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // 恢复隐藏
                scheduleHide();
                break;
        }

        // 拖动处理
        dragHelper.handleTouch(event);
        // 点击处理
        clickHelper.handleTouch(event);
        if (touchListener != null) {
            // The listener's return value does not change the result; the view always consumes the
            // event.
            touchListener.onTouch(this, event);
        }

        // 这里需要消费，否则所有事件不会受理
        return true;
    }

    public int getState() {
        return state;
    }

    public int getViewPosition() {
        return viewPosition;
    }

    public int getViewPrePosition() {
        return viewPrePosition;
    }

    /**
     * Overrides View.isClickable with the two-flag check described on the fields.
     */
    public boolean isClickable() {
        return clickable && clickEnabled;
    }

    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        cancelAnimations();
        super.onDetachedFromWindow();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        updateBounds();
    }

    /**
     * 取消隐藏
     */
    public void cancelScheduledHide() {
        // Does nothing unless a hide was scheduled; otherwise it drops pending messages, stops the
        // fade, and restores full alpha.
        if (hideScheduled) {
            hideHandler.removeMessages(MSG_HIDE);
            cancelAlphaAnimator();
            setAlpha(1.0f);
            hideScheduled = false;
        }
    }

    public void setClickable(boolean enable) {
        clickable = enable;
    }

    public void setDraggable(boolean enable) {
        draggable = enable;
    }

    public void setDraggableAndClickable(boolean enable) {
        setDraggable(enable);
        setClickable(enable);
    }

    public void setIsAbortTouchEvent(boolean isAbort) {
        this.abortTouchEvent = isAbort;
    }

    /**
     * Stored only in this class; the View slot keeps pointing at this view, set in the
     * constructor.
     */
    public void setOnClickListener(@Nullable View.OnClickListener listener) {
        clickListener = listener;
    }

    public void setOnPositionAnimationListener(PositionAnimationListener listener) {
        positionListener = listener;
    }

    public void setOnTouchListener(View.OnTouchListener listener) {
        touchListener = listener;
    }

    /**
     * Each call shifts the current value into viewPrePosition, so two calls in a row lose the
     * older value.
     */
    public void setViewPosition(int viewPosition) {
        this.viewPrePosition = this.viewPosition;
        this.viewPosition = viewPosition;

    }

    @Override
    public void setVisibility(int visibility) {
        // A view hidden while pressed would otherwise reappear at the 1.10 press scale.
        if (visibility != VISIBLE) {
            setScale(SCALE_NORMAL);
        }
        super.setVisibility(visibility);
    }

    /**
     * Fills the caller's rect with the view's current area; getX and getY include translation and
     * are relative to the parent.
     */
    public void fillScreenRect(Rect rect) {
        int px = (int) getX();
        int py = (int) getY();
        rect.set(px, py, px + getWidth(), py + getHeight());
    }


    private void cancelAlphaAnimator() {
        // The field is cleared only when an animator was cancelled while running; a finished
        // animator stays referenced.
        if (alphaAnimator != null && alphaAnimator.isStarted() && alphaAnimator.isRunning()) {
            alphaAnimator.cancel();
            alphaAnimator = null;
        }
    }

    private void cancelAnimatorSet() {
        if (animatorSet != null && animatorSet.isStarted() && animatorSet.isRunning()) {
            animatorSet.cancel();
            animatorSet = null;
        }
    }

    private void cancelAnimations() {
        cancelAnimatorSet();
        cancelPositionAnimator();
        cancelRotationAnimator();
        cancelAlphaAnimator();
    }


    private void cancelPositionAnimator() {
        if (positionAnimator != null && positionAnimator.isStarted() && positionAnimator.isRunning()) {
            positionAnimator.cancel();
            positionAnimator = null;
        }
    }

    private void cancelRotationAnimator() {
        if (rotationAnimator != null && rotationAnimator.isStarted() && rotationAnimator.isRunning()) {
            rotationAnimator.cancel();
            rotationAnimator = null;
        }
    }

    private void setInDraggableAndClickable(boolean enable) {
        dragEnabled = enable;
        clickEnabled = enable;
    }

    /**
     * Rounds to the nearest pixel, for example 20dp at density 2.75 gives 55.5, which truncates to
     * 55. With no context the dp value is returned unchanged.
     */
    private static int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5F);
    }

    /**
     * Tracks one drag gesture using the raw screen coordinates of each event. Coordinates relative
     * to the view would shift as the view moves.
     */
    public class DragHelper {
        private float curX;
        private float curY;
        private float downX;
        private float downY;
        private float lastX;
        private float lastY;
        private boolean dragging;
        private float anchorY = -1f;
        private float touchSlop;

        {
            ViewConfiguration cfg = ViewConfiguration.get(getContext());
            touchSlop = cfg.getScaledTouchSlop();
        }

        private DragHelper() {
        }

        /**
         * Scales the view up as press feedback; handleUp scales it back.
         */
        public void handleDown() {
            downX = curX;
            downY = curY;

            dragging = false;
            setScale(SCALE_PRESSED);

        }

        /**
         * Ignores motion until the finger is a touch slop away from the down point. Each step
         * moves the view by the finger's delta, clamped to bounds.
         */
        public void handleMove() {

            int distance = computeDistance(downX, downY, curX, curY);
            if (!dragging && distance < touchSlop) {
                return;
            }
            // On the first real drag step, the delta is taken from the down point, so the distance
            // covered inside the slop is not lost.
            if (!dragging) {
                lastX = downX;
                lastY = downY;
            }
            float dx = curX - lastX;
            float dy = curY - lastY;
            float newX = clampX(dx);
            float newY = clampY(dy);

            // Rect.contains excludes the right and bottom edges, so a view clamped to the top,
            // right or bottom records anchorY. If the finger then moves more than dragThreshold
            // vertically from there (60px at density 3), abortTouchEvent becomes true; leaving the
            // edge resets both.
            if (!(bounds.contains((int) newX, (int) newY) && newY > bounds.top)) {
                if (anchorY == -1) {
                    anchorY = curY;
                } else if (Math.abs(curY - anchorY) > dragThreshold) {
                    abortTouchEvent = true;
                } else {
                    abortTouchEvent = false;
                }
            } else {
                abortTouchEvent = false;
                anchorY = -1f;
            }
            moveWithinBounds(newX, newY);

            lastX = curX;
            lastY = curY;
            dragging = true;
        }

        public void handleUp() {

            setScale(SCALE_NORMAL);
            // dragging stays true until the next down, which lets ClickHelper see it on the same
            // up event.
            if (dragging) {
                snapToEdge();
            }
        }


        public boolean isDragging() {
            return dragging;
        }


        public void handleTouch(MotionEvent ev) {
            if (!isDraggable()) {
                return;
            }
            int action = ev.getAction();
            curX = ev.getRawX();
            curY = ev.getRawY();
            if (action == MotionEvent.ACTION_DOWN) {
                handleDown();
            } else if (action == MotionEvent.ACTION_MOVE) {
                handleMove();
            } else if (action == MotionEvent.ACTION_UP
                    || action == MotionEvent.ACTION_CANCEL) {
                handleUp();
            }
        }
    }

    /**
     * Fires onClick on an up event when no drag happened and the finger ended within touch slop of
     * its down point; a cancel never clicks.
     */
    public class ClickHelper {
        private float curX;
        private float curY;
        private float downX;
        private float downY;
        private float touchSlop;

        {
            ViewConfiguration cfg = ViewConfiguration.get(getContext());
            touchSlop = cfg.getScaledTouchSlop();
        }


        private ClickHelper() {
        }


        public void handleTouch(MotionEvent ev) {
            if (!isClickable()) {
                return;
            }
            int action = ev.getAction();
            curX = ev.getRawX();
            curY = ev.getRawY();
            if (action == MotionEvent.ACTION_DOWN) {
                downX = curX;
                downY = curY;
            } else if (action == MotionEvent.ACTION_UP) {
                boolean dragging = dragHelper.isDragging();
                int distance = computeDistance(downX, downY, curX, curY);
                if (!dragging && distance <= touchSlop) {
                    onClick(FloatView.this);
                }
            }
        }

    }

    /**
     * Fades the view when the MSG_HIDE message arrives; if the view has already been collected,
     * the message is ignored.
     */
    public static class WeakHandler extends Handler {
        public WeakReference<FloatView> viewRef;

        public WeakHandler(FloatView fv) {
            this.viewRef = new WeakReference<>(fv);
        }

        public void handleMessage(Message msg) {
            FloatView view = viewRef.get();
            if (view == null) return;

            switch (msg.what) {
                case MSG_HIDE:
                    // Fades alpha from 1.0 to 0.4 over 300ms and keeps the animator so
                    // cancelScheduledHide can stop it.
                    view.alphaAnimator = view.createAlphaAnimator(SCALE_NORMAL, HIDDEN_RATIO);
                    view.alphaAnimator.start();
                    break;
            }
        }
    }

    /**
     * Each callback receives the position already updated by setViewPosition before the animation
     * started.
     */
    public interface PositionAnimationListener
    {
        void onAnimationStart2(int position );
        void onAnimationEnd2(int position );
        void onAnimationCancel2(int position );
    }

}
