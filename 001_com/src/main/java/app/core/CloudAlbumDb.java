package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter.ColumnDef;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud shelf's audio albums in cloudalbum.db, one table per user ("cloudalbum_" + user).
 * flagDel 1 marks a deleted album.
 */
public class CloudAlbumDb extends AbsDBAdapter {

    public static final String TABLE_PREFIX = "cloudalbum_";
    public static final String DB_NAME = CloudAlbumDbHelper.DATABASE_NAME;

    private static CloudAlbumDb instance;

    private CloudAlbumDb() {
        init();
    }

    public static CloudAlbumDb getInstance() {
        if (instance == null) {
            synchronized (CloudAlbumDb.class) {
                if (instance == null) {
                    instance = new CloudAlbumDb();
                }
            }
        }
        return instance;
    }

    public static String getDbNameForUser(String userName) {
        return userName + DB_NAME;
    }

    public static String getCloudTableName() {
        return TABLE_PREFIX + Account.getInstance().getUserName();
    }

    public static String getSQLCreateBookList() {
        List<ColumnDef> columns = new ArrayList<ColumnDef>();
        columns.add(new ColumnDef("_id", "integer primary key autoincrement"));
        columns.add(new ColumnDef("albumid", "integer UNIQUE"));
        columns.add(new ColumnDef("name", "text"));
        columns.add(new ColumnDef("author", "text"));
        columns.add(new ColumnDef("type", "integer"));
        columns.add(new ColumnDef("cover", "text"));
        columns.add(new ColumnDef("player", "text"));
        columns.add(new ColumnDef("flagAsset", "integer"));
        columns.add(new ColumnDef("flagDel", "integer"));
        columns.add(new ColumnDef("downloadTime", "integer"));
        columns.add(new ColumnDef("pinyin", "text"));
        columns.add(new ColumnDef("pinyinall", "text"));
        StringBuilder sql = new StringBuilder("create table if not exists ").append(getCloudTableName()).append(" (");
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sql.append(",");
            }
            sql.append(columns.get(i).name).append(" ").append(columns.get(i).type);
        }
        return sql.append(");").toString();
    }

    /** The albums of the cursor's rows, or null when there are none. */
    public static List<CloudAlbum> readAlbums(Cursor cursor) {
        if (cursor == null || cursor.getCount() <= 0) {
            return null;
        }
        List<CloudAlbum> albums = new ArrayList<CloudAlbum>();
        while (cursor.moveToNext()) {
            albums.add(readAlbum(cursor));
        }
        return albums;
    }

    public static CloudAlbum readAlbum(Cursor cursor) {
        CloudAlbum album = new CloudAlbum();
        album.id = cursor.getInt(cursor.getColumnIndex("albumid"));
        album.name = cursor.getString(cursor.getColumnIndex("name"));
        album.author = cursor.getString(cursor.getColumnIndex("author"));
        album.type = cursor.getInt(cursor.getColumnIndex("type"));
        album.cover = cursor.getString(cursor.getColumnIndex("cover"));
        album.player = cursor.getString(cursor.getColumnIndex("player"));
        album.flagAsset = cursor.getInt(cursor.getColumnIndex("flagAsset"));
        album.flagDel = cursor.getInt(cursor.getColumnIndex("flagDel"));
        album.downloadTime = cursor.getLong(cursor.getColumnIndex("downloadTime"));
        album.pinYin = cursor.getString(cursor.getColumnIndex("pinyin"));
        album.setPinYinAll(cursor.getString(cursor.getColumnIndex("pinyinall")));
        return album;
    }

    public boolean tableExists(String tableName) {
        Cursor cursor = null;
        try {
            cursor = rawQuery("select * from sqlite_master where type=? and name=?", new String[]{"table", tableName});
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            LOG.e(e);
            return false;
        } finally {
            Util.close(cursor);
        }
    }

    /** The user whose table the open database holds, or null. */
    public String getUserNameOfDB() {
        Cursor cur = null;
        try {
            cur = rawQuery("select name from sqlite_master where name like ?", new String[]{TABLE_PREFIX + "%"});
            if (cur != null && cur.moveToFirst()) {
                return cur.getString(cur.getColumnIndex("name")).substring(TABLE_PREFIX.length());
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cur);
        }
        return null;
    }

    /** The newest album time (downloadTime) stored, 0 when none: the cloud list is asked for what came after it. */
    public long getLastestUpdateTime() {
        long time = 0;
        Cursor cursor = null;
        try {
            cursor = rawQuery("select max(downloadTime) from " + getCloudTableName(), null);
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

    public boolean markDeleted(String id) {
        ContentValues cv = new ContentValues();
        cv.put("flagDel", 1);
        return update(getCloudTableName(), cv, "albumid=?", new String[]{id}) > 0;
    }

    public void saveAlbums(List<CloudAlbum> albums) {
        if (albums == null || albums.isEmpty()) {
            return;
        }
        beginTransaction();
        try {
            for (CloudAlbum album : albums) {
                if (album == null) {
                    continue;
                }
                ContentValues cv = new ContentValues();
                cv.put("albumid", album.id);
                cv.put("name", album.name);
                cv.put("author", album.author);
                cv.put("type", album.type);
                cv.put("cover", album.cover);
                cv.put("player", album.player);
                cv.put("flagAsset", album.flagAsset);
                cv.put("flagDel", album.flagDel);
                cv.put("downloadTime", album.downloadTime);
                cv.put("pinyin", album.getPinYin());
                cv.put("pinyinall", album.getPinYinALL());
                mDB.insertWithOnConflict(getCloudTableName(), null, cv, android.database.sqlite.SQLiteDatabase.CONFLICT_REPLACE);
            }
            setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            endTransaction();
        }
    }

    /** Albums not deleted, newest download first; the caller closes the cursor. */
    public Cursor getAlbumCursor() {
        return execRawQuery("select * from " + getCloudTableName() + " where flagDel <> 1 order by downloadTime desc");
    }

    /** Albums not deleted whose flagAsset is 1 (isHide) or 0, newest first. */
    public Cursor getCursorByFlag(boolean isHide) {
        return rawQuery("select * from " + getCloudTableName() + " where flagDel <> 1 and flagAsset == ? order by downloadTime desc",
                new String[]{isHide ? "1" : "0"});
    }

    public List<CloudAlbum> getVisibleAlbums() {
        Cursor cursor = getAlbumCursor();
        try {
            return readAlbums(cursor);
        } finally {
            Util.close(cursor);
        }
    }

    public List<CloudAlbum> getAlbumsPage(int offset, int countPerPage) {
        Cursor cursor = rawQuery("select * from " + getCloudTableName() + " where flagDel <> 1 order by downloadTime desc limit ? offset ?",
                new String[]{String.valueOf(countPerPage), String.valueOf(offset)});
        try {
            return readAlbums(cursor);
        } finally {
            Util.close(cursor);
        }
    }

    /** Drops the deleted albums but the last one deleted. */
    public void pruneStaleAlbums() {
        Cursor cursor = null;
        try {
            String tbl = getCloudTableName();
            cursor = rawQuery("select max(downloadTime) from " + tbl + " where flagDel = 1", null);
            if (cursor != null && cursor.moveToFirst()) {
                delete(tbl, "flagDel = 1 and downloadTime <> ?", new String[]{String.valueOf(cursor.getLong(0))});
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
    }

    @Override
    public synchronized void close() {
        instance = null;
        if (mDB != null) {
            mDB.close();
        }
        mDB = null;
    }

    @Override
    public void init() {
        SQLiteOpenHelper helper = new CloudAlbumDbHelper();
        try {
            mDB = helper.getWritableDatabase();
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    @Override
    public synchronized void open() {
        if (!isOpen()) {
            init();
        }
    }
}
