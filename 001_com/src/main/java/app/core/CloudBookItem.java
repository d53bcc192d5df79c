package app.core;

import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;

/**
 * A book in the reader's cloud shelf, as the server lists it: where to download it, when it
 * changed, and, for a chapter-pack book, its catalog.
 */
public class CloudBookItem {
    public String bookId;
    public String name;
    public String author;
    public int type;
    public String downloadUrl;
    public String suffix;
    public int version;
    public boolean drmAuth;
    public int noteCount;
    public int chapterId;
    public int sid;
    public boolean isPackBook;
    public BookCatalog bookCatalog;
    /** Milliseconds since 1970. */
    public long updateTime;
    /** 4 on disk, 1 downloading, 0 not downloaded (the add-book list sets it). */
    public int downloadStatus;

    /** Where the downloaded file lies: a pack book as its .zyepub, others as name.suffix in the book dir. */
    public String getFilePath() {
        if (isPackBook) {
            return PATH.getSerializedEpubBookDir(Integer.parseInt(bookId)) + name + ".zyepub";
        }
        return PATH.getBookDir() + name + "." + suffix;
    }
}
