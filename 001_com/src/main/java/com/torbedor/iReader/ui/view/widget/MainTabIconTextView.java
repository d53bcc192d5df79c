/*
 * A TextView for a main tab that shows one of two string resources: the normal one when it is
 * neither pressed nor selected, and the selected one otherwise. The text is swapped whenever the
 * pressed state actually changes, and layout events are logged.
 */
package com.torbedor.iReader.ui.view.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import com.torbedor.iReader.tools.LOG;

public class MainTabIconTextView extends TextView {

    public MainTabIconTextView(Context context) {
        super(context);
    }

    public MainTabIconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainTabIconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private int mIconNormal;
    private int mIconSelected;

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        LOG.I("MainTabTextView", "onLayout changed:" + changed);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        LOG.I("MainTabTextView", "onMeasure");
    }

    /**
     * Only logs and never calls super, so layout requests raised by this view, including any that
     * setText issues on a swap, stop here and the size stays as it was.
     */
    @SuppressLint("MissingSuperCall")
    @Override
    public void requestLayout() {
        LOG.I("MainTabTextView", "requestLayout");
    }

    public void setIconNormal(int mIconNormal) {
        this.mIconNormal = mIconNormal;
    }

    public void setIconSelected(int mIconSelected) {
        this.mIconSelected = mIconSelected;
    }

    @Override
    public void setPressed(boolean pressed) {
        // Returning early on an unchanged state avoids repeated setText calls for the same press.
        if (isPressed() == pressed) return;
        super.setPressed(pressed);
        LOG.I("MainTabTextView", "setPressed pressed :" + pressed + " isPressed:" + isPressed() + " this:" + this
                + " isSelected：" + isSelected());
        // Both flags must be false to show mIconNormal; pressed or selected alone shows
        // mIconSelected.
        if (!pressed && !isSelected()) {
            setText(mIconNormal);
        } else {
            setText(mIconSelected);
        }
    }
}
