package app.core;

/**
 * One bundled book listed in an assets "internal_book_*" file.
 */
public class InternalBook {
    public String bookName;
    public int resType;
    public String bookId;
    public String bookExtra;
    public String bookResPath;
}
