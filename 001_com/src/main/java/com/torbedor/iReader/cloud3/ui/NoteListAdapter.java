/*
 * Shows a book's notes as one list. reload merges the BookNotes highlights and ideas into items
 * and sorts them. getView picks a label row for TopicNote or null entries and a note card for
 * every other entry. bindNoteItem wires SpreadClickListener to expand or collapse the summary and
 * remark text, and stores that state on the Annotation, which the next bind reads back. Edit and
 * delete taps go through mTopicActionListener to the INoteCallBack given to setINoteCallBack.
 * removeNote, updateRemark and setCRestoreRsp change items or their content without calling
 * notifyDataSetChanged themselves.
 */
package com.torbedor.iReader.cloud3.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.cloud3.CloudUtil;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.widget.BookNoteFrameLayout;
import com.torbedor.iReader.widget.TopicReplyLinearLayout;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;

import app.core.Annotation;
import app.core.BookNotes;
import app.core.INoteCallBack;
import app.core.StringUtil;
import app.core.TopicNote;

/**
 * 类描述 书笔记页adapter
 */
public class NoteListAdapter extends BaseAdapter {
    /**
     * Highlights and ideas merged into one list and ordered by the CloudUtil comparator. Click
     * listeners keep positions into this list, so it must not shift between binding and a click.
     */
    private ArrayList<Annotation> items = new ArrayList<Annotation>();
    /**
     * Source of the list: reload reads its highlights and ideas, and SpreadClickListener reads
     * bookId and bookName from it for logging.
     */
    private BookNotes mBookNotes;
    private Context mContext;
    private INoteCallBack callback;
    /**
     * getItemViewType returns only these two values, which fits getViewTypeCount of 2.
     */
    private static final int TYPE_LABEL = 0;
    private static final int TYPE_NOTE = 1;
    private static final int TYPE_HEADER = 2;
    private static final int TYPE_EMPTY = 3;
    /**
     * Top margin of the origin block when a chapter name is shown (6 dip).
     */
    private int mSmallMargin;
    /**
     * Bottom margin under a non-empty remark (8 dip).
     */
    private int mMediumMargin;
    /**
     * Top margin of the origin block when there is no chapter name (17 dip).
     */
    private int mLargeMargin;

    public NoteListAdapter(Context context, BookNotes notes) {
        this.mBookNotes = notes;
        this.mContext = context;
        mSmallMargin = Util.dipToPixel(context, 6);
        mMediumMargin = Util.dipToPixel(context, 8);
        mLargeMargin = Util.dipToPixel(context, 17);
        // The list is filled at construction, so getCount is correct before any setCRestoreRsp.
        reload();
    }

    private String cleanText(String text) {
        // Example: " a\nb\t " trims to "a\nb" and then loses the newline, giving "ab"; null or
        // empty input becomes an empty string.
        if (!TextUtils.isEmpty(text)) {
            text = text.trim().replaceAll("\n", "").replaceAll("\r", "").replaceAll("\t", "");
        } else {
            text = "";
        }
        return text;
    }

    private void reload() {
        // Clearing first keeps a later call, such as from setCRestoreRsp, from duplicating
        // entries.
        items.clear();
        if (mBookNotes != null) {
            ArrayList<BookHighLight> marks = mBookNotes.highlights;
            if (marks != null) {
                items.addAll(marks);
            }
            ArrayList<PercentIdea> notes = mBookNotes.ideas;
            if (notes != null) {
                items.addAll(notes);
            }
            // Lists of zero or one entry are left as they are; otherwise the CloudUtil comparator
            // sets the final order across both kinds of entry.
            if (items.size() > 1) {
                Collections.sort(items, CloudUtil.getComparatorHighLightDate());
            }
        }
    }

    /**
     * Holds the views of a note card; bindNoteItem looks them up again on every bind and
     * overwrites these fields.
     */
    public class NoteViewHolder {
        public Annotation note;
        public BookNoteFrameLayout remarkContainer;
        public BookNoteFrameLayout originContainer;
        public TextView timeText;
        public TextView chapterText;
        public TextView summaryText;
        public TextView remarkText;
        public ImageView deleteIcon;
        public ImageView editIcon;
        public ImageView remarkIcon;
        public ImageView originIcon;
    }


    /*
     * 动态变更Margin
     */
    private void bindNoteItem(NoteViewHolder holder, View layout,
                              Annotation item, int position) {
        // Views are found with findViewById on each call, so the holder keeps only the latest
        // lookups and the current item.
        holder.note = item;
        holder.remarkContainer = (BookNoteFrameLayout) layout.findViewById(R.id.id_card_note_remark_container);
        holder.originContainer = (BookNoteFrameLayout) layout.findViewById(R.id.id_card_note_origin_container);
        holder.timeText = (TextView) layout.findViewById(R.id.id_card_note_time);
        holder.chapterText = (TextView) layout.findViewById(R.id.id_card_chapter_name);
        holder.summaryText = (TextView) layout.findViewById(R.id.id_card_note_summary);
        holder.remarkText = (TextView) layout.findViewById(R.id.id_card_note_content);
        holder.deleteIcon = (ImageView) layout.findViewById(R.id.id_card_topic_del);
        holder.editIcon = (ImageView) layout.findViewById(R.id.id_card_topic_edit);
        holder.remarkIcon = (ImageView) layout.findViewById(R.id.id_card_note_desc_iv);
        holder.originIcon = (ImageView) layout.findViewById(R.id.id_card_note_origin_desc_iv);

        // 时间
        holder.timeText.setText(Util.getyyyy_MM_dd(item.style));

        //章节
        boolean chapterEmpty = TextUtils.isEmpty(item.chapterName);
        // The origin block's top margin follows the chapter line: 6 dip below a chapter name, 17
        // dip when the name is hidden.
        holder.chapterText.setVisibility(chapterEmpty ? View.GONE : View.VISIBLE);
        if (!chapterEmpty) {
            holder.chapterText.setText(item.chapterName);
        }
        ((RelativeLayout.LayoutParams) holder.originContainer.getLayoutParams()).topMargin = chapterEmpty ? mLargeMargin : mSmallMargin;

        // 原文
        boolean summaryEmpty = TextUtils.isEmpty(item.summary);
        // Collapsed summaries show 2 lines, and 99 serves as the expanded limit. Emptiness is
        // tested on the raw summary, so a summary of only tabs or newlines keeps the view visible,
        // showing the empty text that cleanText returns.
        holder.summaryText.setMaxLines(item.mIsSummarySpread ? 99 : 2);
        holder.summaryText.setVisibility(summaryEmpty ? View.GONE : View.VISIBLE);
        holder.summaryText.setText(cleanText(item.summary));

        // 原文展开(仅针对原文或原文箭头的点击)
        SpreadClickListener spreadClickSummaryListener = new SpreadClickListener(holder.originContainer, holder.summaryText, holder.originIcon, 2, position);
        // The text and its arrow share one listener, and 2 is the line count that a collapse
        // returns to.
        holder.summaryText.setOnClickListener(spreadClickSummaryListener);
        holder.originIcon.setOnClickListener(spreadClickSummaryListener);
        holder.originContainer.setIsSpread(item.mIsSummarySpread);
        holder.originContainer.setLimitCount(2);
        holder.originContainer.setcontentEmpty(summaryEmpty);

        // 评论
        boolean remarkEmpty = TextUtils.isEmpty(item.remarkFormat);
        // Remarks collapse to 3 lines instead of 2, and the container gets an 8 dip bottom margin
        // only when a remark exists.
        holder.remarkText.setMaxLines(item.mIsRemarkSpread ? 99 : 3);
        holder.remarkText.setVisibility(remarkEmpty ? View.GONE : View.VISIBLE);
        ((LinearLayout.LayoutParams) holder.remarkContainer.getLayoutParams()).bottomMargin = remarkEmpty ? 0 : mMediumMargin;
        holder.remarkText.setText(item.remarkFormat);

        // 评论展开(仅针对评论或评论箭头的点击)
        SpreadClickListener spreadClickContentListener = new SpreadClickListener(holder.remarkContainer, holder.remarkText, holder.remarkIcon, 3, position);
        holder.remarkText.setOnClickListener(spreadClickContentListener);
        holder.remarkIcon.setOnClickListener(spreadClickContentListener);
        holder.remarkContainer.setIsSpread(item.mIsRemarkSpread);
        holder.remarkContainer.setcontentEmpty(remarkEmpty);
        holder.remarkContainer.setLimitCount(3);

        // 编辑图标
        holder.editIcon.setOnClickListener(mTopicActionListener);
        // Both icons carry the item as their tag so mTopicActionListener can pass it to the
        // callback; only private notes show the edit icon.
        holder.deleteIcon.setOnClickListener(mTopicActionListener);
        holder.editIcon.setTag(item);
        holder.deleteIcon.setTag(item);
        holder.editIcon.setVisibility(item.isPrivate() ? View.VISIBLE : View.GONE);
    }

    /**
     * Toggles one expandable block of a note card; position indexes items so the state can be
     * written back to that Annotation.
     */
    public class SpreadClickListener implements View.OnClickListener {
        private ImageView iconView;
        private TextView textView;
        private int collapsedLines, position;
        private BookNoteFrameLayout container;

        public SpreadClickListener(BookNoteFrameLayout container, TextView tv, ImageView iv, int collapsedLines, int position) {
            this.textView = tv;
            this.iconView = iv;
            this.collapsedLines = collapsedLines;
            this.position = position;
            this.container = container;
        }

        @Override
        public void onClick(View v) {
            // The current state is read from the arrow, and a hidden arrow means the block is
            // expanded. Example: with the arrow visible, spread is false, so the text gets 99
            // lines, the arrow hides, the item's flag becomes true and the click is logged.
            boolean spread = iconView.getVisibility() == View.GONE;
            container.setIsSpread(!spread);
            textView.setMaxLines(spread ? collapsedLines : 99);
            iconView.setVisibility(spread ? View.VISIBLE : View.GONE);
            String style = null;
            // The clicked view's id decides which flag is written: the remark text or its arrow
            // sets mIsRemarkSpread with style "open", and the summary text or its arrow sets
            // mIsSummarySpread with style "bk".
            if (v.getId() == R.id.id_card_note_content || v.getId() == R.id.id_card_note_desc_iv) {
                items.get(position).mIsRemarkSpread = !spread;
                style = spread ? null : "open";
            } else if (v.getId() == R.id.id_card_note_summary || v.getId() == R.id.id_card_note_origin_desc_iv) {
                items.get(position).mIsSummarySpread = !spread;
                style = spread ? null : "bk";
            }
            // Only expansions are logged; collapsing records nothing.
            if (!spread) {
                BookNoteListFragment.logNoteClick("note_list", mBookNotes.bookId, mBookNotes.bookName, style, String.valueOf(items.get(position).getUnique()));
            }
        }
    }

    public class LabelViewHolder {
        public TextView dateText;
    }

    private void bindLabelItem(LabelViewHolder holder, View rootView,
                               Annotation item) {
        holder.dateText = (TextView) rootView.findViewById(R.id.cloudnoteDate);
        holder.dateText.setText(Util.getyyyy_MM_dd(item.style));
        Resources res = mContext.getResources();
        // The drawable is fetched and tinted on every bind, so the tint reflects the theme color
        // at bind time.
        Drawable drawable1 = res.getDrawable(R.drawable.note_tittle);
        drawable1.setColorFilter(ThemeManager
                        .getInstance().getColor(R.color.theme_image_color2),
                PorterDuff.Mode.SRC_ATOP);
        holder.dateText.setBackgroundDrawable(drawable1);
    }

    /**
     * Matches by equals and returns -1 for an empty list or a missing note.
     */
    public int indexOfNote(Annotation topicNote) {
        if (items != null && items.size() != 0) {
            return items.indexOf(topicNote);
        }
        return -1;
    }

    public void removeNote(Annotation topicNote) {
        if (mBookNotes == null) {
            return;
        }
        int currentIdx = items.indexOf(topicNote);
        if (currentIdx >= 0) {
            items.remove(currentIdx);
            // After the note is removed, the entry just before it is removed too when its
            // positionS is blank and the entry now at the same index is missing or also blank.
            // Example: removing note from [blankA, note, blankB] leaves [blankA, blankB], then
            // drops blankA. If the entry after note has positionS set, blankA stays.
            int preIndex = currentIdx - 1;
            boolean needRemove = false;
            if (preIndex >= 0) {
                Annotation preNote = items.get(preIndex);
                needRemove |= StringUtil.isBlank(preNote.positionS);
            }
            // currentIdx now points at the entry that followed the removed note; when the note was
            // first, preIndex is -1 and needRemove stays false.
            if (currentIdx < getCount()) {
                Annotation nextNote = items.get(currentIdx);
                needRemove &= StringUtil.isBlank(nextNote.positionS);
            }
            if (needRemove) {
                items.remove(preIndex);
            }
        }
    }

    public void updateRemark(int idx, Annotation topicReply) {
        if (items == null || items.size() == 0) {
            return;
        }
        // idx must be a valid index. The remark is copied and parsed again with
        // ZyEditorHelper.fromHtml into remarkFormat, which bindNoteItem shows and also uses to
        // decide the remark's visibility.
        Annotation notes = items.get(idx);
        notes.remark = topicReply.remark;
        notes.remarkFormat = ZyEditorHelper.fromHtml(notes.remark);
    }

    @Override
    public int getCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public Object getItem(int position) {
        // There is no range check, so an out-of-range position throws.
        return items == null ? null : items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public int getViewTypeCount() {
        // Must cover every value getItemViewType returns, here 0 and 1.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Annotation item = (Annotation) getItem(position);

        // A null or TopicNote entry gets the label layout; every other Annotation is a note card.
        if (item == null || item instanceof TopicNote) {
            return TYPE_LABEL;
        } else {
            return TYPE_NOTE;
        }
    }

    private View.OnClickListener mTopicActionListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Annotation note = (Annotation) v.getTag();
            // Maps the view id to an action code: delete 1, edit 2, share 3, any other view 0.
            int action = 0;
            if (R.id.id_card_topic_del == v.getId()) {
                action = 1;
            } else if (R.id.id_card_topic_edit == v.getId()) {
                action = 2;
            } else if (R.id.id_card_topic_share == v.getId()) {
                action = 3;
            }
            action = R.id.id_card_topic_del == v.getId() ? 1
                    : (R.id.id_card_topic_edit == v.getId() ? 2
                    : (R.id.id_card_topic_share == v.getId() ? 3 : 0));

            // With no callback set, taps are dropped.
            if (null != NoteListAdapter.this.callback) {
                NoteListAdapter.this.callback.onNoteAction(note, action);
            }
        }
    };

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Annotation item = (Annotation) getItem(position);
        // A null item returns the offered view unchanged, and that view may itself be null.
        if (item == null) {
            return convertView;
        }

        int type = getItemViewType(position);

        if (type == TYPE_LABEL) {
            // Recycled views come back with the holder type of their view type, since
            // getItemViewType keeps label rows and note cards apart.
            if (convertView == null) {
                convertView = LayoutInflater.from(mContext).inflate(R.layout.cloud_note_book_list_item_label, null);
                LabelViewHolder holder = new LabelViewHolder();
                convertView.setTag(holder);
            }
            LabelViewHolder holder = (LabelViewHolder) convertView.getTag();
            convertView.setTag(holder);
            bindLabelItem(holder, convertView, item);
        } else if (type == TYPE_NOTE) {
            if (convertView == null) {
                // Note cards are a TopicReplyLinearLayout created in code; bindNoteItem finds its
                // children by id.
                convertView = new TopicReplyLinearLayout(mContext);
                NoteViewHolder holder = new NoteViewHolder();
                convertView.setTag(holder);
            }
            NoteViewHolder holder = (NoteViewHolder) convertView.getTag();
            convertView.setTag(holder);
            bindNoteItem(holder, convertView, item, position);
        }
        return convertView;
    }

    public void setCRestoreRsp(BookNotes rsp) {
        // Replaces the source and rebuilds items; this method does not call notifyDataSetChanged.
        mBookNotes = rsp;
        reload();
    }

    public void setINoteCallBack(INoteCallBack callback) {
        this.callback = callback;
    }

}
