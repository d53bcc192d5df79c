package app.core;

/**
 * The state of one file download: where it goes (written to tmpFilePath, renamed to filePathName
 * when complete), how far it has come and whether it can resume from what is on disk.
 */
public class DownloadInfo2 {
    public String filePathName;
    public String tmpFilePath;
    public String url;
    public int downloadStatus;
    /** Whether a broken download goes on from the bytes already on disk. */
    public boolean resumable;
    public int downloadedSize;
    public long currentSize;
    public long fileTotalSize;
    /** downloadedSize over fileTotalSize, 0..1. */
    public float progress;

    /**
     * useTmpFile: the bytes go to filePathName + ".tmp" first, so an unfinished file never
     * stands under the real name.
     */
    public DownloadInfo2(String filePathName, String url, int downloadStatus, boolean resumable, boolean useTmpFile) {
        this.filePathName = filePathName;
        this.url = url;
        this.downloadStatus = downloadStatus;
        this.resumable = resumable;
        this.tmpFilePath = useTmpFile ? filePathName + ".tmp" : filePathName;
    }

    public static float calculateProgress(long total, long downloaded) {
        if (total <= 0) {
            return 0f;
        }
        return Math.min(1f, (float) downloaded / total);
    }
}
