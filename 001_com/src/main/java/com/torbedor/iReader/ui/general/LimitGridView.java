package com.torbedor.iReader.ui.general;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

/**
 * Grid of one child per adapter item, at most maxRowCount rows. Mode 1 puts fixedLineCount
 * equal-width items in a row; any other mode flows items by their own width. Children are
 * rebuilt when the adapter notifies a data change.
 */
public class LimitGridView extends ViewGroup {

    private BaseAdapter adapter;
    private AdapterView.OnItemClickListener itemClickListener;
    private int gridViewMode;
    private int fixedLineCount = 1;
    private int maxRowCount = Integer.MAX_VALUE;
    private int minSpacingX;
    private int minSpacingY;

    private final DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populateViews();
        }
    };

    public LimitGridView(Context context) {
        super(context);
    }

    public LimitGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setGridViewMode(int mode) {
        gridViewMode = mode;
        requestLayout();
    }

    public void setFixedLineCount(int count) {
        fixedLineCount = Math.max(1, count);
        requestLayout();
    }

    public void setMaxRowCount(int count) {
        maxRowCount = count;
        requestLayout();
    }

    public void setMinSpacingX(int spacing) {
        minSpacingX = spacing;
        requestLayout();
    }

    public void setMinSpacingY(int spacing) {
        minSpacingY = spacing;
        requestLayout();
    }

    public void setItemClickListener(AdapterView.OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setAdapter(BaseAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        populateViews();
    }

    public BaseAdapter getAdapter() {
        return adapter;
    }

    private void populateViews() {
        removeAllViews();
        if (adapter == null) {
            return;
        }
        for (int i = 0; i < adapter.getCount(); i++) {
            final View child = adapter.getView(i, null, this);
            final int position = i;
            child.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(null, v, position, adapter.getItemId(position));
                    }
                }
            });
            addView(child);
        }
    }

    /** Lays the children out (or only measures them when layout is false); returns the height used. */
    private int arrange(int width, boolean layout) {
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int columnWidth = (contentWidth - minSpacingX * (fixedLineCount - 1)) / fixedLineCount;
        int x = 0, y = 0, rowHeight = 0, row = 0, inRow = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidth = gridViewMode == 1 ? columnWidth : child.getMeasuredWidth();
            boolean full = gridViewMode == 1 ? inRow == fixedLineCount : inRow > 0 && x + childWidth > contentWidth;
            if (full) {
                row++;
                y += rowHeight + minSpacingY;
                x = 0;
                rowHeight = 0;
                inRow = 0;
            }
            if (row >= maxRowCount) {
                child.setVisibility(GONE);
                continue;
            }
            child.setVisibility(VISIBLE);
            if (layout) {
                int left = getPaddingLeft() + x, top = getPaddingTop() + y;
                child.layout(left, top, left + childWidth, top + child.getMeasuredHeight());
            }
            x += childWidth + minSpacingX;
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
            inRow++;
        }
        return y + rowHeight;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int contentWidth = width - getPaddingLeft() - getPaddingRight();
        int columnWidth = (contentWidth - minSpacingX * (fixedLineCount - 1)) / fixedLineCount;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            int childWidthSpec = gridViewMode == 1
                    ? MeasureSpec.makeMeasureSpec(Math.max(0, columnWidth), MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.AT_MOST);
            child.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        }
        int height = arrange(width, false) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(width, resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        arrange(r - l, true);
    }
}
