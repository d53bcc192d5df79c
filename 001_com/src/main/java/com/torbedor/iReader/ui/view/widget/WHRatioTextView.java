/*
 * TextView measured with a height equal to its width divided by ratio, passed as an EXACTLY spec
 * that overrides the parent's height constraint. The default ratio of 1 makes it square: a width
 * of 300 gives a height of 300.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

public class WHRatioTextView extends TextView {
    private float ratio = 1.0f;

    public WHRatioTextView(Context context) {
        super(context);
    }

    public WHRatioTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHRatioTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WHRatioTextView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) / ratio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The new ratio applies from the next measure pass; no relayout is requested here.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
