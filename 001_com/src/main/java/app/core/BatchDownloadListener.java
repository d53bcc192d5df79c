package app.core;

public interface BatchDownloadListener {
    void onError(int id, int chapterIndex, int type, Exception e);

    void onFileSize(DownloadTask task);

    void onProgress(DownloadTask task);

    void onComplete(DownloadTask task);
}
