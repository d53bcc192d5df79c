/*
 * Main-thread step of album sorting: hands the sorted list to the task's callback together with
 * the presenter's hasMoreAlbums flag as it stands when this runs.
 */
package cloud.zallenix;

import java.util.List;

public class AlbumSortResultTask implements Runnable {
    public final AlbumSortTask sortTask;
    public final List albums;

    public AlbumSortResultTask(AlbumSortTask sortTask, List albums) {
        this.sortTask = sortTask;
        this.albums = albums;
    }

    @Override
    public void run() {
        sortTask.callback.onAlbums(albums, CloudBookPresenter.isLoaded(sortTask.owner));
    }
}
