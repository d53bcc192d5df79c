/*
 * Turns the rows of a book cursor into ShelfBookHolder objects for the shelf. readBooks moves the
 * shared mCursor to each position in turn and reads columns through index fields supplied by
 * BaseBookCursor. It then attaches cover info and keeps only rows whose name is non-empty.
 */
package app.core;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;
import java.util.List;

public class BookCursor extends BaseBookCursor {

    public BookCursor(Cursor cursor) {
        super(cursor);
    }

    public List<ShelfBookHolder> readBooks(int operationType) {
        List<ShelfBookHolder> books = new ArrayList<>();
        for (int i = 0; i < getBookCount(); i++) {
            ShelfBookHolder bookInfo = new ShelfBookHolder();
            try {
                mCursor.moveToPosition(i);
                bookInfo.id = mCursor.getLong(idIndex);
                bookInfo.bookName = mCursor.getString(nameIndex);
                bookInfo.bookType = mCursor.getInt(typeIndex);
                // Rows of type 13 are skipped entirely: the continue leaves the try, so no cover
                // info is built and the row is never added.
                if (bookInfo.bookType == 13) {
                    continue;
                }

                // A stored 0 marks the book as selected, and any other value as not selected.
                bookInfo.isSelected = mCursor.getInt(selectedIndex) == 0;
                bookInfo.bookDesc = mCursor.getString(descIndex);
                bookInfo.bookPath = mCursor.getString(pathIndex);
                bookInfo.pinYin = mCursor.getString(pinYinIndex);
                if (TextUtils.isEmpty(bookInfo.pinYin)) {
                    bookInfo.pinYin = "";
                }

                bookInfo.pinYinAll = mCursor.getString(pinYinAllIndex);
                if (TextUtils.isEmpty(bookInfo.pinYinAll)) {
                    bookInfo.pinYinAll = "";
                }
                bookInfo.bookId = mCursor.getInt(bookIdIndex);
                bookInfo.isDeleted = false;

                if (mCursor.getInt(deletedIndex) > 0) {
                    bookInfo.isDeleted = true;
                }

                bookInfo.author = mCursor.getString(authorIndex);
                bookInfo.sortKey = mCursor.getString(sortKeyIndex);

                //tag信息
                bookInfo.tagList = mCursor.getString(tagListIndex);
                bookInfo.sourceFrom = mCursor.getString(sourceFromIndex);
                // When no description is stored but the path has a non-empty name without its
                // extension, the description becomes the cover path that PATH derives from the
                // book path.
                if (TextUtils.isEmpty(bookInfo.bookDesc) && !TextUtils.isEmpty(FILE.getNameNoPostfix(bookInfo.bookPath))) {
                    bookInfo.bookDesc = PATH.getCoverPathName(bookInfo.bookPath);
                }

                // This column is looked up by name. If reading it or any earlier column throws,
                // the exception is swallowed and the row goes on with only the fields set so far.
                bookInfo.totalSize = mCursor.getInt(mCursor.getColumnIndex("downtotalsize"));
            } catch (Exception e) {
            }

            // Cover info is looked up from the path only when bookId is non-zero; other rows get
            // an empty BookCoverInfo.
            if (bookInfo.bookId != 0) {
                bookInfo.extra = getBookCoverInfo(bookInfo.bookPath);
            } else {
                bookInfo.extra = new BookCoverInfo();
            }
            // Nameless rows are dropped here, after the cover lookup; kept names pass through
            // getBookNameNoQuotation.
            if (StringUtil.isEmpty(bookInfo.bookName) == false) {
                bookInfo.bookName = PATH.getBookNameNoQuotation(bookInfo.bookName);
                books.add(bookInfo);
            }
        }
        return books;
    }

}
