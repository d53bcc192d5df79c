/*
 * Download task for one book that holds its chapter items in a list and reports progress from
 * them. Every access to that list locks on the list itself, so counts and sizes are computed while
 * no other thread is adding or finishing chapters through these methods. Tasks match by book id,
 * and sorting orders them by queueTime, newest first.
 */
package app.core;

import androidx.annotation.NonNull;

import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.voice.down.DownloadStatus;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class BookDownloadTask extends DownloadData<BookDownloadTask> implements Serializable, Comparable<BookDownloadTask> {
    public int chapterCount;
    public long queueTime;
    public String bookId;
    /**
     * Raw ArrayList of chapters; its own monitor is the lock taken by every method below.
     */
    private final List<ChapterDownloadItem> chapters = new ArrayList();
    public int state;
    public long totalSize;
    public String bookName;
    public String bookType;
    public String coverUrl;
    public int priority;
    /** From the cartoon info JSON (CartoonUtil.parseCartoonInfo). */
    public int version;
    public String author;
    public String cs;
    public long timestamp;
    /** "Y" when the book is finished. */
    public String overStatus;
    public String subtitle;

    @Override
    public boolean checkEquals(BookDownloadTask p) {
        // False when either id is empty or the other task is null; otherwise plain string equality
        // of the two ids.
        return !StringUtil.isEmpty(this.bookId) && p != null &&
                !StringUtil.isEmpty(p.bookId) && this.bookId.equals(p.bookId);
    }

    @Override
    public int compareTo(@NonNull BookDownloadTask other) {
        // Descending by queueTime: with this at 5 and other at 10 the result is 1, so this task
        // sorts after the newer one.
        return other.queueTime > this.queueTime ? 1 : other.queueTime == this.queueTime ? 0 : -1;
    }

    @Override
    public String getBookId() {
        return this.bookId;
    }

    @Override
    public String getBookName() {
        return this.bookName;
    }

    public String getCartoonId() {
        return this.bookId;
    }

    public int getDownloadedSize() {
        int downloadedSize = 0;
        synchronized (this.chapters) {
            for (ChapterDownloadItem item : this.chapters) {
                // Only FINISH chapters count; a null status counts as not downloaded.
                if (item.downloadStatus != null && DownloadStatus.FINISH.equals(item.downloadStatus)) {
                    downloadedSize++;
                }
            }
        }
        return downloadedSize;
    }

    public long getDownloadedStorageSpace() {
        long sz = 0;
        synchronized (this.chapters) {
            for (ChapterDownloadItem item : this.chapters) {
                if (item.downloadStatus != null && DownloadStatus.FINISH.equals(item.downloadStatus)) {
                    // Sums fileSize over finished chapters only, in a long.
                    sz += item.fileSize;
                }
            }
            return sz;
        }
    }

    public List<ChapterDownloadItem> getPaints() {
        List<ChapterDownloadItem> chapterDownloadItem;
        synchronized (this.chapters) {
            // Hands out the internal list itself, not a copy, so callers see later additions and
            // merges.
            chapterDownloadItem = this.chapters;
        }
        return chapterDownloadItem;
    }

    public int getSize() {
        int size;
        synchronized (this.chapters) {
            size = this.chapters.size();
        }
        return size;
    }

    @Override
    public int getType() {
        return 0;
    }

    public void addPaint(ChapterDownloadItem paint) {
        synchronized (this.chapters) {
            this.chapters.add(paint);
        }
    }

    public void mergePaints(int location, List<ChapterDownloadItem> paints) {
        synchronized (this.chapters) {
            // Inserts at location, shifting existing items right; a location outside 0..size
            // throws IndexOutOfBoundsException.
            this.chapters.addAll(location, paints);
        }
    }

    public void setCartoonId(String cartoonId) {
        this.bookId = cartoonId;
    }

    public void markChapterFinished(int chapterId) {
        synchronized (this.chapters) {
            // Stops at the first chapter with a matching id; an unknown id changes nothing.
            for (ChapterDownloadItem next : this.chapters) {
                if (next.getChapterId() == chapterId) {
                    next.downloadStatus = DownloadStatus.FINISH;
                    break;
                }
            }
        }
    }

    @Override
    public boolean checkEquals(String cartoonId, int paintId) {
        // Matches on book id only; paintId is not consulted.
        return !StringUtil.isEmpty(cartoonId) &&
                cartoonId.equals(this.bookId);
    }

    @Override
    public int getChapterId() {
        return 0;
    }

    @Override
    public String getChapterName() {
        return null;
    }
}
