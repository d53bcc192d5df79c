/*
 * ImageView measured with a height equal to its width divided by ratio, passed as an EXACTLY spec
 * so the parent's height constraint is ignored. For example, a width of 1080 with the default
 * ratio gives a height of 601.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageView;

public class WHRatioImageView extends ImageView {
    private float ratio = 1.7970049f;

    public WHRatioImageView(Context context) {
        super(context);
    }

    public WHRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WHRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public WHRatioImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = (int) (MeasureSpec.getSize(widthMeasureSpec) / ratio);
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * The new ratio takes effect at the next measure pass; this method does not request one.
     */
    public void setRatio(float ratio) {
        this.ratio = ratio;
    }
}
