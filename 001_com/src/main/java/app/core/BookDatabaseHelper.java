/*
 * Opens and creates the app's SQLite database "iReader.db" at schema version 20 through one lazily
 * built shared helper. On first creation it runs the create statements supplied by DBAdapter, the
 * table DAOs and TableMigrator. It then copies rows from an older "iReader" database file, if one
 * exists, into booklist, remapping type codes and trying to rebase file paths onto the current
 * storage root. Upgrades are handed to TableMigrator and to a version-20 book-table update. The
 * lifecycle callbacks store the database they receive, and getWritableDatabase returns that stored
 * handle before asking the base class.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;

import java.io.File;

public class BookDatabaseHelper extends SQLiteOpenHelper {
    /**
     * Built by the first getInstance call and returned to every later caller.
     */
    private static BookDatabaseHelper instance;
    /**
     * Handle captured in onCreate, onUpgrade or onDowngrade; while it is null, getWritableDatabase
     * defers to SQLiteOpenHelper.
     */
    private SQLiteDatabase database = null;

    private BookDatabaseHelper() {
        // A stored version below 20 triggers onUpgrade, and one above 20 triggers onDowngrade.
        super(IreaderApplication.getInstance(), "iReader.db", null, 20);
    }

    public static BookDatabaseHelper getInstance() {
        // The outer check skips locking once the helper exists; the inner check stops two threads
        // that both passed the outer one from each building a helper.
        if (instance == null) {
            synchronized (BookDatabaseHelper.class) {
                if (instance == null) {
                    instance = new BookDatabaseHelper();
                }
            }
        }
        return instance;
    }

    /**
     * Copies each usable row of the legacy booklist table into the database passed in, using the
     * caller's handle because it runs inside onCreate. Nothing happens when the legacy file is
     * absent. An exception ends the import but keeps the rows already inserted, and the finally
     * block closes the cursor and the legacy database either way.
     */
    private synchronized void importLegacyBooks(SQLiteDatabase database) {
        String dbPath = PATH.getDataBaseDir() + "iReader";
        if (FILE.isExist(dbPath)) {
            Cursor cursor = null;
            SQLiteDatabase legacyDatabase = null;
            try {
                // Opened read-only, so the import never alters the legacy file.
                legacyDatabase = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
                cursor = legacyDatabase.query("booklist", null, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    BookItem item = new BookItem();
                    item.mName = cursor.getString(cursor.getColumnIndex("name"));
                    item.mFile = cursor.getString(cursor.getColumnIndex("path"));
                    item.mCharset = cursor.getString(cursor.getColumnIndex("charset"));
                    item.mCoverPath = cursor.getString(cursor.getColumnIndex("cover"));
                    item.mReadPosition = cursor.getString(cursor.getColumnIndex("last_page"));
                    item.mReadTime = cursor.getLong(cursor.getColumnIndex("last_date"));
                    // getColumnIndex returns -1 when the column is absent, and the filter is
                    // skipped for such files.
                    if (cursor.getColumnIndex("long_data3") != -1) {
                        // getInt reads NULL as 0, so hasValue is needed to tell a NULL apart from
                        // a stored value.
                        boolean hasValue = !cursor.isNull(cursor.getColumnIndex("long_data3"));
                        int flag = cursor.getInt(cursor.getColumnIndex("long_data3"));
                        // Entries with a non-zero long_data3 are not imported
                        if (hasValue && flag != 0) {
                            continue;
                        }
                    }
                    // Runs before the type check, so rows later dropped for an unmapped type still
                    // pay for this file lookup.
                    resolveFilePath(item);
                    // Legacy codes map as 1→3, 2→1, 4→2, 10→5, 12→8, 14→9 and 15→10, and any other
                    // code is skipped without an insert. For example, a row of type 12 is stored
                    // as type 8 and keeps its last_page reading position.
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    if (type != 1) {
                        if (type != 2) {
                            if (type != 4) {
                                if (type != 10) {
                                    if (type != 12) {
                                        if (type != 14) {
                                            if (type == 15) {
                                                item.mType = 10;
                                                // Types 14 and 15 also carry last_page_title over as
                                                // the reading summary.
                                                item.mReadSumary = cursor.getString(cursor.getColumnIndex("last_page_title"));
                                                insertBook(database, item);
                                            }
                                        } else {
                                            item.mType = 9;
                                            item.mReadSumary = cursor.getString(cursor.getColumnIndex("last_page_title"));
                                            insertBook(database, item);
                                        }
                                    } else {
                                        item.mType = 8;
                                        insertBook(database, item);
                                    }
                                } else {
                                    item.mType = 5;
                                    insertBook(database, item);
                                }
                            } else {
                                item.mType = 2;
                                insertBook(database, item);
                            }
                        } else {
                            item.mType = 1;
                            insertBook(database, item);
                        }
                    } else {
                        item.mType = 3;
                        // For legacy type 1 the last_page value is discarded and an empty position
                        // is stored.
                        item.mReadPosition = "";
                        insertBook(database, item);
                    }
                }
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                Util.close(cursor);
                if (legacyDatabase != null) {
                    legacyDatabase.close();
                }
            }
        }
    }

    /**
     * Writes every BookItem field as one booklist row, so fields the legacy import never sets are
     * stored with whatever values BookItem holds by default. SQLiteDatabase.insert returns -1 on
     * failure rather than throwing, and the result is not checked, so the import loop carries on.
     */
    private synchronized void insertBook(SQLiteDatabase database, BookItem item) {
        ContentValues values = new ContentValues();
        values.put("name", item.mName);
        values.put("path", item.mFile);
        values.put("type", Integer.valueOf(item.mType));
        values.put("coverpath", item.mCoverPath);
        values.put("coverusedef", Boolean.valueOf(item.mIsUserDefCover));
        values.put("charset", item.mCharset);
        values.put("pinyin", item.mPinYin);
        values.put("readposition", item.mReadPosition);
        values.put("readpercent", Float.valueOf(item.mReadPercent));
        values.put("readlasttime", Long.valueOf(item.mReadTime));
        values.put("readtotaltime", Integer.valueOf(item.mReadTotalTime));
        values.put("readsummary", item.mReadSumary);
        values.put("readzoom", Integer.valueOf(item.mReadZoom));
        values.put("readoffsetx", Float.valueOf(item.mReadOffsetX));
        values.put("readoffsety", Float.valueOf(item.mReadOffsetY));
        values.put("author", item.mAuthor);
        values.put("bookid", Integer.valueOf(item.mBookID));
        values.put("isbn", item.mISBN);
        values.put("pubisher", item.mPublisher);
        values.put("publishdate", item.mDRMToken);
        values.put("class", item.mClass);
        values.put("tags", item.mTags);
        values.put("downstatus", Integer.valueOf(item.mDownStatus));
        values.put("downtotalsize", Integer.valueOf(item.mDownTotalSize));
        values.put("downurl", item.mDownUrl);
        values.put("shelfcandel", Boolean.valueOf(item.mIsDeleteable));
        values.put("shelfweight", Integer.valueOf(item.mShelfOrderWeight));
        values.put("shelfhide", Boolean.valueOf(item.mShelfHide));
        values.put("newchapcount", Integer.valueOf(item.mNewChapCount));
        values.put("autoorder", Integer.valueOf(item.mAutoOrder));
        database.insert("booklist", null, values);
    }

    /**
     * Prepends the first segment of the storage directory to the stored path and keeps the result
     * only if that file exists; otherwise mFile is unchanged. For example, storage "/mnt/sdcard/"
     * gives the prefix "/mnt", so "/sdcard/book.txt" becomes "/mnt/sdcard/book.txt" when that file
     * is present.
     */
    private synchronized void resolveFilePath(BookItem item) {
        if (item != null) {
            try {
                String path = item.mFile;
                String store = SDCARD.getStorageDir();
                // If the storage directory has no second slash, indexOf returns -1 and substring
                // throws, so the catch leaves mFile as it was.
                String prefix = store.substring(0, store.indexOf("/", 1));
                StringBuilder builder = new StringBuilder();
                if (prefix == null) {
                    prefix = "";
                } else if (prefix.equals("")) {
                    prefix = "";
                }
                builder.append(prefix).append(path);
                String inFile = builder.toString();
                if (new File(inFile).exists()) {
                    item.mFile = inFile;
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }

    /**
     * The stored handle is set only inside onCreate, onUpgrade or onDowngrade; until one of those
     * has run, the base class opens the database.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        SQLiteDatabase sQLiteDatabase = this.database;
        return sQLiteDatabase == null ? super.getWritableDatabase() : sQLiteDatabase;
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // Stored before the create statements run, so later getWritableDatabase calls return this
        // same handle.
        this.database = database;
        database.execSQL(DBAdapter.getSQLCreateBookList());
        database.execSQL(DBAdapter.getSQLCreateMarkList());
        database.execSQL(DBAdapter.getSQLCreateHighLightList());
        database.execSQL(DBAdapter.getSQLCreateDownloadList());
        database.execSQL(DBAdapter.getSQLCreateHistoryList());
        database.execSQL(DBAdapter.getInstance().getSQLCreateExtraTable());
        database.execSQL(DBAdapter.getInstance().getSQLCreateTxtUploadTable());
        database.execSQL(ExtraTableDao.getInstance().getTableSql());
        database.execSQL(SecondaryTableDao.getInstance().getTableSql());
        database.execSQL(AuxiliaryTableDao.getInstance().getTableSql());
        database.execSQL(SupplementTableDao.getInstance().getTableSql());
        // TableMigrator adds its tables after the fixed ones and before the legacy import fills
        // booklist.
        TableMigrator.getInstance().createTables(database);
        // Runs last, once booklist exists, and writes through this already open handle.
        importLegacyBooks(database);
    }

    @Override
    public void onDowngrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Only the handle is kept and the schema is left as it is; overriding this method replaces
        // SQLiteOpenHelper's default, which throws on a downgrade.
        this.database = database;
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        this.database = database;
        TableMigrator.getInstance().upgradeTables(database);
        // TableMigrator runs on every upgrade, but only databases older than version 20 get the
        // book-table update; for example, going from 18 to 20 runs it.
        if (newVersion > oldVersion && oldVersion < 20) {
            DBAdapter.updateBookTableForVersion20(database);
        }
    }
}
