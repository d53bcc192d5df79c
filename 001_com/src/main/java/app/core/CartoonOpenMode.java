package app.core;

/**
 * A comic's saved open mode for one orientation (1 portrait, 2 landscape).
 */
public class CartoonOpenMode {
    public String bookId;
    public int defaultMode;
    public int readMode;
    public int screenMode;
    public int orientation;
}
