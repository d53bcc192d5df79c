package app.core;

import java.util.ArrayList;

/** What every book-list comment and reply has: who wrote what when, and the books it adds. */
public class BaseComment {
    public String userName;
    public String userNick;
    public String time;
    public String content;
    public String commentId;
    public ArrayList<TextBean> additionBooks = new ArrayList<TextBean>();
}
