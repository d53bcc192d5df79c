/*
 * Main-thread delivery of local books to the load task's callback; nothing happens when no
 * callback is set.
 */
package cloud.zallenix;

import java.util.List;

public class BookListResultTask implements Runnable {
    public final BookListLoadTask loadTask;
    public final List entries;

    public BookListResultTask(BookListLoadTask loadTask, List entries) {
        this.loadTask = loadTask;
        this.entries = entries;
    }

    @Override
    public void run() {
        if (loadTask.callback != null) {
            // Before a successful sync an empty or null list is reported as onEmpty; once synced,
            // the list goes to onLoaded even when empty or null.
            if (!CloudBookPresenter.getSynced(loadTask.owner) && (entries == null || entries.size() <= 0)) {
                loadTask.callback.onEmpty();
            } else {
                loadTask.callback.onLoaded(entries);
            }
        }
    }
}
