/*
 * Group of side-by-side CompoundButton_EX buttons built from a string array resource. The
 * constructor inflates a title plus a button container and empties the container. show then adds
 * one equally weighted button per array entry, wires each to the base class's itemClickListener,
 * and gives the first and last buttons end-cap backgrounds. The color fields are only stored here;
 * GroupButtonUnSelected reads them when coloring its buttons.
 */
package com.torbedor.iReader.ui.extension.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torbedor.iReader.ui.view.widget.base.BaseGroupButton;
import com.torbedor.read.edu.R;

public class GroupButtonCompound extends BaseGroupButton {
    private LayoutInflater inflater;

    private TextView titleView;
    public int color;
    public int colorLeft;
    public int colorMiddle;
    public int colorRight;

    public GroupButtonCompound(Context context) {
        this(context, null);
    }

    public GroupButtonCompound(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context ctx) {
        // -1 marks that no button is selected yet.
        this.selectedIndex = -1;
        inflater = (LayoutInflater) ctx.getSystemService(ctx.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.default_group_compound_btn, this, true);
        titleView = (TextView) findViewById(R.id.setting_group_content_id);
        // container is inherited; show and subclasses add buttons to it, so it must be found
        // before any show call.
        container = (LinearLayout) findViewById(R.id.setting_compound_layout);

        setBackgroundResourceId(android.R.color.transparent);
        // Starts the container empty, whatever the inflated layout put in it.
        container.removeAllViews();
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setColorLeft(int color) {
        this.colorLeft = color;
    }

    public void setColorMiddle(int color) {
        this.colorMiddle = color;
    }

    public void setColorRight(int color) {
        this.colorRight = color;
    }

    public void setTitleId(int resId) {
        titleView.setText(resId);
        // The title is made visible only once a title is set.
        titleView.setVisibility(View.VISIBLE);
    }

    @Override
    public void show(int resId) {
        values = getContext().getResources().getTextArray(resId);

        // Full width, wrap height and weight 1, so the buttons share the row equally.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.weight = 1f;
        params.gravity = Gravity.CENTER;

        for (int i = 0, count = values.length; i < count; i++) {
            // Each button is inflated with no parent; its layout params come from addView below.
            CompoundButton_EX child = (CompoundButton_EX) inflater.inflate(R.layout.default_compound_btn, null);

            // 文字颜色
            child.setColorStateList(); // 默认颜色

            child.setOnClickListener(itemClickListener);

            // 文字背景
            if (values.length == 1) {
                child.setBackgroundResourceId(R.drawable.common_buttons_selector);
            } else if (values.length - 1 == i) {
                child.setBackgroundResourceId(R.drawable.btn_right_selector);
            } else if (i == 0) {
                child.setBackgroundResourceId(R.drawable.btn_left_selector);
            }

            // 文字
            child.setText((CharSequence) values[i]);
            // show does not clear the container, so calling it twice appends a second set of
            // buttons.
            container.addView(child, params);
        }
    }
}
