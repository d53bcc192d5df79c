/*
 * Binds a list of book highlights to list rows that show each highlight's summary text and its
 * remark. A null list counts as empty, so after refresh() no rows appear. Each row is inflated
 * once with a fixed note label, and it is reused through a ViewHolder stored as the view's tag.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.JNI.runtime.BookHighLight;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.ChapterListAdapter;

public class HighlightListAdapter extends ChapterListAdapter
{
    /**
     * Kept by reference, so removeItem removes entries from the caller's ArrayList itself.
     */
    private ArrayList<BookHighLight> highlights;
    
    public HighlightListAdapter(Context context, ArrayList<BookHighLight> highlights)
    {
        super();
        listType = LIST_TYPE_3;
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        
        this.highlights = highlights;
    }
    
    @Override
    public void refresh()
    {
        // Nulling the list makes getCount return 0 and getItem return null, so the list draws as
        // empty.
        highlights = null;
    }
    
    @Override
    public int getCount()
    {
        return highlights == null ? 0 : highlights.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        // A position beyond the last element returns null instead of throwing, and getView then
        // skips binding.
        if (highlights != null)
        {
            return highlights.size() > position ? highlights.get(position) : null;
        }
        return null;
    }
    
    @SuppressLint({ "InflateParams", "SetTextI18n" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        ViewHolder holder;
        BookHighLight highlight;
        TextView contentView, noteView;
        
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.pop_read_high_lighter_item, null); /*
                                                                         * Inflate
                                                                         * the
                                                                         * view
                                                                         * for
                                                                         * each
                                                                         * row.
                                                                         */
            contentView = (TextView) convertView.findViewById(R.id.item_content_id);
            
            // noteView receives the highlight's remark text and is cached in the holder for reuse.
            noteView = (TextView) convertView.findViewById(R.id.read_note);
            
            TextView noteP = (TextView) convertView.findViewById(R.id.item_content_p_id);
            // The label is constant, so it is set only when the row is first inflated and recycled
            // rows keep it: the read_bz string followed by " :".
            noteP.setText(convertView.getResources().getString(R.string.read_bz) + " :");
            
            holder = new ViewHolder();
            holder.noteView = noteView;
            holder.contentView = contentView;
        }
        else
            holder = (ViewHolder) convertView.getTag();
        
        // A null item leaves whatever text a recycled row already showed.
        highlight = (BookHighLight) getItem(position);
        
        if (highlight != null)
        {
            holder.contentView.setText(highlight.summary);
            holder.noteView.setText(highlight.remark);
        }
        
        convertView.setTag(holder); /*
                                     * Store the holder with the view.
                                     */
        
        return convertView;
    }
    
    @Override
    public void removeItem(Object object)
    {
        // Removes by equals match, so the item passed in must be the same entry (or an equal one)
        // taken from this list.
        highlights.remove(object);
    }
    
    public class ViewHolder
    {
        
        public TextView contentView;
        public TextView noteView;
        
    }
}
