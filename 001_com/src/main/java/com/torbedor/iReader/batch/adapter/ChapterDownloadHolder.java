/*
 * Shows one chapter inside a batch-download group: the constructor builds the whole row in code,
 * and bind fills it from a ChapterBean and wires selection. The row is a RelativeLayout with a
 * checkbox on the left and the name to its right. Below the name sit a status strip (downloaded
 * icon plus duration) and, after it, a purchase hint, and a thin divider follows the row. Every
 * selection change writes the chapter's check status and broadcasts action_batch_download_check
 * through ActionManager, so listeners can recount the selection. A disabled checkbox turns off
 * both the tap handler and the pressed highlight.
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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.read.edu.R;

class ChapterDownloadHolder extends DownloadGroupHolder<ChapterBean> {

    /**
     * Kept for the string lookups in bind.
     */
    private Context context;

    /**
     * Static accessor that bind and the click handlers use to reach the private checkbox.
     */
    public static ThreeStateCheckBox getCheckBox(ChapterDownloadHolder holder) {
        return holder.checkBox;
    }

    private ImageView statusIcon;
    private ThreeStateCheckBox checkBox;
    private TextView nameView;
    private TextView durationView, buyView;

    /**
     * Children go into rootView in order, the item layout first and then the divider, so the
     * divider sits beneath the row.
     */
    public ChapterDownloadHolder(final LinearLayout rootView, Context context) {
        super(rootView, context);
        this.context = context;
        RelativeLayout itemLayout = new RelativeLayout(context);
        itemLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        itemLayout.setPadding(0, Util.dipToPixel(context, 10), 0, Util.dipToPixel(context, 10));

        {
            checkBox = new ThreeStateCheckBox(context);
            // Ids are set because sibling views position themselves against them through RIGHT_OF
            // and BELOW rules.
            checkBox.setId(R.id.id_download_iv_select);
            // The checkbox is 35 by 30dp, pinned to the left edge and centred vertically; the -1
            // passed to addRule is RelativeLayout.TRUE.
            RelativeLayout.LayoutParams checkBoxParams = new RelativeLayout.LayoutParams(Util.dipToPixel(context, 35), Util.dipToPixel(context, 30));
            checkBox.setLayoutParams(checkBoxParams);
            ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.ALIGN_PARENT_LEFT, -1);
            ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).addRule(RelativeLayout.CENTER_VERTICAL, -1);
            ((RelativeLayout.LayoutParams) checkBox.getLayoutParams()).rightMargin = Util.dipToPixel(context, 10);
            itemLayout.addView(checkBox);
        }

        {
            nameView = new TextView(context);
            nameView.setId(R.id.id_download_tv_audio);
            RelativeLayout.LayoutParams nameParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            nameView.setLayoutParams(nameParams);
            nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            // Names wrap to at most two lines and then end in an ellipsis.
            nameView.setMaxLines(2);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setTextColor(ContextCompat.getColor(context, R.color.color_222222));
            ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).rightMargin = Util.dipToPixel(context, 5);
            ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).bottomMargin = Util.dipToPixel(context, 6);
            ((RelativeLayout.LayoutParams) nameView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
            itemLayout.addView(nameView);
        }

        {
            LinearLayout statusIconLayout = new LinearLayout(context);
            statusIconLayout.setId(R.id.id_download_ll_status);
            statusIconLayout.setOrientation(LinearLayout.HORIZONTAL);
            statusIconLayout.setGravity(Gravity.CENTER_VERTICAL);
            // The strip has a fixed 75dp width, so the purchase hint placed to its right starts at
            // the same x on every row, whatever the duration text.
            statusIconLayout.setLayoutParams(new RelativeLayout.LayoutParams(Util.dipToPixel(context, 75), RelativeLayout.LayoutParams.WRAP_CONTENT));
            ((RelativeLayout.LayoutParams) statusIconLayout.getLayoutParams()).addRule(RelativeLayout.BELOW, nameView.getId());
            ((RelativeLayout.LayoutParams) statusIconLayout.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, checkBox.getId());
            itemLayout.addView(statusIconLayout);
            statusIcon = new ImageView(context);
            statusIcon.setId(R.id.id_download_iv_status);
            statusIcon.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 11), Util.dipToPixel(context, 11)));
            // The icon image is fixed here; bind only toggles its visibility.
            statusIcon.setImageResource(R.drawable.icon_downloaded);
            ((LinearLayout.LayoutParams) statusIcon.getLayoutParams()).rightMargin = Util.dipToPixel(context, 3);
            statusIconLayout.addView(statusIcon);
            durationView = new TextView(context);
            durationView.setId(R.id.id_download_tv_duration);
            durationView.setLayoutParams(new LinearLayout.LayoutParams(Util.dipToPixel(context, 68), LinearLayout.LayoutParams.WRAP_CONTENT));
            // With a single argument setTextSize uses SP units, unlike the DIP sizes set on the
            // other texts.
            durationView.setTextSize(10);
            durationView.setTextColor(Color.parseColor("#999999"));
            statusIconLayout.addView(durationView);
        }
        {
            buyView = new TextView(context);
            RelativeLayout.LayoutParams buyParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            buyView.setLayoutParams(buyParams);
            buyView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            // The label text is fixed here; bind only decides whether it shows.
            buyView.setText(context.getString(R.string.selections_need_to_buy));
            buyView.setGravity(Gravity.CENTER);
            buyView.setTextColor(PluginRely.getColor(R.color.theme_red_font_color));
            ((RelativeLayout.LayoutParams) buyView.getLayoutParams()).addRule(RelativeLayout.BELOW, nameView.getId());
            ((RelativeLayout.LayoutParams) buyView.getLayoutParams()).addRule(RelativeLayout.RIGHT_OF, R.id.id_download_ll_status);
            itemLayout.addView(buyView);
        }
        rootView.addView(itemLayout);
        View lineView = new View(context);
        // Divider height is 1dp in pixels, capped at 2px; for example, 1dp at density 3 is 3px,
        // which is reduced to 2.
        lineView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, Math.min(2, Util.dipToPixel(context, 1))));
        lineView.setBackgroundColor(Color.parseColor("#eeeeee"));
        rootView.addView(lineView);
    }


    /**
     * The holder argument is not read; every view comes from this instance's fields.
     */
    @Override
    public void bind(DownloadGroupHolder holder, final ChapterBean chapter) {
        getCheckBox(this).setCheckStatus(chapter.getCheckedStatus());
        // The icon shows only when isDownloaded is true; GONE lets the duration text move left.
        statusIcon.setVisibility(chapter.isDownloaded() ? View.VISIBLE : View.GONE);
        String chapterName = chapter.mChapterName;
        nameView.setText(chapterName);
        // mDuration is divided by 1000 before formatting, so it is treated as milliseconds; 95000
        // becomes 95 seconds.
        String duration = context.getString(R.string.downloaded_duration) + Util.getFormatDuration(chapter.mDuration / 1000);
        durationView.setText(duration);
        // Chapters that need purchase show the hint; available ones hide it with INVISIBLE, so the
        // view keeps its space.
        buyView.setVisibility(isAvailable(chapter) ? View.INVISIBLE : View.VISIBLE);
        // Only rows with an enabled checkbox get the pressed grey; disabled rows get no background
        // at all.
        if (!getCheckBox(this).isDisabled()) {
            StateListDrawable stateListDrawable = new StateListDrawable();
            stateListDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            itemView.setBackgroundDrawable(stateListDrawable);
        } else {
            itemView.setBackgroundDrawable(null);
        }
        getCheckBox(this).setOnActionClickedListener(new ThreeStateCheckBox.OnActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // mCheckStatus is written as 1 or 0 before the broadcast, so listeners read the
                // new state.
                chapter.mCheckStatus = checked ? 1 : 0;
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap on a disabled row does nothing: no state change and no broadcast.
                if (getCheckBox(ChapterDownloadHolder.this).isDisabled()) {
                    return;
                }
                // The new status is taken from the checkbox before toggle, which keeps the bean
                // and the checkbox in step.
                chapter.mCheckStatus = getCheckBox(ChapterDownloadHolder.this).getCheckedStatus() == 1 ? 0 : 1;
                getCheckBox(ChapterDownloadHolder.this).toggle();
                ActionManager.sendBroadcast(new Intent("action_batch_download_check"));
            }
        });
    }

    // Bought, free and VIP-free chapters need no purchase
    @Override
    public boolean isAvailable(ChapterBean chapter) {
        // Any one of the three conditions is enough; isBuy and isFree count only when they equal
        // exactly 1.
        return chapter.isBuy == 1 || chapter.isFree == 1 || chapter.isMaterialVipFree();
    }

}
