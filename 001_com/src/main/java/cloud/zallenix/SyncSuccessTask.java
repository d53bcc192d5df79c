/*
 * Main-thread result of a successful sync, posted by BookSyncCallback with the local book count:
 * marks the presenter synced and refreshes the fragment, either re-running the local search or
 * loading the list; it does nothing when the tab or view is gone.
 */
package cloud.zallenix;

import com.torbedor.iReader.cloud3.ui.CloudFragment;

import com.torbedor.iReader.ui.presenter.CloudPresenter;

public class SyncSuccessTask implements Runnable {
    public final BookSyncCallback syncCallback;
    public final int count;

    public SyncSuccessTask(BookSyncCallback syncCallback, int count) {
        this.syncCallback = syncCallback;
        this.count = count;
    }

    @Override
    public void run() {
        CloudBookPresenter.setSynced(syncCallback.owner, true);
        if (syncCallback.tabPresenter != null && syncCallback.tabPresenter.getView() != null) {
            // Search mode takes precedence over the count check and uses the current keyword and
            // list position.
            if (((CloudFragment) syncCallback.tabPresenter.getView()).isSearchMode()) {
                syncCallback.owner.searchLocalBooks(CloudPresenter.keyword, syncCallback.tabPresenter, ((CloudFragment) syncCallback.tabPresenter.getView()).bookListPosition, ((CloudFragment) syncCallback.tabPresenter.getView()).getSortTypeCloudBook());
                return;
            }
            // Zero local books is reported through onQueryResult with two nulls when a callback is
            // set; otherwise the list loads with the fragment's sort type.
            if (count == 0) {
                if (syncCallback.callback != null) {
                    syncCallback.callback.onQueryResult(null, null);
                }
            } else {
                syncCallback.owner.loadBookList(((CloudFragment) syncCallback.tabPresenter.getView()).getSortTypeCloudBook(), syncCallback.callback);
            }
        }
    }
}
