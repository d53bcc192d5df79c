/*
 * Stores the current user's cloud shelf books in a SQLite table named cloudbook_ followed by the
 * account user name, inside a singleton adapter. The table name comes from Account at every call,
 * so each query targets whichever user is signed in at that moment. saveBooks and replaceBook
 * write rows and readCloudBook maps them back, using the same reuse of columns for other fields.
 * Rows with status 1 are hidden from the visible and paged queries and are later trimmed by
 * pruneStaleBooks. close clears the singleton so that the next getInstance opens the database
 * again.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

public class CloudBookDb extends AbsDBAdapter {

    /**
     * Combined with the account user name: user u1 gets table cloudbook_u1.
     */
    public static final String TABLE_PREFIX      = "cloudbook_";
    public static final int    DB_VERSION        = 10;
    public static final String DB_NAME           = "cloud.db";


    public static final String COLUMN_ID         = "_id";
    public static final String COLUMN_BOOK_ID    = "bookid";
    public static final String COLUMN_NAME       = "name";
    public static final String COLUMN_PATH       = "path";
    public static final String COLUMN_AUTHOR     = "author";
    public static final String COLUMN_UPDATE_TIME    = "updatetime";
    public static final String COLUMN_LATEST_CID = "lastestcid";
    public static final String COLUMN_TYPE       = "type";
    public static final String COLUMN_STATUS     = "status";
    public static final String COLUMN_PINYIN     = "pinyin";
    public static final String COLUMN_PINYIN_ALL = "pinyinall";

    public static final String COLUMN_EXT_TXT1   = "ext_txt1";
    public static final String COLUMN_EXT_TXT2   = "ext_txt2";
    public static final String COLUMN_EXT_TXT3   = "ext_txt3";
    public static final String COLUMN_EXT_TXT4   = "ext_txt4";
    public static final String COLUMN_EXT_TXT5   = "ext_txt5";


    private static volatile CloudBookDb instance;

    private CloudBookDb() {
        init();
    }

    /**
     * Plain concatenation: user u1 gives the file name u1cloud.db.
     */
    public static String getDbNameForUser(String userName) {
        return userName + DB_NAME;
    }

    public static String getCloudTableName() {
        Account instance = Account.getInstance();
        String userName = instance.getUserName();
        return TABLE_PREFIX + userName;
    }

    public static CloudBookDb getInstance() {
        if (instance == null) {
            synchronized (CloudBookDb.class) {
                if (instance == null) {
                    instance = new CloudBookDb();
                }
            }
        }
        return instance;
    }

    /**
     * Produces, for example, "create table if not exists cloudbook_u1 (_id integer primary key
     * autoincrement,bookid integer UNIQUE,...);". The UNIQUE bookid is what lets "insert or
     * replace" overwrite an existing row for the same book.
     */
    public static String getSQLCreateBookList() {
        List<ColumnDef> columns = new ArrayList<ColumnDef>();
        columns.add(new ColumnDef(COLUMN_ID, "integer primary key autoincrement"));

        columns.add(new ColumnDef(COLUMN_BOOK_ID, "integer UNIQUE"));
        columns.add(new ColumnDef(COLUMN_NAME, "text"));
        columns.add(new ColumnDef(COLUMN_PATH, "text"));
        columns.add(new ColumnDef(COLUMN_AUTHOR, "text"));
        columns.add(new ColumnDef(COLUMN_UPDATE_TIME, "text"));
        columns.add(new ColumnDef(COLUMN_LATEST_CID,"integer"));
        columns.add(new ColumnDef(COLUMN_TYPE, "text"));
        columns.add(new ColumnDef(COLUMN_STATUS, "text"));
        columns.add(new ColumnDef(COLUMN_PINYIN, "text"));
        columns.add(new ColumnDef(COLUMN_PINYIN_ALL, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT1, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT2, "text"));
        columns.add(new ColumnDef(COLUMN_EXT_TXT3,"text" ));
        columns.add(new ColumnDef(COLUMN_EXT_TXT4,"text" ));
        columns.add(new ColumnDef(COLUMN_EXT_TXT5,"text" ));

        StringBuilder sql = new StringBuilder();
        sql.append("create table if not exists ").append(getCloudTableName()).append(" (");
        for (int i = 0, la = columns.size(); i < la; i++) {
            ColumnDef col = columns.get(i);
            if (col != null) {
                sql.append(col.name).append(" ").append(col.type);
                // Commas go between columns only, so the last definition has none before the
                // closing parenthesis.
                if (i != la - 1) {
                    sql.append(",");
                }
            }
        }
        sql.append(");");

        return sql.toString();
    }

    public static List<CloudShelfBook> readBooks(Cursor cursor) {
        // Returns null for a null or empty cursor. Reading starts with moveToNext, so the cursor
        // must still be before its first row.
        if (cursor != null && cursor.getCount() > 0) {
            List<CloudShelfBook> bookItem4s = new ArrayList<CloudShelfBook>();
            while (cursor.moveToNext()) {
                // 从cursor中逐个添加到list中
                CloudShelfBook book = readCloudBook(cursor);
                bookItem4s.add(book);
            }
            return bookItem4s;
        }
        return null;
    }

    /**
     * Fields pair with columns exactly as saveBooks writes them: updatetime to updateTime,
     * lastestcid to type, type to format, ext_txt1 to epubFlag, ext_txt2 to sourceType. Changing
     * one side requires changing the other.
     */
    public static CloudShelfBook readCloudBook(Cursor cursor) {
        CloudShelfBook item4 = new CloudShelfBook();
        item4.bookId = cursor.getInt(cursor.getColumnIndex(COLUMN_BOOK_ID));
        item4.author = cursor.getString(cursor.getColumnIndex(COLUMN_AUTHOR));
        item4.type = cursor.getInt(cursor.getColumnIndex(COLUMN_LATEST_CID));
        item4.format = cursor.getInt(cursor.getColumnIndex(COLUMN_TYPE));
        item4.updateTime = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATE_TIME));
        item4.setBookName(cursor.getString(cursor.getColumnIndex(COLUMN_NAME)));
        item4.setPinYinAll(cursor.getString(cursor.getColumnIndex(COLUMN_PINYIN_ALL)));
        item4.epubFlag = cursor.getInt(cursor.getColumnIndex(COLUMN_EXT_TXT1));
        item4.sourceType = cursor.getInt(cursor.getColumnIndex(COLUMN_EXT_TXT2));
        String bookPath = cursor.getString(cursor.getColumnIndex(COLUMN_PATH));
        // For format 1 books that are not serialized and whose stored file is missing, the row is
        // treated as a serialized epub. Example: a missing path ending in abc.epub becomes
        // abc.zyepub under the serialized directory for that bookId.
        if (item4.format == 1 && !item4.isSerialized() && !FILE.isExist(bookPath)) {
            item4.epubFlag = 1;
            //书籍路径
            bookPath = PATH.getSerializedEpubBookDir(item4.bookId) + FILE.getNameNoPostfix(bookPath) + ".zyepub";
        }
        // This check runs after epubFlag may have been set just above. A plain .epub with the same
        // base name in the book directory takes priority and clears the flag.
        if (item4.isSerialized()) {
            String epubPath = PATH.getBookDir() + FILE.getNameNoPostfix(bookPath) + ".epub";
            if (FILE.isExist(epubPath)) {
                item4.epubFlag = 0;
                bookPath = epubPath;
            }
        }
        item4.setFilePath(bookPath);
        return item4;
    }

    public void pruneStaleBooks() {
        // 清理status为1的书 保留最后一次更新时间
        Cursor cursor = null;
        try {
            String tbl = getCloudTableName();
            // The text updatetime column is cast so the maximum is numeric, not alphabetical.
            String sql = "select max(cast(" + COLUMN_UPDATE_TIME + " as integer)) from " + tbl + " where " + COLUMN_STATUS + " = 1";
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                long maxTime = cursor.getLong(0);
                // Keeps only the newest status-1 entries. Example: status-1 rows at times 100, 200
                // and 300 leave only the row at 300. Rows with another status are never touched.
                sql = "delete from " + tbl + " where " + COLUMN_STATUS + " = 1 and " + COLUMN_UPDATE_TIME + " <> " + maxTime;
                execSQL(sql);
            }
        } catch (SQLException e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
    }

    public boolean tableExists(String tableName) {
        Cursor cursor = null;
        try {
            // Bound arguments keep the table name out of the SQL text. Returns false both when the
            // table is missing and when the query fails.
            String sql = "select * from sqlite_master where type=? and name=?";
            String[] args = new String[] { "table", tableName };
            cursor = rawQuery(sql, args);
            if (cursor != null && cursor.moveToFirst()) {
                return true;
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return false;
    }

    // 替换网络书
    public void replaceBook(int oldBookId, CloudShelfBook item4) {
        if (item4 == null) {
            return;
        }
        // The delete and the insert are separate statements with no transaction around them.
        // Example: replacing old id 5 with a book whose bookId is 8 removes row 5, then inserts or
        // overwrites row 8.
        StringBuilder sql = new StringBuilder("delete from ");
        sql.append(getCloudTableName());
        sql.append(" where ");
        sql.append(COLUMN_BOOK_ID);
        sql.append("=" + oldBookId);
        execSQL(sql.toString());
        sql.setLength(0);

        // Same column pairing as saveBooks; ext_txt3 to ext_txt5 are not written.
        sql.append("insert or replace into ");
        sql.append(getCloudTableName());
        sql.append(" (");
        sql.append(COLUMN_BOOK_ID).append(",");
        sql.append(COLUMN_NAME).append(",");
        sql.append(COLUMN_PATH).append(",");
        sql.append(COLUMN_AUTHOR).append(",");
        sql.append(COLUMN_UPDATE_TIME).append(",");
        sql.append(COLUMN_LATEST_CID).append(",");
        sql.append(COLUMN_TYPE).append(",");
        sql.append(COLUMN_STATUS).append(",");
        sql.append(COLUMN_PINYIN).append(",");
        sql.append(COLUMN_PINYIN_ALL).append(",");
        sql.append(COLUMN_EXT_TXT1).append(",");
        sql.append(COLUMN_EXT_TXT2);
        sql.append(") values (");

        sql.append(item4.bookId).append(",");
        sql.append(SqlStrings.escape(item4.getBookName())).append(",");
        sql.append(SqlStrings.escape(item4.getFilePath())).append(",");
        sql.append(SqlStrings.escape(item4.author)).append(",");
        sql.append(item4.updateTime).append(",");
        sql.append(item4.type).append(",");
        sql.append(item4.format).append(",");
        sql.append(item4.status).append(",");
        sql.append(SqlStrings.escape(item4.getPinYin())).append(",");
        sql.append(SqlStrings.escape(item4.getPinYinALL())).append(",");
        sql.append(item4.epubFlag).append(",");
        sql.append(item4.sourceType);
        sql.append(")");
        execSQL(sql.toString());
    }

    @Override
    public synchronized void close() {
        // Clearing the static reference makes the next getInstance construct and reopen a new
        // adapter.
        instance = null;
        if (mDB != null)
            mDB.close();
        mDB = null;
    }

    public boolean markFlagged(String ids) {

        if (ids == null) {
            return false;
        }
        List<String> args = new ArrayList<String>();
        StringBuilder placeholders = new StringBuilder();
        // Example: "3, 5,,7" yields placeholders "?,?,?" with arguments 3, 5 and 7. A null input,
        // or one made only of blanks and commas, returns false without touching the database.
        for (String part : ids.split(",")) {
            String id = part.trim();
            if (id.length() == 0) {
                continue;
            }
            if (placeholders.length() > 0) {
                placeholders.append(",");
            }
            placeholders.append("?");
            args.add(id);
        }
        if (args.isEmpty()) {
            return false;
        }

        ContentValues cv = new ContentValues();
        cv.put("status", 1);
        int row = update(getCloudTableName(), cv, COLUMN_BOOK_ID + " in (" + placeholders.toString() + ")",
                args.toArray(new String[args.size()]));
        // True only when at least one listed bookid matched a row.
        return row > 0;
    }

    public void saveBooks(List<CloudShelfBook> bookItem4s) {
        if (bookItem4s == null || bookItem4s.isEmpty())
            return;

        int count = bookItem4s.size();

        String sql = "insert or replace into " + getCloudTableName() + " ("
                + "bookid" + ","//1
                + "name" + ","//2
                + "path" + ","//3
                + "author" + ","//4
                + "updatetime" + ","//5
                + "lastestcid" + ","//6
                + "type" + ","//7
                + "status" + ","//8
                + "pinyin" + ","//9
                + "pinyinall" + ","//10
                + "ext_txt1" + ","//11
                + "ext_txt2"//12
                + ") values (?,?,?,?,?,?,?,?,?,?,?,?)";

        // All inserts and the related deletes commit together. A single compiled statement is
        // rebound for each book instead of being recompiled.
        beginTransaction();
        SQLiteStatement statement = compileStatement(sql);
        StringBuilder sb = null;
        for (int idx = 0; idx < count; idx++) {
            CloudShelfBook item4 = bookItem4s.get(idx);
            if (item4 == null) {
                continue;
            }

            statement.bindLong(1, item4.bookId);
            // Android's bindString rejects null, so missing text is stored as an empty string.
            statement.bindString(2, UserUrlHelper.nullToEmpty(item4.getBookName()));
            statement.bindString(3, UserUrlHelper.nullToEmpty(item4.getFilePath()));
            statement.bindString(4, UserUrlHelper.nullToEmpty(item4.author));
            statement.bindLong(5, item4.updateTime);
            statement.bindLong(6, item4.type);
            statement.bindLong(7, item4.format);
            // status is stored in the status column; a value of 1 hides the row from the visible queries.
            statement.bindLong(8, item4.status);
            statement.bindString(9, UserUrlHelper.nullToEmpty(item4.getPinYin()));
            statement.bindString(10, UserUrlHelper.nullToEmpty(item4.getPinYinALL()));
            statement.bindLong(11, item4.epubFlag);
            statement.bindLong(12, item4.sourceType);
            statement.execute();

            // relatedEbkId values above 0 are gathered as book ids. For example, items with
            // relatedEbkId 7 and 9 lead to the rows with bookid 7 and 9 being deleted after all
            // inserts.
            if (item4.relatedEbkId > 0) {
                if (sb == null) {
                    sb = new StringBuilder();
                    sb.append(item4.relatedEbkId);
                } else {
                    sb.append(",");
                    sb.append(item4.relatedEbkId);
                }
            }

        }
        statement.close();
        // The delete runs after every insert in the same transaction, so it also removes rows
        // written earlier in this batch.
        if (sb != null) {
            String whereClause = COLUMN_BOOK_ID + " in (" + sb.toString() + ")";
            delete(getCloudTableName(), whereClause, null);
        }
        setTransactionSuccessful();
        endTransaction();
    }

    @Override
    public Cursor execRawQuery(String sql) {
        // Returns null when the query throws. The caller must close a non-null cursor.
        Cursor cursor = null;
        try {
            cursor = rawQuery(sql, null);
        } catch (Exception e) {
            LOG.e(e);
        }
        return cursor;
    }

    public List<CloudShelfBook> getBooksOrderedByPinyin() {
        Cursor cursor = null;
        List<CloudShelfBook> bookList = null;
        try {
            // Hidden status-1 rows are left out. Returns null rather than an empty list when
            // nothing remains.
            String sql = "select * from " + getCloudTableName() + " where " + COLUMN_STATUS + " <> 1 order by " + COLUMN_PINYIN;
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                bookList = new ArrayList<CloudShelfBook>();
                while (cursor.moveToNext()) {
                    CloudShelfBook item4 = readCloudBook(cursor);
                    bookList.add(item4);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return bookList;
    }

    public Cursor getVisibleCursor() {
        // Casting gives numeric newest-first order: as text, "900" would sort above "1000" in
        // descending order. The caller owns the returned cursor.
        String sql = "select * from " + getCloudTableName() + " where " + COLUMN_STATUS + " <> 1 order by cast("
                + COLUMN_UPDATE_TIME + " as integer) desc";
        return rawQuery(sql, null);
    }

    public long getLastestUpdateTime() {
        long time = 0;
        Cursor cursor = null;
        try {
            // Covers every row, hidden ones included. Stays 0 when the query fails or finds no
            // row.
            String sql = "select max(cast(" + COLUMN_UPDATE_TIME + " as integer)) from " + getCloudTableName();
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.moveToFirst()) {
                time = cursor.getLong(0);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return time;
    }

    public String getUserNameOfDB() {
        String userName = null;
        Cursor cur = null;
        try {
            StringBuilder sql = new StringBuilder();
            sql.append("select name from sqlite_master where name like ?");
            // Takes the first sqlite_master name starting with the prefix and strips it, so
            // cloudbook_u1 gives u1. Null when no such table exists.
            cur = rawQuery(sql.toString(), new String[] { TABLE_PREFIX + "%" });
            if (cur != null && cur.moveToFirst()) {
                String tabletName = cur.getString(cur.getColumnIndex("name"));
                userName = tabletName.substring(TABLE_PREFIX.length());
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cur);
        }
        return userName;
    }

    public List<CloudShelfBook> getBooksPage(int offset, int countPerPage) {
        Cursor cursor = null;
        List<CloudShelfBook> bookList = null;
        try {
            String sql = "select * from " + getCloudTableName()
                    + " where " + COLUMN_STATUS + " <> 1 order by cast("
                    + COLUMN_UPDATE_TIME + " as integer) desc"
                    + " limit " + countPerPage + " offset " + offset;
            cursor = rawQuery(sql, null);
            if (cursor != null && cursor.getCount() > 0) {
                bookList = new ArrayList<CloudShelfBook>();
                while (cursor.moveToNext()) {
                    CloudShelfBook item4 = readCloudBook(cursor);
                    bookList.add(item4);
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return bookList;
    }

    public Cursor getCursorByFlag(boolean isHide) {
        String sql = "select * from " + getCloudTableName()
                + " where " + COLUMN_STATUS + " <> 1 and "
                + COLUMN_EXT_TXT2 + " == " + (isHide ? 1 : 0)
                + " order by cast("+COLUMN_UPDATE_TIME+" as integer) desc";
        return rawQuery(sql, null);
    }


    @Override
    public void init() {
        SQLiteOpenHelper databaseHelper = new CloudDbHelper();
        try {
            // If opening fails the error is dropped and mDB keeps its earlier value, so later
            // queries run without an open database.
            mDB = databaseHelper.getWritableDatabase();
        } catch (Throwable e) {
            // 打开数据库失败时忽略异常
        }
    }

    @Override
    public synchronized void open() {
        // Reopens only when the current handle is not open, so repeated calls do not create extra
        // helpers.
        if (!isOpen()) {
            init();
        }
    }
}
