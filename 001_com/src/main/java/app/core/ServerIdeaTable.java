/*
 * Persists OthersIdea records in the serverIdea table of CloudBookDb through one eagerly created
 * instance, keyed by book, chapter and a floating-point group id. toContentValues and fromCursor
 * map one object to one row, storing checked inverted in isPercent (checked is 0) and packing
 * avatar-frame data plus liked, like count, author, VIP and level as JSON in ext2. Each delete and
 * query method builds its SQL by concatenating its arguments into the string, catches any
 * exception, logs it and does not rethrow. queryGrouped nests its results by chapter and then by
 * group id.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.bean.OthersIdea;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class ServerIdeaTable extends BaseDao<OthersIdea> {
	/**
	 * Created once at class load; getInstance returns this same object to every caller.
	 */
	private static ServerIdeaTable instance = new ServerIdeaTable();
	public static final String TABLE_NAME = "serverIdea";

	public static final String BOOK_ID = "bookId";
	public static final String CHAPTER_ID = "chapterId";
	public static final String GROUP_ID = "groupid";
	public static final String CIRCLE_ID = "circleid";
	public static final String TOPIC_ID = "topicId";
	public static final String CONTENT = "content";
	public static final String NICK_NAME = "nickName";
	public static final String USER_ID = "userId";
	public static final String IS_PERCENT = "isPercent";
	public static final String UNIQUE_CHECK = "uniquecheck";
	public static final String AVATAR = "avatar";
	public static final String EXT1 = "ext1";// 楼号
	public static final String AVATAR_FRAME = "avatarFrame";//头像框信息
	public static final String EXT2 = "ext2";

	public static ServerIdeaTable getInstance() {
		return instance;
	}

	@Override
	public long getRowId(OthersIdea t) {
		// Every idea reports 0 here, and fromCursor does not read _id back into OthersIdea.
		return 0;
	}

	@Override
	public String getTableName() {
		return TABLE_NAME;
	}

	@Override
	public long getSortOrder(OthersIdea t) {
		return 0;
	}

	@Override
	public AbsDBAdapter getDataBase() {
		return CloudBookDb.getInstance();
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
		ArrayList<DBAdapter.ColumnDef> columnDefs = new ArrayList<DBAdapter.ColumnDef>();
		// toContentValues does not put _id, so SQLite assigns a fresh key on each insert.
		columnDefs.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
		columnDefs.add(new DBAdapter.ColumnDef(BOOK_ID, "integer"));
		columnDefs.add(new DBAdapter.ColumnDef(CHAPTER_ID, "integer"));
		// SQLite gives this declared type REAL affinity because it contains "DOUB", so group ids
		// are stored and compared as floating-point numbers, matching the Double parameters below.
		columnDefs.add(new DBAdapter.ColumnDef(GROUP_ID, "DOUBLE(0, 17)"));
		columnDefs.add(new DBAdapter.ColumnDef(CIRCLE_ID, "text"));
		columnDefs.add(new DBAdapter.ColumnDef(TOPIC_ID, "text"));
		columnDefs.add(new DBAdapter.ColumnDef(CONTENT, "text"));
		columnDefs.add(new DBAdapter.ColumnDef(NICK_NAME, "text"));
		columnDefs.add(new DBAdapter.ColumnDef(USER_ID, "text"));
		columnDefs.add(new DBAdapter.ColumnDef(IS_PERCENT, "integer"));
		columnDefs.add(new DBAdapter.ColumnDef(UNIQUE_CHECK, "text"));
		columnDefs.add(new DBAdapter.ColumnDef(AVATAR, "text"));
		columnDefs.add(new DBAdapter.ColumnDef(EXT1, "text"));// 楼号
		columnDefs.add(new DBAdapter.ColumnDef(EXT2, "text"));// 头像框用
		return columnDefs;
	}

	@Override
	public String getIndexSql() {
		// A composite index on (bookId, isPercent) serves lookups on bookId alone or on bookId
		// with isPercent; IF NOT EXISTS lets the statement run again without error.
		return "CREATE INDEX IF NOT EXISTS " + getTableName() + "_" + BOOK_ID + "_" + IS_PERCENT + " ON "
		        + getTableName() + "(" + BOOK_ID + "," + IS_PERCENT + ")";
	}

	public void deleteByBookId(int bookId) {
		try {
			// bookId is an int, so only a number goes into the SQL; a failure is logged and the
			// method returns normally.
			String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId;
			getDataBase().execSQL(sql);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public void deleteByGroupId(int bookId, boolean isCheck, int chapter, Double groupId) {
		// A null group id deletes nothing and returns before any SQL is built.
		if (groupId == null) {
			return;
		}
		try {
			// isCheck true selects isPercent 0, the same inversion toContentValues uses for
			// checked. A Double is concatenated through its toString, so groupId 3 appears as 3.0
			// in the SQL.
			String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT
			        + "=" + (isCheck ? 0 : 1) + " and " + CHAPTER_ID + " = " + chapter + " and " + GROUP_ID + " = "
			        + groupId;
			getDataBase().execSQL(sql);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public void deleteByGroupRange(int bookId, boolean isCheck, int chapter, Double mGroupId, Double nGroupId) {
		if (mGroupId == null || nGroupId == null) {
			return;
		}
		try {
			// The range is open at mGroupId and closed at nGroupId: with 2.0 and 5.0, rows at 2.5
			// and 5.0 are deleted and a row at 2.0 stays.
			String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT
			        + "=" + (isCheck ? 0 : 1) + " and " + CHAPTER_ID + " = " + chapter + " and " + GROUP_ID + "> "
			        + mGroupId + " and " + GROUP_ID + "<= " + nGroupId;
			getDataBase().execSQL(sql);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public void deleteByChapterIds(int bookId, boolean isCheck, ArrayList<Integer> chapterIds) {

		if (chapterIds == null || chapterIds.size() == 0) {
			return;
		}
		// From [3, null, 7] this builds "(3,7)": null entries are skipped and the trailing comma
		// is removed. If every entry is null the text shrinks to ")", the statement fails and the
		// catch only logs it.
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("(");
		for (int i = 0; i < chapterIds.size(); i++) {
			Integer chapterId = chapterIds.get(i);
			if (chapterId != null) {
				stringBuffer.append(chapterId.intValue());
				stringBuffer.append(",");
			}
		}
		stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		stringBuffer.append(")");
		try {
			String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + IS_PERCENT
			        + "=" + (isCheck ? 0 : 1) + " and " + CHAPTER_ID + " in " + stringBuffer.toString();
			getDataBase().execSQL(sql);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	public void deleteByBookIds(String bookIds) {
		if (TextUtils.isEmpty(bookIds)) {
			return;
		}
		try {
			// bookIds goes into the IN list exactly as given, so it must already be
			// comma-separated numbers such as "12,34".
			String sql = "delete from " + getTableName() + " where " + BOOK_ID + " in (" + bookIds + ")";
			getDataBase().execSQL(sql);
		} catch (Exception e) {
			LOG.e(e);
		}
	}

	/**
	 * 删除该书中不在指定章节内的数据。
	 * 
	 * @param bookId 书的id
	 * @param chapterIds 保留的章节id
	 */
	public void deleteChaptersExcept(int bookId, ArrayList<Integer> chapterIds) {
		// An empty or null list returns without deleting, rather than clearing the whole book.
		// There is no isPercent condition, so both checked and unchecked rows outside the kept
		// chapters are removed.
		if (chapterIds == null || chapterIds.size() == 0) {
			return;
		}
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("(");
		for (int i = 0; i < chapterIds.size(); i++) {
			Integer chapterId = chapterIds.get(i);
			if (chapterId != null) {
				stringBuffer.append(chapterId.intValue());
				stringBuffer.append(",");
			}
		}
		stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		stringBuffer.append(")");
		try {
			String sql = "delete from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and " + CHAPTER_ID
			        + " not in " + stringBuffer.toString();
			getDataBase().execSQL(sql);
		} catch (Exception e) {
			LOG.e(e);
		}

	}

	@Override
	public OthersIdea fromCursor(Cursor cursor) {
		OthersIdea others = new OthersIdea();
		// Each column is located by name with getColumnIndex, so column order in the table does
		// not matter.
		others.bookId = cursor.getInt(cursor.getColumnIndex(BOOK_ID));
		others.chapterId = cursor.getInt(cursor.getColumnIndex(CHAPTER_ID));
		others.groupId = cursor.getDouble(cursor.getColumnIndex(GROUP_ID));
		others.topic_id = cursor.getString(cursor.getColumnIndex(TOPIC_ID));
		others.remark = cursor.getString(cursor.getColumnIndex(CONTENT));
		others.nickName = cursor.getString(cursor.getColumnIndex(NICK_NAME));
		others.userId = cursor.getString(cursor.getColumnIndex(USER_ID));
		others.unique = cursor.getString(cursor.getColumnIndex(UNIQUE_CHECK));
		others.userIcon = cursor.getString(cursor.getColumnIndex(AVATAR));
		String ext2 = cursor.getString(cursor.getColumnIndex(EXT2));
		// parse must run before the copies at the end, which read liked, likeNum, isAuthor, isVip
		// and level from the parsed avatarFrame.
		others.avatarFrame.parse(ext2);
		others.circle_id = cursor.getString(cursor.getColumnIndex(CIRCLE_ID));
		int isChecked = cursor.getInt(cursor.getColumnIndex(IS_PERCENT));
		// isPercent 0 maps to checked true and 1 to false.
		others.checked = isChecked == 0;
		// ext1 is declared text but read with getInt, and SQLite converts the stored floor number
		// to an integer.
		others.floor = cursor.getInt(cursor.getColumnIndex(EXT1));
		// 从扩展字段中拆出的字段
		others.liked = others.avatarFrame.liked;
		others.likeNum = others.avatarFrame.likeNum;
		others.isAuthor = others.avatarFrame.isAuthor;
		others.is_vip = others.avatarFrame.isVip;
		others.level = others.avatarFrame.level;

		return others;
	}

	@Override
	public ContentValues toContentValues(OthersIdea t) {
		ContentValues values = new ContentValues();

		values.put(BOOK_ID, t.bookId);
		values.put(CHAPTER_ID, t.chapterId);
		values.put(GROUP_ID, t.groupId);
		values.put(USER_ID, t.userId);
		values.put(CIRCLE_ID, t.circle_id);
		values.put(TOPIC_ID, t.topic_id);
		values.put(CONTENT, t.remark);
		values.put(NICK_NAME, t.nickName);
		values.put(UNIQUE_CHECK, t.unique);
		values.put(AVATAR, t.userIcon);
		// Same inverse rule as fromCursor, so a round trip keeps checked.
		values.put(IS_PERCENT, t.checked ? 0 : 1);
		values.put(EXT1, t.floor);// 楼号
		// liked, like count, author, VIP and level have no columns of their own; they reach the
		// row only inside this JSON, so they survive a round trip only as held in avatarFrame.
		values.put(EXT2,t.avatarFrame.toJson());//头像框扩展字段

		return values;
	}

	public ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<OthersIdea>>> queryGrouped(int bookId,
	        boolean percent, Integer... chapterIds) {
		Cursor cursor = null;
		// No chapter ids returns null rather than an empty map, so callers must handle both.
		if (chapterIds == null || chapterIds.length == 0) {
			return null;
		}
		ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<OthersIdea>>> result = null;
		StringBuffer stringBuffer = new StringBuffer();
		stringBuffer.append("(");
		for (int i = 0; i < chapterIds.length; i++) {
			// Elements are appended as they are, so a null entry becomes the literal null inside
			// the IN list.
			stringBuffer.append(chapterIds[i]);
			stringBuffer.append(",");
		}
		stringBuffer.deleteCharAt(stringBuffer.length() - 1);
		stringBuffer.append(")");
		try {

			// percent true selects isPercent 0. Ordering by chapter and then group keeps equal ids
			// next to each other, which the single-pass grouping below needs; without it a chapter
			// seen twice would have its first map replaced by put.
			String sql = "select * from " + getTableName() + " where " + BOOK_ID + "=" + bookId + " and "
			        + IS_PERCENT + "=" + (percent ? 0 : 1) + " and " + CHAPTER_ID + " in " + stringBuffer.toString()
			        + " order by " + CHAPTER_ID + "," + GROUP_ID;
			cursor = getDataBase().rawQuery(sql, null);
			// result is only created after rawQuery succeeds, so a failed query returns null,
			// while a failure during iteration returns a partly filled map.
			result = new ConcurrentHashMap<Integer, ConcurrentHashMap<Double, ArrayList<OthersIdea>>>();
			int tempChapterId = -1;
			ConcurrentHashMap<Double, ArrayList<OthersIdea>> groupMap = null;
			double tempGroupIdNamed = -1;
			ArrayList<OthersIdea> groupList = null;
			int chapterId;
			double groupId;
			while (cursor.moveToNext()) {
				OthersIdea idea = fromCursor(cursor);
				chapterId = idea.chapterId;
				// Rows (3,1.0), (3,1.0), (3,2.0), (5,1.0) give {3: {1.0: [a, b], 2.0: [c]}, 5:
				// {1.0: [d]}}.
				if (tempChapterId != chapterId) {
					tempChapterId = chapterId;
					groupMap = new ConcurrentHashMap<Double, ArrayList<OthersIdea>>();
					result.put(idea.chapterId, groupMap);
					// NaN is unequal to every double, so the first row of each chapter opens a new
					// group list even when its group id equals the previous chapter's last one.
					tempGroupIdNamed = Double.NaN;
				}
				groupId = idea.groupId;
				if (tempGroupIdNamed != groupId) {
					tempGroupIdNamed = groupId;
					groupList = new ArrayList<OthersIdea>();
					groupMap.put(idea.groupId, groupList);
				}
				groupList.add(idea);
			}

			return result;
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			// The cursor is closed here on every path, including the return inside try.
			Util.close(cursor);
		}

		return result;
	}

	private ArrayList<OthersIdea> queryIdeas(String sql) {
		Cursor cursor = null;
		ArrayList<OthersIdea> result = null;
		try {
			cursor = getDataBase().rawQuery(sql, null);
			// No matching rows give an empty list; a failed rawQuery leaves result null.
			result = new ArrayList<OthersIdea>();
			OthersIdea idea;
			while (cursor.moveToNext()) {
				idea = fromCursor(cursor);
				result.add(idea);
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			Util.close(cursor);
		}
		return result;
	}

	public ArrayList<OthersIdea> queryExactGroup(int bookId, Integer chapterId, Double groupId) {

		if (chapterId == null || groupId == null) {
			return null;
		}
		// Only isPercent 1 rows (unchecked ideas) match, and the group id must be exactly equal as
		// a floating-point value.
		return queryIdeas("select * from " + getTableName() + " where " + BOOK_ID + " = " + bookId + " and "
		        + IS_PERCENT + "=1 and " + CHAPTER_ID + "=" + chapterId + " and " + GROUP_ID + "=" + groupId);

	}

	public ArrayList<OthersIdea> queryGroupRange(int bookId, Integer chapterId, Double mGroupId, Double nGroupId) {
		if (chapterId == null || mGroupId == null || nGroupId == null) {
			return null;
		}
		// This reads isPercent 0 (checked) rows, and the range is closed at both ends, so 2.0 to
		// 5.0 includes a row at 2.0, unlike deleteByGroupRange.
		return queryIdeas("select * from " + getTableName() + " where " + BOOK_ID + " = " + bookId + " and "
		        + IS_PERCENT + "=0 and " + CHAPTER_ID + "=" + chapterId + " and " + GROUP_ID + ">=" + mGroupId + " and "
		        + GROUP_ID + "<=" + nGroupId);
	}
}
