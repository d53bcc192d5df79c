package com.torbedor.iReader.batch.model;

import android.os.Bundle;

import java.util.List;

/**
 * Loads and deletes the downloaded books; results go to an IDownloadListener.
 */
public abstract class DownloadedModel<T> {

    public interface IDownloadListener<T> {
        void onLoadBookList(List<T> bookList, String storageSpace);

        void onLoadBookListFailed(Exception e);

        void deleteSuccessful();

        void deleteFailed();
    }

    public abstract void loadBookList();

    public abstract void deleteBook(T book);

    public abstract void deleteBookList(List<T> books);

    public abstract void onSaveInstanceState(Bundle outState);

    public abstract List<T> restoreData(Bundle savedInstanceState);
}
