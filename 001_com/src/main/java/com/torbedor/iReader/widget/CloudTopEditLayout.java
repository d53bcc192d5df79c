/*
 * Top bar for batch management, with a select-all button at the left, a centered title and a
 * cancel button at the right. setTopClickListener gives every tappable part one listener, and the
 * tags TAG_SELECT_ALL and TAG_CANCEL tell the two buttons apart.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class CloudTopEditLayout extends RelativeLayout {
    public static final int TAG_SELECT_ALL = 1;
    public static final int TAG_CANCEL = 2;
    private TextView selectAllView;
    private TextView cancelView;

    public CloudTopEditLayout(Context context) {
        super(context);
        initView(context);
    }

    public CloudTopEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        selectAllView = new TextView(getContext());
        selectAllView.setText("全选");
        selectAllView.setTextSize(14);
        selectAllView.setTag(TAG_SELECT_ALL);
        selectAllView.setTextColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
        selectAllView.setGravity(Gravity.CENTER_VERTICAL);
        LayoutParams selectParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        selectParams.leftMargin = Util.dipToPixel2(getContext(), 10);
        selectParams.addRule(RelativeLayout.CENTER_VERTICAL);
        // Padding equals the 10 dp margin on every side, which enlarges the tap area around the
        // short label.
        selectAllView.setPadding(selectParams.leftMargin, selectParams.leftMargin, selectParams.leftMargin, selectParams.leftMargin);
        addView(selectAllView, selectParams);

        TextView titleView = new TextView(context);
        titleView.setText("批量管理");
        titleView.setTextSize(16);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        titleView.setTextColor(getResources().getColor(R.color.color_common_text_primary));
        LayoutParams titleParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(titleView, titleParams);

        LayoutParams cancelParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        cancelParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // Centering vertically at the right edge matches the select-all button at the left.
        cancelParams.addRule(CENTER_VERTICAL);
        cancelParams.rightMargin = Util.dipToPixel2(context, 10);
        cancelView = new TextView(context);
        cancelView.setText("取消");
        cancelView.setTag(TAG_CANCEL);
        cancelView.setTextSize(14);
        // Uses the same 10 dp value for padding as for the margin, mirroring the select-all
        // button.
        cancelView.setPadding(cancelParams.rightMargin, cancelParams.rightMargin, cancelParams.rightMargin, cancelParams.rightMargin);
        cancelView.setTextColor(getResources().getColorStateList(R.color.bookshelf_icon_selector));
        addView(cancelView, cancelParams);
    }

    /**
     * Only the select-all label can change after construction; the title and cancel texts are
     * fixed.
     */
    public void setSelectText(CharSequence text) {
        selectAllView.setText(text);
    }

    public void setTopClickListener(OnClickListener l) {
        selectAllView.setOnClickListener(l);
        cancelView.setOnClickListener(l);
        // The bar itself also gets the listener; no tag is set on it here, so the listener can
        // tell it from the two tagged buttons.
        setOnClickListener(l);
    }
}
