/*
 * Overlay that fades in a dark gradient bar at the top and slides a trash icon down from above
 * while a drag moves, then hides both when the touch ends. The host forwards touches to
 * handleTouchEvent, which queues state messages on TrashAnimationHandler; the handler animates
 * alpha and translation frame by frame by reposting itself. A configuration change sets
 * pendingRefresh, and the next global layout or system UI visibility change consumes it to reset
 * the overlay. A separate pair of ObjectAnimators scales the second icon through playAnimation,
 * and a TrashListener hears state starts and ends.
 */
package com.torbedor.iReader.operate.view;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.torbedor.read.edu.R;

import java.lang.ref.WeakReference;

public class TrashView extends RelativeLayout implements ViewTreeObserver.OnGlobalLayoutListener, View.OnSystemUiVisibilityChangeListener {

    public static final int TRASH_SHOW = 1;

    public static final int TRASH_HIDE = 2;

    /**
     * STATE_SHOWING and STATE_HIDING equal MSG_SHOW and MSG_HIDE, so a message's what value is
     * used directly as the state it animates.
     */
    public static final int STATE_IDLE = 0;

    public static final int STATE_SHOWING = 1;

    public static final int STATE_HIDING = 2;

    public static final int STATE_RESET = 3;

    public static final int TOP_BAR_HEIGHT_DP = 164;

    public static final int TRASH_SIZE_DP = 70;

    public static final int TRASH_ICON_SIZE_DP = 70;

    public static final long SCALE_DURATION_MS = 200L;

    /**
     * Static and rewritten by every instance's addTopBar, so the handler's slide distance comes
     * from the most recently built view.
     */
    public static int topBarHeight;

    /**
     * Built during field initialization, before initViews, and bound to the looper of the thread
     * that constructs the view.
     */
    public final TrashAnimationHandler handler = new TrashAnimationHandler(this);

    public FrameLayout containerLayout;

    public FrameLayout topBarLayout;

    public FrameLayout trashLayout;

    public ImageView iconView;

    public ImageView scaleIconView;

    public ObjectAnimator scaleUpAnimator;

    public ObjectAnimator scaleDownAnimator;

    public TrashListener listener;
    /**
     * Set by onConfigurationChanged and cleared by whichever of onGlobalLayout or
     * onSystemUiVisibilityChange runs first, so one change causes one reset.
     */
    public boolean pendingRefresh;
    /**
     * Intrinsic size of the scale icon's drawable; while either is 0, the animators are not built
     * and bounds use iconView.
     */
    public int iconWidth;
    public int iconHeight;
    /**
     * Only recorded when a pending refresh is consumed by a visibility change.
     */
    public int systemUiVisibility;

    public TrashView(Context context) {
        this(context, null);
    }
    public TrashView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    public TrashView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    private void initViews() {

        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        containerLayout = new FrameLayout(getContext());
        // Clipping is off so the icon, when scaled up to 1.2 or overshooting, can draw past its
        // container.
        containerLayout.setClipChildren(false);
        addView(containerLayout, lp);

        // The top bar is added first so the trash layout draws above it.
        addTopBar();
        addTrashViews();
    }

    private void addTopBar() {

        topBarLayout = new FrameLayout(getContext());
        // Starts fully transparent; the handler fades it in while showing.
        topBarLayout.setAlpha(0);

        int[] colors = {0x50000000, 0x00000000};
        GradientDrawable gradient = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            topBarLayout.setBackgroundDrawable(gradient);
        } else {
            topBarLayout.setBackground(gradient);
        }

        // At density 2 this is 328 px, and the showing slide moves the trash down a third of it.
        topBarHeight = dpToPx(getContext(), TOP_BAR_HEIGHT_DP);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, topBarHeight);
        lp.gravity = Gravity.TOP;
        containerLayout.addView(topBarLayout, lp);
    }

    private void addTrashViews() {

        trashLayout = new FrameLayout(getContext());
        iconView = new ImageView(getContext());
        scaleIconView = new ImageView(getContext());
        trashLayout.setClipChildren(false);

        int trashWidth = dpToPx(getContext(), TRASH_ICON_SIZE_DP);
        int trashHeight = dpToPx(getContext(), TRASH_ICON_SIZE_DP);

        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(trashWidth, trashHeight);
        lp1.gravity = Gravity.CENTER;
        // The fixed-size scale icon goes in first, so the wrap-content iconView, added after it,
        // is drawn on top at the same centre.
        trashLayout.addView(scaleIconView, lp1);

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        lp2.gravity = Gravity.CENTER;
        trashLayout.addView(iconView, lp2);

        trashWidth = dpToPx(getContext(), TRASH_SIZE_DP);
        trashHeight = dpToPx(getContext(), TRASH_SIZE_DP);

        FrameLayout.LayoutParams lp0 = new FrameLayout.LayoutParams(trashWidth, trashHeight);
        lp0.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        containerLayout.addView(trashLayout, lp0);

        // Moves the trash up by its own height so it starts just off the top edge, for example
        // -140 px at density 2.
        trashLayout.setTranslationY(-trashHeight);
    }

    private boolean hasIconSize() {
        return iconWidth != 0 && iconHeight != 0;
    }

    /**
     * Only started animators are cancelled, but the scale is reset to 1 in every case, so callers
     * get a known starting scale.
     */
    private void cancelAnimations() {

        if (scaleUpAnimator != null && scaleUpAnimator.isStarted()) {
            scaleUpAnimator.cancel();
        }

        if (scaleDownAnimator != null && scaleDownAnimator.isStarted()) {
            scaleDownAnimator.cancel();
        }

        if (scaleIconView != null) {
            scaleIconView.setScaleX(1f);
            scaleIconView.setScaleY(1f);
        }
    }

    /**
     * Built lazily, once each; only end values are given, so each start animates from whatever
     * scale the icon has at that moment.
     */
    private void prepareAnimators() {

        if (!hasIconSize()) {
            return;
        }

        if (scaleUpAnimator == null) {
            PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1.2f);
            PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1.2f);
            scaleUpAnimator = ObjectAnimator.ofPropertyValuesHolder(scaleIconView, sx, sy);
            scaleUpAnimator.setInterpolator(new OvershootInterpolator());
            scaleUpAnimator.setDuration(TrashAnimationHandler.SHOW_DURATION);
        }

        if (scaleDownAnimator == null) {
            PropertyValuesHolder sx = PropertyValuesHolder.ofFloat(View.SCALE_X, 1f);
            PropertyValuesHolder sy = PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f);
            scaleDownAnimator = ObjectAnimator.ofPropertyValuesHolder(scaleIconView, sx, sy);
            scaleDownAnimator.setInterpolator(new OvershootInterpolator());
            scaleDownAnimator.setDuration(TrashAnimationHandler.HIDE_DURATION);
        }
    }

    /**
     * getAction keeps the pointer index bits, so secondary-pointer events fall to the default
     * case.
     */
    public void handleTouchEvent(MotionEvent event) {
    
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // A new touch drops queued hide frames so an earlier hide does not keep running
                // under the new gesture.
                handler.removeMessages(TrashAnimationHandler.MSG_HIDE);
                break;

            case MotionEvent.ACTION_MOVE:
                // State stays SHOWING after the show finishes, so later moves in the same drag do
                // not restart it.
                if (!handler.isState(TrashAnimationHandler.MSG_SHOW)) {
                    handler.removeMessages(TrashAnimationHandler.MSG_SHOW);
                    handler.sendStateMessage(TrashAnimationHandler.MSG_SHOW);
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Pending show frames are dropped before the hide starts, so the two loops never
                // alternate on the queue.
                handler.removeMessages(TrashAnimationHandler.MSG_SHOW);
                handler.sendStateMessage(TrashAnimationHandler.MSG_HIDE);
                break;

            default:
                break;
        }
    }

    /**
     * Uses scaleIconView when an icon size is known, otherwise iconView, and measures its content
     * box without padding. Example without padding, content 100x100 and trash layout at (200, 50):
     * this gives left 150, top 0, right 350, bottom 200. getX and getY include the current
     * translation, so the result follows the slide.
     */
    public void calculateIconBounds(Rect rect) {

        final ImageView view;

        if (hasIconSize()) {
            view = scaleIconView;
        } else {
            view = iconView;
        }

        final float pl = view.getPaddingLeft();
        final float pt = view.getPaddingTop();
        final float pr = view.getPaddingRight();
        final float pb = view.getPaddingBottom();

        final float bw = view.getWidth() - pl - pr;
        final float bh = view.getHeight() - pt - pb;

        final float rx = trashLayout.getX() + pl;
        final float ry = trashLayout.getY() + pt;

        final float cx = bw / 2f;
        final float cy = bh / 2f;

        final int l = (int) (rx - cx);
        final int t = (int) (ry - cy);
        final int r = (int) (rx + bw + cx);
        final int b = (int) (ry + bh + cy);
        rect.set(l, t, r, b);
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Both listeners are removed again in onDetachedFromWindow.
        getViewTreeObserver().addOnGlobalLayoutListener(this);
        setOnSystemUiVisibilityChangeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The flag is set before the superclass call, so a layout triggered by it already sees the
        // pending refresh.
        pendingRefresh = true;
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onDetachedFromWindow() {
        
        setOnSystemUiVisibilityChangeListener(null);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            getViewTreeObserver().removeOnGlobalLayoutListener(this);
        } else {
            // Before Jelly Bean, the removal method has this older name.
            getViewTreeObserver().removeGlobalOnLayoutListener(this);
        }

        super.onDetachedFromWindow();
    }

    @Override
    public void onGlobalLayout() {
        
        if (pendingRefresh) {
            pendingRefresh = false;
            resetState();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Searches this view's descendants for that id.
        View view = findViewById(R.id.readingpendant_floatview);

        if (view != null && view instanceof FloatView) {
            FloatView fv = (FloatView) view;
            // The float view's abort flag is read and cleared in one step, so each flagged drag
            // steals the gesture for one interception.
            boolean dragged = fv.isAbortTouchEvent();
            fv.setIsAbortTouchEvent(false);
            return dragged;
        }

        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public void onSystemUiVisibilityChange(int visibility) {
        
        if (pendingRefresh) {
            pendingRefresh = false;
            resetState();
            systemUiVisibility = visibility;
        }
    }

    /**
     * Queued show and hide frames are removed, then the reset is queued and runs later on the
     * handler, while cancelAnimations resets the icon scale at once.
     */
    public void resetState() {

        handler.removeMessages(TrashAnimationHandler.MSG_SHOW);
        handler.removeMessages(TrashAnimationHandler.MSG_HIDE);

        handler.sendStateMessage(STATE_RESET);
        cancelAnimations();
    }

    public int dpToPx(Context context, int dp) {
        if (context == null) {
            return dp;
        }
        float density = context.getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public void setIconResource(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconDrawable(Drawable drawable) {
        iconView.setImageDrawable(drawable);
    }

    /**
     * A drawable without an intrinsic size reports -1, which still counts as a known size here; a
     * missing drawable leaves the previous size.
     */
    public void setScaleIconResource(int resId) {
        scaleIconView.setImageResource(resId);
        Drawable drawable = scaleIconView.getDrawable();
        if (drawable != null) {
            iconWidth = drawable.getIntrinsicWidth();
            iconHeight = drawable.getIntrinsicHeight();
        }
    }

    public void setScaleIconDrawable(Drawable drawable) {
        scaleIconView.setImageDrawable(drawable);
        if (drawable != null) {
            iconWidth = drawable.getIntrinsicWidth();
            iconHeight = drawable.getIntrinsicHeight();
        }
    }

    public void setListener(TrashListener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing until a scale icon size is known, since the animators are only built then.
     */
    public void playAnimation(boolean forward) {

        if (!hasIconSize()) {
            return;
        }

        prepareAnimators();

        if (forward) {
            // Cancelling first resets the scale to 1, so the up animator starts from there.
            cancelAnimations();
            scaleUpAnimator.start();
        } else {
            // The up animator is stopped without a reset, so the down animator shrinks from the current scale.
            scaleUpAnimator.cancel();
            scaleDownAnimator.cancel();
            scaleDownAnimator.start();
        }
    }

    /**
     * onStateStart fires on the first frame of every state message; onStateEnd fires only when
     * hiding finishes or a reset runs, never after showing.
     */
    public interface TrashListener {
        void onStateStart(int state);
        void onStateEnd(int state);
    }

    /**
     * Static accessors let the nested static handler reach the view's fields through its weak
     * reference.
     */
    public static FrameLayout getTopBarLayout(TrashView view) {
        return view.topBarLayout;
    }

    public static FrameLayout getTrashLayout(TrashView view) {
        return view.trashLayout;
    }

    public static TrashListener getListener(TrashView view) {
        return view.listener;
    }

    /**
     * Runs one frame per message: arg1 of 1 marks a new state, and 2 marks a continuation frame
     * reposted by the handler itself.
     */
    public static class TrashAnimationHandler extends Handler {

        /**
         * About 60 frames per second.
         */
        public static final long FRAME_DELAY_MS = 17L;

        public static final long FADE_DURATION = 200L, HIDE_DURATION = 200L;

        public static final long SLIDE_DURATION = 400L;

        public static final long SHOW_DURATION = 200L;

        public static final float SCALE_MAX = 1f;

        public static final int MSG_SHOW = 1, MSG_HIDE = 2;

        public static final float ALPHA_MAX = 1f, ALPHA_MIN = 0f;

        /**
         * startTime, startAlpha and startTranslationY are captured on a state's first frame, and
         * later frames interpolate from them.
         */
        public long startTime;

        public float startAlpha;

        public float startTranslationY;

        public int state = STATE_IDLE;

        /**
         * Held weakly so a queued frame does not keep a detached view alive.
         */
        public final WeakReference<TrashView> viewRef;

        public OvershootInterpolator interpolator;

        public TrashAnimationHandler(TrashView view) {
            viewRef = new WeakReference<TrashView>(view);
            // SCALE_MAX is passed as the overshoot tension, so the slide overshoots its target
            // slightly before settling.
            interpolator = new OvershootInterpolator(SCALE_MAX);
        }

        public boolean isState(int state) {
            return this.state == state;
        }

        public void sendStateMessage(int state) {
            sendMessage(createMessage(state, 1));
        }

        public static Message createMessage(int state, int arg) {
            // Message.obtain takes a message from the system pool instead of allocating a new one.
            Message msg = Message.obtain();
            msg.what = state; msg.arg1 = arg;
            return msg;
        }

        @Override
        public void handleMessage(Message msg) {
            final TrashView view = viewRef.get();
            // Once the view is gone, all queued frames are dropped so the loop stops.
            if (view == null) {
                removeMessages(MSG_SHOW);
                removeMessages(MSG_HIDE);
                removeMessages(STATE_RESET);
                return;
            }

            final int state = msg.what;
            final int arg = msg.arg1;
            final FrameLayout topBarLayout = getTopBarLayout(view);
            final FrameLayout trashLayout = getTrashLayout(view);
            final TrashListener listener = getListener(view);

            if (arg == 1) {
                startTime = SystemClock.uptimeMillis();
                startAlpha = topBarLayout.getAlpha();
                startTranslationY = trashLayout.getTranslationY();
                this.state = state;
                if (listener != null) {
                    listener.onStateStart(state);
                }
            }

            // Measured from the snapshot, so a continuation frame sent late still lands at the
            // right point on the timeline.
            float elapsed = SystemClock.uptimeMillis() - startTime;

            // 播放显示动画
            if (state == STATE_SHOWING) {
                float alpha = topBarLayout.getAlpha();
                if (alpha < ALPHA_MAX) {
                    // Example: starting alpha 0.4 at 100 ms gives 0.4 + 0.5 = 0.9, capped at 1.
                    float ratio = elapsed / FADE_DURATION;
                    ratio = Math.min(ratio, 1f);
                    topBarLayout.setAlpha(Math.min(startAlpha + ratio, ALPHA_MAX));
                }

                // Integer division on the static bar height: 328 / 3 gives 109 px.
                float ty = topBarHeight / 3;
                float translationY = trashLayout.getTranslationY();
                // The slide begins only after the fade time and goes from 0 to ty, not from the
                // snapshot, taking 400 ms; at 400 ms elapsed the ratio is 0.5.
                if (elapsed >= FADE_DURATION) {
                    float ratio = (elapsed - FADE_DURATION) / SLIDE_DURATION;
                    ratio = Math.min(ratio, 1f);
                    trashLayout.setTranslationY(interpolator.getInterpolation(ratio) * ty);
                }

                // 重复触发
                if (alpha < ALPHA_MAX || translationY < ty || elapsed < FADE_DURATION + SLIDE_DURATION) {
                    // This re-posts every 17 ms until the fade reads as done and the slide time has
                    // passed. Alpha and translation are read before this frame's update.
                    sendMessageAtTime(createMessage(state, 2), SystemClock.uptimeMillis() + FRAME_DELAY_MS);
                }
            }

            // 播放隐藏动画
            else if (state == STATE_HIDING) {
                // The fade and the slide share one 200 ms ratio. Alpha falls from the snapshot
                // value, and translation goes from startTranslationY to minus the trash height.
                float alpha, ratio = elapsed / HIDE_DURATION;

                ratio = Math.min(ratio, 1f);
                alpha = startAlpha - ratio;
                alpha = Math.max(alpha, ALPHA_MIN);
                topBarLayout.setAlpha(alpha);

                ratio = Math.min(ratio, 1f);
                float ty = trashLayout.getHeight();
                // Example: starting at 109 with height 140 and ratio 0.5 gives 109 - 0.5 * 249 =
                // -15.5; at ratio 1 it is exactly -140.
                float translationY = startTranslationY - ratio * (ty + startTranslationY);
                trashLayout.setTranslationY(translationY);

                // 重复触发
                if (ratio < 1f) {
                    sendMessageAtTime(createMessage(state, 2), SystemClock.uptimeMillis() + FRAME_DELAY_MS);
                } else {
                    // Only a finished hide returns the state to idle, so a later move can start
                    // showing again.
                    this.state = STATE_IDLE;
                    if (listener != null) {
                        listener.onStateEnd(STATE_HIDING);
                    }
                }
            }

            // 重置状态
            else if (state == STATE_RESET) {
                // Snaps to the hidden pose with no animation, matching the layout set up in
                // addTrashViews.
                topBarLayout.setAlpha(ALPHA_MIN);
                trashLayout.setTranslationY(-trashLayout.getHeight());
                this.state = STATE_IDLE;
                if (listener != null) {
                    listener.onStateEnd(STATE_RESET);
                }
            }
        }
    }

}
