package app.core;

import com.torbedor.iReader.app.PATH;

/**
 * One book of a bookshelf push (download or update notice), as parsed by BookshelfIntentRouter.parseShelfCommand.
 */
public class PushBookItem {
    public String name;
    public int bookId;
    public String url;
    public String fileName;
    public String updateInfo;
    public int type;
    public String genreName;
    public int genreId;
    public int orderId;

    /** Where the book's file is kept in the book folder. */
    public String getFileBookPath() {
        return PATH.getBookDir() + fileName;
    }
}
