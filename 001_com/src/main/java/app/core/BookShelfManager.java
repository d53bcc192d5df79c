package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.local.item.FileOps;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The cloud shelf's bought books (CloudBookDb, one table per user; status 1 = deleted): the book
 * counterpart of CloudAlbumManager.
 */
public class BookShelfManager {

    private static BookShelfManager instance;

    public static BookShelfManager getInstance() {
        if (instance == null) {
            synchronized (BookShelfManager.class) {
                if (instance == null) {
                    instance = new BookShelfManager();
                }
            }
        }
        return instance;
    }

    /**
     * Makes cloud.db the current user's: another user's file is kept in the backup folder under
     * that user's name, and the current user's backup, if any, is put back.
     */
    public void init() {
        File dbFile = new File(PATH.getDataBaseDir() + CloudBookDb.DB_NAME);
        if (dbFile.exists()) {
            if (!CloudBookDb.getInstance().tableExists(CloudBookDb.getCloudTableName())) {
                String owner = CloudBookDb.getInstance().getUserNameOfDB();
                CloudBookDb.getInstance().close();
                new FileOps().copyRecursively(dbFile, new File(PATH.getBackupDir() + CloudBookDb.getDbNameForUser(owner)));
                APP.getAppContext().deleteDatabase(CloudBookDb.DB_NAME);
                restoreFromBackup(dbFile);
            }
        } else {
            restoreFromBackup(dbFile);
        }
        CloudBookDb.getInstance().pruneStaleBooks();
    }

    private void restoreFromBackup(File dbFile) {
        File backFile = new File(PATH.getBackupDir() + CloudBookDb.getDbNameForUser(Account.getInstance().getUserName()));
        if (backFile.exists() && new FileOps().copyRecursively(backFile, dbFile)
                && !CloudBookDb.getInstance().tableExists(CloudBookDb.getCloudTableName())) {
            CloudBookDb.getInstance().close();
            APP.getAppContext().deleteDatabase(CloudBookDb.DB_NAME);
            backFile.delete();
        }
    }

    public void saveBooks(List<CloudShelfBook> books) {
        CloudBookDb.getInstance().saveBooks(books);
    }

    /** Marks the books of the comma-joined ids deleted. */
    public boolean markDeleted(String ids) {
        return CloudBookDb.getInstance().markFlagged(ids);
    }

    public int getCloudBookTotalCount() {
        Cursor cur = null;
        try {
            cur = CloudBookDb.getInstance().execRawQuery("select count(*) from " + CloudBookDb.getCloudTableName()
                    + " where " + CloudBookDb.COLUMN_STATUS + " <> 1");
            return cur != null && cur.moveToFirst() ? cur.getInt(0) : 0;
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        } finally {
            Util.close(cur);
        }
    }

    /** The books not deleted, newest first; null when there are none. */
    public List<CloudShelfBook> getDownloadedBooks() {
        Cursor cursor = null;
        try {
            cursor = CloudBookDb.getInstance().getVisibleCursor();
            return CloudBookDb.readBooks(cursor);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(cursor);
        }
    }

    public List<CloudShelfBook> getBooksByFlag(boolean isHide) {
        Cursor cursor = null;
        try {
            cursor = CloudBookDb.getInstance().getCursorByFlag(isHide);
            return CloudBookDb.readBooks(cursor);
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(cursor);
        }
    }

    /** The books not on the local shelf; null when there are none. */
    public List<CloudShelfBook> getUnshelvedBooks() {
        List<CloudShelfBook> result = getDownloadedBooks();
        Cursor cursor = null;
        try {
            cursor = DBAdapter.getInstance().execRawQuery("select bookid from " + DBAdapter.tablenameBooklist());
            List<Integer> shelved = new ArrayList<Integer>();
            while (cursor != null && cursor.moveToNext()) {
                shelved.add(cursor.getInt(0));
            }
            for (int i = result == null ? -1 : result.size() - 1; i >= 0; i--) {
                if (shelved.contains(result.get(i).bookId)) {
                    result.remove(i);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return result == null || result.isEmpty() ? null : result;
    }

    /** The books whose name, author or pinyin holds keyword; null when there are none. */
    public List<CloudShelfBook> searchBooks(String keyword) {
        if (keyword == null || keyword.length() == 0) {
            return null;
        }
        Cursor cursor = null;
        try {
            String like = "%" + keyword + "%";
            cursor = CloudBookDb.getInstance().rawQuery("select * from " + CloudBookDb.getCloudTableName() + " where "
                    + CloudBookDb.COLUMN_STATUS + " <> 1 and (" + CloudBookDb.COLUMN_NAME + " like ? or "
                    + CloudBookDb.COLUMN_AUTHOR + " like ? or " + CloudBookDb.COLUMN_PINYIN + " like ? or "
                    + CloudBookDb.COLUMN_PINYIN_ALL + " like ?) order by " + CloudBookDb.COLUMN_UPDATE_TIME + " desc",
                    new String[]{like, like, like, like});
            List<CloudShelfBook> books = CloudBookDb.readBooks(cursor);
            return books == null || books.isEmpty() ? null : books;
        } catch (Exception e) {
            LOG.e(e);
            return null;
        } finally {
            Util.close(cursor);
        }
    }

    /** After a cloud book was downloaded to filePath: its cloud record points at that file. */
    public void refreshBook(String filePath) {
        BookItem book = DBAdapter.getInstance().queryBook(filePath);
        if (book == null || book.mBookID == 0) {
            return;
        }
        ContentValues cv = new ContentValues();
        cv.put(CloudBookDb.COLUMN_PATH, filePath);
        CloudBookDb.getInstance().update(CloudBookDb.getCloudTableName(), cv, CloudBookDb.COLUMN_BOOK_ID + "=?",
                new String[]{String.valueOf(book.mBookID)});
    }
}
