/*
 * Positions a single child so it keeps a fixed height-to-width ratio inside this group. On a phone
 * whose layout is not wider than it is tall, the child is enlarged to cover the group and spills
 * past one pair of edges. On a tablet, or when the layout is wider than tall, the child is shrunk
 * to fit instead, leaving bands. A thin top-and-bottom band is moved entirely to the bottom, and
 * the registered logo view is shifted up to match.
 */
package com.vellelor.iReader.ui.activity;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;

import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.tools.Util;

public class AdViewGroup extends RelativeLayout {

    /**
     * The child's target height/width ratio; setHwRatio replaces it and the new value applies from
     * the next layout pass.
     */
    private float hwRatio = 1.5222223f;

    private View logoView;

    public AdViewGroup(Context context) {
        super(context);
    }

    public AdViewGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AdViewGroup(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {

        // A zero measured width would make the ratio below a division by zero, so the standard
        // RelativeLayout layout is used.
        if (getMeasuredWidth() == 0) {
            super.onLayout(changed, l, t, r, b);
            return;
        }

        if (getChildCount() == 1) {
            View cv = getChildAt(0);
            // viewGroup hwRatio
            float hwrRatio = (float) getMeasuredHeight() / (float) getMeasuredWidth();

            int width = r - l;
            int height = b - t;

            if (!DeviceInfor.isTabletDevice() && width <= height) {

                // Example: 1080x2340 gives 2.1667 > 1.5222, so a = (2340/1.5222 - 1080)/2 = (1537
                // - 1080)/2 = 228, and the child spans 228 px past each side edge.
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
                if (hwrRatio > hwRatio) {
                    // Here the group is relatively taller than the child, so the child keeps the
                    // full width and a is half the leftover height.
                    int a = (int) (getMeasuredHeight() - getMeasuredWidth() * hwRatio);
                    a /= 2;
                    // When each band would be under 20 dp, the child stays flush with the top and
                    // the whole gap of 2a sits below it.
                    if (a < Util.dipToPixel2(20)) {
                        cv.layout(l, t, r, b - a * 2);
                        if (logoView != null) {
                            logoView.setTranslationY(-a);
                        }
                    } else {
                        cv.layout(l, t + a, r, b - a);
                    }
                } else {
                    int a = (int) (getMeasuredWidth() - getMeasuredHeight() / hwRatio);
                    a /= 2;
                    cv.layout(l + a, t, r - a, b);
                }
            }
        } else {
            // With zero or several children no ratio is applied and the normal RelativeLayout
            // rules run.
            super.onLayout(changed, l, t, r, b);
        }
    }

    public void setHwRatio(float v) {
        hwRatio = v;
    }

    public void setLogoView(View v) {
        logoView = v;
    }
}
