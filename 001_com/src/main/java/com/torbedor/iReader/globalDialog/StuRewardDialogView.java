/*
 * RelativeLayout whose height is forced from its measured width at a fixed ratio; all three
 * constructors simply pass through to RelativeLayout.
 */
package com.torbedor.iReader.globalDialog;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class StuRewardDialogView extends RelativeLayout {

    private float widthRatio = 1.5428572F;

    public StuRewardDialogView(Context context) {
        super(context);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int realWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The height is the width divided by widthRatio, truncated, with EXACTLY mode, and the
        // parent's height spec is ignored; a width of 1000px gives a height of 648px.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (realWidth / widthRatio), MeasureSpec.EXACTLY));
    }

    public StuRewardDialogView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StuRewardDialogView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
