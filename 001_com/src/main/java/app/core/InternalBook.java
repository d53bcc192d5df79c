package app.core;

/**
 * One bundled book listed in an assets "internal_book_*" file.
 */
public class InternalBook {
    public String bookName;
    public int resourceType;
    public String bookId;
    public String bookExtra;
    public String assetPath;
    public String fileName;
    public String zBookFlag;
    public String coverAssetPath;
    public int shelfHide;
    public int resourceId;
    public String resourceName;
}
