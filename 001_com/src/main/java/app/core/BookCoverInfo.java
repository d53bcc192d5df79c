package app.core;

/**
 * What a shelf cover shows about its book's download: the state and how far it has come (0..1).
 */
public class BookCoverInfo {
    /** The key of the book it belongs to (the hash of its path or id), 0 when none. */
    public int id;
    public int status;
    public float progress;

    public BookCoverInfo() {
    }

    public BookCoverInfo(int id) {
        this.id = id;
    }
}
