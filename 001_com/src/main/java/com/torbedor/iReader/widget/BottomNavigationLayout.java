/*
 * Extends the base bottom bar with an add-to-shelf button on the right and a delete button to its
 * left, both disabled at first. The base constructor builds its own views first, and the private
 * initView here then adds these two. setBottomClickListener attaches one listener to the base
 * button and to both new ones.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ColorUtils;

public class BottomNavigationLayout extends BottomNavigationBaseLayout {
    private TextView addBookView;
    private TextView deleteView;

    public BottomNavigationLayout(Context context) {
        super(context);
        initView(context);
    }

    public BottomNavigationLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }


    private void initView(Context context) {
        addBookView = new TextView(context);
        // The id is needed because the delete button is positioned LEFT_OF this view.
        addBookView.setId(R.id.local_bottom_addbk);
        addBookView.setText(getResources().getString(R.string.file_add2shelf_gray));
        addBookView.setTextSize(16);
        addBookView.setTag(ACTION_ADD_BOOKMARK);
        addBookView.setGravity(Gravity.CENTER);
        addBookView.setEnabled(false);
        addBookView.setTextColor(getResources().getColor(com.apm.applog.R.color.white));
        addBookView.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);
        int width = Util.dipToPixel2(context, 100);
        // On screens with density 1.5 or less the button is narrowed to three quarters, e.g. 150
        // px becomes 112 with integer division.
        if (context.getResources().getDisplayMetrics().density <= 1.5) {
            width = width * 3 / 4;
        }
        LayoutParams addParams = new LayoutParams(width, LayoutParams.MATCH_PARENT);
        addParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        addView(addBookView, addParams);

        deleteView = new TextView(context);
        deleteView.setText(getResources().getString(R.string.high_line_delete));
        deleteView.setTextSize(16);
        deleteView.setTag(ACTION_DELETE);
        deleteView.setGravity(Gravity.CENTER);
        deleteView.setPadding(Util.dipToPixel2(context, 5), 0, Util.dipToPixel2(context, 5), 0);
        int color = getResources().getColor(com.apm.applog.R.color.colorPrimaryDark);
        // Text colors come from a list built from the dark color, a half-alpha copy of it and the
        // disabled text color.
        deleteView.setTextColor(Util.createColorStateList(color,
                ColorUtils.withAlpha(color, 0.5f), getResources().getColor(R.color.color_common_text_disable)));
        deleteView.setEnabled(false);
        addBookView.setBackgroundResource(R.drawable.message_bottom_navigation_right_btn_bg);
        LayoutParams deleteParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        deleteParams.addRule(RelativeLayout.LEFT_OF,addBookView.getId());
        // Sets the gap between the delete button and the add button.
        deleteParams.rightMargin = getResources().getDimensionPixelSize(R.dimen.padding_margin_15);
        addView(deleteView, deleteParams);

    }

    public TextView getAddBKTextView() {
        return addBookView;
    }

    public TextView getDelTextView() {
        return deleteView;
    }


    @Override
    public void setBottomClickListener(OnClickListener l) {
        // The super call keeps the select-all button wired to the same listener.
        super.setBottomClickListener(l);
        addBookView.setOnClickListener(l);
        deleteView.setOnClickListener(l);
    }
}
