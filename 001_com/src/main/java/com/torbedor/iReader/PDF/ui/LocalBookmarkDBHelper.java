/*
 * Keeps per-page bookmarks in one SQLite table, each row keyed by a file identity and a page index
 * and stamped with an added time. One lazily built instance serves the whole app, and its
 * synchronized methods open the writable database, then insert, look up or delete rows.
 * queryBookmarks hands back an open cursor instead of Bookmark objects. It also resets a status
 * table's display settings and deletes a book's annotation drawing folders on a background thread.
 */
package com.torbedor.iReader.PDF.ui;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.regex.Pattern;

import app.core.Bookmark;

public class LocalBookmarkDBHelper extends SQLiteOpenHelper {

    // 显示方式
    public static final int PORTRAIT_OFF = 0;
    public static final int PORTRAIT_ON = 1;
    /**
     * Table and column names used only by resetStatus, which fills them from the portrait and flip
     * mode constants.
     */
    public static final String STATUS_TABLE = "status";
    public static final String KEY_IS_PORTRAIT = "isportrait";
    // 排版方式
    public static final int FLIP_MODE_NONE = 0;
    public static final int FLIP_MODE_SINGLE = 1;
    public static final int FLIP_MODE_DOUBLE = 2;
    public static final int FLIP_MODE_CONTINUOUS = 3;
    public static final int FLIP_MODE_SMOOTH = 4;
    /**
     * 设置方式状态
     */
    public static final String KEY_REFLOW_FLIP = "reflowflip";
    public static final String KEY_FORMAT_FLIP = "formatflip";
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static LocalBookmarkDBHelper instance;

    private LocalBookmarkDBHelper(Context context) {
        super(context, BookmarkTable.DATABASE_NAME, null, BookmarkTable.DATABASE_VERSION);

    }

    /**
     * Double-checked locking: the outer check skips the lock once the helper exists, and the inner
     * check stops two racing threads from each building one.
     */
    public static LocalBookmarkDBHelper getInstance() {
        if (instance == null) {
            synchronized (LocalBookmarkDBHelper.class) {
                if (instance == null) {
                    instance = new LocalBookmarkDBHelper(APP.getAppContext());
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the database file is first created, and builds only the bookmark table.
        db.execSQL(BookmarkTable.SQL_CREATE_TABLE);
    }

    /**
     * Empty, so raising DATABASE_VERSION leaves the existing table and rows unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Overriding with an empty body replaces SQLiteOpenHelper's default, which throws on a version
     * downgrade.
     */
    @Override
    public synchronized void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * Removes the bookmarks of every file, not just one.
     */
    public synchronized void clearBookmarks() {
        SQLiteDatabase db = super.getWritableDatabase();
        db.delete(BookmarkTable.TABLE_NAME, null, null);
    }

    /**
     * No uniqueness is enforced, so saving the same identity and page twice stores two rows.
     */
    public synchronized void saveBookmark(Bookmark bookmark) {
        SQLiteDatabase db = super.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(BookmarkTable.COLUMN_ADDED_TIME, bookmark.getAddedTime());
        values.put(BookmarkTable.COLUMN_FILE_IDENTITY, bookmark.getBookidentity());
        values.put(BookmarkTable.COLUMN_PAGE_INDEX, bookmark.getPageIndex());
        db.insert(BookmarkTable.TABLE_NAME, null, values);
        return;
    }

    /**
     * Reads only the row the cursor is on, so the caller must position it first. Columns are found
     * by name, so their order in the result does not matter.
     */
    public synchronized Bookmark cursorToBookmark(Cursor cursor) {
        Bookmark bookmark = new Bookmark();
        int nAddedTime = cursor.getColumnIndex(BookmarkTable.COLUMN_ADDED_TIME);
        int nFileIdentity = cursor.getColumnIndex(BookmarkTable.COLUMN_FILE_IDENTITY);
        int nPageIndex = cursor.getColumnIndex(BookmarkTable.COLUMN_PAGE_INDEX);
        // 读取结果
        long addedTime = cursor.getLong(nAddedTime);
        String identity = cursor.getString(nFileIdentity);
        int pageIndex = cursor.getInt(nPageIndex);
        // 存入书签结果
        bookmark.setAddedTime(addedTime);
        bookmark.setBookidentity(identity);
        bookmark.setPageIndex(pageIndex);
        return bookmark;
    }

    /**
     * Returns the first matching row, or null when nothing matches or the query fails. For
     * identity "a" and page 12 the arguments are {"a", "12"}.
     */
    public synchronized Bookmark findBookmark(String identity, int pageIndex) {
        SQLiteDatabase db = super.getWritableDatabase();
        String[] columns = null;
        String selection = BookmarkTable.COLUMN_FILE_IDENTITY + "=? and " + BookmarkTable.COLUMN_PAGE_INDEX + "=?";
        String[] selectionArgs = new String[]{identity, pageIndex + ""};
        String groupBy = null;
        String having = null;

        String orderBy = null;
        Cursor cursor = db.query(BookmarkTable.TABLE_NAME, columns, selection, selectionArgs,
                groupBy, having, orderBy);
        try {
            // On an empty result the finally block still closes the cursor.
            if (cursor.getCount() == 0) {
                return null;
            }
            cursor.moveToFirst();
            return cursorToBookmark(cursor);
        } catch (Exception e) {
            LOG.E("spy", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached only after an exception was caught and logged.
        return null;
    }

    /**
     * Matches on identity and page rather than _id, so every duplicate of that page is removed.
     */
    public synchronized void deleteBookmark(Bookmark bookmark) {
        SQLiteDatabase db = super.getWritableDatabase();
        String whereClause = BookmarkTable.COLUMN_FILE_IDENTITY + "=? and " + BookmarkTable.COLUMN_PAGE_INDEX + "=?";
        String[] whereAgrs = new String[]{bookmark.getBookidentity(), bookmark.getPageIndex() + ""};
        db.delete(BookmarkTable.TABLE_NAME, whereClause, whereAgrs);
        return;
    }

    /**
     * Removes all bookmarks of one book.
     */
    public synchronized void deleteByIdentity(String identity) {
        SQLiteDatabase db = super.getWritableDatabase();
        String whereClause = BookmarkTable.COLUMN_FILE_IDENTITY + "=?";
        String[] whereAgrs = new String[]{identity};
        db.delete(BookmarkTable.TABLE_NAME, whereClause, whereAgrs);
        return;
    }

    /**
     * Not synchronized, and returns an open cursor with the newest bookmarks first, which the
     * caller must close.
     */
    public Cursor queryBookmarks(String identity) {
        SQLiteDatabase db = super.getWritableDatabase();
        String[] columns = null;
        String selection = BookmarkTable.COLUMN_FILE_IDENTITY + "=?";
        String[] selectionArgs = new String[]{identity};
        String groupBy = null;
        String having = null;
        String orderBy = BookmarkTable.COLUMN_ADDED_TIME + " desc";
        return db.query(BookmarkTable.TABLE_NAME, columns, selection, selectionArgs,
                groupBy, having, orderBy);

    }

    /**
     * Writes portrait off, continuous format flip and single reflow flip into every row of the
     * status table. Returns true only if at least one row changed, and false when the update
     * throws.
     */
    public boolean resetStatus() {
        ContentValues values = new ContentValues();
        values.put(KEY_IS_PORTRAIT, PORTRAIT_OFF);
        values.put(KEY_FORMAT_FLIP, FLIP_MODE_CONTINUOUS);
        values.put(KEY_REFLOW_FLIP, FLIP_MODE_SINGLE);
        int ret = 0;
        try {
            ret = super.getWritableDatabase().update(STATUS_TABLE, values, null, null);
        } catch (Exception e) {
            LOG.e(e);
        }
        return ret > 0 ? true : false;
    }

    /**
     * Returns at once and deletes on a new thread, so errors are only printed and never reach the
     * caller.
     */
    public void deleteAnnotationDrawings(String filePath) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String name = null;
                try {
                    name = new File(filePath).getName();
                    // 去书名号和.pdf
                    name = name.toLowerCase();
                    name = name.replace("《", "");
                    name = name.replace("》", "");
                    // Lowercasing comes first, so ".PDF" is stripped too: "《Foo》.PDF" becomes
                    // "foo".
                    name = name.replace(".pdf", "");
                    File file = new File(PATH.getAnnotationDrawingDataBaseDir());
                    // If the folder is missing, listFiles returns null and the loop throws, which
                    // the catch absorbs, so nothing is deleted.
                    File[] fileArr = file.listFiles();
                    // Pattern.quote makes any dots or brackets left in the name match literally.
                    // With the name "foo", "foo_3" is removed but "foo_bar" and "foobar_3" are
                    // kept.
                    for (File f : fileArr) {
                        // Only the book's own directories, named "<stripped book name>_<id>", are
                        // removed.
                        if (f.isDirectory() && f.getName().toLowerCase().matches(Pattern.quote(name) + "_\\d+")) {
                            FILE.deleteDirectory(f);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Names and schema for the bookmark table: an autoincrement _id, a text identity, an integer
     * page index, an integer added time and a text extra field.
     */
    public class BookmarkTable {

        // 定义表名
        public static final String TABLE_NAME = "t_local_bookmarks";
        public static final String DATABASE_NAME = "db_local_bookmarks";
        // 定义数据库版本
        public static final int DATABASE_VERSION = 1;
        // 定义数据表的字段
        public static final String COLUMN_FILE_IDENTITY = "fileidentity";
        public static final String COLUMN_PAGE_INDEX = "pageindex";
        public static final String COLUMN_ADDED_TIME = "addedtime";
        public static final String COLUMN_EXT_FIELD = "extfield";
        public static final String COLUMN_TAG = "tag";
        // 创建数据表
        public static final String SQL_CREATE_TABLE = "CREATE TABLE if not exists " + TABLE_NAME
                + " (" + BaseColumns._ID + " integer primary key autoincrement, "
                + COLUMN_FILE_IDENTITY + " text, "
                + COLUMN_PAGE_INDEX + " integer, "
                + COLUMN_ADDED_TIME + " integer, "
                + COLUMN_EXT_FIELD + " text);";
    }
}
