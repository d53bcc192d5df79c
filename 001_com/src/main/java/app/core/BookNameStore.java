package app.core;

/** The book name string the reader keeps for the book it opens; a new reader starts it empty. */
public class BookNameStore {
    private static final BookNameStore INSTANCE = new BookNameStore();

    private String bookNameStr = "";

    public static BookNameStore getInstance() {
        return INSTANCE;
    }

    public void setBookNameStr(String bookNameStr) {
        this.bookNameStr = bookNameStr;
    }
}
