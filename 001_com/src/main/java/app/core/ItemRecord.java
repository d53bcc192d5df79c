package app.core;

/**
 * Plain holder with no checks. Unset fields stay 0 or null.
 */
public class ItemRecord {
    public int index;
    public int status;
    public String content;
    public String title;
    public String filePath;
    /** The Last-Modified header value of a download. */
    public String lastModified;
}
