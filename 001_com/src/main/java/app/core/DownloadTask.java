package app.core;

import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.voice.down.DownloadStatus;

/**
 * One chapter of a voice/cartoon batch download: the chapter file (keyed by filePath) fetched by
 * the file downloader to filePath + ".tmp", then renamed; events go to a BatchDownloadListener.
 */
public class DownloadTask extends com.torbedor.iReader.core.download.DownloadTask {
    public int bookId;
    public String bookName;
    public int chapterId;
    public String chapterName;
    public int type;
    public int fileType;
    public String filePath;
    public DownloadStatus downloadStatus = DownloadStatus.DEFAULT;
    public String downloadUrl;
    public String feeExtra;
    public boolean isSubscribe;
    public boolean fromBatch;
    public long fileSize;
    public int progress;
    public String mediaFilePath;
    public String mediaUrl;
    public String mediaToken;
    public String tokenFilePath;
    private AdDownloadTask processor;

    public DownloadTask(int bookId, String bookName, int chapterId, String chapterName, int type) {
        this.bookId = bookId;
        this.bookName = bookName;
        this.chapterId = chapterId;
        this.chapterName = chapterName;
        this.type = type;
        this.fileType = type;
        PathProvider paths = VoiceDownloadManager.getInstance().getPaths(type);
        this.filePath = paths.getBookFilePath(String.valueOf(bookId), chapterId);
        this.tokenFilePath = paths.getTokenPath(String.valueOf(bookId), chapterId);
        init(new FileDownloadInfo(filePath, null, STATUS_STOP, true, true));
    }

    public int getStatus() {
        return mDownloadInfo.downloadStatus;
    }

    public void setStatus(int status) {
        mDownloadInfo.downloadStatus = status;
    }

    /** The album/cartoon loader that orders (fees) this task's chapters. */
    public AdDownloadTask getProcessor() {
        if (processor == null) {
            processor = DownloadTaskFactory.create(type, bookId);
        }
        return processor;
    }

    /** Downloads downloadUrl to filePath, reporting size, progress, completion or error. */
    public void start(final BatchDownloadListener listener) {
        if (listeners != null) {
            listeners.clear();
        }
        addDownloadListener(new DownloadListener() {
            @Override
            public void onUpdate(FileDownloadInfo downloadInfo) {
                if (fileSize == 0 && downloadInfo.fileTotalSize > 0) {
                    listener.onFileSize(DownloadTask.this);
                }
                progress = (int) (downloadInfo.getDownloadProgress() * 100);
                listener.onProgress(DownloadTask.this);
            }

            @Override
            public void onFinish() {
                progress = 100;
                mediaFilePath = filePath;
                downloadStatus = DownloadStatus.FINISH;
                listener.onComplete(DownloadTask.this);
            }

            @Override
            public void onError(String errorMessage) {
                downloadStatus = DownloadStatus.ERROR;
                listener.onError(bookId, chapterId, fileType, new Exception(errorMessage));
            }

            @Override
            public void onPause() {
                downloadStatus = DownloadStatus.STOP;
            }

            @Override
            public void onCancel() {
                downloadStatus = DownloadStatus.STOP;
            }
        });
        mDownloadInfo.url = downloadUrl;
        mediaUrl = downloadUrl;
        downloadStatus = DownloadStatus.RUN;
        start();
    }
}
