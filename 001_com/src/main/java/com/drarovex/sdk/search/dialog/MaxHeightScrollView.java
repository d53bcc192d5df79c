/*
 * A ScrollView whose height can be capped: while maxHeight is positive, onMeasure swaps the height
 * spec for an AT_MOST one, so the view grows with its content up to the cap and scrolls beyond it.
 */
package com.drarovex.sdk.search.dialog;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class MaxHeightScrollView extends ScrollView {
    /**
     * In pixels; -1, or any value up to 0, leaves measurement to the parent's spec.
     */
    public int maxHeight = -1;

    public MaxHeightScrollView(Context context) {
        super(context);
    }

    public MaxHeightScrollView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MaxHeightScrollView(Context context, AttributeSet attributeSet, int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    public int getMaxHeight() {
        return this.maxHeight;
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int maxHeight = this.maxHeight;
        // A positive maximum caps the measured height (AT_MOST).
        if (maxHeight > 0) {
            // Content shorter than the cap keeps its own height. This replaces the parent's spec,
            // even an EXACTLY one.
            heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setMaxHeight(int maxHeight) {
        this.maxHeight = maxHeight;
    }

    /**
     * Converts dp to pixels by screen density and truncates, so 200 dp at density 2.625 gives 525.
     * Neither setter requests layout, so the new cap applies at the next measure pass.
     */
    public void setMaxHeightDensity(int dp) {
        this.maxHeight = (int) (dp * getContext().getResources().getDisplayMetrics().density);
    }
}
