/*
 * Stores per-book, per-chapter counts in the serverIdeaNum table of CloudBookDb, keyed by book,
 * chapter, a double group value and a percent flag. Rows map to Metrics objects: ratio holds the
 * groupid column, retryCount the num column, and enabled is true when isPercent is stored as 0.
 * The delete methods and queryIdeaNumMap build SQL text by appending the given ids. Their database
 * errors are logged and swallowed, so callers get no exception.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServerIdeaNumDao extends BaseDao<Metrics> {
	public static final String tableName = "serverIdeaNum";
	public static final String columnBookId = "bookId";
	public static final String columnChapterId = "chapterId";
	public static final String columnGroupId = "groupid";
	public static final String columnIsPercent = "isPercent";
	public static final String columnNum = "num";
	public static final String columnExt1 = "ext1";
	public static final String columnExt2 = "ext2";

	/**
	 * Created eagerly when the class loads, so getInstance needs no locking.
	 */
	private static ServerIdeaNumDao self = new ServerIdeaNumDao();

	public static ServerIdeaNumDao getInstance() {
		return self;
	}

	@Override
	public String getTableName() {
		return tableName;
	}

	@Override
	public AbsDBAdapter getDataBase() {
		return CloudBookDb.getInstance();
	}

	@Override
	public String getIndexSql() {
		// Produces CREATE INDEX IF NOT EXISTS serverIdeaNum_bookId_isPercent ON
		// serverIdeaNum(bookId,isPercent), matching the book and flag filter used by
		// deleteChapters and queryIdeaNumMap.
		StringBuilder sb = new StringBuilder();
		sb.append("CREATE INDEX IF NOT EXISTS ").append(getTableName()).append("_").append(columnBookId).append("_").append(columnIsPercent).append(" ON ").append(getTableName()).append("(").append(columnBookId).append(",").append(columnIsPercent).append(")");
		return sb.toString();
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
		ArrayList<DBAdapter.ColumnDef> arr = new ArrayList<DBAdapter.ColumnDef>();
		// Column order matters. fromCursor reads "select *" rows by position: bookId at 1,
		// chapterId at 2, groupid at 3, isPercent at 4, num at 5.
		arr.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
		arr.add(new DBAdapter.ColumnDef(columnBookId, "integer"));
		arr.add(new DBAdapter.ColumnDef(columnChapterId, "integer"));
		// groupid stores Metrics.ratio and is read back with getDouble, so group values are
		// compared as doubles.
		arr.add(new DBAdapter.ColumnDef(columnGroupId, "DOUBLE(0, 17)"));
		arr.add(new DBAdapter.ColumnDef(columnIsPercent, "integer"));
		arr.add(new DBAdapter.ColumnDef(columnNum, "integer"));
		arr.add(new DBAdapter.ColumnDef(columnExt1, "text"));
		arr.add(new DBAdapter.ColumnDef(columnExt2, "text"));
		return arr;
	}

	public void deleteByBookId(int bookId) {
		try {
			StringBuilder sb = new StringBuilder();
			// Removes every row of the book, for both percent flags.
			sb.append("delete from ").append(getTableName()).append(" where ").append(columnBookId).append("=").append(bookId);
			getDataBase().execSQL(sb.toString());
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * bookIds must already be a comma-separated list, placed as it is inside in (...); "3,7"
	 * deletes the rows of books 3 and 7. Null or empty input does nothing.
	 */
	public void deleteByBookIds(String bookIds) {
		if (TextUtils.isEmpty(bookIds)) {
			return;
		}

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("delete from ").append(getTableName()).append(" where ").append(columnBookId).append(" in (").append(bookIds).append(")");
			getDataBase().execSQL(sb.toString());
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * isPercent true is matched as 0 and false as 1, the same mapping toContentValues writes and
	 * fromCursor reads. No chapter ids means no delete.
	 */
	public void deleteChapters(int bookId, boolean isPercent, Integer... chapterIds) {
		if (chapterIds == null || chapterIds.length == 0) {
			return;
		}

		StringBuffer whereInStr = new StringBuffer();
		whereInStr.append("(");
		for (int i = 0; i < chapterIds.length; i++) {
			whereInStr.append(chapterIds[i]).append(",");
		}
		// Drops the trailing comma: ids 4 and 9 give (4,9).
		whereInStr.deleteCharAt(whereInStr.length() - 1);
		whereInStr.append(")");

		try {
			StringBuilder sb = new StringBuilder();
			sb.append("delete from ").append(getTableName())
					.append(" where ").append(columnBookId).append("=").append(bookId)
					.append(" and ").append(columnIsPercent).append("=").append(isPercent ? 0 : 1)
					.append(" and ").append(columnChapterId).append(" in ").append(whereInStr.toString());
			getDataBase().execSQL(sb.toString());
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * Deletes the book's rows, for both flags, whose chapter is not in the retained list. A null
	 * or empty list deletes nothing rather than everything.
	 */
	public void deleteChaptersExcept(int bookId, ArrayList<Integer> chapterIdsRetain) {
		if (chapterIdsRetain == null || chapterIdsRetain.size() == 0) {
			return;
		}

		StringBuffer whereInStr = new StringBuffer();
		whereInStr.append("(");
		for (int i = 0; i < chapterIdsRetain.size(); i++) {
			Integer chapterId = chapterIdsRetain.get(i);
			// Null entries are skipped: the list [5, null, 8] gives (5,8).
			if (chapterId != null) {
				whereInStr.append(chapterId.intValue()).append(",");
			}
		}
		whereInStr.deleteCharAt(whereInStr.length() - 1);
		whereInStr.append(")");
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("delete from ").append(getTableName())
					.append(" where ").append(columnBookId).append("=").append(bookId)
					.append(" and ").append(columnChapterId).append(" not in ").append(whereInStr.toString());
			getDataBase().execSQL(sb.toString());
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	@Override
	public Metrics fromCursor(Cursor cursor) {
		Metrics ideaNum = new Metrics();
		ideaNum.bookId = cursor.getInt(1);
		ideaNum.chapterId = cursor.getInt(2);
		ideaNum.ratio = cursor.getDouble(3);
		// Stored 0 maps to enabled true, and any other value to false.
		ideaNum.enabled = cursor.getInt(4) == 0 ? true : false;
		ideaNum.retryCount = cursor.getInt(5);
		return ideaNum;
	}

	@Override
	public long update(Metrics ideaNum) {
		return 0;
	}

	@Override
	public ContentValues toContentValues(Metrics ideaNum) {
		// _id is left for the database to assign, and the ext columns are not set.
		ContentValues contentValues = new ContentValues();
		contentValues.put(columnBookId, ideaNum.bookId);
		contentValues.put(columnChapterId, ideaNum.chapterId);
		contentValues.put(columnGroupId, ideaNum.ratio);
		contentValues.put(columnNum, ideaNum.retryCount);
		contentValues.put(columnIsPercent, ideaNum.enabled ? 0 : 1);
		return contentValues;
	}

	@Override
	public long delete(Metrics ideaNum) {
		return 0;
	}

	@Override
	public long insert(Metrics ideaNum) {
		// Stays -1 if the insert call throws; the exception is discarded without logging.
		// Otherwise the adapter's own result is returned.
		long insert = -1;
		try {
			insert = getDataBase().insert(getTableName(), null, toContentValues(ideaNum));
		} catch (Exception e) {
		}

		return insert;
	}

	/**
	 * Returns null when no chapter ids are given, and an empty map when no rows match. On an error
	 * it returns what was gathered so far, or null if the query failed before the map was created.
	 */
	public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> queryIdeaNumMap(int bookId, boolean isPercent,
			Integer... chapterIds) {
		if (chapterIds == null || chapterIds.length == 0) {
			return null;
		}

		StringBuffer whereInStr = new StringBuffer();
		whereInStr.append("(");
		for (int i = 0; i < chapterIds.length; i++) {
			whereInStr.append(chapterIds[i]).append(",");
		}
		whereInStr.deleteCharAt(whereInStr.length() - 1);
		whereInStr.append(")");

		Cursor cursor = null;
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>> retMap = null;
		try {
			StringBuilder sb = new StringBuilder();
			sb.append("select * from ").append(getTableName())
					.append(" where ").append(columnBookId).append(" = ").append(bookId).append(" and ").append(columnIsPercent).append("=").append(isPercent ? 0 : 1)
					.append(" and ").append(columnChapterId).append(" in ").append(whereInStr.toString())
					.append(" order by ").append(columnChapterId).append(",").append(columnGroupId);
			cursor = getDataBase().rawQuery(sb.toString(), null);

			int firstChapter = -1;
			double firstGroup = -1;
			ConcurrentHashMap<Double, Integer> tempMap = null;
			retMap = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, Integer>>();
			// Rows come sorted by chapter, then group. A new inner map starts each time the
			// chapter changes, and only the first row of each group value within a chapter is
			// kept. Rows (2, 0.5, n 3), (2, 0.5, n 4), (2, 0.7, n 1) and (5, 0.5, n 2) give {2:
			// {0.5: 3, 0.7: 1}, 5: {0.5: 2}}.
			while (cursor.moveToNext()) {
				Metrics ideaNum = fromCursor(cursor);
				if (firstChapter != ideaNum.chapterId) {
					firstChapter = ideaNum.chapterId;
					firstGroup = -1;
					tempMap = new ConcurrentHashMap<Double, Integer>();
					retMap.put(ideaNum.chapterId, tempMap);
				}
				if (firstGroup != ideaNum.ratio) {
					firstGroup = ideaNum.ratio;
					tempMap.put(ideaNum.ratio, ideaNum.retryCount);
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			// The cursor is closed whether the loop finishes or throws.
			Util.close(cursor);
		}
		return retMap;
	}
}
