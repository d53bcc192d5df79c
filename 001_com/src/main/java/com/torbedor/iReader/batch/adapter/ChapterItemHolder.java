/*
 * Binds one downloaded chapter file into the shared row holder in the same way as book rows, but
 * with no cover or subtitle: the title is cut to one line and the detail shows the file size.
 * Checkbox, tap and more-icon events go to the holder's itemClickListener, and the more icon opens
 * a ListMenuClickListener popup. Content padding and the checkbox top margin are set again on
 * every bind.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.FrameLayout;

import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;

import app.core.ChapterDownloadItem;

class ChapterItemHolder extends DownloadItemHolder<ChapterDownloadItem> {

    public ChapterItemHolder(Context context, DownloadItemLayout rootView) {
        super(context, rootView);
    }

    @Override
    public void bind(final DownloadItemHolder holder, final ChapterDownloadItem item, final boolean editMode) {
        // Padding is 20 on the sides, 16 on top and none at the bottom.
        holder.contentLayout.setPadding(PADDING_20, PADDING_16, PADDING_20, 0);
        holder.coverView.setNeedVoice(false);
        {
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            holder.itemView.setBackgroundDrawable(stateDrawable);
        }

        ((FrameLayout.LayoutParams) holder.checkBox.getLayoutParams()).topMargin = PADDING_20;
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.OnActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // A checkbox tap stores 1 or 0 on the item and notifies the listener through
                // onItemLongClick, which takes no argument.
                item.setCheckStatus(checked ? 1 : 0);
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick();
                }
            }
        });
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap flips the check as well as forwarding it to onItemDelete.
                // Outside edit mode it only forwards.
                if (editMode) {
                    // The status is taken from the checkbox before toggle, so the item and the
                    // view agree afterwards.
                    item.setCheckStatus(holder.checkBox.getCheckedStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggle();
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemDelete(item);
                }
            }
        });
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        if (editMode) {
            // Both modes set the offset, so a rebind clears any shift left over from edit mode.
            holder.contentLayout.setTranslationX(TRANSLATION_X);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.subtitleView.setVisibility(View.GONE);
        holder.coverView.setVisibility(View.GONE);
        // sizeView is made visible here, while the size text itself goes to detailView at 12dp.
        holder.sizeView.setVisibility(View.VISIBLE);
        holder.titleView.setText(item.chapterName);
        holder.titleView.setMaxLines(1);
        holder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        holder.detailView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        holder.detailView.setText(Util.fastFileSizeToM(item.fileSize));

        // INVISIBLE keeps the icon's space while editing, so the title width stays the same.
        holder.moreIcon.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.moreIcon.setOnClickListener(new ListMenuClickListener(this, holder, item));
        // The row height is forced to the base holder's LINE_STROKE_WIDTH constant.
        holder.rootView.getLayoutParams().height = LINE_STROKE_WIDTH;
    }


}
