package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.core.LifecycleCallback;

/**
 * The comic reader's page-by-page view: page steps and jumps, and a report to the over-scroll
 * listener when the reader pulls past the first or the last page.
 */
public class CartoonViewPager extends ViewPager {

    private LifecycleCallback overScrollListener;
    private final int touchSlop;
    private float downX;

    public CartoonViewPager(Context context) {
        this(context, null);
    }

    public CartoonViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOverScrollListener(LifecycleCallback listener) {
        overScrollListener = listener;
    }

    public void jumpToItem(int item, boolean smoothScroll) {
        setCurrentItem(item, smoothScroll);
    }

    public void prevPage() {
        if (getCurrentItem() > 0) {
            setCurrentItem(getCurrentItem() - 1, true);
        } else if (overScrollListener != null) {
            overScrollListener.onOverScrollTop();
        }
    }

    public void nextPage() {
        if (getCurrentItem() < lastIndex()) {
            setCurrentItem(getCurrentItem() + 1, true);
        } else if (overScrollListener != null) {
            overScrollListener.onOverScrollBottom();
        }
    }

    private int lastIndex() {
        PagerAdapter adapter = getAdapter();
        return adapter == null ? -1 : adapter.getCount() - 1;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) { // a page takes the down; a drag comes here later
            downX = ev.getX();
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                break;
            case MotionEvent.ACTION_UP:
                // A drag to the right on the first page, or to the left on the last, goes past the book.
                float dx = ev.getX() - downX;
                if (overScrollListener != null && Math.abs(dx) > touchSlop) {
                    if (dx > 0 && getCurrentItem() == 0) {
                        overScrollListener.onOverScrollTop();
                    } else if (dx < 0 && getCurrentItem() == lastIndex()) {
                        overScrollListener.onOverScrollBottom();
                    }
                }
                break;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
