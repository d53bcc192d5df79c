/*
 * Stores chapter vote records and failed vote submissions in a SQLite file, through one shared
 * adapter instance obtained with getInstance. initDatabase picks the file location (external
 * chapvote directory if an SD card is present, otherwise the app's database path), deletes any
 * copy in the other location, and opens mDB through ChapVoteOpenHelper. Every query and write goes
 * through mDB, so init, open, openDatabase or getDB must run first. Write methods delete the
 * matching row before inserting, which keeps one row per book and chapter. Most methods catch
 * exceptions and log them or return null or empty results instead of throwing.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.idea.bean.DbHelperBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.core.ChapVoteOpenHelper;
import app.core.RecordInfo;
import app.core.StatRecord;

/**
 * 用于存储投票数据 以及投票失败的数据
 */
public class ChapVoteDBAdapter extends AbsDBAdapter {

    /**
     * Columns of the per-chapter vote table, keyed by bookId plus chapIndex as passed to
     * generateCreateTableSql below.
     */
    public static final String chapVoteTable = "chapVote";
    public static final String bookIdColumn = "bookId";
    public static final String chapIndexColumn = "chapIndex";
    public static final String startTimeColumn = "startTime";
    public static final String voteCountColumn = "voteCount";
    public static final String expireColumn = "expire";
    public static final String isShowColumn = "isShow";
    public static final String isVotedColumn = "isVoted";
    /**
     * Stored in isVoted when a record is synced; unsynced records store -1, and isVoted() only
     * treats this value as voted.
     */
    public static final int votedValue = 1;
    public static final String idColumn = "id";

    /**
     * Failed-vote table. bookIdColumnOther has the same text as bookIdColumn, so SQL that mixes
     * the two names still hits the same column.
     */
    public static final String failVoteTable = "failvote";
    public static final String bookIdColumnOther = "bookId";
    public static final String chapterColumn = "chapter";
    /**
     * This column holds the failure code passed to saveFailVote, not a voted flag.
     */
    public static final String isVotedFailColumn = "isVoted";


    private DbHelperBase dbHelper;

    /**
     * Maps RecordInfo fields onto columns: status goes to voteCount, pageStart to expire, pageEnd
     * to isShow, timestamp to startTime, and synced to 1 or -1.
     */
    private  ContentValues buildVoteValues(RecordInfo vote) {
        ContentValues values = new ContentValues();
        values.put(bookIdColumn, vote.bookId);
        values.put(chapIndexColumn, vote.chapIndex);
        values.put(voteCountColumn, vote.status);
        values.put(expireColumn, vote.pageStart);
        values.put(isShowColumn, vote.pageEnd);
        values.put(startTimeColumn, vote.timestamp);
        values.put(isVotedColumn, vote.synced ? votedValue : -1);
        return values;
    }

    private ContentValues buildFailVoteValues(String bookId, String chapter, String code) {
        ContentValues values = new ContentValues();
        values.put(bookIdColumnOther, bookId);
        values.put(chapterColumn, chapter);
        values.put(isVotedFailColumn, code);
        return values;
    }

    /**
     * Reset to null by close(), so the next getInstance() builds a fresh adapter that must be
     * opened again.
     */
    private static ChapVoteDBAdapter instance = null;

    private ChapVoteDBAdapter() {
        super();
    }

    /**
     * Double-checked locking: the class lock is taken only while no instance exists yet.
     */
    public static ChapVoteDBAdapter getInstance() {
        if (instance == null) {
            synchronized (ChapVoteDBAdapter.class) {
                if (instance == null) {
                    instance = new ChapVoteDBAdapter();
                }
            }
        }
        return instance;
    }

    public void removeFailVote(String bookId, String chapIndex) {
        try {
            mDB.delete(failVoteTable, bookIdColumnOther + "=?" + " and " + chapterColumn + "=?", new String[]{bookId, chapIndex});
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /**
     * Deletes several chapters for one book in a single statement. Each value is quoted with
     * sqlEscapeString, e.g. chapters ["3","5"] give "in ('3', '5')".
     */
    public void removeFailVotesInChapters(String bookId, List<String> chapters) {
        StringBuilder builder = new StringBuilder();
        builder.append("(");
        for (int i = 0; i < chapters.size(); i++) {
            if (i != 0) {
                builder.append(", ");
            }
            builder.append(DatabaseUtils.sqlEscapeString(String.valueOf(chapters.get(i))));
        }
        builder.append(")");
        String deleteSql = "delete from " + failVoteTable + " where " + bookIdColumn + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(bookId)) + " and " + chapterColumn + " in " + builder.toString();
        try {
            mDB.execSQL(deleteSql);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    public void deleteChapVotes(String bookId) {
        try {
            delete(chapVoteTable, bookIdColumn +"=? " , new String[]{bookId});
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /**
     * Only clears the singleton when a database was open; with mDB null the old instance stays in
     * place.
     */
    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    @Override
    public void init() {
        initDatabase(true);
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
        }
    }

    /**
     * Passes false, so a database is opened only if the file does not exist yet; otherwise mDB
     * stays as it was.
     */
    public void openDatabase() {
        initDatabase(false);
    }

    /**
     * Upsert by delete-then-insert on (bookId, chapIndex); a null vote is ignored, and failures
     * are only logged.
     */
    public void saveVote(RecordInfo vote) {
        if (vote == null) {
            return;
        }
        try {
            delete(chapVoteTable, bookIdColumn +"=? and " + chapIndexColumn + "=?", new String[]{vote.bookId, String.valueOf(vote.chapIndex)});
            insert(chapVoteTable, null, buildVoteValues(vote));
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /**
     * Same delete-then-insert pattern as saveVote, keeping one failure row per book and chapter
     * with the latest code.
     */
    public void saveFailVote(String bookId, String chapter, String code) {
        try {
            mDB.delete(failVoteTable, bookIdColumnOther + "=?" + " and " + chapterColumn + "=?", new String[]{bookId, String.valueOf(chapter)});
            ContentValues values = buildFailVoteValues(bookId, chapter, code);
            mDB.insert(failVoteTable, null, values);
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        }
    }

    /**
     * Returns true only when a row exists and its isVoted equals votedValue; a missing row or any
     * exception gives false.
     */
    public boolean isVoted(String bookId, String chapIndex) {
        Cursor cur = null;
        try {
            cur = query(chapVoteTable, null, bookIdColumn + "=?" + " and " + chapIndexColumn + "=?", new String[]{bookId, chapIndex}, null, null, null);
            if (cur.moveToFirst()) {
                int voted = cur.getInt(cur.getColumnIndex(isVotedColumn));
                return voted == votedValue;
            } else {
                return false;
            }
        } catch (Exception e) {
            LOG.E("DB", e.toString());
        } finally {
            Util.close(cur);
        }
        return false;
    }

    /**
     * Opens this adapter when it is not open, so the handle it returns is this adapter's mDB.
     */
    public SQLiteDatabase getDB() {
        open();
        return mDB;
    }

    /**
     * Builds the CREATE statement for the failed-vote table, naming bookId and chapter as the two
     * key columns.
     */
    public String getSQLCreateFailVote() {
        List<Column> columnDefs = new ArrayList<Column>();
        columnDefs.add(new Column(bookIdColumnOther, "integer"));
        columnDefs.add(new Column(chapterColumn, "integer"));
        columnDefs.add(new Column(isVotedFailColumn, "integer"));
        return generateCreateTableSql(failVoteTable, columnDefs, bookIdColumnOther, chapterColumn);
    }

    public String getSQLCreateVoteCount() {
        List<Column> columnDefs = new ArrayList<Column>();
        columnDefs.add(new Column(bookIdColumn, "integer"));
        columnDefs.add(new Column(chapIndexColumn, "integer"));
        columnDefs.add(new Column(voteCountColumn, "integer"));
        columnDefs.add(new Column(expireColumn, "integer"));
        columnDefs.add(new Column(isShowColumn, "integer"));
        // startTime is the only text column, matching the timestamp written by buildVoteValues.
        columnDefs.add(new Column(startTimeColumn, "text"));
        columnDefs.add(new Column(isVotedColumn, "integer"));
        return generateCreateTableSql(chapVoteTable, columnDefs, bookIdColumn, chapIndexColumn);
    }

    /**
     * The caller owns and must close the returned cursor; null means the query threw.
     */
    public Cursor queryFailVotes() {
        try {
            return mDB.rawQuery("select * from " + failVoteTable, null);
        } catch (Exception ignore) {
            //sql exception
        }
        return null;
    }

    /**
     * Unlike the other queries, exceptions here are not caught and reach the caller.
     */
    public Cursor queryFailVotesByBookId(String bookId) {
        return mDB.query(failVoteTable, null, bookIdColumnOther + "=?", new String[]{bookId}, null, null, null);
    }

    /**
     * Groups every failed-vote row by bookId into lists in read order. On an exception the rows
     * read so far are still returned, and an empty map means no rows or an immediate failure.
     */
    public Map<String, List<StatRecord>> getFailVotesByBook() {
        Cursor cursor = null;
        Map<String, List<StatRecord>> result = new ArrayMap<>();
        try {
            cursor = mDB.rawQuery("select * from " + failVoteTable, null);
            while (cursor.moveToNext()) {
                StatRecord statRecord = new StatRecord();
                statRecord.bookId = cursor.getString(cursor.getColumnIndex(bookIdColumnOther));
                statRecord.chapter = cursor.getInt(cursor.getColumnIndex(chapterColumn));
                statRecord.code = cursor.getInt(cursor.getColumnIndex(isVotedFailColumn));
                List<StatRecord> records;
                if (result.containsKey(statRecord.bookId)) {
                    records = result.get(statRecord.bookId);
                } else {
                    records = new ArrayList<>();
                }
                records.add(statRecord);
                // Needed for new lists; for an existing list it simply stores the same reference
                // again.
                result.put(statRecord.bookId, records);
            }
        } catch (Exception ignore) {

        } finally {
            Util.close(cursor);
        }
        return result;
    }

    public Cursor queryVote(String bookId, String chapIndex) {
        try {
            return query(chapVoteTable, null, bookIdColumn + "=?" + " and " + chapIndexColumn + "=?", new String[]{bookId, chapIndex},
                    null, null, null);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Both bounds are inclusive: start 3 and end 5 match chapters 3, 4 and 5.
     */
    public Cursor queryVotesInRange(String bookId, int start, int end) {
        try {
            return query(chapVoteTable, null, bookIdColumn + "=? and " + chapIndexColumn + " >= ? and " + chapIndexColumn + " <= ?",
                    new String[]{bookId, String.valueOf(start), String.valueOf(end)}, null, null, null);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns a one-row cursor holding count(*). The int bounds go into the SQL directly and
     * bookId is escaped; null is returned if the query throws.
     */
    public Cursor countVotesInRange(String bookId, int start, int end) {
        String sql = "select count(*) from " + chapVoteTable + " where " + bookIdColumn + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(bookId)) + " and " + chapIndexColumn + " >= " + start + " and " + chapIndexColumn + " <= " + end;
        try {
            return rawQuery(sql, null);
        } catch (Exception e) {
        }
        return null;
    }

    public static final String DB_NAME = "chapvote.db";

    public void initDatabase(boolean isUpdate) {//检测数据库，如果不存在或者数据库已经更新则创建该数据库
        String path;
        File file;
        File oldFile;
        // With an SD card, the external chapvote directory is used and the internal database file
        // becomes the one to remove; without a card the roles swap and path is empty.
        if (SDCARD.hasSdcard(false)) {
            path = PATH.getChapVoteDir();
            file = new File(path + DB_NAME);
            try {
                oldFile = IreaderApplication.getInstance().getDatabasePath(DB_NAME);
            } catch (Exception e) {
                LOG.e(e);
                oldFile = null;
            }
        } else {
            path = "";
            file = IreaderApplication.getInstance().getDatabasePath(DB_NAME);
            oldFile = new File(PATH.getChapVoteDir() + DB_NAME);
        }
        // 删除另一位置上的数据库文件
        if (oldFile != null && oldFile.exists()) {
            // Removes the copy in the unused location so only one vote database file exists.
            oldFile.delete();
        }
        // Locks on the adapter so concurrent init calls do not create two helpers at once.
        synchronized (this) {
            if (!file.exists() || isUpdate) //如果文件不存在或者已更新，新建数据库
            {
                try {
                    // If helper creation or opening throws, the exception is swallowed and mDB
                    // keeps its previous value, which may be null.
                    dbHelper = new ChapVoteOpenHelper(path);
                    mDB = dbHelper.getWritableDatabase();
                } catch (Exception e) {
                }
            }
        }
    }
}
