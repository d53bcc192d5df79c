package app.core;

/** A book in a book list: its id (an ISBN for books outside the store), name and author. */
public class BookItemBase {
    public String bookId;
    public String bookName;
    public String author;
}
