/*
 * Shows one of the reader's own notes, an Annotation, as a row in the chapter notes panel. The
 * panel constructor inflates the row, which runs the view lookup in initViews, and then copies the
 * book and reading font color from the panel. bind fills the chapter name, time, quoted summary
 * and optional remark, then calls applyTextColors so the row follows the reading theme. Taps and
 * long presses go to the shared ClickListener with the stored position, and a tap also sends a
 * BEvent click.
 */
package com.torbedor.iReader.read.ui.chap.holder;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.chap.ChapNotesPanel;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import app.core.Annotation;
import app.core.NoteListItem;

public class LocalNoteHolder extends BaseHolder<NoteListItem> implements View.OnClickListener, View.OnLongClickListener {

    private AbstractBook book;

    private View colorPoint;
    private TextView chapterNameText;
    private TextView publishDate;
    private TextView quotationPrefix;
    private TextView quotationText;
    private TextView notePrefix;
    private TextView noteText;
    private View divider;

    private Annotation idea;

    private int fontColor;

    public LocalNoteHolder(Context context, ChapNotesPanel notesPanel) {
        this(context, View.inflate(context, R.layout.local_note_item_layout, null));

        // A null panel leaves book null and fontColor 0, so chapter names and theme colors are
        // skipped.
        if (notesPanel != null) {
            book = notesPanel.getBook();
            fontColor = notesPanel.getReadFontColor();
        }
    }

    public LocalNoteHolder(Context context, View itemView) {
        super(context, itemView);

    }

    @Override
    public void initViews(View view) {
        rootView.setOnClickListener(this);
        rootView.setOnLongClickListener(this);

        colorPoint = view.findViewById(R.id.color_point);
        chapterNameText = view.findViewById(R.id.chapter_name_txt);
        publishDate = view.findViewById(R.id.publish_date);
        quotationPrefix = view.findViewById(R.id.quotation_prefix);
        quotationText = view.findViewById(R.id.quotation_text);
        notePrefix = view.findViewById(R.id.note_prefix);
        noteText = view.findViewById(R.id.note_text);
        divider = view.findViewById(R.id.divider);
    }

    @Override
    public void bind(NoteListItem data, int position) {
        super.bind(data, position);

        // Items that are not Annotations are ignored, and the row keeps its earlier content.
        if (data == null || !(data instanceof Annotation)) {
            return;
        }

        this.position = position;
        idea = (Annotation) data;

        // Only non-percent annotations are cast to BookHighLight for their dot color; for percent
        // ones the dot keeps its previous background.
        if (!idea.isPercent()) {
            setNightBackground(colorPoint, ((BookHighLight) idea).color);
        }

        setBookText(chapterNameText, idea.positionS);
        publishDate.setText(Util.getTimeString(Util.getTimePassed(idea.style), idea.style));

        String text = idea.summary;
        // When the read config's mLanguage flag is set, the summary passes through
        // core.convertStrFanJian with mode 1 before display.
        if (ConfigMgr.getInstance().getReadConfig().mLanguage) {
            text = core.convertStrFanJian(text, 1);
        }
        quotationText.setText(text);

        // Both branches set visibility because the holder is reused for other notes; emptiness is
        // tested on remark, but the text shown is remarkSimpleFormat.
        if (TextUtils.isEmpty(idea.remark)) {
            notePrefix.setVisibility(View.GONE);
            noteText.setVisibility(View.GONE);
        } else {
            notePrefix.setVisibility(View.VISIBLE);
            noteText.setVisibility(View.VISIBLE);
            noteText.setText(idea.remarkSimpleFormat);
        }

        applyTextColors();
    }

    @Override
    public void applyTextColors() {

        int color = fontColor;
        // A zero font color, as when no panel was given, keeps the layout's own colors.
        if (color != 0) {
            int alpha = color >>> 24;
            // Keeps the RGB and scales alpha to 70%: for 0xFF333333, alpha 255 becomes 178 (0xB2),
            // giving 0xB2333333 for the chapter name, date and both prefixes, while the quoted and
            // note text keep the full color.
            int textColor = ((int) (alpha * 0.7f) << 24) + (color & 0x00FFFFFF);

            chapterNameText.setTextColor(textColor);
            publishDate.setTextColor(textColor);
            quotationPrefix.setTextColor(textColor);
            quotationText.setTextColor(fontColor);

            notePrefix.setTextColor(textColor);
            noteText.setTextColor(fontColor);

            // The divider uses 10% alpha: 255 becomes 25 (0x19), so 0xFF333333 gives 0x19333333.
            int dividerAlpha = (int) (alpha * 0.1f) << 24;
            divider.setBackgroundColor(dividerAlpha + (color & 0x00FFFFFF));
        }
    }

    private void setBookText(TextView textView, String text) {

        // Maps positionS to a chapter name through the book and falls back to empty text; with no
        // book the view is left untouched.
        if(book != null) {
            String locTitle = book.getChapterName(text);
            if (!TextUtils.isEmpty(locTitle)) {
                textView.setText(locTitle);
            } else {
                textView.setText("");
            }
        }
    }

    private void setNightBackground(View v, int textcolor) {

        // A new oval is built for each bind and filled with the night-adjusted highlight color.
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(Util.getNightColor(textcolor));
        v.setBackgroundDrawable(drawable);
    }

    private void trackClick() {

        // page_key is the book ID, cli_res_pos the row position, and block_pos is fixed at 0.
        ArrayMap<String, String> param = new ArrayMap<>();
        param.put("page_type", "read_note");
        param.put("page_name", "阅读页目录想法");
        param.put("page_key", String.valueOf(book.getBookItem().mBookID));
        param.put("cli_res_type", "note");
        param.put("cli_res_name", "");
        param.put("cli_res_id", idea.getId());
        param.put("cli_res_pos", String.valueOf(position));
        param.put("block_type", "note");
        param.put("block_name", "个人想法");
        param.put("block_id", idea.circle_id);
        param.put("block_pos", String.valueOf(0));
        BEvent.clickEvent(param, true, null);
    }

    @Override
    public void onClick(View v) {

        // Tracking only happens when a listener is attached, and only after that listener has
        // handled the tap.
        if (itemClickListener != null) {
            itemClickListener.onClick(position);

            trackClick();
        }
    }

    @Override
    public boolean onLongClick(View v) {

        // The long press is consumed only when a listener exists; otherwise false lets the view's
        // default handling run.
        if (itemClickListener != null) {
            itemClickListener.onItemLongClick(position);

            return true;
        }

        return false;
    }

}
