/*
 * Lists unfinished cartoon download tasks for a downloading screen and passes control actions on
 * to CartoonDownloadManager. Each unfinished PaintDownloadTask is matched to its cartoon's album
 * info to fill in the book and chapter names. Info files are parsed once per info path and cached
 * in a local map. Each task then becomes a ChapterDownloadItem with size, progress and a mapped
 * status, and the list is posted to the listener on the main handler with type 28.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.PaintDownloadTask;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.core.BookDownloadTask;
import app.core.ChapterDownloadItem;

/**
 * 这里所有的task都是没有下载完成的task,包括已暂停的,未开始的
 *
 */
public class CartoonDownloadingModel extends DownloadingModel<ChapterDownloadItem> {
    public static final String TAG = "CartoonDownloadingModel";

    private IDownloadingListener listener;

    public CartoonDownloadingModel(IDownloadingListener listener) {
        this.listener = listener;
    }

    @Override
    public void loadDownloadingList() {
        try {
            // 这里所有的task都是没有下载完成的task,包括已暂停的,未开始的
            ArrayList<PaintDownloadTask> taskList = CartoonDownloadManager.getInstance().getNoneFinishTaskers();
            // Keyed by info path, so tasks of the same cartoon share one parse. A null parse is
            // stored as null, so that file is read again for the cartoon's next task.
            Map<String, BookDownloadTask> _map = new HashMap<>();
            final List<ChapterDownloadItem> ingList = new ArrayList<ChapterDownloadItem>();
            for (PaintDownloadTask task : taskList) {

                BookDownloadTask book = _map.get(VoiceDownloadManager.getInstance().getPaths(28).getAlbumInfoPath(task.cartoonId));
                if (book == null) {
                    String path = VoiceDownloadManager.getInstance().getPaths(28).getAlbumInfoPath(task.cartoonId);
                    book = CartoonUtil.parseCartoonInfo(CartoonUtil.readFileToString(path));
                    _map.put(path, book);
                }
                if (book == null) {
                    continue;
                }
                // The book and chapter names are written onto the manager's own task objects, not
                // onto copies.
                task.tag = book.bookName;
                // A task whose book cannot be read is skipped above.
                if (book.getPaints() != null) {
                    for (ChapterDownloadItem chapter : book.getPaints()) {
                        // Both cartoon id and chapter id must match. With no match, extra keeps
                        // whatever value the task already held.
                        if (task.cartoonId.equals(chapter.bookId) && task.paintId == chapter.chapterId) {
                            task.extra = chapter.chapterName;
                            break;
                        }
                    }
                }

                // The item's size is the download's fileTotalSize, so it reflects the full file
                // and not the bytes received so far.
                ChapterDownloadItem item = new ChapterDownloadItem(task.cartoonId, task.paintId, task.extra, task.getDownload().fileTotalSize);
                item.progress = task.getDownload().progress;
                item.downloadStatus = toDownloadStatus(task.getDownload().downloadStatus);
                item.bookName = task.tag;
                ingList.add(item);
            }
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadDownloadingList(ingList, 28);
                }
            });
        } catch (Exception e) {
            LOG.e(e);
            // On failure nothing is posted. The failure callback runs directly on the thread that
            // called this method.
            listener.onLoadIngListFailed();
        }
    }

    @Override
    public int getNoneFinishTaskCount() {
        // Recounted from the manager on each call.
        return CartoonDownloadManager.getInstance().getNoneFinishTaskers().size();
    }

    @Override
    public boolean isNoRunningTasks() {
        return CartoonDownloadManager.getInstance().getRunningTaskersCount() == 0;
    }

    @Override
    public void onPauseAllTasks() {
        CartoonDownloadManager.getInstance().pauseAll();
    }

    @Override
    public void onStartAllTasks() {
        CartoonDownloadManager.getInstance().startAllChecked();
    }

    @Override
    public void clearAllRunningTasks() {
        CartoonDownloadManager.getInstance().clearAll();
    }

    public void saveEmptyTaskListToFile() {
        CartoonDownloadManager.getInstance().clearAll();
    }

    @Override
    public void onClearDownload(ChapterDownloadItem task) {
        // Only this chapter is stopped. resumeTask is then called for the whole cartoon, so its
        // other tasks can go on.
        CartoonDownloadManager.getInstance().stopTask(task.bookId, task.chapterId);
        CartoonDownloadManager.getInstance().resumeTask(task.bookId);
    }

    @Override
    public void restartDownload(ChapterDownloadItem task) {
        CartoonDownloadManager.getInstance().startTask(task.bookId, task.chapterId);
    }

    @Override
    public void stopDownload(ChapterDownloadItem task) {
        CartoonDownloadManager.getInstance().startTask(task.bookId, task.chapterId);
    }

    @Override
    public void loadFee(ChapterDownloadItem task) {

    }

    /** The task's status code as the list shows it (the codes of BatchDownloaderManager.getDownloadStatus). */
    private static DownloadStatus toDownloadStatus(int status) {
        // Example: codes 0 and 2 both show as STOP, and an unlisted code such as 5 shows as
        // DEFAULT.
        switch (status) {
            case 1:
                return DownloadStatus.RUN;
            case 0:
            case 2:
                return DownloadStatus.STOP;
            case -1:
                return DownloadStatus.ERROR;
            case 3:
                return DownloadStatus.WAIT;
            case 4:
                return DownloadStatus.FINISH;
            case 8:
                return DownloadStatus.LOADING;
            default:
                return DownloadStatus.DEFAULT;
        }
    }
}
