/*
 * Builds a download list row entirely in code, without inflating XML. A FrameLayout holds three
 * children. The first is a padded horizontal content row: a cover, a weighted text column and a
 * "more" icon. The second is a ThreeStateCheckBox laid over the row's left edge, and the third is
 * a thin divider pinned to the bottom. Every size comes from a dimension resource read once
 * through PluginRely when the class loads. The child views are public fields with resource ids so
 * other classes, such as the holders built on this layout, can fill them.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.torbedor.iReader.batch.ui.view.BookCoverView;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.read.edu.R;

public class DownloadItemLayout extends FrameLayout {

    /**
     * Moves the checkbox down from the top of the row. Like the other static sizes, it keeps the
     * value read at class load for the life of the process.
     */
    private static final int CHECK_TOP_MARGIN = PluginRely.getDimen(R.dimen.menu_setting_bottom_40);
    /**
     * 选中状态 Checkbox的宽度
     */
    private static final int CHECK_WIDTH = PluginRely.getDimen(R.dimen.dp_35);

    private static final int HAIRLINE_WIDTH = PluginRely.getDimen(R.dimen.dp_1);
    /**
     * 底部分割线的高度
     */
    private static final int DIVIDER_HEIGHT = Math.min(HAIRLINE_WIDTH, 2);
    /**
     * checkBox 和 item内容之间的水平 padding
     */
    private static final int CONTENT_PADDING_H = PluginRely.getDimen(R.dimen.dp_20);
    /**
     * item 内容的垂直 padding
     */
    private static final int CONTENT_PADDING_V = PluginRely.getDimen(R.dimen.dp_16);
    /**
     * cover的宽度
     */
    private static final int COVER_WIDTH = PluginRely.getDimen(R.dimen.menu_setting_item_width_80);
    /**
     * cover的右边距
     */
    private static final int COVER_RIGHT_MARGIN = PluginRely.getDimen(R.dimen.dp_12);

    /**
     * 状态图标的大小
     */
    private static final int STATUS_ICON_SIZE = PluginRely.getDimen(R.dimen.dp_11);

    /**
     * 状态行的上边距
     */
    private static final int STATUS_TOP_MARGIN = PluginRely.getDimen(R.dimen.dp_8);
    /**
     * Used as the gap between title and name, between the icon and the status text, and after the
     * status text and the count.
     */
    private static final int SMALL_MARGIN = PluginRely.getDimen(R.dimen.dp_6);
    /**
     * “更多”的padding
     */
    private static final int MORE_PADDING = PluginRely.getDimen(R.dimen.dp_5);
    /**
     * “更多”的宽度
     */
    private static final int MORE_WIDTH = PluginRely.getDimen(R.dimen.dp_30);
    private static final int STATUS_COLOR = Color.parseColor("#8FC2EF");
    public ImageView statusIcon;
    public TextView statusView;
    public TextView nameView;
    public TextView titleView;
    public TextView countView;
    public View divider;
    public BookCoverView coverView;
    public ImageView moreView;
    public LinearLayout contentLayout;
    public ThreeStateCheckBox checkBox;

    public DownloadItemLayout(@NonNull Context context) {
        this(context, null);
    }

    public DownloadItemLayout(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DownloadItemLayout(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    private void initViews(Context context) {
        // Makes the row as wide as its parent and as tall as its content.
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        contentLayout = new LinearLayout(context);
        contentLayout.setId(R.id.ll_download_content);
        contentLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.setLayoutParams(
                new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The padding applies only to the content row. The checkbox and divider are its siblings
        // in the FrameLayout, so they are placed on their own margins.
        contentLayout.setPadding(CONTENT_PADDING_H, CONTENT_PADDING_V, CONTENT_PADDING_H,
                CONTENT_PADDING_V);
        addView(contentLayout);
        coverView = new BookCoverView(context);
        coverView.setId(R.id.iv_download_cover);
        // The cover has a fixed width, and its height follows whatever BookCoverView measures.
        LinearLayout.LayoutParams coverLayoutParams = new LinearLayout.LayoutParams(COVER_WIDTH,
                LayoutParams.WRAP_CONTENT);
        coverLayoutParams.rightMargin = COVER_RIGHT_MARGIN;
        coverView.setLayoutParams(coverLayoutParams);
        contentLayout.addView(coverView);
        LinearLayout infoLayout = new LinearLayout(context);
        infoLayout.setOrientation(LinearLayout.VERTICAL);
        // A width of 0 with weight 1 gives the text column all the width left over after the cover
        // and the more icon. Long titles are therefore ellipsized and cannot push the icon out of
        // the row.
        LinearLayout.LayoutParams infoLayoutParams = new LinearLayout.LayoutParams(0,
                LayoutParams.WRAP_CONTENT);
        infoLayoutParams.weight = 1;
        infoLayout.setLayoutParams(infoLayoutParams);
        contentLayout.addView(infoLayout);

        titleView = new TextView(context);
        titleView.setId(R.id.tv_download_title);
        // An opaque dark grey. The name and count views use the same grey with alpha 0x59, which
        // is 89/255, or about 35% opacity.
        titleView.setTextColor(0xff222222);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams titleViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoLayout.addView(titleView, titleViewLayoutParams);

        nameView = new TextView(context);
        nameView.setId(R.id.tv_download_name);
        nameView.setTextColor(0x59222222);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        nameView.setMaxLines(1);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams infoViewLayoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        infoViewLayoutParams.topMargin = SMALL_MARGIN;
        infoLayout.addView(nameView, infoViewLayoutParams);

        LinearLayout statusLayout = new LinearLayout(context);
        statusLayout.setOrientation(LinearLayout.HORIZONTAL);
        statusLayout.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusParams.topMargin = STATUS_TOP_MARGIN;
        // This bottom margin adds to the content row's bottom padding, leaving extra space under
        // the status line.
        statusParams.bottomMargin = CONTENT_PADDING_V;
        statusLayout.setLayoutParams(statusParams);
        infoLayout.addView(statusLayout);

        statusIcon = new ImageView(context);
        statusIcon.setId(R.id.iv_download_status);
        LinearLayout.LayoutParams statusDotParams = new LinearLayout.LayoutParams(
                STATUS_ICON_SIZE, STATUS_ICON_SIZE);
        statusDotParams.rightMargin = SMALL_MARGIN;
        statusIcon.setLayoutParams(statusDotParams);
        // The icon starts as the downloaded drawable, loaded as a bitmap through VolleyLoader.
        statusIcon.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_downloaded));
        statusLayout.addView(statusIcon);

        statusView = new TextView(context);
        statusView.setId(R.id.tv_download_status);
        statusView.setTextColor(STATUS_COLOR);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        statusView.setText("已下载");
        LinearLayout.LayoutParams statusViewParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        statusViewParams.rightMargin = SMALL_MARGIN;
        statusLayout.addView(statusView, statusViewParams);

        countView = new TextView(context);
        countView.setId(R.id.tv_download_count);
        countView.setTextColor(0x59222222);
        countView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);

        LinearLayout.LayoutParams infoCountParams = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        infoCountParams.rightMargin = SMALL_MARGIN;
        statusLayout.addView(countView, infoCountParams);

        moreView = new ImageView(context);
        moreView.setId(R.id.iv_download_more);
        // The icon spans the full height of the content row and is centred. Its left margin reuses
        // the STATUS_TOP_MARGIN size.
        LinearLayout.LayoutParams moreLayoutParams = new LinearLayout.LayoutParams(MORE_WIDTH,
                LayoutParams.MATCH_PARENT);
        moreLayoutParams.gravity = Gravity.CENTER;
        moreLayoutParams.leftMargin = STATUS_TOP_MARGIN;
        moreView.setLayoutParams(moreLayoutParams);
        moreView.setPadding(MORE_PADDING, MORE_PADDING, MORE_PADDING, MORE_PADDING);
        moreView.setImageBitmap(VolleyLoader.getInstance().get(context, R.drawable.icon_more));
        contentLayout.addView(moreView);

        // The checkbox is added after contentLayout, so it is drawn above it. Its left margin
        // equals the row's horizontal padding, which lines it up with the cover's left edge. Its
        // height fills the row below the top margin.
        checkBox = new ThreeStateCheckBox(context);
        checkBox.setId(R.id.cb_download);
        LayoutParams checkBoxParams = new LayoutParams(
                CHECK_WIDTH, LayoutParams.MATCH_PARENT);
        checkBoxParams.leftMargin = CONTENT_PADDING_H;
        checkBoxParams.topMargin = CHECK_TOP_MARGIN;
        checkBox.setLayoutParams(checkBoxParams);
        addView(checkBox);

        // The divider is added last, so it is drawn over the other children at the bottom edge. It
        // is inset on both sides by the vertical content padding.
        divider = new View(context);
        divider.setId(R.id.download_divider);
        LayoutParams dividerLayoutParams = new LayoutParams(
                LayoutParams.MATCH_PARENT, DIVIDER_HEIGHT);
        dividerLayoutParams.gravity = Gravity.BOTTOM;
        dividerLayoutParams.leftMargin = CONTENT_PADDING_V;
        dividerLayoutParams.rightMargin = CONTENT_PADDING_V;
        divider.setLayoutParams(dividerLayoutParams);
        divider.setBackgroundColor(0xffeeeeee);
        addView(divider);
    }
}
