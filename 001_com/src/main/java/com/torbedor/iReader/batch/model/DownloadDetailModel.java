package com.torbedor.iReader.batch.model;

import java.util.List;

/**
 * Loads and deletes the downloaded chapters of one book; results go to an IDownloadDetailListener.
 */
public abstract class DownloadDetailModel<T> {

    public interface IDownloadDetailListener<T> {
        void onLoadChapterList(List<T> chapters, int chaptersSize, String title);

        void onLoadChapterListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();

        void refreshView();
    }

    public abstract void loadChapterListById(String bookId, int type);

    public abstract void deleteChapter(T chapter);

    public abstract void deleteChapterList(List<T> chapters);

    public abstract void recycle();
}
