package app.core;

import com.torbedor.iReader.tools.Util;

import java.io.Serializable;

/**
 * The state of one file download: where it goes (written to tmpFilePath, renamed to filePathName
 * when complete), how far it has come and whether it can resume from what is on disk.
 */
public class FileDownloadInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    public String filePathName;
    public String tmpFilePath;
    public String url;
    public int downloadStatus;
    /** Whether a broken download goes on from the bytes already on disk. */
    public boolean resumable;
    public int downloadedSize;
    public long currentSize;
    public int fileTotalSize;
    /** 1 starts at once (cloud sync), 2 only queued. */
    public int taskType;
    /** downloadedSize over fileTotalSize, 0..1. */
    public float progress;

    /**
     * useTmpFile: the bytes go to filePathName + ".tmp" first, so an unfinished file never
     * stands under the real name.
     */
    public FileDownloadInfo(String filePathName, String url, int downloadStatus, boolean resumable, boolean useTmpFile) {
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

    /** Back to not downloaded: nothing on disk counts any more. */
    public void reset() {
        downloadStatus = 0;
        downloadedSize = 0;
        currentSize = 0;
        fileTotalSize = 0;
        progress = 0f;
    }

    /** Local file gone: the state starts over. */
    public void clearState() {
        reset();
    }

    public float getDownloadProgress() {
        return calculateProgress(fileTotalSize, Math.max(downloadedSize, currentSize));
    }

    /** "done/total" in readable sizes. */
    public static String getSizeText(long current, long total) {
        return Util.fastFileSizeToM(current) + "/" + Util.fastFileSizeToM(total);
    }

    /** The partial file an unfinished download leaves beside fileName. */
    public static String getInfoFilePath(String fileName) {
        return fileName + ".tmp";
    }
}
