/*
 * Background task that imports the checked entries of a BookFile list and reports through a
 * Handler. It sends 809 with arg1 5 and a tip string at the start, then 805 with the number
 * imported, and optionally 3002 through APP. bookList, handler, cancelled and addedCount come from
 * HandlerTask.
 */
package app.core;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

public class LocalFileAddTask extends HandlerTask {
    private boolean notifyOnFinish = false;

    public LocalFileAddTask(ArrayList<BookFile> books, Handler handler) {
        super(handler);
        bookList = books;
    }


    @Override
    public void run() {
        long s = System.currentTimeMillis();
        LOG.I("LOG", "---------Thread Local File Add 2 Shelf---------------");
        Message m = handler.obtainMessage();
        m.arg1 = 5;
        m.obj = APP.getString(R.string.tip_add_book);
        m.what = 809;
        handler.sendMessage(m);

        boolean addSuccess;
        LocalBookImporter localBookImporter = new LocalBookImporter();
        if (bookList != null && bookList.size() > 0) {
            int size = bookList.size();
            for (int i = 0; i < size; i++) {
                // cancelled is read before each book, so cancelling takes effect after the book in
                // progress, and 805 is still sent with the count so far.
                if (cancelled)
                    break;
                BookFile book = bookList.get(i);
                if (book != null && book.checked) {
                    addSuccess = localBookImporter.importBook(book, false, false);
                    if (addSuccess) {
                        // A book that imported is unchecked and locked, so a rerun over the same
                        // list skips it.
                        book.checked = false;
                        book.locked = true;
                        // addedCount is not reset in run, so it counts on from whatever value it
                        // held before the call.
                        addedCount += 1;
                    }
                }
            }
        }

        LOG.I("LOG", "---------Thread Local File Add 2 Shelf-  end --" + (System.currentTimeMillis() - s));
        Message msg = handler.obtainMessage();
        msg.what = 805;
        msg.arg1 = addedCount;
        handler.sendMessage(msg);
        if (notifyOnFinish) {
            Message successMsg = Message.obtain();
            successMsg.what = 3002;
            successMsg.obj = 0;
            APP.sendMessage(successMsg);
        }
    }

    public LocalFileAddTask(ArrayList<BookFile> books, Handler handler, boolean finishMsg) {
        super(handler);
        bookList = books;
        notifyOnFinish = finishMsg;
    }
}
