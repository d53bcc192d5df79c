package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.DownloadOperations;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * The comics DownloadOperations: comics keep no audio assets, so it is a no-op. Queries report nothing downloaded and return null for the album asset
 * and the filtered list, so callers must handle null. Writes are ignored, and registerCallback never
 * invokes its callback.
 */
public class CartoonDownloadOperations implements DownloadOperations {
  @Override
  public AlbumAssetBean getAlbumAsset(int bookId, int albumId) {
    return null;
  }

  @Override
  public void saveAlbumAsset(AlbumAssetBean bean) {

  }

  @Override
  public boolean isChapterDownloaded(int bookId, int chapterId) throws Exception {
    return false;
  }

  @Override
  public void deleteAlbumFiles(String keyForAlbum) {

  }

  @Override
  public void markChapterFailed(String keyForChapter, int editMode) {

  }

  @Override
  public List<Integer> filterDownloaded(int singleBookId, List<Integer> chapterIds) {
    return null;
  }

  @Override
  public void release() {

  }

  @Override
  public void registerCallback(String bookId, BatchDownloaderManager.DownloadCallback callback) {

  }
}
