/*
 * Renders a list row with a switch button, a title and a top shadow that toggles a note display
 * state held by a ChapNotesPanel. The constructor inflates the layout and captures the panel's
 * book and reading font color. Each bind takes the current on/off state from the panel, then sets
 * the icon and colors. A click flips the local state, swaps the icon, passes the row position to
 * the item click listener, and then sends a click analytics event with the book id and note circle
 * id.
 */
package com.torbedor.iReader.read.ui.chap.holder;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.ui.chap.ChapNotesPanel;
import com.torbedor.read.edu.R;

import app.core.CircleNote;
import app.core.NoteListItem;

public class WonderfulNoteSwitchHolder extends BaseHolder<NoteListItem> implements View.OnClickListener {

    private ImageView switchButton;
    private TextView  titleView;
    private View      topShadow;

    private CircleNote     circleNote;
    private ChapNotesPanel chapterView;
    private AbstractBook    book;

    //是否正在开启状态
    private boolean opened = false;

    /**
     * Captured once at construction; 0 means no color was supplied, and applyTextColors then keeps
     * the layout's own colors.
     */
    private int readFontColor;

    public WonderfulNoteSwitchHolder(Context context, View itemView) {
        super(context, itemView);
    }

    /**
     * The layout is inflated with no parent. With a null panel, book stays null, readFontColor
     * stays 0 and opened stays false.
     */
    public WonderfulNoteSwitchHolder(Context context, ChapNotesPanel drawerLayout) {
        this(context, View.inflate(context, R.layout.wonderful_note_switch_layout, null));
        chapterView = drawerLayout;

        if (chapterView != null) {
            book = chapterView.getBook();
            readFontColor = chapterView.getReadFontColor();
        }
    }

    /**
     * Needs both book and circleNote to be set, so it only works after a bind with non-null data
     * on a holder built with a panel; otherwise the field reads throw NullPointerException.
     */
    private void reportNoteClick(boolean isOpen) {
        ArrayMap<String, String> content = new ArrayMap<>();
        content.put("page_type", "read_note");
        content.put("page_name", "阅读页目录想法");
        content.put("page_key", String.valueOf(book.getBookItem().mBookID));
        content.put("cli_res_type", isOpen ? "close" : "open");
        content.put("cli_res_name", "");
        content.put("cli_res_id", "");
        content.put("cli_res_pos", "");

        content.put("block_type", "note");
        content.put("block_name", "精彩想法");
        content.put("block_id", circleNote.getCircleId());
        // position is the row index stored by BaseHolder.bind.
        content.put("block_pos", String.valueOf(position));
        BEvent.clickEvent(content, true, null);
    }


    private void updateSwitchIcon() {
        if (opened) {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_close);
        } else {
            switchButton.setImageResource(R.drawable.icon_wonderful_note_open);
        }
    }

    @Override
    public void bind(NoteListItem data, int position) {
        super.bind(data, position);
        if (data != null) {
            // The cast assumes every bound item is a CircleNote; any other NoteListItem throws
            // ClassCastException.
            circleNote = (CircleNote) data;
            // Without a panel the previous opened value is kept.
            if (chapterView != null) {
                opened = chapterView.isWonderfulEnabled();
            }
            updateSwitchIcon();
            applyTextColors();
        }
    }

    @Override
    public void initViews(View root) {
        switchButton = root.findViewById(R.id.switch_button);
        switchButton.setOnClickListener(this);
        titleView = root.findViewById(R.id.title);
        topShadow = root.findViewById(R.id.top_shadow);
    }

    @Override
    public void applyTextColors() {
        if (readFontColor == 0){
            return;
        }

        //适配颜色
        titleView.setTextColor(readFontColor);
        
        // The shadow uses the font color at one tenth of its alpha. For example, 0xFF333333 gives
        // alpha 255, and 255 * 0.1f = 25.5, which the compound assignment truncates to 25 (0x19).
        // Shifting and adding the RGB gives 0x19333333. The unsigned shift keeps the alpha from
        // sign-extending.
        int tintColor = readFontColor >>> 24;
        tintColor *= 0.1f;
        tintColor <<= 24;
        tintColor += readFontColor & 0x00FFFFFF;
        topShadow.setBackgroundColor(tintColor);
    }

    @Override
    public void onClick(View v) {
        // Clicks do nothing until a listener is set, so the state flips only when someone can
        // react to it.
        if (v == switchButton && itemClickListener != null) {
            opened = !opened;
            updateSwitchIcon();
            // The listener runs with opened already toggled, and the analytics report follows it.
            itemClickListener.onClick(position);
            //上报点击
            reportNoteClick(opened);
        }
    }
}
