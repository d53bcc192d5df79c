package app.core;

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
}
