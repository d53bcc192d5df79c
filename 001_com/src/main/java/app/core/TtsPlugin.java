package app.core;

/**
 * Base of TextBean: the book attached to a book-list comment (or a reply), with the comment it belongs to.
 */
public class TtsPlugin extends BookItemBase {
    public String id;
    public String bookAuthor;
    public String nickName;
    public String commentId;
    /** For a book of a comment: its like count, as text. */
    public String extraInfo;
}
