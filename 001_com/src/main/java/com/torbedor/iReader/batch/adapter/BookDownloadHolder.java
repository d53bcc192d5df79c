/*
 * Binds one book-level download entry into a shared row holder: it styles the row, wires checkbox,
 * tap and menu events to the holder's itemClickListener, and fills cover, title, subtitle and
 * detail text from the task. Edit mode decides whether the checkbox shows, whether the content is
 * offset and whether the more icon can be seen. The more icon opens a ChapterMenuClickListener
 * popup, whose single entry reports the book through onItemClick.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;

import com.torbedor.iReader.batch.ui.view.ThreeStateCheckBox;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.tools.Util;

import app.core.BookDownloadTask;
import app.core.StringUtil;

class BookDownloadHolder extends DownloadItemHolder<BookDownloadTask> {

    public BookDownloadHolder(Context context, DownloadItemLayout rootView) {
        super(context, rootView);
    }

    @Override
    public void bind(final DownloadItemHolder holder, final BookDownloadTask book, final boolean editMode) {
        holder.coverView.setNeedVoice(false);
        {
            // A new StateListDrawable on each bind gives only the pressed state a grey fill, and
            // no other state draws anything, so the row is transparent when idle.
            StateListDrawable stateDrawable = new StateListDrawable();
            stateDrawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(Color.parseColor("#f3f3f3")));
            holder.itemView.setBackgroundDrawable(stateDrawable);
        }

        holder.checkBox.setOnActionClickedListener(new ThreeStateCheckBox.OnActionClickedListener() {
            @Override
            public void onActionClicked(boolean checked) {
                // A checkbox tap stores 1 or 0 on the task and then notifies the listener through
                // onItemLongClick, which takes no item.
                book.setCheckStatus(checked ? 1 : 0);
                if (itemClickListener != null) {
                    itemClickListener.onItemLongClick();
                }
            }
        });

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In edit mode a tap also flips the check. In every mode the tap is forwarded to
                // onItemDelete.
                if (editMode) {
                    // The task's status is flipped from the checkbox's current value before toggle
                    // runs, so both end at the same value.
                    book.setCheckStatus(holder.checkBox.getCheckedStatus() == 1 ? 0 : 1);
                    holder.checkBox.toggle();
                }
                if (itemClickListener != null) {
                    itemClickListener.onItemDelete(book);
                }
            }
        });
        holder.checkBox.setCheckStatus(book.getCheckedStatus());
        if (editMode) {
            // Both branches set the offset, so a rebound row never keeps the shift from the other
            // mode.
            holder.contentLayout.setTranslationX(TRANSLATION_X);
        } else {
            holder.contentLayout.setTranslationX(0);
        }
        holder.checkBox.setVisibility(editMode ? View.VISIBLE : View.GONE);
        holder.coverView.setCoverStyle(2);
        holder.coverView.setVisibility(View.VISIBLE);
        // An empty bookId is sent as cover id 0; otherwise the id must parse as an integer.
        String coverUrl = CloudSyncManager.buildCoverUrl(28, StringUtil.isEmpty(book.bookId) ? 0 : Integer.parseInt(book.bookId));
        Util.setCover(holder.coverView, coverUrl);
        if (!TextUtils.isEmpty(book.subtitle)) {
            holder.subtitleView.setText(book.subtitle);
            holder.subtitleView.setVisibility(View.VISIBLE);
        } else {
            holder.subtitleView.setVisibility(View.GONE);
        }
        holder.titleView.setText(book.bookName);
        holder.deleteIcon.setVisibility(View.GONE);
        holder.sizeView.setVisibility(View.GONE);
        holder.detailView.setText(book.priority + "话    " + Util.fastFileSizeToM(book.totalSize));
        // INVISIBLE rather than GONE keeps the icon's space in edit mode, so the text layout does
        // not move.
        holder.moreIcon.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);
        holder.moreIcon.setOnClickListener(new ChapterMenuClickListener(BookDownloadHolder.this, holder, book));
        holder.rootView.getLayoutParams().height = LINE_STROKE_WIDTH;
    }


}
