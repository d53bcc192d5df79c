/*
 * Binds a book's chapter catalog to list rows. Each row shows the chapter name indented by its
 * level, with a dot shown only for top-level chapters. ChapterViewHolder.applyColors picks the
 * text and dot color for each row from the chapter's state, the selected chapter and the book
 * type; getView calls it after setting the holder's item.
 */
package com.torbedor.iReader.read.ui.chap;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.parser.ChapterItem;
import com.torbedor.iReader.View.box.DotImageView;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.EpubBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.ListBaseAdapter;
import app.core.OnlineBookReader;

import java.util.List;

public class ChapterListAdapter extends ListBaseAdapter {
    private ChapterItem selectedChapter;
    private AbstractBook book;
    /**
     * Indent step of 15 dp converted to pixels, applied once per level beyond the first.
     */
    private int indentPerLevel = Util.dipToPixel(APP.getAppContext(), 15);
    /**
     * Accent color passed through Util.getNightColor, used for the selected chapter.
     */
    private int accentColor = Util.getNightColor(APP.getResources().getColor(R.color.color_common_text_accent));

    public ChapterListAdapter(List list, ChapterItem chapterItem, int color, AbstractBook book) {
        super(list, color);
        this.selectedChapter = chapterItem;
        this.book = book;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View sv, ViewGroup parent) {
        ChapterViewHolder holder;
        // The holder is tagged at the end of getView rather than here, so new and recycled views
        // both get it set.
        if (sv == null) {
            sv = inflater.inflate(R.layout.pop_read_chap_item_old, null);
            TextView chapterName = sv.findViewById(R.id.item_content_id);
            holder = new ChapterViewHolder();
            holder.contentView = chapterName;
            holder.dotView = sv.findViewById(R.id.item_dot);
            holder.dividerView = (ImageView) sv.findViewById(R.id.item_div);
        } else {
            holder = (ChapterViewHolder) sv.getTag();
        }

        ChapterItem chapItem = (ChapterItem) getItem(position);
        // The holder keeps the item so applyColors can read its flags and id.
        holder.item = chapItem;
        if (chapItem != null) {
            String chapName = chapItem.mName;
            boolean convTW = ConfigMgr.getInstance().getReadConfig().mLanguage;
            if (convTW) chapName = core.convertStrFanJian(chapName, 1);
            holder.contentView.setText(chapName);
            // Level 1 gets no indent and level 3 gets two steps, 30 dp in pixels; only the left
            // side is padded, and the other sides are set to 0.
            sv.setPadding((chapItem.mLevel -1) * indentPerLevel, 0, 0, 0);
            if (chapItem.mLevel > 1) {
                holder.dotView.setVisibility(View.GONE);
            } else {
                holder.dotView.setVisibility(View.VISIBLE);
            }
            holder.applyColors();
        }

        sv.setTag(holder);
        return sv;
    }

    /**
     * Does not redraw the list itself; the new selection shows on the next getView call.
     */
    public void setSelectedChapter(ChapterItem item) {
        selectedChapter = item;
    }

    public class ChapterViewHolder {
        public TextView contentView;
        public ChapterItem item;
        public DotImageView dotView;
        public ImageView dividerView;

        /**
         * The checks run in priority order: a missing chapter stays dimmed even when selected, and
         * selection wins over the repair and EPUB-catalog checks. For viewType 0xFF000000, dimmed
         * rows get alpha 76 (0x4C000000) and the divider gets alpha 25 (0x19000000).
         */
        public void applyColors() {
            int color = viewType;
            // Unavailable chapters are dimmed to 30% alpha, the divider to 10%
            int alpha = (int) ((color >>> 24) * 0.3f);
            int dotColor = (alpha << 24) + (color & 0x00FFFFFF);
            int alpha2 = (int) ((color >>> 24) * 0.1f);
            dividerView.setBackgroundColor((alpha2 << 24) + (color & 0x00FFFFFF));
            // item is read without a null check, so applyColors must only run after getView has
            // set a non-null item.
            if (item.mMissing) {
                contentView.setTextColor(dotColor);
                dotView.setDotColor(dotColor);
            } else if (selectedChapter != null && selectedChapter.getId() == item.getId()) {
                contentView.setTextColor(accentColor);
                dotView.setDotColor(accentColor);
            } else if (book instanceof OnlineBookReader
                    && OnlineBookReader.needsRepair(book.getBookItem().mFile, item.getId())) {
                contentView.setTextColor(dotColor);
                dotView.setDotColor(dotColor);
            } else if (book instanceof EpubBook
                    && ((EpubBook) book).hasNoCatalogChapter(item.getId())) {
                contentView.setTextColor(dotColor);
                dotView.setDotColor(dotColor);
            } else if (viewType != 0) {
                contentView.setTextColor(viewType);
                dotView.setDotColor(viewType);
            }
        }
    }
}
