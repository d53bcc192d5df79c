/*
 * Background task that deletes the checked book files in its list from storage, along with their
 * database records, and reports progress through its handler. run first posts message 809 with a
 * hint string, then 810 after each successful deletion, and finally 806, which is sent even when
 * the list is empty or the loop stops early because cancelled is set.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class BookDeleteTask extends HandlerTask {

    private ArrayList<BookFile> books;
    private FileOps deleter;

    public BookDeleteTask(BookFile book, Handler hd) {
        super(hd);

        books = new ArrayList<BookFile>();
        books.add(book);
        deleter = new FileOps();
    }

    /**
     * The given list is used directly, so books deleted by run are also removed from the caller's
     * own list.
     */
    public BookDeleteTask(ArrayList<BookFile> books, Handler hd) {
        super(hd);

        this.books = books;
        deleter = new FileOps();
    }

    @Override
    public void run() {
        if (books != null && books.size() > 0) {
            Message msg = handler.obtainMessage();
            msg.arg1 = 5;
            msg.obj = APP.getResources().getString(R.string.tip_hint_book_del);
            msg.what = 809;
            handler.sendMessage(msg);

            DBAdapter db = DBAdapter.getInstance();
            // i only advances for skipped or failed entries; after remove(i) the next book shifts
            // into slot i.
            for (int i = 0; i < books.size(); ) {
                BookFile book = books.get(i);

                if (cancelled)
                    break;

                // Only checked book files are deleted, and all other entries are kept.
                if (book.isFolder() || !book.checked) {
                    ++i;
                    continue;
                }

                // 移除尚未处理的删除进度消息
                handler.removeMessages(810);
                // 删除书籍文件
                if (deleter.removeFile(book.file)) {
                    db.deleteBook(book.getFullPath());
                    books.remove(i);

                    ++deletedCount;
                    handler.sendEmptyMessage(810);
                } else {
                    ++i;
                }
            }
        }

        handler.sendEmptyMessage(806);
    }
}
