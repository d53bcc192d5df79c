/*
 * Web view that, inside an InterceptScrollViewPager, hands downward drags made at the top of its
 * page to that pager so the pager follows the finger. onAttachedToWindow finds the nearest such
 * ancestor once. onTouchEvent then tracks each gesture's accumulated movement and either moves the
 * pager and consumes the event or passes it to normal web view handling. onScrollChanged caches
 * the vertical offset and reports deltas to the registered listener.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.view.ViewParent;

import androidx.core.view.ViewCompat;

import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;

public class CustomNestWebView extends CustomWebView implements ILibraryTabLinkageItem {

    private boolean firstAttach = true;
    private InterceptScrollViewPager scrollPager;
    private OnScrollChangedListener scrollListener;
    private int scrollY;
    // 滑动清零参数
    private float lastX, lastY;
    private float totalDx, totalDy;
    private float touchSlop;// 滑动阈值
    private float startY = -1;
    private float downY;

    public CustomNestWebView(Context context) {
        super(context);
        initTouchSlop();
    }

    public CustomNestWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTouchSlop();
    }

    private void initTouchSlop() {
        ViewConfiguration viewConfiguration = ViewConfiguration.get(getContext());
        // Integer half of the platform touch slop; a drag must go further down than this before
        // the pager takes over.
        touchSlop = viewConfiguration.getScaledTouchSlop() / 2; //计算滑动阈值
    }

    @Override
    public boolean canScrollUp() {
        // True if the page itself can scroll up; otherwise the answer comes from the pager's
        // isScrollTop when a pager was found.
        boolean canScrollUp = ViewCompat.canScrollVertically(this, -1);
        if (!canScrollUp) {
            if (null != scrollPager) {
                canScrollUp = scrollPager.isScrollTop();
            }
        }
        return canScrollUp;
    }

    @Override
    public int getCustomScrollY() {
        return scrollY;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The ancestor search runs only on the first attach; later re-attaches keep whatever pager
        // was found then, or none.
        if (firstAttach) {
            firstAttach = false;
        } else {
            return;
        }
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof InterceptScrollViewPager) {
                scrollPager = (InterceptScrollViewPager) parent;
                return;
            }
            parent = parent.getParent();
        }
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        scrollY = t;
        if (scrollListener != null) {
            // The listener receives deltas, not absolute positions.
            scrollListener.onScrollChanged(this, l - oldl, t - oldt);
        }
        super.onScrollChanged(l, t, oldl, oldt);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean result;
        float currentY = 0;
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastX = ev.getX();
                lastY = ev.getY();
                downY = ev.getY();
                // Each gesture starts with fresh totals and no recorded drag start.
                totalDx = 0;
                totalDy = 0;
                startY = -1;
                result = super.onTouchEvent(ev);
                break;

            case MotionEvent.ACTION_MOVE:
                totalDx += Math.abs(ev.getX() - lastX);
                totalDy += Math.abs(ev.getY() - lastY);
                // Take over only when a pager exists, total vertical movement beats horizontal,
                // and the finger plus the pager's offset is more than the slop below where it went
                // down.
                if (scrollPager != null && totalDy > totalDx && ev.getY() + scrollPager.getScrollOffset() - downY > touchSlop) {
                    if (!scrollPager.isCanSpread()) {
                        if (scrollListener != null) {
                            scrollListener.onScrollChanged(this, -1, -1);
                        }
                        // Only when the page content is at its very top does the pager follow, set
                        // to the current y plus pager offset minus this drag's first y; the event
                        // is then kept from the web view. Example: takeover at y 230 with offset 0
                        // sets 0; a move to y 260 with offset still 0 sets 30.
                        if (computeVerticalScrollOffset() == 0) {
                            currentY = ev.getY() + scrollPager.getScrollOffset();
                            if (startY == -1) {
                                startY = ev.getY();// 记录本次拖动的起点
                            }
                            scrollPager.setScrollTo(currentY - startY);
                            lastX = ev.getX();
                            lastY = ev.getY();
                            // 由外层 pager 跟随滑动，消费本次事件
                            result = true;
                            break;
                        }
                    }
                }
                // Otherwise remember this point for the next delta and let the web view scroll
                // normally.
                lastX = ev.getX();
                lastY = ev.getY();
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_UP:
                // Up and cancel reset the gesture state so the next drag records its own start.
                totalDx = 0;
                totalDy = 0;
                startY = -1;
                result = super.onTouchEvent(ev);
                break;
            case MotionEvent.ACTION_CANCEL:
                totalDx = 0;
                totalDy = 0;
                startY = -1;
                result = super.onTouchEvent(ev);
                break;
            default:
                result = super.onTouchEvent(ev);
                break;
        }
        return result;
    }

    @Override
    public void setOnScrollChangedListener(OnScrollChangedListener listener) {
        this.scrollListener = listener;
    }
}
