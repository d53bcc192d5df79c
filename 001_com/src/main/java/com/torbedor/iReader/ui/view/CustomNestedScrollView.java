/*
 * ScrollView acting as a nested-scrolling parent for a collapsible area: a nested child's vertical
 * scroll first moves this view between 0 and maxScrollDistance, and only the rest reaches the
 * child. It never intercepts touches itself, so movement arrives through the nested-scroll
 * callbacks. When a nested scroll stops it snaps fully collapsed or back to 0, and it takes over
 * flings while not at the edge in the fling's direction. Distance left after the child scrolls is
 * forwarded to an optional NestedScrollingChild set by setNestedScrollingChild.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.view.NestedScrollingChild;
import androidx.core.view.NestedScrollingParent;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

public class CustomNestedScrollView extends ScrollView implements NestedScrollingParent{

    private int maxScrollDistance; //允许滑动的最大距离
    private NestedScrollingParentHelper parentHelper;
    private NestedScrollingChild nestedScrollingChild;

    public CustomNestedScrollView(Context context) {
        super(context);
        initView(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CustomNestedScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public void initView(Context context) {
        setOverScrollMode(View.OVER_SCROLL_NEVER);
        parentHelper = new NestedScrollingParentHelper(this);
        // Default limit is the search title bar height; setMaxScrollDistance can replace it.
        maxScrollDistance = (int)context.getResources().getDimension(R.dimen.search_title_bar_height);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // ScrollView still sees the event for its own bookkeeping, but interception is always
        // refused.
        super.onInterceptTouchEvent(ev);
        return false;
    }

    //是否支持嵌套滑动的方法，如果返回true，onNestedScrollAccepted等方法才会被调用
    @Override
    public boolean onStartNestedScroll(View child, View target, int axes) {
        return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
    }

    //接受嵌套滑动时回调
    @Override
    public void onNestedScrollAccepted(View child, View target, int axes) {
        parentHelper.onNestedScrollAccepted(child, target, axes);
        // Starts a vertical nested scroll on the registered child so it can receive the
        // dispatchNestedScroll calls made in onNestedScroll.
        if (nestedScrollingChild != null) {
            nestedScrollingChild.startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
        }
    }

    //获取ViewGroup的滑动方向，和onStartNestedScroll对应，如果onStartNestedScroll返回true，则这个方法返回其中一个方向：SCROLL_AXIS_HORIZONTAL和SCROLL_AXIS_VERTICAL
    @Override
    public int getNestedScrollAxes() {
        return parentHelper.getNestedScrollAxes();
    }

    //在onStartNestedScroll返回true的情况下，如果子View在选择滑动（通过startNestedScroll），那么这个方法就会被自动调用
    @Override
    public void onNestedPreScroll(View target, int dx, int dy, int[] consumed) {
        //在子View滑动前调用
        //consumed：熟悉Nested + Touch事件流的应该知道，
        // 在自己可以滑动的情况下，父View会先于子View进行滑动，如果滑动之后有多余的滑动距离，则给子View继续滑，
        // 而这里就是来决定自己滑动了多少，剩下的给子View继续滑动。
        int consumedY = consumeVerticalScroll(dy);
        consumed[0] = 0;
        consumed[1] = consumedY;
    }

    //子View滑动后回调，继续消费剩余的垂直距离，并将结果分发给嵌套的子View
    @Override
    public void onNestedScroll(View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed) {
        // Example: max 100, scrollY 90, leftover 30: 10 is consumed here and 20 is forwarded as
        // unconsumed.
        int extraConsumedY = consumeVerticalScroll(dyUnconsumed);
        int unConsumedY = dyUnconsumed - extraConsumedY;
        if (this.nestedScrollingChild != null) {
            this.nestedScrollingChild.dispatchNestedScroll(0, extraConsumedY, 0, unConsumedY, null);
        }
    }

    //嵌套滑动结束时回调
    @Override
    public void onStopNestedScroll(View target) {
        //滑动完毕，吸附到最大距离或顶部
        if (getScrollY() > maxScrollDistance / 2) {
            // Example: max 100 and scrollY 60 is past halfway, so it scrolls 40 more to 100; at
            // scrollY 40 it scrolls back 40 to 0.
            smoothScrollBy(0, maxScrollDistance - getScrollY());
        } else {
            smoothScrollBy(0, -getScrollY());
        }
    }

    @Override
    public boolean onNestedPreFling(View target, float velocityX, float velocityY) {
        // Returning true stops the child from flinging, so this view flings instead while it still
        // has room.
        return flingIfAtEdge((int)velocityY);
    }

    @Override
    public boolean onNestedFling(View target, float velocityX, float velocityY, boolean consumed) {
        // An unused fling is tried here and reported as handled whether or not this view moved.
        if (!consumed) {
            flingIfAtEdge((int)velocityY);
            return true;
        }
        return false;
    }

    /**未滑到边界时自行 fling，返回是否已处理 */
    private boolean flingIfAtEdge(int velocityY) {
        // Fling up (positive velocity) while not fully collapsed, or down while scrolled at all.
        boolean shouldFling = (getScrollY() < maxScrollDistance && velocityY > 0) || (getScrollY() > 0 && velocityY < 0);
        if (shouldFling) {
            fling(velocityY);
        }
        return shouldFling;
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        // 不调用父类，避免滑动到child可见位置
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        if(getChildCount() < 1){
            super.onLayout(changed, left, top, right, bottom);
            return;
        }
        View view = getChildAt(0);
        // The first child is placed at the padding origin with its measured size on every pass; a
        // failure is logged rather than thrown.
        try{
            view.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + view.getMeasuredWidth(), getPaddingTop()+view.getMeasuredHeight());
        }catch (Exception e){
            LOG.e(e);
        }

        // ScrollView's own layout runs only when the bounds changed.
        if(!changed){
            return;
        }
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * 判断滑动方向，消费垂直滑动
     */
    private int consumeVerticalScroll(int dy) {
        int consumedY = 0;
        //假如是上滑
        if (dy > 0) {
            //如果自己设置的最大滑动距离大于当前滑动距离
            if (maxScrollDistance > getScrollY()) {
                //上滑距离超过剩余可滑动距离时截断
                if (maxScrollDistance - getScrollY() < dy) {
                    dy = maxScrollDistance - getScrollY();
                }
                // The full clamped dy is reported as consumed although scrollBy moves 60% of it:
                // dy 30 from scrollY 0 consumes 30 but moves 18 px.
                scrollBy(0, dy);
                consumedY = dy;
            }
        } else if (dy < 0) {
            //下拉时，如果自身已滑动，则先消费自己的滑动距离
            if (getScrollY() > 0) {
                // Clamp so a pull never scrolls past 0: scrollY 20 with dy -50 becomes -20.
                if (getScrollY() + dy <= 0) {
                    dy = -getScrollY();
                }
                scrollBy(0, dy);
                consumedY = dy;
            }
        }
        return consumedY;
    }

    @Override
    public void scrollBy(int x, int y) {
        // Every scrollBy on this view, including nested consumption, is scaled to 60% and
        // truncated toward zero.
        y = (int)(y * 0.6);
        super.scrollBy(x, y);
    }

    /**
     * 设置最大滑动高度
     */
    public void setMaxScrollDistance(int maxScrollDistance) {
        this.maxScrollDistance = maxScrollDistance;
    }

    public void setNestedScrollingChild(NestedScrollingChild nestedScrollingChild){
        this.nestedScrollingChild = nestedScrollingChild;
    }
}
