package app.core;

/**
 * A row of the cloud shelf (a book or an audio album): its name, id and pinyin for sorting, and
 * whether it is picked in the edit list and already on the local shelf.
 */
public abstract class CloudShelfItem {
    public boolean mSelect;
    public boolean mIsInBookShelf;
    /** When the item was last changed, in milliseconds. */
    public long time;

    public abstract String getBookName();

    public abstract String getBookId();

    public abstract String getPinYin();

    public long getTime() {
        return time;
    }
}
