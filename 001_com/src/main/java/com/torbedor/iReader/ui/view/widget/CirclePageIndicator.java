package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.tools.Util;

import java.util.List;

/**
 * Row of dots under a ViewPager. With display subs (pages per group) only the dots of the group
 * that holds the current page are drawn. A tap on a dot shows its page.
 */
public class CirclePageIndicator extends View implements PageIndicator {

    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;
    private final float gap;
    private ViewPager viewPager;
    private ViewPager.OnPageChangeListener listener;
    private List<Integer> displaySubs;
    private int currentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = Util.dipToPixel(context, 3);
        gap = Util.dipToPixel(context, 8);
        fillPaint.setColor(Color.parseColor("#FF999999"));
        normalPaint.setColor(Color.parseColor("#FFDDDDDD"));
    }

    @Override
    public void setViewPager(ViewPager view) {
        if (viewPager == view) {
            return;
        }
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        viewPager = view;
        if (viewPager != null) {
            viewPager.addOnPageChangeListener(this);
            currentPage = viewPager.getCurrentItem();
        }
        invalidate();
    }

    @Override
    public void bindViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        if (viewPager != null) {
            viewPager.setCurrentItem(item, false);
        }
        currentPage = item;
        invalidate();
    }

    @Override
    public void notifyDataChanged() {
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    public void setFillColor(int color) {
        fillPaint.setColor(color);
        invalidate();
    }

    public void setRadius(int radius) {
        this.radius = radius;
        invalidate();
    }

    public void setDisplaySubs(List<Integer> displaySubs) {
        this.displaySubs = displaySubs;
        invalidate();
    }

    /** {first page of the group, pages in the group} for the current page. */
    private int[] currentGroup() {
        int total = viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
        if (displaySubs == null || displaySubs.isEmpty()) {
            return new int[]{0, total};
        }
        int start = 0;
        for (Integer count : displaySubs) {
            if (currentPage < start + count) {
                return new int[]{start, count};
            }
            start += count;
        }
        return new int[]{start, 0};
    }

    private float firstDotX(int count) {
        return (getWidth() - (count - 1) * gap) / 2f;
    }

    /** The indicator sees the touches of its parent; a tap on a dot opens that dot's page. */
    public void handleTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() != MotionEvent.ACTION_UP || viewPager == null) {
            return;
        }
        float x = ev.getX() - getLeft();
        float y = ev.getY() - getTop();
        if (y < 0 || y > getHeight()) {
            return;
        }
        int[] group = currentGroup();
        float first = firstDotX(group[1]);
        for (int i = 0; i < group[1]; i++) {
            if (Math.abs(x - (first + i * gap)) <= gap / 2) {
                setCurrentItem(group[0] + i);
                return;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int[] group = currentGroup();
        if (group[1] <= 1) {
            return;
        }
        float first = firstDotX(group[1]);
        float cy = (getHeight() - getPaddingBottom() + getPaddingTop()) / 2f;
        for (int i = 0; i < group[1]; i++) {
            canvas.drawCircle(first + i * gap, cy, radius, group[0] + i == currentPage ? fillPaint : normalPaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentPage = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
