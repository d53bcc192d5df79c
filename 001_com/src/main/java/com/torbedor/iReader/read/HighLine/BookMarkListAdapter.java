/*
 * Binds a list of bookmarks to list rows that show each bookmark's summary, formatted date and
 * percentage. A null list counts as empty, so after refresh() the list shows no rows until a new
 * adapter is built. Rows are reused through a ViewHolder kept as the view's tag.
 */
package com.torbedor.iReader.read.HighLine;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Date;

import app.core.ChapterListAdapter;

public class BookMarkListAdapter extends ChapterListAdapter
{
    /**
     * Stored by reference, so removeItem removes entries from the same ArrayList the caller passed
     * in.
     */
    private ArrayList<BookMark> bookMarks;
    
    public BookMarkListAdapter(Context context, ArrayList<BookMark> bookMarks)
    {
        super();
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        listType = LIST_TYPE_2;
        this.bookMarks = bookMarks;
    }
    
    @Override
    public void refresh()
    {
        // Drops the list instead of clearing it, so getCount reports 0 and getItem returns null
        // from then on.
        this.bookMarks = null;
    }
    
    @Override
    public int getCount()
    {
        return bookMarks == null ? 0 : bookMarks.size();
    }
    
    @Override
    public Object getItem(int position)
    {
        // Positions at or past the end yield null, and getView then leaves the row's previous text
        // in place.
        if (bookMarks != null)
            return bookMarks.size() > position ? bookMarks.get(position) : null;
        return null;
    }
    
    @SuppressLint({ "DefaultLocale", "InflateParams" })
    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        
        ViewHolder holder;
        BookMark content;
        TextView contentView, dateView, percentView;
        
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.pop_read_mark_item, null);
            
            contentView = (TextView) convertView.findViewById(R.id.item_content_id);
            
            dateView = (TextView) convertView.findViewById(R.id.item_content_date_id);
            
            percentView = (TextView) convertView.findViewById(R.id.item_content_p_id);
            
            holder = new ViewHolder();
            holder.contentView = contentView;
            holder.dateView = dateView;
            holder.percentView = percentView;
        }
        else
            holder = (ViewHolder) convertView.getTag();
        
        content = (BookMark) getItem(position);
        
        if (content != null)
        {
            // Reuses the shared Date held by Util, overwriting its time with the bookmark's
            // millisecond timestamp before formatting it.
            Date date = Util.mDate;
            date.setTime(content.mDate);
            String strDate = Util.mDateFormatter.format(date);
            
            holder.contentView.setText(content.mSummary);
            holder.dateView.setText(strDate);
            // mPercent is a fraction, so 0.4567 becomes 45.67 and is printed as "45.67%" using the
            // default locale's decimal separator.
            holder.percentView.setText(String.format("%.2f%%", (content.mPercent * 100.0F)));
        }
        
        convertView.setTag(holder);
        return convertView;
    }
    
    @Override
    public void removeItem(Object object)
    {
        // Removes the first element equal to the given object, found through equals; it is not
        // removed by position.
        bookMarks.remove(object);
    }
    
    public class ViewHolder
    {
        
        public TextView contentView;
        public TextView dateView;
        public TextView percentView;
    }
}
