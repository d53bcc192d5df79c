/*
 * RecyclerView adapter for the notes list, which mixes local notes, wonderful notes and a
 * wonderful-notes switch row. Each item's getUIType() chooses the view type, and createHolder
 * turns that type into the matching BaseHolder, which then binds the item. The list itself comes
 * from setData and is shared with the caller, so the add, remove and clear methods change the
 * caller's list and do not notify the RecyclerView. Clicks reach the listener that was set before
 * a holder was created.
 */
package com.torbedor.iReader.read.ui.chap;

import android.content.Context;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.read.ui.chap.holder.BaseHolder;
import com.torbedor.iReader.read.ui.chap.holder.LocalNoteHolder;
import com.torbedor.iReader.read.ui.chap.holder.WonderfulNoteHolder;
import com.torbedor.iReader.read.ui.chap.holder.WonderfulNoteSwitchHolder;

import app.core.NoteListItem;

import java.util.LinkedList;
import java.util.List;

/**
 * 笔记列表adapter
 */
public class NotesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    public static final int TYPE_UNKNOWN = -1;
    public static final int TYPE_LOCAL_NOTE = 2;// 本地笔记
    public static final int TYPE_LOCAL_NOTE_ALT = 3;
    public static final int TYPE_OTHER = 4;
    public static final int TYPE_WONDERFUL_NOTE = 5;// 精彩笔记
    public static final int TYPE_WONDERFUL_NOTE_SWITCH = 6;// 精彩笔记开关


    private Context context;

    // 数据
    private List<NoteListItem> items;

    private ChapNotesPanel noteCallback;
    private ClickListener itemClickListener;

    public NotesAdapter(Context context, ChapNotesPanel noteCallback) {
        this.context = context;
        this.noteCallback = noteCallback;
    }

    /**
     * Types 2 and 3 share LocalNoteHolder; any other type, including TYPE_OTHER and TYPE_UNKNOWN,
     * gives null. The click listener is copied into the holder only at creation, so
     * setOnItemClickListener must be called before holders are created.
     */
    private BaseHolder<NoteListItem> createHolder(int viewType) {
        BaseHolder<NoteListItem> baseHolder = null;
        switch (viewType) {
            case TYPE_LOCAL_NOTE:
            case TYPE_LOCAL_NOTE_ALT:
                baseHolder = new LocalNoteHolder(context, noteCallback);
                break;

            case TYPE_WONDERFUL_NOTE:
                baseHolder = new WonderfulNoteHolder(context, noteCallback);
                break;

            case TYPE_WONDERFUL_NOTE_SWITCH:
                baseHolder = new WonderfulNoteSwitchHolder(context, noteCallback);
                break;

            default:
                break;
        }
        if (baseHolder != null) {
            baseHolder.setOnItemClickListener(itemClickListener);
        }
        return baseHolder;
    }

    public NoteListItem getItem(int pos) {
        // Guards only against a missing list; a position out of range still throws from List.get.
        return items == null ? null : items.get(pos);
    }

    public void removeItem(NoteListItem item) {
        if (items != null) {
            items.remove(item);
        }
    }

    public void removeItems(List<NoteListItem> items2) {
        if (items != null) {
            items.removeAll(items2);
        }
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Both a missing list and a position past the end map to TYPE_UNKNOWN, which createHolder
        // has no holder for.
        if (items == null) {
            return TYPE_UNKNOWN;
        }
        if (position < items.size()) {
            NoteListItem item = items.get(position);
            return item.getUIType();
        }
        return TYPE_UNKNOWN;
    }

    public List<NoteListItem> getItems() {
        return items;
    }


    public void clearItems() {
        if (items != null) {
            items.clear();
        }
    }


    @Override
    @SuppressWarnings("unchecked")
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Skips binding when there is no holder or list, or when the position is past the end,
        // which can happen after the shared list shrinks without a notify.
        if (holder == null || items == null || position >= items.size()) {
            return;
        }
        ((BaseHolder<NoteListItem>) holder).bind(items.get(position), position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(viewType);
    }

    /**
     * Does nothing until setData has supplied a list. Note items are appended to the same list as
     * the other NoteListItem rows.
     */
    public void addItems(LinkedList<Note> items2) {
        if (items != null) {
            items.addAll(items2);
        }
    }

    /**
     * Keeps the caller's list by reference; a null list makes the adapter empty and turns the add,
     * remove and clear methods into no-ops.
     */
    public void setData(List<NoteListItem> noteViewItems) {
        items = noteViewItems;
    }

    public void setOnItemClickListener(ClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
}
