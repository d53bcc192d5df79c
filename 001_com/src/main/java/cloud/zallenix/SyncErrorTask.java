/*
 * Main-thread result of a failed sync, posted by BookSyncCallback.onError with the local book
 * count: marks the presenter unsynced, then either reports an empty shelf or loads the local books
 * that already exist.
 */
package cloud.zallenix;

import android.support.v4.util.ArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.tools.Util;

public class SyncErrorTask implements Runnable {
    public final BookSyncCallback syncCallback;
    public final int count;

    public SyncErrorTask(BookSyncCallback syncCallback, int count) {
        this.syncCallback = syncCallback;
        this.count = count;
    }

    @Override
    public void run() {
        CloudBookPresenter.setSynced(syncCallback.owner, false);
        // Without a callback only the synced flag changes.
        if (syncCallback.callback != null) {
            // No local books: onEmpty, and when getNetTypeImmediately does not return -1, an
            // analytics event for the book page is sent through Util.showEvent.
            if (count < 1) {
                syncCallback.callback.onEmpty();
                if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) != -1) {
                    EventMapData eventMapData = new EventMapData();
                    eventMapData.page_type = "my_book";
                    eventMapData.page_name = "我的书籍";
                    eventMapData.page_key = "";
                    eventMapData.cli_res_type = "show";
                    ArrayMap arrayMap = new ArrayMap();
                    arrayMap.put("status", "unload");
                    eventMapData.ext = arrayMap;
                    Util.showEvent(eventMapData);
                }
            } else if (syncCallback.tabPresenter != null && syncCallback.tabPresenter.getView() != null) {
                syncCallback.owner.loadBookList(((CloudFragment) syncCallback.tabPresenter.getView()).getSortTypeCloudBook(), syncCallback.callback);
            }
        }
    }
}
