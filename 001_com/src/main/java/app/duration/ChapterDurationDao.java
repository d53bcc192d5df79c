/*
 * Stores reading seconds per chapter in the ChapterDuration table, with one row for each account,
 * bookId, chapters, date, hour and resType, and reads them back grouped by book and chapter.
 * storeDurations looks up each incoming DurationRecord by those six keys. It either adds the
 * record's seconds to the stored row, capped at 3600, or inserts a new row, all inside one
 * transaction. queryDurations folds each row of an account through loadDurationsFromCursor into a
 * map from bookId to a SparseArray keyed by chapter index. Each DurationValue in it holds the
 * chapter size and a JSON text of date to hour to seconds.
 */
package app.duration;

import android.database.Cursor;
import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ChapterDurationDao extends AbsDBAdapter {

	public         String               TAG        = "ChapterDuration";
	/**
	 * Cached DAO. close() clears it, and getInstance() also replaces it once isOpen() reports
	 * false, so fetch it through getInstance() each time rather than keeping it.
	 */
	public static  ChapterDurationDao   instance   = null;
	public static  final  String        TABLE_NAME = "ChapterDuration";

	public ChapterDurationDao() {
		mDB = DurationDbHelper.getInstance().getDatabase();
	}

	/**
	 * Double-checked lazy creation. A new instance takes whatever DurationHelper getDatabase()
	 * returns at that moment.
	 */
	public static ChapterDurationDao getInstance() {
		if (instance == null || !instance.isOpen()) {
			synchronized (ChapterDurationDao.class) {
				if (instance == null || !instance.isOpen()) {
					instance = new ChapterDurationDao();
				}
			}
		}
		return instance;
	}

	@Override
	public void open() {

	}

	@Override
	public void close() {
		// This is the helper's shared database, which DurationDao also uses, so closing it here
		// shuts it for that DAO too. Clearing instance makes the next getInstance() build a fresh
		// DAO.
		if (mDB != null) {
			mDB.close();
			instance = null;
		}
	}


	private void insertDuration(DurationRecord duration) {
		long result = insert(TABLE_NAME, null, duration.toContentValues());
		// A result of -1 is only logged; the caller is not told.
		if (result == -1) {
			LOG.E(TAG, "insertDuration error");
		} else {
			LOG.I(TAG, "insertDuration success");
		}
	}

	private synchronized void updateDuration(DurationRecord duration, String whereClause, String[] whereArgs) {
		// The whole record, including the summed time, overwrites the matched row. Zero changed
		// rows is logged as an error.
		int result = update(TABLE_NAME, duration.toContentValues(), whereClause, whereArgs);
		if (result == 0) {
			LOG.E(TAG, "updateDuration error");
		} else {
			LOG.I(TAG, "updateDuration success");
		}
	}

	public Map<String, SparseArray<DurationValue>> queryDurations(String userName) {
		Map<String, SparseArray<DurationValue>> map = new HashMap<>();
		Cursor cursor = null;
		try {
			String selection = "account =?";
			String[] selectionArgs = {userName};
			cursor = query(TABLE_NAME,
					null, selection, selectionArgs, null, null, null);
			// Every matching row is merged into the same map, so rows for one chapter at different
			// dates or hours end up in a single DurationValue's JSON.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					loadDurationsFromCursor(cursor, map);
				}

			}

		} catch (Throwable e) {
			// A failure on any row ends the walk, and the map merged so far is still returned.
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}

		return map;
	}

	// 已有记录则累加时长（最多3600秒），否则插入新记录
	public synchronized void storeDurations(List<DurationRecord> beans) {
		if (beans == null || beans.size() == 0) {
			return;
		}
		// All lookups and writes share one transaction. Errors are caught per record below, so
		// later records still run and the transaction is still marked successful.
		beginTransaction();
		for (DurationRecord bean : beans) {
			// These six columns identify a row. Records that differ in any of them, for example in
			// hour, become separate rows.
			String whereClause = "account =? and bookId =? and chapters =? and date =? and hour =? and resType =? ";
			String[] whereArgs = {bean.account, bean.bookId, bean.chapters, bean.date, bean.hour, bean.resType};
			Cursor cursor = null;
			try {
				cursor = query(TABLE_NAME, null, whereClause, whereArgs, null, null, null);
				if (cursor != null && cursor.getCount() > 0) {
					if (cursor.moveToFirst()) {
						int time = 0;
						try {
							// An unparsable stored time counts as 0. Example: stored 3500 plus
							// incoming 200 gives 3700, which is saved as 3600.
							time = Integer.parseInt(cursor.getString(cursor.getColumnIndex(DurationRecord.COLUMN_TIME)));
						} catch (Throwable throwable) {
							LOG.e(throwable);
						}
						time = bean.time + time;
						if (time >= 3600) {
							time = 3600;
						}
						// The sum is written into the caller's record before the update, so the
						// list passed in is changed.
						bean.time = time;
						updateDuration(bean, whereClause, whereArgs);
					}


				} else {
					insertDuration(bean);
				}
			} catch (Throwable e) {
				LOG.E(TAG, "ChapterDuration storageDuration error\n" + bean.toString(), e);
			} finally {
				Util.close(cursor);
			}
		}

		setTransactionSuccessful();
		endTransaction();

	}

	/**
	 * For each bookId in the set, deletes every row of the account across all chapters, dates and
	 * hours. On failure it logs, reports a custom crash carrying the set, and ends the transaction
	 * without marking it successful.
	 */
	public synchronized void deleteDurations(String userName, Set<String> deleteSet) {
		if (TextUtils.isEmpty(userName) || deleteSet == null || deleteSet.size() == 0) {
			return;
		}

		beginTransaction();
		try {
			for (String deleteBookId : deleteSet) {
				delete(TABLE_NAME, "account =? and bookId =? ", new String[]{userName, deleteBookId});
			}
			mDB.setTransactionSuccessful();
			LOG.I(TAG, "ChapterDuration delete ");
		} catch (Throwable e) {
			LOG.E(TAG, "ChapterDuration delete error", e);
			CrashHandler.throwCustomCrash(new Exception("Duration, deleteDuration, postMap = " + deleteSet.toString()));
		} finally {
			endTransaction();
		}

	}

	/**
	 * Merges one row into map. It finds or creates the book's SparseArray and the chapter's
	 * DurationValue, then adds the row's seconds under json[date][hour], capped at 3600. Example:
	 * two rows with the same date and hour and 40 and 30 seconds leave 70 under that hour; a row
	 * with another date adds a sibling object.
	 */
	private void loadDurationsFromCursor(Cursor cursor, Map<String, SparseArray<DurationValue>> map)  throws Exception{
		
		DurationRecord bean = DurationRecord.fromCursor(cursor);
		int chapter = bean.getChapterIndex();
		SparseArray<DurationValue> sparseArray;
		if (map.containsKey(bean.bookId)) {
			sparseArray = map.get(bean.bookId);
		} else {
			sparseArray = new SparseArray<>();
		}
		DurationValue value = null;
		if (sparseArray != null) {
			value = sparseArray.get(chapter);
		}

		if (value == null) {
			value = new DurationValue();
		}

		// Each row overwrites size, so the last row read for a chapter decides it.
		value.size = bean.params1;

		if (value.json == null) {
			JSONObject json = new JSONObject();

			JSONObject timeJson = new JSONObject();
			timeJson.put(bean.hour, bean.time);
			json.put(bean.date, timeJson);
			value.json = json.toString();
		} else {

			JSONObject json = new JSONObject(value.json);
			JSONObject timeJson = json.optJSONObject(bean.date);
			if (timeJson == null) {
				timeJson = new JSONObject();
			}

			int time = timeJson.optInt(bean.hour, 0);
			time = time + bean.time;
			if (time > 3600) {
				time = 3600;
			}

			timeJson.put(bean.hour, time);
			json.put(bean.date, timeJson);
			value.json = json.toString();
		}

		if (sparseArray != null) {
			sparseArray.put(chapter, value);
			map.put(bean.bookId, sparseArray);
		}
	}
}
