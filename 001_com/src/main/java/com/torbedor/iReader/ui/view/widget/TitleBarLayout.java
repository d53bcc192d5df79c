package com.torbedor.iReader.ui.view.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.read.edu.R;

/**
 * A page's title bar with a thin shade line under it that can be shown or hidden.
 */
public class TitleBarLayout extends FrameLayout {
    private ZYToolbar titleBar;
    private View shadeView;

    public TitleBarLayout(Context context) {
        super(context);
        init(context);
    }

    public TitleBarLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        titleBar = new ZYToolbar(context);
        addView(titleBar, new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.general_titlebar_height)));
        shadeView = new View(context);
        shadeView.setBackgroundColor(0x1A000000);
        shadeView.setVisibility(GONE);
        addView(shadeView, new LayoutParams(LayoutParams.MATCH_PARENT, 1, Gravity.BOTTOM));
    }

    public ZYToolbar getTitleBar() {
        return titleBar;
    }

    public View getShadeView() {
        return shadeView;
    }

    public void setShadeVisible(boolean visible) {
        shadeView.setVisibility(visible ? VISIBLE : GONE);
    }
}
