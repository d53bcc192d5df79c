package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;

/** Lays its children out in rows of equal-width columns, with a horizontal gap between them. */
public class CustomGridLayout extends ViewGroup {

    public interface SizeChangedListener {
        void onSizeChanged(int w, int h, int oldw, int oldh);
    }

    private int columnNumber = 1;
    private int hSpacing;
    private SizeChangedListener sizeChangedListener;

    public CustomGridLayout(Context context) {
        super(context);
    }

    public CustomGridLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = Math.max(1, columnNumber);
        requestLayout();
    }

    public void setHSpacingPX(int hSpacing) {
        this.hSpacing = hSpacing;
        requestLayout();
    }

    /** Shows one cell per adapter item, in the adapter's order. */
    public void setAdapter(Adapter adapter) {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            addView(adapter.getView(i, null, this));
        }
    }

    public void setSizeChangedListener(SizeChangedListener listener) {
        sizeChangedListener = listener;
    }

    private int columnWidth(int width) {
        int space = width - getPaddingLeft() - getPaddingRight() - hSpacing * (columnNumber - 1);
        return Math.max(0, space / columnNumber);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int childWidth = columnWidth(width);
        int childWidthSpec = MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY);
        int height = getPaddingTop() + getPaddingBottom();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            LayoutParams lp = child.getLayoutParams();
            int childHeightSpec = lp != null && lp.height > 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            child.measure(childWidthSpec, childHeightSpec);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (++column == columnNumber) {
                height += rowHeight;
                rowHeight = 0;
                column = 0;
            }
        }
        height += rowHeight;
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int childWidth = columnWidth(r - l);
        int x = getPaddingLeft();
        int y = getPaddingTop();
        int rowHeight = 0;
        int column = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.layout(x, y, x + childWidth, y + child.getMeasuredHeight());
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            if (++column == columnNumber) {
                column = 0;
                x = getPaddingLeft();
                y += rowHeight;
                rowHeight = 0;
            } else {
                x += childWidth + hSpacing;
            }
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (sizeChangedListener != null) {
            sizeChangedListener.onSizeChanged(w, h, oldw, oldh);
        }
    }
}
