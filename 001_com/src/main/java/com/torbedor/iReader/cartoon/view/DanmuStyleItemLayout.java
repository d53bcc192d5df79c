/*
 * Provides a RelativeLayout whose constructors all call initView. That method has no body, so the
 * view behaves as a plain RelativeLayout. The four-argument constructor needs API 21.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import androidx.annotation.RequiresApi;

public class DanmuStyleItemLayout extends RelativeLayout {
    public DanmuStyleItemLayout(Context context) {
        super(context);
        initView(context);
    }

    public DanmuStyleItemLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DanmuStyleItemLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DanmuStyleItemLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    /**
     * Common setup for all constructors. It runs after the superclass constructor, so attributes
     * are already applied.
     */
    private void initView(Context context) {

    }
}
