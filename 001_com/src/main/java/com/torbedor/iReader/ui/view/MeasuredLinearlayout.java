/*
 * A RelativeLayout that reports its measured width and height to a registered OnMeasuredListener
 * after each onMeasure. The listener therefore fires once per measure pass, which can be several
 * times per layout.
 */
package com.torbedor.iReader.ui.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import app.core.OnMeasuredListener;

public class MeasuredLinearlayout extends RelativeLayout {
    private OnMeasuredListener listener;

    public MeasuredLinearlayout(Context context) {
        super(context);
    }

    public MeasuredLinearlayout(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public MeasuredLinearlayout(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @RequiresApi (api = Build.VERSION_CODES.LOLLIPOP)
    public MeasuredLinearlayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }


    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // With no listener set, this behaves as a plain RelativeLayout.
        if (listener != null) {
            listener.onMeasured(getMeasuredWidth(), getMeasuredHeight());
        }
    }

    /**
     * Replaces any previous listener; null stops the callbacks.
     */
    public void setOnMeasuredListener(OnMeasuredListener completeListener) {
        listener = completeListener;
    }
}
