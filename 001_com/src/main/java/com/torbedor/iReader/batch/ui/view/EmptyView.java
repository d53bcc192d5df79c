/*
 * Fills its parent with a placeholder for an empty download list. A grey 12 sp message is centered
 * in the view, with a 140 dp image placed 15 dp above it. initView builds both children in code,
 * and setText may later replace the message.
 */
package com.torbedor.iReader.batch.ui.view;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

/**
 * 
 * @Description :   下载列表空页面
 *
 */
public class EmptyView extends RelativeLayout {

    private TextView emptyTextView;
    private ImageView emptyImage;

    public EmptyView(Context context) {
        this(context, null);
    }

    public EmptyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EmptyView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(final Context context) {
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        setLayoutParams(params);

        emptyTextView = new TextView(context);
        // The id is needed because the image's ABOVE rule refers to it.
        emptyTextView.setId(R.id.id_download_empty);
        emptyTextView.setLayoutParams(new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        ((LayoutParams) emptyTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ((LayoutParams) emptyTextView.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        // The text is centered both as a child of the layout and within its own bounds.
        emptyTextView.setGravity(Gravity.CENTER);
        emptyTextView.setText(context.getString(R.string.downloading_empty));
        emptyTextView.setTextSize(12f);
        emptyTextView.setTextColor(Color.parseColor("#FF999999"));

        emptyImage = new ImageView(context);
        // The image is a 140 dp square.
        emptyImage.setLayoutParams(new LayoutParams(Util.dipToPixel2(context, 140), Util
                .dipToPixel2(context, 140)));
        ((LayoutParams) emptyImage.getLayoutParams()).addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        ((LayoutParams) emptyImage.getLayoutParams()).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
        ((LayoutParams) emptyImage.getLayoutParams()).addRule(RelativeLayout.ABOVE, emptyTextView.getId());
        ((LayoutParams) emptyImage.getLayoutParams()).bottomMargin = Util.dipToPixel(context,15);
        emptyImage.setImageResource(R.drawable.default_pic_no_data);

        // RelativeLayout resolves the rules by id, so adding the image first only puts it first in
        // drawing order.
        addView(emptyImage);
        addView(emptyTextView);

    }

    public void setText(String text) {
        // Null or empty text is ignored and keeps the current message, so the message cannot be
        // cleared this way.
        if (TextUtils.isEmpty(text)) {
            return;
        }
        emptyTextView.setText(text);
    }

}
