/*
 * Background step of album loading, posted by loadAlbums to the work handler: copies the
 * presenter's albums, may drop some, sorts the copy and posts it back to the main handler as an
 * AlbumSortResultTask.
 */
package cloud.zallenix;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.cloud3.vo.Album;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AlbumSortTask implements Runnable {
    public final int type;
    public final CloudBookPresenter.AlbumListCallback callback;
    public final CloudBookPresenter owner;

    public AlbumSortTask(CloudBookPresenter owner, int type, CloudBookPresenter.AlbumListCallback callback) {
        this.owner = owner;
        this.type = type;
        this.callback = callback;
    }

    @Override
    public void run() {
        // Sorting a new list leaves the presenter's albums list in its loaded order.
        List result = new ArrayList();
        // Type 2 keeps only albums for which DBAdapter.queryBookID returns null; every other type
        // keeps all albums.
        if (this.type == 2) {
            for (int i = 0; i < CloudBookPresenter.getAlbums(owner).size(); i++) {
                Album album = (Album) CloudBookPresenter.getAlbums(owner).get(i);
                if (DBAdapter.getInstance().queryBookID(album.id, album.type) == null) {
                    result.add(album);
                }
            }
        } else {
            result.addAll(CloudBookPresenter.getAlbums(owner));
        }
        // The comparator reads this task's type, so type 2 is also sorted by pinyin.
        Collections.sort(result, new AlbumOrderComparator(this));
        CloudBookPresenter.getMainHandler(owner).post(new AlbumSortResultTask(this, result));
    }
}
