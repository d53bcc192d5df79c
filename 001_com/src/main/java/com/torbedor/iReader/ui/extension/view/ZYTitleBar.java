package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Title bar of a dialog page: a clickable icon (usually "back") followed by the title.
 */
public class ZYTitleBar extends LinearLayout {
    private ImageView iconView;
    private TextView titleView;

    public ZYTitleBar(Context context) {
        super(context);
        init(context);
    }

    public ZYTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        addView(iconView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        titleView.setSingleLine(true);
        addView(titleView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
    }

    public void setTitleText(int resId) {
        titleView.setText(resId);
    }

    public void setTitleText(String title) {
        titleView.setText(title);
    }

    public void setIcon(int resId) {
        iconView.setImageResource(resId);
    }

    public void setIconOnClickListener(View.OnClickListener listener) {
        iconView.setOnClickListener(listener);
    }
}
