/*
 * A GridView with no vertical scrollbar that skips measuring its children again when it gets an
 * exact spec at the width it already measured. Changing the column count clears that state so the
 * next pass measures in full.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * DESC：自定义实现 CartoonGridView
 */

public class CartoonGridView extends GridView {
    /**
     * Set after any full measure; setNumColumns clears it so the shortcut is not taken with a
     * stale column layout.
     */
    private boolean measuredOnce;

    public CartoonGridView(Context context) {
        super(context);
        initView();
    }

    private void initView() {
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        ListAdapter adapter = getAdapter();
        int count = adapter == null ? 0 : adapter.getCount();
        // With an empty or missing adapter, measuring always goes to GridView, but the grid is
        // still marked as measured.
        if (count <= 0) {
            measuredOnce = true;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // The grid's own child measuring is skipped only when both dimensions are exact and a full
        // measure has already run at this width; any other spec measures in full.
        if (measuredOnce && widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY
                && widthSize == getMeasuredWidth()) {
            //相同尺寸时，跳过measure提高速度
            setMeasuredDimension(widthSize, heightSize);
        } else {
            measuredOnce = true;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setNumColumns(int numColumns) {
        // Cleared before the superclass call so the next onMeasure runs a full pass with the new
        // column count.
        measuredOnce = false;
        super.setNumColumns(numColumns);
    }

    public CartoonGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public CartoonGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }
}
