/*
 * Lays out two children: an ExpandableTextView header at index 0 and a TextView at index 1 that is
 * placed at a position the header computes. onMeasure measures the header first. Only when the
 * header is expanded or truncated does it measure child 1, ask the header for a tail position for
 * that width, and store the resulting rectangle in childRect. onLayout runs the normal layout and
 * then moves child 1 to that rectangle, so a measure pass must come before layout for the
 * rectangle to be current.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

public class TextAbsoluteLayout extends AbsoluteLayout {

    /**
     * Bounds for child 1 in this layout's coordinates; written by onMeasure only when child 1 is
     * shown, and read by onLayout only in that same case.
     */
    private Rect childRect = new Rect();

    private Paint unusedPaint;

    private String unusedText;

    private int expandedHeight;

    private int lineCount;

    public TextAbsoluteLayout(Context context) {
        super(context);
    }

    public TextAbsoluteLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TextAbsoluteLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        TextView tv2 = (TextView) getChildAt(1);
        if (tv2.getVisibility() == View.VISIBLE) {
            // Replaces the position the base layout gave child 1 with the rectangle from the last
            // measure pass.
            tv2.layout(childRect.left, childRect.top, childRect.right, childRect.bottom);
        }
    }

    @SuppressLint("DrawAllocation")
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // measure header
        ExpandableTextView tv1 = (ExpandableTextView) getChildAt(0);
        tv1.measure(widthMeasureSpec, heightMeasureSpec);
        boolean isOverflow = tv1.isTruncated();
        TextView tv2 = (TextView) getChildAt(1);
        int tv1Height = tv1.getMeasuredHeight();
        int tv1Width = View.MeasureSpec.getSize(widthMeasureSpec);
        // Child 1 is shown both when the header is expanded and when it is cut short; otherwise it
        // is made INVISIBLE and is not repositioned.
        if (tv1.isExpanded() || isOverflow) {
            tv2.setVisibility(View.VISIBLE);
            // Child 1 takes its natural height. Its width is capped at the parent width.
            tv2.measure(View.MeasureSpec.makeMeasureSpec(tv1Width, View.MeasureSpec.AT_MOST), View.MeasureSpec.UNSPECIFIED);
            int unexpandedWidth = tv2.getMeasuredWidth();
            float[] position = tv1.getTailPosition(unexpandedWidth);
            // Offset drawing location based on tail position
            childRect = new Rect((int) position[0], (int) position[1], (int) position[0] +
                    unexpandedWidth, (int) position[1] + tv2.getMeasuredHeight());
            // The layout grows to fit child 1 if it hangs below the header, e.g. header 120 px
            // tall and childRect.bottom 130 gives a height of 130.
            tv1Height = Math.max(tv1Height, childRect.bottom);
        } else {
            tv2.setVisibility(View.INVISIBLE);
        }
        // The width is the spec size whatever its mode; the height comes only from the children.
        setMeasuredDimension(View.MeasureSpec.getSize(widthMeasureSpec), tv1Height);
    }
}
