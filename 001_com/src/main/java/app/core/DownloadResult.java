package app.core;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * How a paid download (audio chapters or a batch) was settled: the book, the chapters, where
 * and how to fetch them, or the exception that stopped it.
 */
public class DownloadResult {
    public int bookId;
    public ArrayList<Integer> chapterIds;
    public int fileType;
    public int batchIndex;
    public boolean isBatch;
    public boolean fromCache;
    /** The order address, the server's message and the file address. */
    public String extra;
    public String info;
    public String url;
    public String downloadUrl;
    public String feeExtra;
    public String vipCode;
    public int quality;
    public Exception exception;
    public String tokenType;
    /** The fee status; 3: the chapter must be ordered. */
    public int feeStatus;
    /** The key was a download key (not a play key). */
    public boolean isDownload;

    /** The first chapter, or 0 when there is none. */
    public int getFirstChapterId() {
        return chapterIds == null || chapterIds.isEmpty() ? 0 : chapterIds.get(0);
    }

    /** The result as a Bundle for the plugins' callbacks, each field under its own name. */
    public static Bundle toBundle(DownloadResult result) {
        Bundle bundle = new Bundle();
        if (result == null) {
            return bundle;
        }
        bundle.putInt("bookId", result.bookId);
        bundle.putIntegerArrayList("chapterIds", result.chapterIds);
        bundle.putInt("chapterId", result.getFirstChapterId());
        bundle.putInt("fileType", result.fileType);
        bundle.putInt("batchIndex", result.batchIndex);
        bundle.putBoolean("isBatch", result.isBatch);
        bundle.putBoolean("fromCache", result.fromCache);
        bundle.putString("extra", result.extra);
        bundle.putString("info", result.info);
        bundle.putString("url", result.url);
        bundle.putString("downloadUrl", result.downloadUrl);
        bundle.putString("feeExtra", result.feeExtra);
        bundle.putString("vipCode", result.vipCode);
        bundle.putInt("quality", result.quality);
        bundle.putString("tokenType", result.tokenType);
        bundle.putInt("feeStatus", result.feeStatus);
        bundle.putBoolean("isDownload", result.isDownload);
        if (result.exception != null) {
            bundle.putSerializable("exception", result.exception);
        }
        return bundle;
    }
}
