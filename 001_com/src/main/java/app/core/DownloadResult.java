package app.core;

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

    /** The first chapter, or 0 when there is none. */
    public int getFirstChapterId() {
        return chapterIds == null || chapterIds.isEmpty() ? 0 : chapterIds.get(0);
    }
}
