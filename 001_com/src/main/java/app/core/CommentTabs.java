package app.core;

import java.util.ArrayList;

/** The hot and new comment tabs of a book list: hot ones first, then new ones. */
public class CommentTabs {
    public int hotCount;
    public int newCount;
    public ArrayList<CommentItem> comments = new ArrayList<CommentItem>();
}
