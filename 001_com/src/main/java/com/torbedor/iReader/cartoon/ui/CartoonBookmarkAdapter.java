/*
 * Feeds one book's bookmarks to a list view, one row per bookmark with a chapter label and a page
 * label. setBookMarks swaps in the list and refreshes the view. getView parses each bookmark's
 * stored position into a chapter and a page number. The chapter label comes from the bookmark
 * summary first, then from the chapter name in that chapter's saved head data, and last from the
 * chapter number formatted into a string resource.
 */
package com.torbedor.iReader.cartoon.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonChapter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.read.edu.R;

import java.util.List;

public class CartoonBookmarkAdapter extends BaseAdapter {
    private Context context;
    private String bookId; //书的ID
    private List<BookMark> bookMarks;

    public CartoonBookmarkAdapter(Context context, String bookId) {
        this.context = context;
        this.bookId = bookId;
    }

    public void setBookMarks(List<BookMark> bookMarks) {
        this.bookMarks = bookMarks;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return bookMarks == null ? 0 : bookMarks.size();
    }

    @Override
    public Object getItem(int pos) {
        if (pos >= 0 && bookMarks != null && pos < bookMarks.size()) {
            return bookMarks.get(pos);
        }
        return null;
    }

    @Override
    public long getItemId(int pos) {
        if (pos >= 0 && bookMarks != null && pos < bookMarks.size()) {
            // The id is the bookmark's mBookID field, not the row position; a null list or an
            // out-of-range position gives 0.
            return bookMarks.get(pos).mBookID;
        }
        return 0;
    }

    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A row is inflated only when there is none to recycle, and its holder goes into the plain
        // tag so reused rows skip the findViewById lookups.
        if(convertView == null) {
            convertView = View.inflate(context, R.layout.cartoon_bookmark_item, null);
            holder = new ViewHolder();
            holder.chapterView = (TextView) convertView.findViewById(R.id.cartoon_bookmark_chap);
            holder.pageView = (TextView) convertView.findViewById(R.id.cartoon_bookmark_page);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        BookMark bookMark = bookMarks.get(pos);
        //构建书签位置
        int[] chapAndPage = CartoonUtil.parsePageSize(bookMark.mPositon);
        String summary = bookMark.mSummary;
        // A null or empty summary falls back to the chapter name loaded from the head file under
        // this book's id; if that load gives null, the label is the chapter number formatted into
        // the resource string.
        if (summary == null || "".equals(summary)) {
        	String chapHeadPath = PATH.getCartoonPaintHeadPath(bookId, String.valueOf(chapAndPage[0]));
            CartoonChapter chapter = CartoonHeadManager.getInstance().loadHead(chapHeadPath);
            if (chapter != null) {
            	summary = chapter.name;
            } else {
            	summary = String.format(APP.getString(R.string.cartoon_read_bookmark_chapter), chapAndPage[0]);
            }
        }
        holder.chapterView.setText(summary);
        holder.pageView.setText(String.format(APP.getString(R.string.cartoon_read_bookmark_page), chapAndPage[1]));
        // The bookmark is stored under its own tag key, so it sits beside the holder in the plain
        // tag instead of replacing it.
        convertView.setTag(R.id.tag_key, bookMark);
        return convertView;
    }

    public class ViewHolder {
        public TextView chapterView;
        public TextView pageView;
    }
}
