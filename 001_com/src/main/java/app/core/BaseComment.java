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

    /** The text followed by the names of the books the comment adds, each as 《name》. */
    public String getContentWithReplenishBooks() {
        StringBuilder text = new StringBuilder(content == null ? "" : content);
        for (TextBean book : additionBooks) {
            if (book != null && book.bookName != null && book.bookName.length() > 0) {
                text.append(" 《").append(book.bookName).append("》");
            }
        }
        return text.toString();
    }
}
