/*
 * Stores download tasks in one SQLite table keyed by a unique file path, and rebuilds FileDownload
 * objects from its rows. The inner DatabaseAccess owns the connection through DatabaseHelper,
 * whose onCreate builds the schema from createTableSql. The outer methods hand inserts, updates,
 * deletes and the full load to DatabaseAccess. loadAll opens the database itself, while save,
 * saveIfChanged and deleteByPath do nothing when it is not open. saveIfChanged keeps an in-memory
 * map of the last status written for each path, so repeated saves with an unchanged status skip
 * the database.
 */
package com.torbedor.iReader.fileDownload;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.core.FileDownloadInfo;
import app.core.StringUtil;
import app.core.ThemeItem;

public class FileDownloadDatabase {

    public static final int    DB_VERSION               = 1;
    public static final String TABLE_NAME               = "TBFileDownload";

    private static final String COL_PK                  = "id";
    private static final String COL_ID                  = "_id";
    private static final String COL_FILE_PATH           = "FilePath";
    /**
     * Base holds the text of the item's toJson and Ext holds the InstallParams JSON; parseRow
     * reads both back into objects.
     */
    private static final String COL_BASE                = "Base";
    private static final String COL_EXT                 = "Ext";
    /**
     * Ext2 holds the creation time in milliseconds. writeRecord writes it as a long, and parseRow
     * reads it as a string and parses it back.
     */
    private static final String COL_EXT2                = "Ext2";
    private static final String COL_EXT3                = "Ext3";
    private static final String COL_EXT4                = "Ext4";
    private static final String COL_EXT5                = "Ext5";
    private static final String COL_EXT6                = "Ext6";
    private static final String COL_DOWNLOAD_STATUS     = "DownloadStatus";
    private static final String COL_DOWNLOAD_FILE_NAME  = "DownloadFileName";
    private static final String COL_DOWNLOAD_FILE_SIZE  = "DownloadFileSize";
    private static final String COL_DOWNLOAD_URL        = "DownloadURL";
    private static final String COL_AUTO_STATUS         = "AutoStatus";

    /**
     * 缓存当前的status
     */
    private ConcurrentHashMap<String, Integer> statusByPath    = new ConcurrentHashMap<String, Integer>();
    private DatabaseAccess                     databaseAccess  = new DatabaseAccess();

    /**
     * Builds a FileDownload from the cursor's current row, so the caller must have moved the
     * cursor onto a row. Any exception, such as malformed JSON in Base or a non-numeric Ext2,
     * makes it return null, and loadAll skips that row.
     */
    private final FileDownload parseRow(Cursor cursor) {
        try {
            final String base = cursor.getString(cursor.getColumnIndex(COL_BASE));
            final String ext = cursor.getString(cursor.getColumnIndex(COL_EXT));
            final int autoDown = cursor.getInt(cursor.getColumnIndex(COL_AUTO_STATUS));
            // Only the value 1 counts as enabled, which matches the 1 or 0 that writeRecord
            // stores.
            final boolean enabled = autoDown == 1;
            final String createTime = cursor.getString(cursor.getColumnIndex(COL_EXT2));
            ThemeItem property = ThemeItem.fromJson(new JSONObject(base));
            property.enabled = enabled;
            // A blank Ext gives an empty object, so InstallParams.fromJson fills in its defaults:
            // IsInstall "1", versioncode "0", ireader "false" and empty strings for the rest.
            JSONObject json = StringUtil.isBlank(ext) ? new JSONObject() : new JSONObject(ext);
            property.fileName = cursor.getString(cursor.getColumnIndex(COL_DOWNLOAD_FILE_NAME));
            property.url = cursor.getString(cursor.getColumnIndex(COL_DOWNLOAD_URL));
            int size = cursor.getInt(cursor.getColumnIndex(COL_DOWNLOAD_FILE_SIZE));
            int status = cursor.getInt(cursor.getColumnIndex(COL_DOWNLOAD_STATUS));
            String path = cursor.getString(cursor.getColumnIndex(COL_FILE_PATH));
            // A row with no stored path gets one rebuilt from its download file name, so the
            // file-path key is never blank.
            if (StringUtil.isBlank(path)) {
                // 复原缺失的filePath
                path = FileDownloadConfig.getDownloadFullPath(property.fileName);
            } else {

                // an unreadable file outside the app's own storage is reset to status 0
                if (!(path.contains("com.torbedor.read.edu")) && !new File(path).canRead()) {
                    status = 0;
                }
            }

            InstallParams params = InstallParams.fromJson(json);
            final FileDownloadInfo downloadInfo = new FileDownloadInfo(path, property.url, size, property.rangeEnabled, true);
            // A stored status of 1 comes back as 2, so no loaded task keeps status 1.
            if (status == 1)
                status = 2;
            downloadInfo.downloadStatus = status;

            property.downloadInfo = downloadInfo;
            property.extra = params;

            // Falls back to the current time when Ext2 is null or empty. A non-numeric value
            // throws NumberFormatException, which the catch below turns into a null row.
            long create = System.currentTimeMillis();
            if (createTime != null && !createTime.equals("")) {
                create = Long.parseLong(createTime);
            }

            property.createdTime = create;
            FileDownload d = new FileDownload(property);
            return d;
        } catch (Exception e) {

        }
        // Reached only when an exception was thrown above.
        return null;
    }

    /**
     * Builds "create table if not exists TBFileDownload (id integer primary key
     * autoincrement,FilePath text UNIQUE,...);" from the column list. The UNIQUE path allows at
     * most one row per file, and writeRecord relies on that when it chooses between insert and
     * update.
     */
    public static final String createTableSql() {
        ArrayList<ColumnDef> columns = new ArrayList<ColumnDef>();
        columns.add(new ColumnDef(COL_PK, "integer primary key autoincrement"));
        columns.add(new ColumnDef(COL_FILE_PATH, "text UNIQUE"));
        columns.add(new ColumnDef(COL_BASE, "text"));
        columns.add(new ColumnDef(COL_EXT, "text"));
        columns.add(new ColumnDef(COL_DOWNLOAD_STATUS, "integer"));
        columns.add(new ColumnDef(COL_DOWNLOAD_FILE_NAME, "text"));
        columns.add(new ColumnDef(COL_DOWNLOAD_FILE_SIZE, "integer"));
        columns.add(new ColumnDef(COL_DOWNLOAD_URL, "text"));
        columns.add(new ColumnDef(COL_AUTO_STATUS, "integer"));
        columns.add(new ColumnDef(COL_EXT2, "text"));
        columns.add(new ColumnDef(COL_EXT3, "text"));
        columns.add(new ColumnDef(COL_EXT4, "text"));
        columns.add(new ColumnDef(COL_EXT5, "text"));
        columns.add(new ColumnDef(COL_EXT6, "text"));

        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(TABLE_NAME);
        sb.append(" (");

        int len = columns.size();
        for (int i = 0; i < len; i++) {
            ColumnDef c = columns.get(i);
            if (c == null)
                continue;
            sb.append(c.name);
            sb.append(" ");
            sb.append(c.type);
            // Puts a comma after every column except the last, so the list closes with ")" and no
            // trailing comma.
            if (i != len - 1)
                sb.append(",");
        }

        sb.append(");");
        return sb.toString();
    }

    /**
     * Pairs a column name with its SQL type text; createTableSql joins the two with a space.
     */
    public static final class ColumnDef {

        public ColumnDef(String name, String type) {
            this.name = name;
            this.type = type;
        }

        public String name;
        public String type;
    }

    /**
     * Opens a database file named after the table, at version DB_VERSION. The empty onUpgrade and
     * onDowngrade keep the existing schema. Overriding onDowngrade replaces SQLiteOpenHelper's
     * default, which throws when the version goes down.
     */
    public class DatabaseHelper extends SQLiteOpenHelper {

        private DatabaseHelper() {
            super(IreaderApplication.getInstance(), TABLE_NAME, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = createTableSql();
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }

        @Override
        public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * Holds the single SQLiteDatabase. Its query and write methods return early with false, null
     * or nothing when the connection is closed, instead of throwing.
     */
    public class DatabaseAccess {

        private SQLiteDatabase database;

        private DatabaseHelper  helper;

        private DatabaseAccess() {
        }

        /**
         * 根据路径删除记录
         */
        private boolean deleteRow(String path) {
            try {
                if (database == null || !database.isOpen()) {
                    return false;
                }
                // delete returns the number of rows removed, so this is true only when a row
                // existed for the path. A SQLiteException also gives false.
                int ret = database.delete(TABLE_NAME, COL_FILE_PATH + " =?", new String[]{path});
                return ret > 0 ? true : false;
            } catch (SQLiteException e) {
            }
            return false;
        }

        public void close() {
            if (isOpen()) {
                database.close();
            }
        }

        /**
         * Does not check isOpen itself; writeRecord checks before calling it. Returns true when at
         * least one row has the path.
         */
        private boolean existsByPath(String path) {
            Cursor cursor = null;
            try {
                cursor = database.query(TABLE_NAME, new String[]{COL_FILE_PATH}, COL_FILE_PATH + "=?",
                        new String[]{path}, null, null, null);
                return cursor.moveToFirst();
            } finally {
                if (cursor != null)
                    cursor.close();
            }
        }

        /**
         * 根据路径查询单个下载项
         */
        private FileDownload queryByPath(String path) {
            // Returns null when the database is closed, when no row matches, on SQLException, or
            // when parseRow fails. The cursor is closed on every path.
            if (!isOpen())
                return null;
            Cursor cursor = null;
            try {
                cursor = database.query(TABLE_NAME, null, COL_FILE_PATH + "=?",
                        new String[]{path}, null, null, null);
                if (cursor.moveToFirst()) {
                    return parseRow(cursor);
                }
            } catch (SQLException sql) {
                return null;
            } finally {
                if (cursor != null)
                    cursor.close();
            }
            return null;
        }

        /**
         * 读取下载的所有记录
         */
        private Cursor queryAllCursor() {
            // The caller owns the returned cursor and must close it; loadAll does this in its
            // finally block.
            if (!isOpen()) {
                return null;
            }
            return database.rawQuery("select * from " + TABLE_NAME, null);
        }

        /**
         * Works as an upsert by path. A new path gets a full insert. An existing path updates only
         * Ext, AutoStatus, DownloadStatus and DownloadFileSize, so Base, file name, URL and
         * creation time keep the values from the first insert. Failures are swallowed without
         * logging.
         */
        private void writeRecord(FileDownload d) {
            try {
                if (!isOpen()) {
                    return;
                }
                if (d == null)
                    return;
                ContentValues values = new ContentValues();
                InstallParams params = d.mFileProperty.extra;
                // A null extra is stored as an empty string, which parseRow later reads back as an
                // empty JSON object.
                String json = params == null ? "" : params.toJson().toString();
                // The key path comes from d.mDownloadInfo, while status and size come from
                // d.mFileProperty.downloadInfo.
                if (!existsByPath(d.mDownloadInfo.filePathName)) {  //新增下载ID
                    values.put(COL_FILE_PATH, d.mDownloadInfo.filePathName);
                    values.put(COL_BASE, d.mFileProperty.toJson());
                    values.put(COL_EXT, json);
                    values.put(COL_AUTO_STATUS, Integer.valueOf(d.mFileProperty.enabled ? 1 : 0));
                    values.put(COL_EXT2, Long.valueOf(d.mFileProperty.createdTime));
                    values.put(COL_DOWNLOAD_FILE_NAME, d.mFileProperty.fileName);
                    values.put(COL_DOWNLOAD_STATUS, Integer.valueOf(d.mFileProperty.downloadInfo.downloadStatus));
                    values.put(COL_DOWNLOAD_FILE_SIZE, Long.valueOf(d.mFileProperty.downloadInfo.fileTotalSize));
                    values.put(COL_DOWNLOAD_URL, d.mFileProperty.url);
                    database.insert(TABLE_NAME, null, values);
                } else {
                    values.put(COL_EXT, json);
                    values.put(COL_AUTO_STATUS, Integer.valueOf(d.mFileProperty.enabled ? 1 : 0));
                    values.put(COL_DOWNLOAD_STATUS, Integer.valueOf(d.mFileProperty.downloadInfo.downloadStatus));
                    values.put(COL_DOWNLOAD_FILE_SIZE, Long.valueOf(d.mFileProperty.downloadInfo.fileTotalSize));
                    database.update(TABLE_NAME, values, COL_FILE_PATH + "= ?",
                            new String[]{d.mDownloadInfo.filePathName});
                }
            } catch (Exception e) {
            }
        }

        /**
         * Synchronized so that concurrent callers create only one helper. getWritableDatabase runs
         * onCreate the first time. Failures are logged and leave isOpen false.
         */
        public synchronized void open() {
            if (helper == null) {
                helper = new DatabaseHelper();
            }
            try {
                if (database == null || !database.isOpen()) {
                    database = helper.getWritableDatabase();
                }
                ensureOpen();
            } catch (Throwable e) {
                LOG.e(e);
            }
        }

        public boolean isOpen() {
            return database != null && database.isOpen();
        }

        public void ensureOpen() {
            if (!isOpen()) {
                open();
            }
        }
    }

    /**
     * An empty path, or no access object, returns false without touching the database.
     */
    public final boolean deleteByPath(String path) {
        if (!StringUtil.isEmpty(path) && databaseAccess != null) {
            return databaseAccess.deleteRow(path);
        }
        return false;
    }

    /**
     * Opens the database and reads every row into the map, keyed by each item's getFilePath. Rows
     * that parseRow cannot build are skipped. A later row with the same key replaces an earlier
     * one. Errors are logged, and the cursor is always closed.
     */
    public void loadAll(Map<String, FileDownload> map) {
        Cursor cursor = null;
        try {
            databaseAccess.open();
            cursor = databaseAccess.queryAllCursor();
            if (cursor == null) {
                return;
            }
            while (cursor.moveToNext()) {
                FileDownload down = parseRow(cursor);
                if (down != null) {
                    map.put(down.mFileProperty.getFilePath(),down);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            if (cursor != null) {
                if (!cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    public void closeDb() {
        if (databaseAccess != null && databaseAccess.isOpen()) {
            databaseAccess.close();
        }
    }

    /**
     * Writes without checking or updating the status cache. For example, if save writes status 2,
     * a later saveIfChanged with status 2 still writes once.
     */
    public void save(FileDownload d) {
        if (d == null)
            return;
        if (databaseAccess != null) {
            databaseAccess.writeRecord(d);
        }
    }

    /**
     * Example: the first call for a path with status 2 caches 2 and writes; a second call with
     * status 2 returns at once; status 4 then caches 4 and writes again. The cache is updated
     * before the write, so a write skipped because the database is closed is not retried for the
     * same status.
     */
    public void saveIfChanged(FileDownload d) {
        if (d == null)
            return;
        // The cache key is the path from mFileProperty.downloadInfo, which is not the same object
        // writeRecord uses for its row key.
        String path = d.mFileProperty.downloadInfo.filePathName;
        if (statusByPath.containsKey(path)) {
            int sta = statusByPath.get(path);
            if (sta == d.mFileProperty.downloadInfo.downloadStatus) {
                // 避免重复保存
                return;
            }
        }
        statusByPath.put(path, d.mFileProperty.downloadInfo.downloadStatus);
        databaseAccess.writeRecord(d);
    }
}
