package app.core;

/**
 * The book the reader just closed, sent to the shelf handler (what 1111115) to place the open-book animation.
 */
public class SyncMessage {

    public int resourceType;

    public String bookPath;

    public String coverPath;

    public int type;

    public String name;

    public int bookId;

    public boolean isFolder;

    public boolean highlight;

    public boolean animEnabled;
}
