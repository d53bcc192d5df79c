/*
 * Fills one downloaded-album row of the batch download list from a VoiceAlbumInfo. Each bind
 * replaces the row's listeners, so a reused row reports the album it now shows. Check changes and
 * row taps are reported to the item click listener. The more icon opens a popup through an
 * AlbumMoreMenuListener built from this binder, the album and the holder. The album type chooses
 * the cover style and which text fills the subtitle.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.tools.Util;

import app.core.StringUtil;

class AlbumItemBinder extends DownloadItemHolder<VoiceAlbumInfo> {

    public AlbumItemBinder(Context context, DownloadItemLayout root) {
        super(context, root);
    }

    @Override
    public void bind(final DownloadItemHolder holder, final VoiceAlbumInfo item, final boolean editMode) {
        holder.coverView.setNeedVoice(false);

        // A new drawable is made on each bind. Only the pressed state has a colour, so other
        // states draw nothing.
        StateListDrawable background = new StateListDrawable();
        background.addState(new int[]{android.R.attr.state_pressed},
                new ColorDrawable(Color.parseColor("#f3f3f3")));
        holder.itemView.setBackgroundDrawable(background);
        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.OnActionClickedListener() {
            @Override
            public void onActionClicked(boolean isChecked) {
                // The box's answer is stored as 1 for checked and 0 for unchecked before the
                // listener's onItemLongClick is called.
                item.setCheckStatus(isChecked ? 1 : 0);
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode the status is flipped from the box's current value, so 1 becomes 0
                // and any other value becomes 1; then the box is toggled to match. onItemDelete
                // runs after this in both modes.
                if (editMode) {
                    item.setCheckStatus((holder.checkBox.getCheckedStatus() == 1) ? 0 : 1);
                    holder.checkBox.toggle();
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemDelete(item);
                }
            }
        });
        // The status is pushed into the box on every bind because the row may last have shown
        // another album.
        holder.checkBox.setCheckStatus(item.getCheckedStatus());
        if (editMode) {
            holder.contentLayout.setTranslationX(TRANSLATION_X);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        // An empty type string counts as 0, which matches neither branch below; otherwise the
        // string is parsed as an integer.
        int type = 0;
        if (!TextUtils.isEmpty(item.mAlbumType)) {
            type = Integer.parseInt(item.mAlbumType);
        }
        if (type == 27) {
            holder.coverView.setCoverStyle(1);
            String albumSpeakerDesc = item.getAlbumSpeakerDesc();
            if (!StringUtil.isEmpty(albumSpeakerDesc)) {
                holder.subtitleView.setText(albumSpeakerDesc);
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        } else if (type == 26) {
            holder.coverView.setCoverStyle(2);
            if (!TextUtils.isEmpty(item.getTingAuthor())) {
                holder.subtitleView.setText(item.getTingAuthor());
                holder.subtitleView.setVisibility(View.VISIBLE);
            } else {
                holder.subtitleView.setVisibility(View.GONE);
            }
        }
        holder.coverView.setVisibility(View.VISIBLE);
        Util.setCover(holder.coverView, item.mCoverPic);
        // An empty name is replaced in the album object itself with a single space before it is
        // shown.
        if (TextUtils.isEmpty(item.mAlbumName)) {
            item.mAlbumName = " ";
        }
        holder.titleView.setText(item.mAlbumName);
        holder.deleteIcon.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);
        // The detail line is the episode count with 集, four spaces, then the storage size from
        // fastFileSizeToM; a count of 12 gives "12集" followed by the size text.
        String text = item.count + "集";
        holder.detailView.setText(text + "    " + Util.fastFileSizeToM(item.storageSpace));
        // INVISIBLE rather than GONE keeps the icon's space in the layout while edit mode hides
        // it.
        holder.moreIcon.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.moreIcon.setOnClickListener(new AlbumMoreMenuListener(this, item, holder));
        holder.rootView.getLayoutParams().height = LINE_STROKE_WIDTH;
    }
}
