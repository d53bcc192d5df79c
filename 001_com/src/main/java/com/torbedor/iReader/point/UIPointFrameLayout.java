/*
 * Shows a badge dot, optionally with a count, inside an inflated layout of a frame, an image and a
 * text view. Callers pass a RetryState or a plain int to one of the setters, which store a state
 * and a count and then redraw through updatePoint, updateSlidePoint or updateHorizontalPoint. A
 * state of -1 hides the whole view. setMoreShowing changes the text used for large counts on the
 * next redraw.
 */
package com.torbedor.iReader.point;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.RetryState;

public class UIPointFrameLayout extends FrameLayout {
    private FrameLayout pointLayout;
    private ImageView pointImage;
    private TextView pointText;

    /**
     * -1 means the next update hides the view; any other value shows it.
     */
    private int pointState;
    private int pointCount;
    private String moreShowingText;
    private int dotSize;
    private boolean useThemeColor;

    public UIPointFrameLayout(Context context) {
        this(context, null);
    }

    public UIPointFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }

    private void updateSlidePoint() {
        pointImage.setPadding(0, 0, 0, 0);
        LayoutParams params1 = (LayoutParams) pointImage.getLayoutParams();
        params1.width = params1.height = dotSize;
        pointImage.setLayoutParams(params1);

        pointLayout.setPadding(0, 0, 0, 0);
        LayoutParams params2 = (LayoutParams) pointText.getLayoutParams();
        // Places the text one and a half dots from the left; e.g. a dotSize of 16 px gives a 24 px
        // margin. The new params are applied only in the visible branch.
        params2.leftMargin = (int) (dotSize * 1.5);

        if (pointState != -1) {
            setVisibility(View.VISIBLE);
            // Slide mode ignores pointCount and shows the plain one-dot image with empty text.
            pointText.setText("");
            pointText.setLayoutParams(params2);
            pointImage.setImageResource(R.drawable.redpoint_one);
        } else setVisibility(View.GONE);

    }

    private void updateHorizontalPoint() {
        pointImage.setPadding(0, 0, 0, 0);
        if (pointState != -1) {
            setVisibility(View.VISIBLE);
            pointImage.setImageResource(R.drawable.redpoint_one);
        } else setVisibility(View.GONE);
    }

    private void initView(Context context, AttributeSet attrs) {
        try {
            TypedArray a = context.obtainStyledAttributes(attrs, com.vellelor.iReaderFree.R.styleable.g2);
            // Reads index 0 of styleable g2; if the styled attributes cannot be read, the
            // exception is logged and useThemeColor stays false, so no tint is applied.
            useThemeColor = a.getBoolean(0, false);
            a.recycle();
        } catch (Exception e) {
            LOG.e(e);
        }
        LayoutInflater.from(context).inflate(R.layout.point_frame_layout, this, true);
        pointLayout = (FrameLayout) findViewById(R.id.point_fl);
        pointImage = (ImageView) findViewById(R.id.point_iv);
        pointText = (TextView) findViewById(R.id.point_tv);
        pointState = -1;
        pointCount = 0;
        moreShowingText = "...";
        dotSize = Util.dipToPixel2(context, 8);
        if (useThemeColor) {
            // SRC_ATOP tints only the drawable's non-transparent pixels with the theme color.
            pointImage.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color2), PorterDuff.Mode.SRC_ATOP);
        }
    }

    public void setPoint(RetryState retryState) {
        pointState = retryState == null ? -1 : retryState.mState;
        // Null gives state -1 and count 0; when showsCount() is false the count is forced to 1, so
        // with a non-zero state updatePoint draws the digit 1.
        pointCount = retryState == null ? 0 : retryState.showsCount() ? retryState.point : 1;
        updatePoint();
    }

    public void setPoint(int state) {
        pointCount = state;
        // Any non-zero value both shows the badge and becomes the count; e.g. setPoint(5) sets
        // state 1 and count 5, drawn as "5", while setPoint(0) hides the view.
        pointState = state == 0 ? -1 : 1;
        updatePoint();
    }

    public void updatePoint() {
        pointImage.setPadding(0, 0, 0, 0);
        if (pointState != -1) {
            setVisibility(View.VISIBLE);
            // State 0 or count 0 gives a plain dot; counts under 10 use the single-digit
            // background; 10 to 99 use the wider one; above 99 the number is replaced by
            // moreShowingText, e.g. 150 shows "...".
            if (pointState == 0 || pointCount == 0) {
                // Text is cleared only when it is non-empty, skipping a needless setText.
                if (!TextUtils.isEmpty(pointText.getText())) pointText.setText("");
                pointImage.setImageResource(R.drawable.redpoint_one);
            } else {
                String pointCountText = String.valueOf(pointCount);
                if (pointCount < 10) {
                    pointImage.setImageResource(R.drawable.redpoint_num);
                } else {
                    pointCountText = pointCount > 99 ? moreShowingText : pointCountText;
                    pointImage.setImageResource(R.drawable.redpoint_two);
                }
                pointText.setText(pointCountText);
            }
        } else setVisibility(View.GONE);
    }

    public void setSlidePoint(RetryState retryState) {
        pointState = retryState == null ? -1 : retryState.mState;
        pointCount = retryState == null ? 0 : retryState.showsCount() ? retryState.point : 1;
        updateSlidePoint();
    }

    public void setSlidePointHor(RetryState retryState) {
        pointState = retryState == null ? -1 : retryState.mState;
        pointCount = retryState == null ? 0 : retryState.showsCount() ? retryState.point : 1;
        updateHorizontalPoint();
    }

    public void setMoreShowing(String moreShowing) {
        moreShowingText = moreShowing;
    }
}
