package app.core;

/** A book added to a book list by a comment, with that comment and its likes. */
public class CommentItem {
    public CommentBean comment;
    public String author;
    public String bookId;
    public String bookName;
    public String nickName;
    public String cmntId;
    public int likeNum;
    public String id;
    public String cover;
}
