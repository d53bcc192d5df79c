/*
 * Frame layout that lets the bookshelf be pulled down to reveal a header. It does this by
 * scrolling itself between scroll Y 0 and -headerHeight. onInterceptTouchEvent decides when a
 * vertical gesture belongs to the header, and onTouchEvent passes moves to handleMove. On release,
 * onTouchEvent either animates back to 0 or animates to -headerHeight using ScrollRunnable. Every
 * position change goes through the overridden scrollTo, which clamps the value, updates progress
 * and passes the percent to ViewHeadLayout and the HeadChangedListener. initParams,
 * setViewHeadLayout and setmGridBookShelf must all be called before touches or scrolling, because
 * those paths dereference the fields they set.
 */
package com.torbedor.iReader.bookshelf.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;
import android.widget.GridView;

import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class ViewShelfHeadParent extends FrameLayout implements OnThemeChangedListener {
    /** {@link #mode} 拖拽模式 */
    private static final int MODE_DRAG = 4;

    /** {@link #mode} Touch 模式 */
    public static final int MODE_TOUCH = 1;

    /** {@link #state} 当前 Header 下拉的状态 */
    private static final int STATE_IDLE = 0;
    /**
     * In touch mode, finger movement is divided by this ratio, so a 32 px drag scrolls the content
     * 20 px.
     */
    private static final float DRAG_RATIO = 1.6f;
    private static final int STATE_SCROLLING = 1;
    private static final int STATE_OPEN = 4;

    /**
     * Static, so every instance shares whatever value initParams set last.
     */
    public static int headerHeight;

    /** {@link #mode} 当前的模式 */
    private int mode;

    private int touchSlop;
    private VelocityTracker velocityTracker;

    /**
     * Release speed, in pixels per second (from Util.dipToPixel2 of 600), above which a downward
     * release opens the header.
     */
    private int flingVelocity;
    private boolean isDragging = false;
    private float downX, downY;
    private float lastTouchY, lastTouchX;

    private HeadChangedListener headChangedListener;
    private ViewHeadLayout headLayout;
    private ViewGridBookShelf gridBookShelf;

    private ScrollRunnable scrollAnimator;
    private ActivityBase activity;
    private int currentScrollY;
    private int state = STATE_IDLE;

    /**
     * Made with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the view.
     */
    private final Handler handler = new Handler();
    /** 滚动方向,true 向下滚动,false 向上滚动 */
    public boolean isScrollingDown = true;
    private float velocityY = 0.0F;
    /**
     * Starts true so that the first scrollTo is applied even when the target equals the current
     * scroll.
     */
    private boolean needsScroll = true;
    /**
     * Set in scrollTo. It reaches 1 before the header is fully revealed.
     */
    private float progress = 0.0F;

    public ViewShelfHeadParent(Context context) {
        super(context);
    }

    public ViewShelfHeadParent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void onThemeChanged(boolean isNightMode) {
    }

    private boolean isHeadFullyOpen() {
        return progress >= 1;
    }

    /**
     * True strictly between four fifths revealed and 0. With headerHeight 200 that is -160 < y <
     * 0.
     */
    private boolean isWithinSnapRange() {
        return currentScrollY > -headerHeight * 4 / 5 && currentScrollY < 0;
    }

    private boolean handleMove(MotionEvent ev) {
        int lastY = currentScrollY;
        int translations;

        if (this.mode != MODE_DRAG) {
            // In touch mode this is the scaled total pull. In drag mode it is offset by one header
            // height: with header 200 and a 50 px downward pull, it is -250.
            translations = Math.round((downY - lastTouchY) / DRAG_RATIO);
        } else {
            translations = Math.round(-headerHeight + (downY - lastTouchY));
        }

        int scrollOffset = (int) (ev.getY() - lastTouchY);
        // Example: lastY -50 and a 32 px downward step give -50 - 20 = -70. That is in range, so
        // scrollBy moves 20 px further.
        int nowScrollY = (int) (lastY - scrollOffset / DRAG_RATIO);
        if (nowScrollY < -headerHeight) {
            this.scrollTo(0, -headerHeight);
        } else if (nowScrollY > 0) {
            this.scrollTo(0, 0);
            this.resetDrag(true);
            setGuideMode(false);

            return false;
        } else {
            this.scrollBy(0, (int) (-scrollOffset / DRAG_RATIO));
        }

        // The state comes from the position before this move: exactly -headerHeight gives
        // STATE_OPEN, and any position above it gives STATE_IDLE.
        if (lastY == -headerHeight) {
            this.state = STATE_OPEN;
        } else if (lastY > -headerHeight) {
            this.state = STATE_IDLE;
        }

        // While idle, a pull longer than the header height switches to STATE_SCROLLING. From
        // STATE_SCROLLING, a pull back within that height switches to STATE_IDLE.
        if (translations != 0) {
            if (state == STATE_IDLE && ViewShelfHeadParent.headerHeight < Math.abs(
                    translations)) {
                this.state = STATE_SCROLLING;
                return true;
            }

            if (state == STATE_SCROLLING && ViewShelfHeadParent.headerHeight >= Math.abs(
                    translations)) {
                this.state = STATE_IDLE;
                return true;
            }
        }

        return lastY != translations ? true : false;
    }

    /**
     * Returns the header to translation 0 and releases the velocity tracker, so the next touch
     * obtains a new one.
     */
    private void resetDrag(boolean allowReset) {
        headLayout.translateHead(0.0f);
        headLayout.resetHead();
        this.state = STATE_IDLE;

        if (this.velocityTracker != null) {
            this.velocityTracker.recycle();
        }

        this.velocityTracker = null;
    }

    private boolean isHeadInRange() {
        // Allows up to one and a half header heights; with headerHeight 200, the range is -300 to
        // 0.
        return currentScrollY >= -headerHeight * 1.5f && currentScrollY <= 0;
    }

    public static void resetDragOf(ViewShelfHeadParent parent, boolean allowReset) {
        parent.resetDrag(allowReset);
    }

    /**
     * Layout params must already be attached as FrameLayout.LayoutParams. The negative top margin
     * places the header height plus the top padding above the view's top edge.
     */
    public void initParams(Context context) {
        activity = (ActivityBase) context;
        flingVelocity = Util.dipToPixel2(context, 600);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.mode = MODE_TOUCH;
        headerHeight = getResources().getDimensionPixelSize(R.dimen.sign_layout_height);
        LayoutParams params = (LayoutParams) getLayoutParams();
        params.topMargin = -headerHeight - getResources().getDimensionPixelOffset(
                R.dimen.bookshelf_default_top_padding);
    }

    public boolean isHeadScrolled() {
        return this.currentScrollY < 0;
    }

    public boolean isListAtTop() {
        // With no grid, only this view's own scroll position is checked.
        if (gridBookShelf == null) {
            return currentScrollY == 0;
        } else {
            if (gridBookShelf instanceof GridView) {
                GridView gridView = (GridView) gridBookShelf;
                int position = gridView.getFirstVisiblePosition();
                if (position != 0) {
                    return false;
                }

                // position is 0 here, so this is the first child. The list counts as at top when
                // there are no children or that child's top equals the top padding.
                View child = gridView.getChildAt(position);
                return child == null
                        || child.getTop() - gridView.getPaddingTop() == 0;
            } else {
                return gridBookShelf.getScrollY() == 0;
            }
        }
    }

    public final int getHeaderHeight() {
        return headerHeight;
    }

    /**
     * Jumps to -headerHeight without animation, marks the state open and switches to drag mode, so
     * later gestures are treated as header drags.
     */
    public void collapseHead() {
        this.headLayout.setStatusBook();
        this.isDragging = true;
        this.isScrollingDown = false;
        this.state = STATE_OPEN;
        this.mode = MODE_DRAG;
        this.scrollTo(0, -headerHeight);
        currentScrollY = -headerHeight;

    }

    /**
     * Animates from the cached currentScrollY, which the touch handlers refresh from getScrollY.
     * Any running animation is cancelled first, so only one runnable moves the view.
     */
    public final void animateTo(int y) {
        if (this.scrollAnimator != null) {
            this.scrollAnimator.cancel();
        }
        if (this.currentScrollY != y) {
            this.scrollAnimator = new ScrollRunnable(this.handler, this.currentScrollY, y);
            this.handler.post(this.scrollAnimator);
        }
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // No header gestures are taken outside the normal shelf mode or while a cover preview is
        // shown.
        if(BookshelfEditManager.getInstance().getShelfMode() != BookShelfFragment.ShelfMode.Normal) {
            return false;
        }

        if (gridBookShelf.getBookShelfFragment() != null && gridBookShelf.getBookShelfFragment().isCoverPreviewShown()) {
            return false;
        }

        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN && this.state != STATE_OPEN) {
            this.isDragging = false;
        }
        // A release outside the open state ends dragging. A release in the open state falls to the
        // final else, so it is not intercepted either.
        if ((action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) && this.state != STATE_OPEN) {
            this.isDragging = false;
            return false;
        } else if (action != MotionEvent.ACTION_UP || this.state != STATE_OPEN) {
            // Once dragging has started outside the open state, every later event is intercepted
            // without further checks.
            if (action != MotionEvent.ACTION_DOWN && this.isDragging && this.state != STATE_OPEN) {
                return true;
            } else {
                this.currentScrollY = this.getScrollY();
                float y;
                float x;
                float yDiff;
                float xDiff;
                float yOffset;
                float xOffset;
                float yDiffAbs;
                float xDiffAbs;
                switch (action) {
                    case MotionEvent.ACTION_MOVE:
                        y = ev.getY();
                        x = ev.getX();
                        yDiff = Math.abs(y - this.downY);
                        xDiff = Math.abs(x - this.downX);
                        yOffset = y - this.lastTouchY;
                        xOffset = x - this.lastTouchX;
                        yDiffAbs = Math.abs(yOffset);
                        xDiffAbs = Math.abs(xOffset);
                        // In the open state, any move past touch slop in either direction that is
                        // at least as vertical as it is horizontal is intercepted, and the mode
                        // switches to drag.
                        if (this.state == STATE_OPEN) {
                            if (yDiff > (float) this.touchSlop && xDiff <= yDiff) {
                                this.lastTouchY = y;
                                this.lastTouchX = x;
                                this.mode = MODE_DRAG;
                                return true;
                            } else {
                                return false;
                            }
                        } else {
                            // Outside the open state, a drag starts only for a downward step that
                            // is past slop overall, whose vertical part exceeds 0.8 of the
                            // horizontal part, with the list at its top. For example, dy 10 and dx
                            // 12 passes because 10 > 9.6.
                            if (yOffset >= 0.0001f && yDiff > (float) this.touchSlop && yDiffAbs > 0.8 * xDiffAbs && this.state != STATE_OPEN && this.isListAtTop()) {
                                this.lastTouchY = y;
                                this.lastTouchX = x;
                                this.isDragging = true;
                                this.headLayout.setStatusBook();
                                return this.isDragging;
                            }

                            this.lastTouchY = y;
                            this.lastTouchX = x;
                            return false;
                        }
                    case MotionEvent.ACTION_DOWN:
                        if (this.state == STATE_OPEN) {
                            this.lastTouchY = this.downY = ev.getY();
                            this.lastTouchX = this.downX = ev.getX();

                            return false;
                        } else {
                            // A down resets and records the start point only when the list is at
                            // its top; otherwise isDragging keeps its previous value.
                            if (this.isListAtTop()) {
                                this.resetDrag(false);
                                this.lastTouchY = this.downY = ev.getY();
                                this.lastTouchX = this.downX = ev.getX();
                                this.isDragging = false;
                            }

                            return this.isDragging;
                        }
                }

                return this.isDragging;
            }
        } else {
            return false;
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Downs that touch a screen edge are ignored.
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getEdgeFlags() != 0) {
            return false;
        } else {
            if (velocityTracker == null) {
                velocityTracker = VelocityTracker.obtain();
            }

            if (this.velocityTracker != null) {
                this.velocityTracker.addMovement(event);
            }

            this.currentScrollY = this.getScrollY();
            int action = event.getAction();
            float y;
            float x;
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    if (this.isListAtTop()) {
                        this.lastTouchY = this.downY = event.getY();
                        this.lastTouchX = this.downX = event.getX();
                        return true;
                    }

                    return false;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_OUTSIDE:
                    if (this.velocityTracker != null) {
                        // Velocity in pixels per second; positive values mean downward.
                        this.velocityTracker.computeCurrentVelocity(1000);
                        this.velocityY = (float) ((int) this.velocityTracker.getYVelocity());
                    }

                    // The header animates back to 0 in two cases: a release moving up while
                    // dragging, with the header partly revealed inside the snap range, or the head
                    // status is STATUS_DEFAULT.
                    if (!this.isScrollingDown && this.isDragging && this.isHeadScrolled() && this.isWithinSnapRange() || headLayout.getCurrentStatus() == ViewHeadLayout.HeadStatus.STATUS_DEFAULT) {
                        this.isScrollingDown = false;
                        this.animateTo(0);
                    } else if (this.velocityY <= (float) this.flingVelocity && (!this.isScrollingDown || !this.isDragging || !this.isHeadScrolled() || !this.isHeadFullyOpen())) {
                        if (!this.isDragging && !this.isHeadScrolled()) {
                            this.isScrollingDown = false;
                            return false;
                        } else {
                            this.isDragging = false;
                            this.isScrollingDown = false;
                            if (this.state != STATE_OPEN) {
                                this.animateTo(0);
                            }
                        }
                    } else {
                        // A fast release, or a downward drag released with progress at 1 or more,
                        // opens the header fully.
                        this.isScrollingDown = false;
                        this.state = STATE_OPEN;
                        this.mode = MODE_DRAG;
                        this.animateTo(-headerHeight);
                    }

                    return true;
                case MotionEvent.ACTION_MOVE:
                    y = event.getY();
                    x = event.getX();
                    // Direction comes from the total distance since the down, not from the last
                    // step.
                    this.isScrollingDown = (int) (y - this.downY) > 0;
                    // At 0 or beyond and moving up, dragging stops, so moves are only handled
                    // while the header is revealed or still being pulled.
                    if (this.currentScrollY >= 0 && !this.isScrollingDown) {
                        this.isDragging = false;
                    }

                    // handleMove runs before lastTouch is updated, because it measures the step
                    // from the previous touch position.
                    if ((this.isDragging || this.isHeadScrolled()) && this.isHeadInRange()) {
                        this.handleMove(event);
                        this.lastTouchY = y;
                        this.lastTouchX = x;
                        return true;
                    } else {
                        // Outside the allowed range, the header is pinned at full translation.
                        if ((this.isDragging || this.isHeadScrolled()) && !this.isHeadInRange()) {
                            this.headLayout.translateHead(1.0f);
                            
                        }

                        this.lastTouchY = y;
                        this.lastTouchX = x;
                        return false;
                    }
                default:
                    return false;
            }
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        // Clamps to the range -headerHeight to 0, so a scrollBy from handleMove never passes
        // either limit.
        y = y > 0 ? 0 : (y < -headerHeight ? -headerHeight : y);
        if (y != this.getScrollY() || this.needsScroll) {
            this.needsScroll = false;
            super.scrollTo(x, y);
            headLayout.setScrollRatio((float) Math.abs(y) / (float) headerHeight);
            // With headerHeight 200, the threshold is 40 and the divisor is 80. At scroll -120,
            // progress is (120 - 40) / 80 = 1; at -200, it is 2.
            if (Math.abs(getScrollY()) > (headerHeight * 4) / 20) {
                progress = (Math.abs(getScrollY()) - (float) ((headerHeight * 4) / 20)) / (float) ((headerHeight - (headerHeight * 4) / 20) / 2);
            }else {
                progress = 0f;
            }
            headLayout.translateHead((float) Math.abs(y) / headerHeight);
            if(this.headChangedListener != null) {
                this.headChangedListener.onHeadChanged(Math.abs(y * 1.0f / headerHeight));
            }
        }

    }

    public void onHeadReset() {
    }

    public void setGuideMode(boolean isGuideMode) {
        this.gridBookShelf.setGuideMode(isGuideMode);
    }

    public void setHeadChangedListener(HeadChangedListener headChangedListener) {
        this.headChangedListener = headChangedListener;
    }

    public void setViewHeadLayout(ViewHeadLayout headLayout) {
        this.headLayout = headLayout;
    }

    public void setmGridBookShelf(ViewGridBookShelf gridBookShelf) {
        this.gridBookShelf = gridBookShelf;
    }

    public interface HeadChangedListener {
        void onHeadChanged(float percent);
    }

    /**
     * Runs one frame per handler post, easing from startY to endY over 190 ms with the decelerate
     * interpolator.
     */
    public final class ScrollRunnable implements Runnable {
        private final Interpolator interpolator;
        private final int startY;
        private final int endY;
        private boolean running = true;
        private long startTime = -1L;
        private int lastPosition = -1;
        private final Handler handler;
        public static final int ANIMATION_DURATION = 190;

        public ScrollRunnable(Handler handler, int from, int to) {
            this.handler = handler;
            this.startY = from;
            this.endY = to;
            this.interpolator = AnimationUtils.loadInterpolator(getContext(), R.anim.interpolator_decelerate);
        }

        @Override
        public void run() {
            // The first run only records the start time, so movement begins on the second run.
            if (this.startTime == -1L) {
                this.startTime = System.currentTimeMillis();
            } else {
                long oneSecond = 1000L;
                // Elapsed time is scaled to 0–1000 over 190 ms and clamped; for example, 95 ms
                // gives 500, which is passed to the interpolator as 0.5.
                long normalizedTime = oneSecond * (System.currentTimeMillis() - this.startTime) / (long) ANIMATION_DURATION;
                normalizedTime = Math.max(Math.min(normalizedTime, oneSecond), 0L);
                // With startY -200 and endY 0, deltaY is -200 times the interpolated fraction, so
                // the position moves from -200 toward 0.
                int deltaY = Math.round((float) (this.startY - this.endY) * this.interpolator.getInterpolation((float) normalizedTime / 1000.0f));
                this.lastPosition = this.startY - deltaY;
                ViewShelfHeadParent.this.scrollTo(0, this.lastPosition);
            }

            // Reposts until the end position is reached or cancel has cleared running.
            if (this.running && this.endY != this.lastPosition) {
                this.handler.post(this);
            } else {
                if (this.endY == 0) {
                    ViewShelfHeadParent.this.setGuideMode(false);
                }
                // Landing at scroll 0 also resets the drag state and the header translation.
                if(ViewShelfHeadParent.this.getScrollY() == 0) {
                    ViewShelfHeadParent.resetDragOf(ViewShelfHeadParent.this, true);
                }
            }
        }

        /**
         * Removes any pending post, and clearing running stops a run already in progress from
         * reposting.
         */
        public void cancel() {
            this.running = false;
            this.handler.removeCallbacks(this);
        }
    }
}
