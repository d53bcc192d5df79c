package app.core;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;

/**
 * A booklist cursor with the indexes of the columns a shelf book is read from.
 */
public class BaseBookCursor {
    protected Cursor mCursor;
    protected int idIndex;
    protected int nameIndex;
    protected int typeIndex;
    protected int selectedIndex;
    protected int descIndex;
    protected int pathIndex;
    protected int pinYinIndex;
    protected int pinYinAllIndex;
    protected int bookIdIndex;
    protected int deletedIndex;
    protected int authorIndex;
    protected int sortKeyIndex;
    protected int tagListIndex;
    protected int sourceFromIndex;

    public BaseBookCursor(Cursor cursor) {
        mCursor = cursor;
        if (cursor == null) {
            return;
        }
        idIndex = cursor.getColumnIndex("id");
        nameIndex = cursor.getColumnIndex("name");
        typeIndex = cursor.getColumnIndex("type");
        selectedIndex = cursor.getColumnIndex("shelfhide");
        descIndex = cursor.getColumnIndex("coverpath");
        pathIndex = cursor.getColumnIndex("path");
        pinYinIndex = cursor.getColumnIndex("pinyin");
        pinYinAllIndex = cursor.getColumnIndex("ext_txt3");
        bookIdIndex = cursor.getColumnIndex("bookid");
        deletedIndex = cursor.getColumnIndex("isdeleted");
        authorIndex = cursor.getColumnIndex("author");
        sortKeyIndex = cursor.getColumnIndex("readlasttime");
        tagListIndex = cursor.getColumnIndex("readposition");
        sourceFromIndex = cursor.getColumnIndex("ext_int1");
    }

    public int getBookCount() {
        return mCursor == null || mCursor.isClosed() ? 0 : mCursor.getCount();
    }

    /** The download state shown on the cover of the book at path. */
    public BookCoverInfo getBookCoverInfo(String path) {
        return DBAdapter.getInstance().initState(path);
    }
}
