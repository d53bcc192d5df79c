package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * Lists and controls the running downloads; results go to an IDownloadingListener.
 */
public abstract class DownloadingModel<T> {

    public interface IDownloadingListener<T> {
        void onLoadDownloadingList(List<T> bookList, int ingListCount);

        void onLoadIngListFailed();

        void onAllFilesDeleted();

        void updateItem(int bookId, int chapterId, int downloadStatus);
    }

    public abstract void loadDownloadingList();

    public abstract int getNoneFinishTaskCount();

    public abstract boolean isNoRunningTasks();

    public abstract void onPauseAllTasks();

    public abstract void onStartAllTasks();

    public abstract void clearAllRunningTasks();

    public abstract void onClearDownload(T task);

    public abstract void restartDownload(T task);

    public abstract void stopDownload(T task);

    public abstract void loadFee(T task);

    // Lifecycle hooks: only models that observe a download service (voice) act on them.
    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
