/*
 * Presents the batch download queue held by BatchDownloaderManager as ChapterBean rows for an
 * IDownloadingListener. loadDownloadingList takes a snapshot of every task and posts it to the
 * application handler. It also registers stateListener so that later per-chapter events reach the
 * listener as numeric status codes, until onDestroy unregisters it. The remaining methods forward
 * single-chapter or whole-queue commands (fee, restart, stop, clear, start all, pause all) to the
 * manager. onPause and onResume stop or start each task's processor.
 */
package com.torbedor.iReader.batch.model;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import app.core.DownloadTask;

public class VoiceDownloadingModel extends DownloadingModel<ChapterBean> {

    public static final String TAG = "VoiceDownloadingModel";
    private IDownloadingListener listener;
    /**
     * Taken from BatchDownloaderManager.instance() in the constructor and used for observer
     * registration, pause and resume, fee, restart and stop.
     */
    private BatchDownloaderManager downloadManager;

    /**
     * Forwards each download event as updateItem(bookId, chapterId, code) with a fixed code per
     * event. onLoadTasker and onStart both send -2, and onProgressChanged drops the progress value
     * and always sends 1. The null checks drop events when no listener is set.
     */
    private PluginRely.OnDownloadStateChangedListener stateListener = new PluginRely.OnDownloadStateChangedListener() {
        @Override
        public void onLoadTasker(int bookId, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, -2);
            }
        }

        @Override
        public void onCancelFee(int bookId, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, 8);
            }
        }

        @Override
        public void onStart(int bookId, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, -2);
            }
        }

        @Override
        public void onProgressChanged(int bookId, int chapterId, int progress) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, 1);
            }
        }

        @Override
        public void onCompleted(int bookId, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, 4);
            }
        }

        @Override
        public void onError(int bookId, int chapterId, Exception e) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, -1);
            }
        }

        @Override
        public void onWait(int bookId, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, 3);
            }
        }

        @Override
        public void onStop(int bookId, int chapterId) {
            if (listener != null) {
                listener.updateItem(bookId, chapterId, 2);
            }
        }
    };

    public VoiceDownloadingModel(IDownloadingListener listener) {
        this.listener = listener;
        this.downloadManager = BatchDownloaderManager.instance();
    }

    @Override
    public void loadDownloadingList() {
        // Each task becomes one ChapterBean carrying ids, names, type, current download status and
        // progress; later changes reach the view only through stateListener.
        final Map<String, DownloadTask> tasks = BatchDownloaderManager.instance().getDownloadTask();
        final List<ChapterBean> chapters = new ArrayList<ChapterBean>();
        for (Iterator iterator = tasks.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<String, DownloadTask> entry = (Map.Entry<String, DownloadTask>) iterator.next();
            DownloadTask task = entry.getValue();
            ChapterBean cb = new ChapterBean();
            cb.mBookId = task.bookId;
            cb.mChapterId = task.chapterId;
            cb.mBookName = task.bookName;
            cb.mChapterName = task.chapterName;
            cb.mType = task.type;
            cb.downloadStatus = task.mDownloadInfo.downloadStatus;
            cb.mProgress = task.progress;

            chapters.add(cb);
        }
        // Registered after the snapshot is built and kept until onDestroy removes it, so onDestroy
        // must be called to stop callbacks.
        downloadManager.addDownloadObserver(stateListener);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The second argument is the fixed value 27 for the whole list, independent of
                // each task's own mType.
                listener.onLoadDownloadingList(chapters, 27);
            }
        });
    }

    @Override
    public void loadFee(ChapterBean chapter) {
        if (chapter == null) {
            return;
        }
        // The fee request goes only to an existing task matching book, chapter and type; an
        // unknown chapter is ignored.
        DownloadTask task = BatchDownloaderManager.instance().getDownloadTask(chapter.mBookId, chapter.mChapterId, chapter.mType);
        if (task != null) {
            downloadManager.feeWithCheckNetwork(task);
        }
    }

    @Override
    public void onPause() {
        final Map<String, DownloadTask> tasks = downloadManager.getDownloadTask();
        if (tasks != null) {
            // Calls onStop on the processor of each task that has one; tasks without a processor
            // are left alone, and onResume mirrors this with onStart.
            for (Iterator iterator = tasks.values().iterator(); iterator.hasNext(); ) {
                DownloadTask task = (DownloadTask) iterator.next();
                if (task != null && task.getProcessor() != null) {
                    task.getProcessor().onStop();
                }

            }
        }
    }

    @Override
    public void onResume() {
        final Map<String, DownloadTask> tasks = downloadManager.getDownloadTask();
        if (tasks != null) {
            for (Iterator iterator = tasks.values().iterator(); iterator.hasNext(); ) {
                DownloadTask task = (DownloadTask) iterator.next();
                if (task != null && task.getProcessor() != null) {
                    task.getProcessor().onStart();
                }

            }
        }
    }

    @Override
    public void onClearDownload(ChapterBean chapter) {
        if (chapter == null) {
            return;
        }
        // A new DownloadTask is built from the chapter's ids, names and type rather than looked
        // up, and handed to clearRunningTask.
        DownloadTask task = new DownloadTask(chapter.mBookId, chapter.mBookName, chapter.mChapterId, chapter.mChapterName, chapter.mType);
        BatchDownloaderManager.instance().clearRunningTask(task);
    }

    @Override
    public void restartDownload(ChapterBean chapter) {
        if (chapter == null) {
            return;
        }
        downloadManager.restartDownloadWithCheckNetwork(chapter.mBookId, chapter.mBookName, chapter.mChapterId, chapter.mChapterName, chapter.mType);
    }

    @Override
    public void stopDownload(ChapterBean chapter) {
        if (chapter == null) {
            return;
        }
        downloadManager.stopDownload(chapter.mBookId, chapter.mChapterId, chapter.mType);
    }

    @Override
    public void clearAllRunningTasks() {
        // Clearing runs on the shared pool, and onAllFilesDeleted is posted to the handler
        // afterwards when a listener is set.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                BatchDownloaderManager.instance().clearAllRunningTasks();
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onAllFilesDeleted();
                        }
                    }
                });
            }
        });

    }

    @Override
    public void onStartAllTasks() {
        BatchDownloaderManager.instance().restartDownloadListWithCheckNetwork(false);
    }

    @Override
    public void onPauseAllTasks() {
        BatchDownloaderManager.instance().stopAllDownloads();
    }

    @Override
    public void onDestroy() {
        // Pairs with the addDownloadObserver call in loadDownloadingList; after this, download
        // events no longer reach the listener through this model.
        downloadManager.removeDownloadObserver(stateListener);
    }

    @Override
    public boolean isNoRunningTasks() {
        return BatchDownloaderManager.instance().isNoRunningTasks();
    }

    @Override
    public int getNoneFinishTaskCount() {
        return BatchDownloaderManager.instance().getNoneFinishTaskCount();
    }


}
