/*
 * Work-thread step of loadBookList: queries local books for the tab type and posts them to the
 * main handler as a BookListResultTask.
 */
package cloud.zallenix;

import java.util.List;

public class BookListLoadTask implements Runnable {
    public final int type;
    public final CloudBookPresenter.BookListCallback callback;
    public final CloudBookPresenter owner;

    public BookListLoadTask(CloudBookPresenter owner, int type, CloudBookPresenter.BookListCallback callback) {
        this.owner = owner;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Null when type is outside 0 to 3.
        List entries = CloudBookPresenter.getLocalBooks(owner, type);
        CloudBookPresenter.getMainHandler(owner).post(new BookListResultTask(this, entries));
    }
}
