/*
 * Stores per-chapter reading time in the ChapterDuration table and reads it back grouped for
 * reporting. Writers pass lists of DurationBean rows to storeDurations, which merges each bean
 * into the row keyed by account, book, chapter, date, hour and resource type, or inserts a new
 * row, capping an existing hour at 3600 seconds. queryByAccount turns one account's rows into book
 * id → chapter → JSON of date → hour → seconds. deleteByBooks removes an account's rows for a set
 * of books. One shared instance wraps the database obtained from DurationDbHelper.
 */
package com.torbedor.iReader.duration;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

import app.core.ChapterDurationValue;
import app.core.DurationBean;
import app.duration.DurationDbHelper;

public class ChapterDurationDBAdapter extends AbsDBAdapter {
    private String TAG = "ChapterDuration";

    public static final String TABLE_NAME = "ChapterDuration";
    /**
     * Volatile so that a thread skipping the lock in getInstance sees a fully constructed adapter.
     */
    private static volatile ChapterDurationDBAdapter instance;

    /**
     * Lazy singleton with double-checked locking. close() nulls the instance, so the next call
     * builds a fresh adapter over the database from DurationDbHelper.
     */
    public static ChapterDurationDBAdapter getInstance() {
        if (instance == null || !instance.isOpen()) {
            synchronized (ChapterDurationDBAdapter.class) {
                if (instance == null || !instance.isOpen()) {
                    instance = new ChapterDurationDBAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * The connection is taken from DurationDbHelper here, which is why open() has nothing to do.
     */
    private ChapterDurationDBAdapter() {
        mDB = DurationDbHelper.getInstance().getDatabase();
    }

    /**
     * A result of -1 from insert counts as failure; either way the outcome is only logged and
     * nothing is thrown.
     */
    private void insertDuration(DurationBean durationBean) {
        long id = insert(TABLE_NAME, null, durationBean.getContentValues());
        if (id == -1) {
            LOG.E(TAG, "insertDuration error");
        } else {
            LOG.I(TAG, "insertDuration success");
        }
    }

    /**
     * Zero affected rows is logged as an error; the matching row is rewritten with the bean's
     * content values, which by then carry the summed time.
     */
    private synchronized void updateDuration(DurationBean durationBean, String whereClause, String[] whereArgs) {
        int id = update(TABLE_NAME, durationBean.getContentValues(), whereClause, whereArgs);
        if (id == 0) {
            LOG.E(TAG, "updateDuration error");
        } else {
            LOG.I(TAG, "updateDuration success");
        }
    }

    @Override
    public void open() {

    }

    @Override
    public void close() {
        SQLiteDatabase mDB = this.mDB;
        if (mDB != null) {
            mDB.close();
            instance = null;
        }
    }

    /**
     * Adds each bean's seconds into its matching hourly row, with the whole batch in one
     * transaction. Each bean runs in its own try, so a failing bean is logged and the rest still
     * go through. A bean that updates an existing row has its time field overwritten with the
     * summed value.
     */
    public synchronized void storeDurations(List<DurationBean> durationBeanList) {
        if (durationBeanList == null || durationBeanList.size() == 0) {
            return;
        }
        beginTransaction();
        for (DurationBean durationBean : durationBeanList) {
            // These six columns identify one hour of one chapter, and the same selection serves as
            // the update's where clause.
            String selection = "account =? and bookId =? and chapters =? and date =? and hour =? and resType =? ";
            String[] selectionArgs = new String[]{durationBean.account, durationBean.bookId, durationBean.chapters, durationBean.date, durationBean.hour, durationBean.resType};
            Cursor cursor = null;
            try {
                cursor = query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
                if (cursor != null && cursor.getCount() > 0) {
                    boolean isMove = cursor.moveToFirst();
                    if (isMove) {
                        // A stored time that is unreadable or not numeric falls back to 0, so the
                        // row is overwritten with just the new seconds.
                        int oldTime = 0;
                        try {
                            int index = cursor.getColumnIndex("time");
                            String timeString = cursor.getString(index);
                            oldTime = Integer.parseInt(timeString);
                        } catch (Throwable e) {
                            LOG.e(e);
                        }
                        int newTime = oldTime + durationBean.time;

                        // Caps one hour at 3600 seconds: stored 3000 plus new 800 gives 3800,
                        // which is saved as 3600.
                        if (newTime >= 3600) {
                            newTime = 3600;
                        }
                        durationBean.time = newTime;
                        updateDuration(durationBean, selection, selectionArgs);
                    }
                } else {
                    // No row has this key yet, so the bean is inserted as it is.
                    insertDuration(durationBean);
                }
            } catch (Throwable e) {
                LOG.E(TAG, "ChapterDuration storageDuration error" + "\n" + durationBean.toString(), e);
            } finally {
                // The cursor is closed for each bean in finally, so a failure in one iteration
                // does not leave its cursor open.
                Util.close(cursor);
            }

        }
        setTransactionSuccessful();
        endTransaction();
    }

    /**
     * Returns an empty map when the account has no rows or the query fails. A parse error ends the
     * read loop, but the rows parsed before it are kept.
     */
    public Map<String, SparseArray<ChapterDurationValue>> queryByAccount(String account) {
        String selection = "account =?";
        String[] selectionArgs = new String[]{account};
        Map<String, SparseArray<ChapterDurationValue>> map = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    parseCursor(cursor, map);
                }
            }
        } catch (Throwable e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return map;
    }

    /**
     * Folds one row into the map: book id, then chapter number, then a JSON string of date → hour
     * → seconds. Rows that differ only in resource type land on the same date and hour and are
     * summed with a cap of 3600, so 2000 and 2500 for one hour give 3600.
     */
    private void parseCursor(Cursor cursor, Map<String, SparseArray<ChapterDurationValue>> map) throws Exception {
        DurationBean durationBean = DurationBean.fromCursor(cursor);
        int chapter = durationBean.getChapter();
        SparseArray<ChapterDurationValue> chapterSparseArray;
        if (map.containsKey(durationBean.bookId)) {
            chapterSparseArray = map.get(durationBean.bookId);
        } else {
            chapterSparseArray = new SparseArray<>();
        }
        ChapterDurationValue chapterDurationValue = null;
        if (chapterSparseArray != null) {
            chapterDurationValue = chapterSparseArray.get(chapter);
        }
        if (chapterDurationValue == null) {
            chapterDurationValue = new ChapterDurationValue();
        }
        // size (params1) comes from the last row read for that chapter.
        chapterDurationValue.size = durationBean.params1;
        // The first row for a chapter starts the JSON with only its own date and hour.
        if (chapterDurationValue.json == null) {
            JSONObject jsonObject = new JSONObject();
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put(durationBean.hour, durationBean.time);
            jsonObject.put(durationBean.date, jsonObject1);
            chapterDurationValue.json = jsonObject.toString();
        } else {
            JSONObject jsonObject = new JSONObject(chapterDurationValue.json);
            JSONObject jsonObject1 = jsonObject.optJSONObject(durationBean.date);
            if (jsonObject1 == null) {
                jsonObject1 = new JSONObject();
            }
            int oldHour = jsonObject1.optInt(durationBean.hour, 0);
            int newHour = oldHour + durationBean.time;
            if (newHour > 3600) {
                newHour = 3600;
            }
            jsonObject1.put(durationBean.hour, newHour);
            jsonObject.put(durationBean.date, jsonObject1);
            chapterDurationValue.json = jsonObject.toString();
        }
        // The entry is written back every time so that a newly created chapter array ends up in
        // the map.
        if (chapterSparseArray != null) {
            chapterSparseArray.put(chapter, chapterDurationValue);
            map.put(durationBean.bookId, chapterSparseArray);
        }

    }

    /**
     * Does nothing for an empty account or an empty book set. All deletes share one transaction,
     * and the success mark is reached only if every delete returns without throwing.
     */
    public synchronized void deleteByBooks(String account, Set<String> bookIds) {
        if (TextUtils.isEmpty(account) || bookIds == null || bookIds.size() == 0) {
            return;
        }

        String selection = "account =? and bookId =? ";
        beginTransaction();
        try {
            Iterator<String> iterator = bookIds.iterator();
            while (iterator.hasNext()) {
                String bookId = iterator.next();
                String[] selectionArgs = new String[]{account, bookId};
                delete(TABLE_NAME, selection, selectionArgs);
            }
            mDB.setTransactionSuccessful();
            LOG.I(TAG, "ChapterDuration delete ");
        } catch (Throwable e) {
            LOG.E(TAG, "ChapterDuration delete error", e);
            // A failure is also reported through CrashHandler, with the book ids in the message.
            CrashHandler.throwCustomCrash(new Exception("Duration, deleteDuration, postMap = " + bookIds.toString()));
        } finally {
            endTransaction();
        }
    }
}
