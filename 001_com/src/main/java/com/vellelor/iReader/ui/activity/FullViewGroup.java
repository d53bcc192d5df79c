/*
 * Scales its only child so it covers the whole group at the hwRatio height-to-width ratio,
 * 1280/720 by default. The child is centered, and the excess spills past either the left and right
 * edges or the top and bottom edges.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

public class FullViewGroup extends RelativeLayout {

    private float hwRatio = (1280.0f / 720.0f);

    public FullViewGroup(Context context) {
        super(context);
    }

    public FullViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FullViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        if (getMeasuredWidth() == 0) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        if (getChildCount() == 1) {
            View cv = getChildAt(0);
            // viewGroup hwRatio
            float hwrRatio = (float) getMeasuredHeight() / (float) getMeasuredWidth();
            // Example: 1080x2400 gives 2.222 > 1.778, so a = (2400/1.778 - 1080)/2 = (1350 -
            // 1080)/2 = 135, and the child spans 135 px past each side. At exactly 1080x1920, a is
            // 0 and the child fills the group.
            if (hwrRatio > hwRatio) {
                int a = (int) (getMeasuredHeight() / hwRatio - getMeasuredWidth());
                a /= 2;
                cv.layout(l - a, t, r + a, b);
            } else {
                int a = (int) (getMeasuredWidth() * hwRatio - getMeasuredHeight());
                a /= 2;
                cv.layout(l, t - a, r, b + a);
            }
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    public void setHwRatio(float hwRatio) {
        this.hwRatio = hwRatio;
    }
}
