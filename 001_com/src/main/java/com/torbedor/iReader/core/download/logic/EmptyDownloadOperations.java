/*
 * Gives download types that have no implementation of their own a minimal DownloadOperations. Only
 * the existence check and album deletion touch the disk, and both use DownloadStoragePaths paths
 * under the current account's files directory. Every other operation returns an empty result or
 * does nothing.
 */
package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.core.PathProvider;

class EmptyDownloadOperations implements DownloadOperations {
    public static final String TAG = "cihai";
    private static final int MAX_SPLIT_COUNT = 10;
    private static final int MAX_SPLIT_SIZE = 1000;
    /**
     * Chapter checks and album deletion both build their paths from this provider, so they address
     * the same files/{albumId} directory.
     */
    private PathProvider storagePaths = new DownloadStoragePaths();
    private static Object lock = new Object();

    public EmptyDownloadOperations() {
    }

    @Override
    public boolean isChapterDownloaded(int albumId, int chapterId) throws Exception {
        // For album 5 and chapter 3 this checks {base}files/5/3.abk. A 3.abk.tmp file on its own
        // does not count as downloaded.
        String targetFile = storagePaths.getBookFilePath(String.valueOf(albumId), chapterId);
        if (FILE.isExist(targetFile)) {
            return true;
        }
        return false;
    }

    @Override
    public void deleteAlbumFiles(String albumId) {
        String basePath = storagePaths.getBasePath();
        String albumDir = basePath + "files" + "/" + albumId;
        FILE.deleteDirectorySafe(new File(albumDir));
    }

    @Override
    public List<Integer> filterDownloaded(int bookId, List<Integer> chapterIds) {
        // A new empty list is returned whatever chapterIds holds, so callers treat every chapter
        // as not downloaded.
        List<Integer> downloadped = new ArrayList<>();
        return downloadped;
    }

    @Override
    public AlbumAssetBean getAlbumAsset(int voiceAlbumId, int storageMode) {
        return null;
    }

    @Override
    public void saveAlbumAsset(AlbumAssetBean bean) {
    }


    @Override
    public void markChapterFailed(String albumId, int chapterId) {
    }

    @Override
    public void registerCallback(String voiceAlbumId, BatchDownloaderManager.DownloadCallback callback) {

    }

    @Override
    public void release() {

    }
}
