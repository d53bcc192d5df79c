package app.core;

import java.io.Serializable;

/** A book in a book list: its id (an ISBN for books outside the store), name and author. */
public class BookItemBase implements Serializable {
    public String bookId;
    public String bookName;
    public String author;
}
