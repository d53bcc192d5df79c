/*
 * Imports the selected cloud shelf books into the local book database on a background thread. run
 * reports state 0 to the listener, then inserts a BookItem for each book that is selected and not
 * yet on the shelf, then reports 2. If cancel() was called, it stops before the next book and
 * reports 1 instead, keeping the rows already inserted.
 */
package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class BookShelfImportThread extends Thread {
    /**
     * Volatile so that a cancel() call from another thread is seen by the loop in run.
     */
    private volatile boolean cancelled = false;
    private CloudFragment.LoadStateListener loadStateListener;
    public List<CloudShelfBook> books;

    public BookShelfImportThread(CloudFragment.LoadStateListener listener, List<CloudShelfBook> list) {
        this.loadStateListener = listener;
        // Copied so that later changes to the caller's list do not change what run walks.
        books = list == null ? null : new ArrayList<>(list);
        cancelled = false;
    }

    @Override
    public void run() {
        super.run();
        if (loadStateListener != null) {
            loadStateListener.onLoadState(0);
        }

        List<CloudShelfBook> bookList = this.books;
        int listSize = bookList == null ? 0 : bookList.size();
        for (int i = 0; i < listSize; ++i) {
            if (cancelled) {
                if (loadStateListener != null) {
                    loadStateListener.onLoadState(1);
                }
                return;
            }

            CloudShelfBook bookItem = this.books.get(i);
            if (bookItem.mSelect && !bookItem.mIsInBookShelf) {
                BookItem item = new BookItem();
                item.mBookID = bookItem.bookId;
                item.mName = bookItem.getBookName();
                item.mFile = UUID.randomUUID().toString();
                // Formats accepted by CartoonUtil.isOpenTypeTwo are stored as type 5 with a fixed
                // download size.
                if (CartoonUtil.isOpenTypeTwo(bookItem.format)) {
                    item.mDownTotalSize = 0x1111;
                    item.mType = 5;
                }
                DBAdapter.getInstance().insertBook(item);
            }
        }

        if (loadStateListener != null) {
            loadStateListener.onLoadState(2);
        }
    }

    public void cancel() {
        cancelled = true;
    }

}
