/*
 * Builds and binds one selectable chapter row for the batch download screen from
 * ChapterDownloadItem data. The constructor lays out the row in code: a three-state checkbox at
 * the left, the chapter title to its right, a status label at the right edge, and a thin divider
 * below. bind shows the item's check state and a downloaded or need-to-buy label, then installs
 * new listeners for the current item. Both the checkbox and a tap on the row write the item's
 * mCheckStatus and send an "action_cartoon_check" broadcast. isAvailable decides whether an item
 * counts as bought.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ChapterDownloadItem;

/**
 * 批量下载的item
 *
 */
class DownloadSelectHolder extends DownloadGroupHolder<ChapterDownloadItem> {
    /**
     * The context is kept so that bind can look up the status strings.
     */
    private Context context;
    private ThreeStateCheckBox checkBox;
    private TextView titleView;
    private TextView statusView;

    public DownloadSelectHolder(LinearLayout rootView, Context context) {
        super(rootView, context);
        this.context = context;
        // The content is a RelativeLayout with 10dp top and bottom padding. It is added to the
        // LinearLayout root before the divider, so the divider sits below it.
        RelativeLayout view = new RelativeLayout(context);
        view.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        view.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));
        //checkbox
        checkBox = new ThreeStateCheckBox(context);
        // Ids are set so that later views can be placed RIGHT_OF and BELOW these views.
        checkBox.setId(R.id.id_download_iv_select);
        checkBox.setLayoutParams(new RelativeLayout.LayoutParams
                (Util.dipToPixel(context, 35), Util.dipToPixel(context, 30)));
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
        view.addView(checkBox);

        //章节名称
        titleView = new TextView(context);
        titleView.setId(R.id.id_download_tv_audio);
        titleView.setLayoutParams(new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        // The title is one line, ellipsised at the end and capped at download_title_max_width, so
        // a long name is cut short.
        titleView.setMaxWidth(context.getResources().getDimensionPixelOffset(R.dimen.download_title_max_width));
        titleView.setMaxLines(1);
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) titleView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        view.addView(titleView);

        //下载状态
        LinearLayout ll_status = new LinearLayout(context);
        ll_status.setId(R.id.id_download_ll_status);
        ll_status.setOrientation(LinearLayout.HORIZONTAL);
        ll_status.setLayoutParams(new RelativeLayout.LayoutParams
                (Util.dipToPixel(context, 75), RelativeLayout.LayoutParams.WRAP_CONTENT));
        ((RelativeLayout.LayoutParams) ll_status.getLayoutParams()).addRule(RelativeLayout.BELOW, titleView.getId());
        ((RelativeLayout.LayoutParams) ll_status.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
        view.addView(ll_status);
        // The label starts with the need-to-buy text in red. bind replaces its text, colour and
        // visibility each time.
        statusView = new TextView(context);
        statusView.setLayoutParams(new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusView.setText(context.getString(R.string.selections_need_to_buy));
        statusView.setGravity(Gravity.CENTER);
        statusView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
        ((RelativeLayout.LayoutParams) statusView.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) statusView.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
        ((RelativeLayout.LayoutParams) statusView.getLayoutParams()).rightMargin = context.getResources().getDimensionPixelOffset(R.dimen.dp_12);
        view.addView(statusView);
        rootView.addView(view);

        //横线
        View lineView = new View(context);
        lineView.setLayoutParams(new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1))));
        lineView.setBackgroundColor(Color.parseColor("#eeeeee"));
        rootView.addView(lineView);
    }

    @Override
    public void bind(final DownloadGroupHolder holder, final ChapterDownloadItem item) {
        // The item's check status is applied first, and the disabled test further down reads the
        // box after this.
        checkBox.setCheckStatus(item.getCheckedStatus());
        String titleText = item.chapterName;
        titleView.setText(titleText);
        //下载状态判断
        if (isAvailable(item)) {
            //当前已是已购买，已下载
            if (item.isDownloaded()){
                statusView.setVisibility(View.VISIBLE);
                statusView.setTextColor(Color.parseColor("#8FC2EF"));
                statusView.setText(context.getString(R.string.download_text_downloaded));
            }else {
                //当前已是已购买，未知状态
                statusView.setVisibility(View.GONE);
            }
        } else {
            //说明未购买，显示未购买
            statusView.setVisibility(View.VISIBLE);
            statusView.setTextColor(ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
            statusView.setText(context.getString(R.string.selections_need_to_buy));
        }
        // Only an enabled row gets a pressed highlight; a disabled row has no background at all.
        if (!checkBox.isDisabled()) {   //可点击条目
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed},
                    new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(background);
        } else {   //不可点击条目
            itemView.setBackgroundDrawable(null);
        }
        //事件
        checkBox.setOnActionClickedListener(new ThreeStateCheckBox.OnActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // Checked is stored as 1 and unchecked as 0. The broadcast intent carries only its
                // action and no extras.
                item.mCheckStatus = isChecked ? 1 : 0;
                //发送广播数据更新
                ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
            }
        });
        //点击事件
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a disabled row is ignored, so its status does not change and no
                // broadcast is sent.
                if (getCheckBox(DownloadSelectHolder.this).isDisabled()) {
                    return;
                }
                // The status flips from the box's current value, 1 to 0 and anything else to 1,
                // and then the box is toggled to match.
                item.mCheckStatus = (getCheckBox(DownloadSelectHolder.this).getCheckedStatus() == 1) ? 0 : 1;
                getCheckBox(DownloadSelectHolder.this).toggle();
                //发送广播数据更新
                ActionManager.sendBroadcast(new Intent("action_cartoon_check"));
            }
        });
    }

    @Override
    public boolean isAvailable(ChapterDownloadItem item) {
        // An item counts as available when it is local or an asset. bind checks this before it
        // looks at the downloaded state.
        return item.isLocal ||item.asset;
    }

    /**
     * Static accessor for the private checkbox, which the row's click listener uses through
     * DownloadSelectHolder.this.
     */
    public static ThreeStateCheckBox getCheckBox(DownloadSelectHolder holder) {
        return holder.checkBox;
    }
}
