package app.core;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;

public final class BookFileManager {

    private DBAdapter dbAdapter;


    public BookFileManager() {
        dbAdapter = DBAdapter.getInstance();
    }

    /**
     * The result is false if the file rename fails, or if a database row existed but updating it
     * changed nothing. In that case the file has already moved.
     */
    public boolean rename(String oldPath, String newPath) {

        boolean ret = false;
        BookItem book = null;
        boolean success = false;
        String oldCachePath = PATH.getBookCachePathName(oldPath) + ".cache";
        String newCachePath =  PATH.getBookCachePathName(newPath) + ".cache";
        String oldCoverPath = PATH.getCoverPathName(oldPath);
        String newCoverPath = PATH.getCoverPathName(newPath);
        book = dbAdapter.queryBook(oldPath);
        success = FILE.rename(oldPath, newPath);
        // The cache and cover files follow only when the book file itself was renamed; their own
        // results are ignored.
        if (success) {
            FILE.rename(oldCachePath, newCachePath);
            FILE.rename(oldCoverPath, newCoverPath);
        }
        // A book with no database row returns true on the file rename alone.
        if (book != null && success) {
            book.setFileName(newPath);
            if (oldCoverPath.equals(book.mCoverPath)) {
                book.mCoverPath = newCoverPath;
            }
            int rowCount = dbAdapter.updateBook(book);
            success = rowCount > 0;
        }
        ret = success;
        return ret;
    }

    /**
     * Only the database delete decides the result; the book, cover and cache files are deleted
     * regardless.
     */
    public boolean delete(String filePath){
        boolean ret = false;
        boolean delBookSuccess = false;
        String cachePath = PATH.getBookCachePathName(filePath) + ".cache";
        String coverPath = PATH.getCoverPathName(filePath);
        delBookSuccess = dbAdapter.deleteBook(filePath);
        FILE.delete(filePath);
        FILE.delete(coverPath);
        FILE.delete(cachePath);
        ret = delBookSuccess;
        return ret;
    }

}
