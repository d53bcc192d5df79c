/*
 * Stores download tasks in the batchdownload SQLite table through the shared DBAdapter, one row
 * per book and chapter pair. toContentValues and fromCursor map a DownloadTask to and from a row
 * with the same column names. update, delete and saveTasks find a row by bookId and chapterId
 * rather than by _id. Each write catches its own exceptions, logs them and returns 0, so callers
 * see a failure only as a zero count.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class BatchDownloadDao extends BaseDao<DownloadTask> {
    public static final String COLUMN_TYPE = "type";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_BOOK_NAME = "bookName";
    public static final String COLUMN_CHAPTER_ID = "chapterId";
    public static final String COLUMN_CHAPTER_NAME = "chapterName";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_PROGRESS = "progress";
    public static final String COLUMN_MEDIA_FILE_PATH = "mediaFilePath";
    public static final String COLUMN_MEDIA_URL = "mediaUrl";
    public static final String COLUMN_MEDIA_TOKEN = "mediaToken";
    public static final String COLUMN_TOKEN_FILE_PATH = "tokenFilePath";
    public static final String COLUMN_FILE_SIZE = "fileSize";

    /**
     * Built when the class loads; every caller of getInstance shares this one object.
     */
    private static BatchDownloadDao INSTANCE = new BatchDownloadDao();

    public static BatchDownloadDao getInstance(){
        return INSTANCE;
    }

    @Override
    public long delete(DownloadTask mDownLoadTask) {
        long count = 0;
        try {
            // Matches on bookId and chapterId, not _id: for bookId 12 and chapterId 3 the args are
            // "12" and "3". Returns the number of rows deleted, or 0 when the delete throws.
            String where = COLUMN_BOOK_ID+"=? AND "+COLUMN_CHAPTER_ID+"=?";
            String[] whereArgs = new String[] {String.valueOf(mDownLoadTask.bookId), String.valueOf(mDownLoadTask.chapterId)};
            count = getDataBase().delete(getTableName(), where, whereArgs);
        } catch (Exception e) {
            LOG.e(e);
        }
        return count;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        // Every column except _id is declared text, yet fromCursor reads type, the ids, status,
        // progress and fileSize back with getInt and getLong, relying on SQLite to convert the
        // stored values.
        ArrayList<DBAdapter.ColumnDef> list = new ArrayList<>();
        list.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        list.add(new DBAdapter.ColumnDef(COLUMN_TYPE, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_BOOK_ID, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_BOOK_NAME, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_ID, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_CHAPTER_NAME, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_STATUS, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_PROGRESS, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_FILE_PATH, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_URL, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_MEDIA_TOKEN, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_TOKEN_FILE_PATH, "text"));
        list.add(new DBAdapter.ColumnDef(COLUMN_FILE_SIZE, "text"));
        return list;
    }

    public long deleteAll(){
        long count = 0;
        try{
            // A null where clause and null args remove every row; the result is the row count, or
            // 0 if the delete throws.
            count = getDataBase().delete(getTableName(), null ,null);
        }catch(Exception e){
            LOG.e(e);
        }
        return count;
    }

    @Override
    public DownloadTask fromCursor(Cursor cursor) {
        // Stays null when a read throws before the task is built; if a later column fails, the
        // task comes back with only the fields set up to that point.
        DownloadTask mDownLoadTask = null;
        try {
            int type = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
            int bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
            String bookName = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_NAME));
            int chapterId = cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTER_ID));
            String chapterName = cursor.getString(cursor.getColumnIndex(COLUMN_CHAPTER_NAME));
            mDownLoadTask = new DownloadTask(bookId,bookName,chapterId,chapterName,type);
            // Status goes through setStatus, the counterpart of the getStatus call in
            // toContentValues.
            mDownLoadTask.setStatus(cursor.getInt(cursor.getColumnIndex(COLUMN_STATUS)));
            mDownLoadTask.progress = cursor.getInt(cursor.getColumnIndex(COLUMN_PROGRESS));
            mDownLoadTask.mediaFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_FILE_PATH));
            mDownLoadTask.mediaUrl = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_URL));
            mDownLoadTask.mediaToken = cursor.getString(cursor.getColumnIndex(COLUMN_MEDIA_TOKEN));
            mDownLoadTask.tokenFilePath = cursor.getString(cursor.getColumnIndex(COLUMN_TOKEN_FILE_PATH));
            mDownLoadTask.fileSize = cursor.getLong(cursor.getColumnIndex(COLUMN_FILE_SIZE));
        } catch (Exception e) {
            LOG.e(e);
        }

        return mDownLoadTask;
    }

    @Override
    public ContentValues toContentValues(DownloadTask mDownLoadTask) {
        // Writes every column except _id, including bookId and chapterId, so update rewrites the
        // whole row while its key values stay the same.
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_TYPE, mDownLoadTask.type);
        cv.put(COLUMN_BOOK_ID, mDownLoadTask.bookId);
        cv.put(COLUMN_BOOK_NAME,mDownLoadTask.bookName);
        cv.put(COLUMN_CHAPTER_ID, mDownLoadTask.chapterId);
        cv.put(COLUMN_CHAPTER_NAME,mDownLoadTask.chapterName);
        cv.put(COLUMN_STATUS, mDownLoadTask.getStatus());
        cv.put(COLUMN_PROGRESS,mDownLoadTask.progress);
        cv.put(COLUMN_MEDIA_FILE_PATH,mDownLoadTask.mediaFilePath);
        cv.put(COLUMN_MEDIA_URL,mDownLoadTask.mediaUrl);
        cv.put(COLUMN_MEDIA_TOKEN,mDownLoadTask.mediaToken);
        cv.put(COLUMN_TOKEN_FILE_PATH,mDownLoadTask.tokenFilePath);
        cv.put(COLUMN_FILE_SIZE,mDownLoadTask.fileSize);
        return cv;
    }

    public List<DownloadTask> queryAll() {
        List<DownloadTask> list = new ArrayList<>();
        Cursor cursor = null;
        AbsDBAdapter db = null;
        // Any exception ends the loop silently and returns the tasks read so far; the cursor still
        // goes to Util.close in finally.
        try {
            db = getDataBase();
            cursor = db.query(getTableName(), null,
                    null, null, null, null, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    do {
                        // fromCursor can return null, and that null is added as is, so the list
                        // may hold null entries.
                        DownloadTask mDownLoadTask = fromCursor(cursor);
                        list.add(mDownLoadTask);
                    } while (cursor.moveToNext());
                }
            }
        } catch (Exception e) {
            //doNothing
        } finally {
            Util.close(cursor);
        }
        return list;
    }

    @Override
    public long update(DownloadTask mDownLoadTask) {
        long count = 0;
        // A null task changes nothing and reports 0 rows.
        if (null == mDownLoadTask) {
            return count;
        }
        try {
            ContentValues cv = toContentValues(mDownLoadTask);
            String where = COLUMN_BOOK_ID+"=? AND "+COLUMN_CHAPTER_ID+"=?";
            String[] whereArgs = new String[] {String.valueOf(mDownLoadTask.bookId), String.valueOf(mDownLoadTask.chapterId)};
            // Returns the number of matched rows. 0 means no row has this bookId and chapterId, or
            // the update threw, and saveTasks reads 0 as a cue to insert.
            count = getDataBase().update(getTableName(), cv, where, whereArgs);
        } catch (Exception e) {
            LOG.e(e);
        }
        return count;
    }

    @Override
    public String getTableName() {
        return "batchdownload";
    }

    /**
     * 批量修改状态
     * @param status
     * @return
     */
    public long updateAllStatus(int status) {
        long result = 0;
        ContentValues cv = new ContentValues();
        cv.put(COLUMN_STATUS, status);
        try {
            // Changes every row whose status is not -1 and leaves -1 rows alone: with rows at 0, 1
            // and -1, updateAllStatus(2) gives 2, 2 and -1. Returns the number of rows changed, or
            // 0 on error.
            String where = COLUMN_STATUS+" !=?";
            String[] whereArgs = new String[] {String.valueOf(-1)};
            result = getDataBase().update(getTableName(), cv, where, whereArgs);
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    /** Writes each task over its row, inserting the tasks that have none yet. */
    public void saveTasks(ArrayList<DownloadTask> tasks) {
        if (tasks == null) {
            return;
        }
        for (DownloadTask task : tasks) {
            // A count of 0 or less leads to insert, whether it came from no matching row or from
            // an exception that update caught and logged.
            if (update(task) <= 0) {
                insert(task);
            }
        }
    }
}
