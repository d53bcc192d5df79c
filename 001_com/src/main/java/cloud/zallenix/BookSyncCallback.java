/*
 * Sync listener handed to SyncScheduler by syncLocalBooks: on either outcome it reopens the
 * syncAllowed gate, reads the local book count, and posts SyncSuccessTask or SyncErrorTask to the
 * main handler with that count.
 */
package cloud.zallenix;

import booksync.LocalBookManager;

import java.util.List;

import bookmodel.BookEntry;
import bookmodel.SyncListener;

import com.torbedor.iReader.ui.presenter.CloudPresenter;

public class BookSyncCallback implements SyncListener<BookEntry> {
    public final CloudBookPresenter owner;
    public final CloudPresenter tabPresenter;
    public final CloudBookPresenter.BookListCallback callback;

    public BookSyncCallback(CloudBookPresenter owner, CloudPresenter tab, CloudBookPresenter.BookListCallback callback) {
        this.owner = owner;
        this.tabPresenter = tab;
        this.callback = callback;
    }

    @Override
    public void onSyncResult(int action, List<BookEntry> data, int start, int count) {
        // Reopened before saving, so the gate is released even if saveBooks throws.
        CloudBookPresenter.setSyncAllowed(owner, true);
        if (data != null && data.size() > 0) {
            LocalBookManager.getInstance().saveBooks(data);
        }
        // Counted after saving, so the count includes the books just stored.
        int localCount = LocalBookManager.getInstance().getCount();
        CloudBookPresenter.getMainHandler(owner).post(new SyncSuccessTask(this, localCount));
    }

    @Override
    public void onError(String error) {
        // An error still reports the count, letting SyncErrorTask show books kept from earlier
        // syncs.
        CloudBookPresenter.setSyncAllowed(owner, true);
        int localCount = LocalBookManager.getInstance().getCount();
        CloudBookPresenter.getMainHandler(owner).post(new SyncErrorTask(this, localCount));
    }
}
