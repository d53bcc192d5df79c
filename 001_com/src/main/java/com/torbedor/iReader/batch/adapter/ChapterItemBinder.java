/*
 * Fills one chapter row of the download list from a ChapterBean, showing the title, duration and
 * file size while hiding the cover, subtitle and size views. Check changes and row taps follow the
 * same flow as the album binder and report to the shared item click listener. The more icon opens
 * a ChapterMoreMenuListener popup for this chapter.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.core.StringUtil;

class ChapterItemBinder extends DownloadItemHolder<ChapterBean> {

    private static final String DURATION_PREFIX = "时长 ";

    public ChapterItemBinder(Context context, DownloadItemLayout root) {
        super(context, root);
    }

    @Override
    public void bind(final DownloadItemHolder holder, final ChapterBean item, final boolean editMode) {
        // Fixed padding with no bottom inset is set on every bind. The checkbox's top margin is
        // set to the same 20 value, which needs the box's layout params to be FrameLayout params
        // for the cast.
        holder.contentLayout.setPadding(PADDING_20, PADDING_16, PADDING_20, 0);
        holder.coverView.setNeedVoice(false);

        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(background);
        ((FrameLayout.LayoutParams) holder.checkBox.getLayoutParams()).topMargin = PADDING_20;

        // Checked is stored as 1 and unchecked as 0, then the listener's onItemLongClick is
        // called.
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.OnActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                item.setCheckStatus(isChecked ? 1 : 0);
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the status flips from the box's value, 1 to 0 and anything else to
                // 1, before the box toggles. onItemDelete is called in both modes.
                if (editMode) {
                    item.setCheckStatus((holder.checkBox.getCheckedStatus() == 1) ? 0 : 1);
                    holder.checkBox.toggle();
                }

                if (itemClickListener != null) {
                    itemClickListener.onItemDelete(item);
                }
            }
        });
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        if (editMode) {
            holder.contentLayout.setTranslationX(TRANSLATION_X);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.subtitleView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);
        holder.titleView.setText(item.mChapterName);
        // mDuration is divided by 1000 with integer division before it is formatted; for example
        // 90500 becomes 90.
        String text = DURATION_PREFIX + Util.getFormatDuration(item.mDuration / 1000L);
        holder.detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        // An empty size string counts as 0; any other value is parsed as a long before
        // fastFileSizeToM formats it.
        holder.detailView.setText(text + "    " + Util.fastFileSizeToM(StringUtil.isEmpty(item.mSize) ? 0L : Long.parseLong(item.mSize)));
        holder.moreIcon.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.moreIcon.setOnClickListener(new ChapterMoreMenuListener(this, holder, item));
        holder.rootView.getLayoutParams().height = LINE_STROKE_WIDTH;
    }
}
