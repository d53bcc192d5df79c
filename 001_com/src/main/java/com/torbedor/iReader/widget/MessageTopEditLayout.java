/*
 * Builds the top bar shown in edit mode: a close icon at the left and a fixed title beside it.
 * setSubTitle adds a second row below the bar, holding a subtitle and a "(n)" count placed to its
 * right. setTotalCount only rewrites that count, so it does nothing until setSubTitle has created
 * the count view. One click listener serves both the close icon and the whole bar.
 */
package com.torbedor.iReader.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

public class MessageTopEditLayout extends RelativeLayout {
    private TextView subTitleView;
    private ImageView closeButton;
    /**
     * Tag put on the close icon so a shared click listener can recognise it.
     */
    public static final int TAG_CLOSE = 1;
    private TextView totalCountView;

    public MessageTopEditLayout(Context context) {
        super(context);
        initView(context);
    }

    public MessageTopEditLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // The close icon takes the standard icon width and the full title bar height.
        LayoutParams lp = new LayoutParams(getResources().getDimensionPixelSize(R.dimen.general_icon_size), getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
        lp.leftMargin = Util.dipToPixel2(context, 20);
        closeButton = new ImageView(context);
        closeButton.setTag(TAG_CLOSE);
        closeButton.setImageResource(R.drawable.cloud_edit_close);
        closeButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        addView(closeButton, lp);

        TextView text = new TextView(context);
        text.setText("编辑状态");
        text.setTextSize(16);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setTextColor(0xFF222222);
        RelativeLayout.LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.general_titlebar_height));
        // The title is positioned by a fixed 48dp left offset, not anchored to the close icon.
        lp2.leftMargin = Util.dipToPixel2(context, 48);
        addView(text, lp2);
    }

    /**
     * Each call builds new params, so the subtitle and count views never share one object. The top
     * margin equal to the title bar height places the row just below the bar.
     */
    public RelativeLayout.LayoutParams getSubTitleLayoutParams() {
        RelativeLayout.LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, getResources().getDimensionPixelSize(R.dimen.sliding_tab_strip_default_height));
        lp.topMargin = getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
        return lp;
    }

    /**
     * Only sets id and text styling; the caller supplies the text and layout params.
     */
    public TextView createSubTitleView(int id) {
        TextView subTitleView = new TextView(getContext());
        subTitleView.setId(id);
        subTitleView.setTextSize(14);
        subTitleView.setTextColor(0xFF4A4A4A);
        subTitleView.setGravity(Gravity.CENTER_VERTICAL);
        return subTitleView;
    }

    public void setSubTitle(String subTitle, int total) {
        subTitleView = createSubTitleView(com.torbedor.read.edu.R.id.message_subtitle);
        RelativeLayout.LayoutParams layoutParams = getSubTitleLayoutParams();
        layoutParams.leftMargin = Util.dipToPixel2(getContext(), 20);
        subTitleView.setText(subTitle);
        addView(subTitleView, layoutParams);

        totalCountView = createSubTitleView(com.torbedor.read.edu.R.id.message_subtitle_message_totalcount);
        RelativeLayout.LayoutParams layoutParams2 = getSubTitleLayoutParams();
        // RIGHT_OF resolves by id, which is why the subtitle view above was given message_subtitle
        // before being added.
        layoutParams2.addRule(RelativeLayout.RIGHT_OF, com.torbedor.read.edu.R.id.message_subtitle);
        layoutParams2.leftMargin = getResources().getDimensionPixelSize(com.torbedor.read.edu.R.dimen.message_top_edit_subtitle_totalcount_leftmargin);
        // Negative totals are shown as zero, e.g. -3 displays "(0)".
        if (total < 0) {
            total = 0;
        }
        String valueOf = String.valueOf(total);
        String count = "(" + valueOf + ")";
        totalCountView.setText(count);
        addView(totalCountView, layoutParams2);
    }

    public void setBottomClickListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
        // Clicks on the bar itself also reach the listener. Only the close icon carries TAG_CLOSE,
        // so the handler can tell the two apart.
        setOnClickListener(listener);
    }

    public void setTotalCount(int totalCount) {
        // totalCountView exists only after setSubTitle; before that this call changes nothing.
        if (totalCountView != null) {
            // The same clamp as setSubTitle, so both paths show negative totals as "(0)".
            if (totalCount < 0) {
                totalCount = 0;
            }
            String count = "(" + String.valueOf(totalCount) + ")";
            totalCountView.setText(count);
        }
    }
}
