/*
 * Main-thread completion of a good asset list response: merges the parsed albums into the
 * presenter, updates paging and hasMoreAlbums, then refreshes the view by re-running the album
 * search or by sorting through loadAlbums.
 */
package cloud.zallenix;

import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.ui.presenter.BasePresenter;

import java.util.List;

import com.torbedor.iReader.ui.presenter.CloudPresenter;

public class AssetListLoadedTask implements Runnable {
    public final AssetListListener listener;
    public final List albums;

    public AssetListLoadedTask(AssetListListener listener, List albums) {
        this.listener = listener;
        this.albums = albums;
    }

    @Override
    public void run() {
        // Set before the view checks, so loadAlbums can later tell an empty list from a failed
        // request even if the view was gone here.
        CloudBookPresenter.setListLoaded(listener.owner, true);
        BasePresenter tab = listener.tabPresenter;
        if (tab != null) {
            if (tab.getView() != null) {
                // A first page replaces the albums and resets page to 1; an appended page is added
                // in place and advances page, and is skipped when either list is null.
                if (!listener.append) {
                    CloudBookPresenter.setAlbums(listener.owner, albums);
                    CloudBookPresenter.setPage(listener.owner, 1);
                } else if (CloudBookPresenter.getAlbums(listener.owner) != null && albums != null) {
                    CloudBookPresenter.getAlbums(listener.owner).addAll(albums);
                    CloudBookPresenter.nextPage(listener.owner);
                }
                // hasMoreAlbums is true whenever this page brought at least one album.
                CloudBookPresenter.setLoaded(listener.owner, albums != null && albums.size() > 0);
                // In search mode the keyword filter runs again so its result includes the new
                // albums.
                if (((CloudFragment) listener.tabPresenter.getView()).isSearchMode()) {
                    listener.owner.searchAlbums(CloudPresenter.keyword, listener.tabPresenter, ((CloudFragment) listener.tabPresenter.getView()).albumListPosition, ((CloudFragment) listener.tabPresenter.getView()).getSortTypeAlbum());
                } else if (CloudBookPresenter.getAlbums(listener.owner) != null && CloudBookPresenter.getAlbums(listener.owner).size() > 0) {
                    listener.owner.loadAlbums(((CloudFragment) listener.tabPresenter.getView()).sortType, listener.callback);
                } else {
                    // No albums at all: report an empty result with no more pages.
                    listener.callback.onAlbums(null, false);
                }
            }
        }
    }
}
