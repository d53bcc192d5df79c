/*
 * Keeps one row per account, bookId and resType in the Duration table; resType is filled from the
 * session's chapterName, and time holds the session's JSON from ReadSession.toJson. storeDuration
 * merges the session's per-date sections with the stored JSON, then writes the result back with a
 * raw update, or inserts a row when none exists. storeDurations runs that for a list inside one
 * transaction. queryDurations returns up to ten of an account's rows as JSON objects, and
 * deleteDurations removes the rows named in a JSON array.
 */
package app.duration;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DurationDao extends AbsDBAdapter {

	public         String      TAG        = "Duration";
	/**
	 * Built on the helper's database, which ChapterDurationDao also uses; close() shuts it for
	 * both and clears this field.
	 */
	public static  DurationDao instance   = null;
	public static  final  String        TABLE_NAME = "Duration";

	public DurationDao() {
		mDB = DurationDbHelper.getInstance().getDatabase();
	}

	public static DurationDao getInstance() {
		if (instance == null || !instance.isOpen()) {
			synchronized (DurationDao.class) {
				if (instance == null || !instance.isOpen()) {
					instance = new DurationDao();
				}
			}
		}
		return instance;
	}

	@Override
	public void open() {

	}

	@Override
	public synchronized void init() {

	}

	@Override
	public void close() {
		if (mDB != null) {
			mDB.close();
			instance = null;
		}
	}

	/**
	 * Columns come from differently named session fields: extra goes to format, chapterName to
	 * resType, and the whole session JSON to time.
	 */
	private ContentValues buildValues(ReadSession bean) {
		ContentValues values = new ContentValues();
		values.put(DurationRecord.COLUMN_ACCOUNT, bean.userName);
		values.put(DurationRecord.COLUMN_BOOK_ID, bean.bookId);
		values.put(DurationRecord.COLUMN_FORMAT, bean.extra);
		values.put(DurationRecord.COLUMN_RES_TYPE, bean.chapterName);
		values.put(DurationRecord.COLUMN_TIME, bean.toJson().toString());

		return values;
	}

	private void insertDuration(ReadSession duration) {
		long result = insert(TABLE_NAME, null, buildValues(duration));
		if (result == -1) {
			LOG.E(TAG, "insertDuration error");
		} else {
			LOG.I(TAG, "insertDuration success");
		}
	}

	/**
	 * Rewrites only the time column. bindArgs must hold the new JSON first, then one value for
	 * each ? in whereClause, in order.
	 */
	private synchronized void updateTime(String whereClause, Object[] bindArgs) {
		StringBuilder sql = new StringBuilder();
		sql.append("update ").append(TABLE_NAME);
		sql.append(" set time =? ");
		sql.append(" where ").append(whereClause);

		execSQL(sql.toString(), bindArgs);
		LOG.I(TAG, "Duration update \n" + whereClause + bindArgs.toString());
	}

	public JSONArray queryDurations(String userName) {
		JSONArray array = new JSONArray();
		Cursor cursor = null;
		try {
			String selection = "account =?";
			String[] selectionArgs = {userName};
			int size = 0;
			cursor = query(TABLE_NAME,
					null, selection, selectionArgs, null, null, "ID DESC");
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					String bookId = cursor.getString(cursor.getColumnIndex(DurationRecord.COLUMN_BOOK_ID));
					String format = cursor.getString(cursor.getColumnIndex(DurationRecord.COLUMN_FORMAT));
					String resType = cursor.getString(cursor.getColumnIndex(DurationRecord.COLUMN_RES_TYPE));
					String time = cursor.getString(cursor.getColumnIndex(DurationRecord.COLUMN_TIME));


					JSONObject object = new JSONObject();
					object.put("bookId", bookId);
					object.put("format", format);
					object.put("resType", resType);
					// A time value that is not valid JSON ends the walk, and the objects built so
					// far are returned.
					object.put("time", new JSONObject(time));

					array.put(object);

					size++;
					if (size >= 10) {
						break;
					}
				}

			}

		} catch (Throwable e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}


		return array;
	}

	//通过JSON合并数据
	public synchronized void storeDuration(ReadSession session) {
		if (session == null) {
			return;
		}
		String whereClause = "account =? and bookId =? and resType =? ";
		String[] whereArgs = {session.userName, session.bookId, session.chapterName};
		Cursor cursor = null;
		try {
			cursor = query(TABLE_NAME, null, whereClause, whereArgs, null, null, null);
			if (cursor != null && cursor.getCount() > 0) {
				// Each matching row is merged into session.sections, so the caller's session is
				// changed, and its merged JSON is what gets written.
				while (cursor.moveToNext()) {
					String timeString = cursor.getString(cursor.getColumnIndex(DurationRecord.COLUMN_TIME));

					String result = "";
					try {
						JSONObject timeObj = new JSONObject(timeString);
						Iterator<String> iterator = timeObj.keys();
						while (iterator.hasNext()) {
							String date = iterator.next();
							JSONObject object = timeObj.optJSONObject(date);
							if (object == null || object.length() == 0) {
								continue;
							}
							// For a date both sides hold, each nonzero stored key is added to the
							// session's value, capped at 3600: a stored 3000 plus a session 900
							// gives 3600. A date that only the stored row has is copied over as
							// is.
							if (session.sections.containsKey(date)) {
								JSONObject json = session.sections.get(date);
								Iterator<String> keys = object.keys();
								while (keys.hasNext()) {
									String key = keys.next();
									int time = object.optInt(key, 0);
									if (time == 0) {
										continue;
									}

									int oldTime = json.optInt(key, 0);

									int newTime = Math.min(3600, time + oldTime);
									json.put(key, newTime);
								}
								session.sections.put(date, json);
							} else {
								session.sections.put(date, object);
							}


						}
						JSONObject jsonObject = session.toJson();
						if (jsonObject != null && jsonObject.length() > 0) {
							result = jsonObject.toString();
						}
					} catch (Throwable e) {
						LOG.e(TAG, e);
					}
					// If merging failed or produced empty JSON, the row is left unchanged.
					if (!TextUtils.isEmpty(result)) {
						updateTime(whereClause, new String[]{result, session.userName, session.bookId, session.chapterName});
					}
				}

			} else {
				// No row yet, so the session is inserted with only its own JSON.
				insertDuration(session);
			}
		} catch (Throwable e) {
			LOG.E(TAG, "Duration storageDuration error\n" + session.toString(), e);
		} finally {
			Util.close(cursor);
		}
	}

	/**
	 * All sessions share one transaction. storeDuration catches its own errors, so one bad session
	 * does not stop the rest.
	 */
	public void storeDurations(List<ReadSession> beans) {
		if (beans == null || beans.size() == 0) {
			return;
		}
		beginTransaction();
		for (ReadSession bean : beans) {
			storeDuration(bean);
		}
		setTransactionSuccessful();
		endTransaction();
	}

	/**
	 * Each array element gives bookId (default "0") and resType (default empty), and the account's
	 * matching row is deleted. began keeps endTransaction from running when beginTransaction
	 * itself threw. Any error ends the transaction without marking it successful.
	 */
	public void deleteDurations(String userName, JSONArray body) {
		if (TextUtils.isEmpty(userName) || body == null || body.length() == 0) {
			return;
		}
		boolean began = false;
		try {
			beginTransaction();
			began = true;
			for (int i = 0; i < body.length(); i++) {
				JSONObject delete = body.getJSONObject(i);
				String bookId = delete.optString("bookId", "0");
				String resType = delete.optString("resType", "");

				delete(TABLE_NAME, "account =? and bookId =? and resType =? ", new String[]{userName, bookId, resType});
			}
			setTransactionSuccessful();
			LOG.I(TAG, "Duration delete ");
		} catch (Throwable e) {
			LOG.E(TAG, "Duration delete error", e);
		} finally {
			if (began) {
				endTransaction();
			}
		}

	}
}
