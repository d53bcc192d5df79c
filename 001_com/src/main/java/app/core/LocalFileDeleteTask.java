package app.core;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.tools.FILE;

import java.util.ArrayList;

/**
 * Deletes the checked local files from the disk on its own thread, counts them in deletedCount
 * and sends 806 to the screen when done (folders are left alone).
 */
public class LocalFileDeleteTask extends HandlerTask {

    public LocalFileDeleteTask(ArrayList<BookFile> books, Handler handler) {
        super(handler);
        bookList = books;
    }

    @Override
    public void run() {
        if (bookList != null) {
            for (int i = 0; i < bookList.size(); i++) {
                if (cancelled) {
                    break;
                }
                BookFile book = bookList.get(i);
                if (book != null && book.checked && !book.folder && book.file != null && FILE.delete(book.file)) {
                    deletedCount += 1;
                }
            }
        }
        Message msg = handler.obtainMessage();
        msg.what = 806;
        msg.arg1 = deletedCount;
        handler.sendMessage(msg);
    }
}
