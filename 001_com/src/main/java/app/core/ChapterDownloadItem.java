/*
 * Describes one chapter of a book as a download item, identified by its chapter id. Its download
 * state lives in downloadStatus: FINISH means downloaded, and null means it still needs
 * downloading. resolvePaintPath checks whether the chapter's paint file already exists on disk. If
 * it does not, it fills paintPath from IcuCache, which hasPaintPath then reports.
 */
package app.core;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;

public class ChapterDownloadItem extends DownloadData<ChapterDownloadItem> implements Serializable {

    public static final int TYPE_FIRST = 1;
    public static final int TYPE_SECOND = 2;

    public String bookId;
    public String bookName;
    public boolean isLocal;
    public boolean asset;
    public String chapterName;
    public int chapterId;
    public boolean needsUpdate;
    /** A free chapter (in the book's freecp list). */
    public boolean free;
    public int fileSize;
    public String paintPath;
    public double progress;
    public DownloadStatus downloadStatus;


    /**
     * Only the id, name and size fields are set; bookName, the flags and downloadStatus keep their
     * defaults, so a new item reads as not downloaded.
     */
    public ChapterDownloadItem(String bookId ,int chapterId, String chapterName, int fileSize) {
        this.chapterId = chapterId;
        this.bookId = bookId;
        this.chapterName = chapterName;
        this.fileSize = fileSize;
    }


    public boolean hasPaintPath() {
        return !SqlStrings.isEmpty(paintPath);
    }

    @Override
    public String getBookId() {
        return bookId;
    }

    @Override
    public String getBookName() {
        return bookName;
    }

    @Override
    public int getChapterId() {
        return chapterId;
    }

    @Override
    public String getChapterName() {
        return chapterName;
    }

    @Override
    public String getFileSize() {
        return String.valueOf(fileSize);
    }

    @Override
    public boolean isAsset() {
        // An item counts as an asset when either flag is set; setAsset only touches asset, so a
        // local item stays an asset whatever it is given.
        return isLocal || asset;
    }

    public boolean isDownloaded() {
        // Only FINISH counts; a null status or any other status means not downloaded.
        return downloadStatus != null && downloadStatus.equals(DownloadStatus.FINISH);
    }

    /**
     * Resets paintPath and progress first, so a stale path from an earlier call never survives. If
     * the paint file exists, it returns true and leaves paintPath empty. Otherwise it returns
     * false with paintPath taken from IcuCache, which may itself be empty.
     */
    public boolean resolvePaintPath() {
        paintPath = "";
        progress = 0;
        boolean existPaintPath = FILE.isExist(PATH.getPaintPath(bookId, String.valueOf(chapterId)));
        //已下载就不需要去解析paintPath了
        if (!existPaintPath) {
            paintPath = IcuCache.getInstance().getValue(bookId, chapterId);
        }
        return existPaintPath;
    }

    @Override
    public boolean checkEquals(ChapterDownloadItem self) {
        // Compares chapter ids only; two items from different books with the same chapterId count
        // as equal here.
        return self != null && (chapterId == self.chapterId);
    }

    @Override
    public int getType() {
        // Always 0, which is neither TYPE_FIRST nor TYPE_SECOND.
        return 0;
    }

    @Override
    public void setAsset(boolean isAsset) {
        asset = isAsset;
    }

    @Override
    public void setDownloaded() {
        downloadStatus = DownloadStatus.FINISH;
    }

    @Override
    public void setNeedsDownload() {
        // Clearing the status to null makes isDownloaded return false again.
        downloadStatus = null;
    }

    @Override
    public boolean checkEquals(String bookId, int chapterPosition) {
        // An empty bookId never matches. Otherwise both the book id and the chapter id must match,
        // with chapterPosition compared against chapterId.
        return !SqlStrings.isEmpty(bookId) && this.bookId.equals(bookId) && chapterPosition == chapterId;
    }

    @Override
    public boolean checkEquals(int bookId, int chapterPosition) {
        // The int id is compared as its decimal string, so 123 matches "123" but not "0123".
        return this.bookId.equals(String.valueOf(bookId)) && chapterPosition == chapterId;
    }
}
