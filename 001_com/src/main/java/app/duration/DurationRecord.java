/*
 * Holds one row of chapter reading time, along with the column-name constants that DurationDao
 * also uses. The ReadSession constructor copies identity fields from a tracker's session.
 * fromCursor builds a record from a query row, and toContentValues gives the values
 * ChapterDurationDao inserts or updates with. time is seconds for that date and hour, and params1
 * is the chapter size.
 */
package app.duration;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.tools.LOG;

public class DurationRecord {

	public static final String COLUMN_ACCOUNT = "account";
	public static final String COLUMN_DATE    = "date";
	public static final String COLUMN_HOUR    = "hour";
	public static final String COLUMN_TIME    = "time";
	public static final String COLUMN_ID      = "ID";

	public static final String COLUMN_BOOK_ID   = "bookId";
	public static final String COLUMN_BOOK_NAME = "bookName";
	public static final String COLUMN_RES_TYPE  = "resType";
	public static final String COLUMN_FORMAT    = "format";
	public static final String COLUMN_CHAPTERS  = "chapters";
	public static final String COLUMN_PARAMS1 = "params1";
	public static final String COLUMN_PARAMS2 = "params2";
	public static final String COLUMN_PARAMS3 = "params3";
	public static final String COLUMN_PARAMS4 = "params4";
	public static final String COLUMN_PARAMS5 = "params5";
	public static final String COLUMN_PARAMS6 = "params6";

	public String   account   = "";
	public String   date      = "";
	public String   hour      = "";
	public String   bookId    = "0";
	public String   bookName  = "";
	public String   resType   = "";
	public String   format    = "";
	public String   chapters  = "";
	public int      params1   = 0;
	public int      time      = 0;
	public DurationRecord() {


	}

	/**
	 * A null session leaves every default in place. The session's chapterName goes to resType and
	 * extra goes to format, the same mapping DurationDao uses for its columns.
	 */
	public DurationRecord(ReadSession info) {
		if (info == null) {
			return;
		}

		account = info.userName;
		bookId = info.bookId;
		bookName = info.bookName;
		resType = info.chapterName;
		format = info.extra;
	}


	/**
	 * Reads columns by name, so the cursor must select all columns. chapters is read as an int and
	 * turned back into text. time is parsed from text and limited to 3600; an unparsable time
	 * leaves 0.
	 */
	public static DurationRecord fromCursor(Cursor cursor) {
		DurationRecord bean = new DurationRecord();
		bean.account = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT));
		bean.bookId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
		bean.bookName = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_NAME));
		bean.chapters = String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTERS)));
		bean.params1 = cursor.getInt(cursor.getColumnIndex(COLUMN_PARAMS1));
		bean.format = cursor.getString(cursor.getColumnIndex(COLUMN_FORMAT));
		bean.resType = cursor.getString(cursor.getColumnIndex(COLUMN_RES_TYPE));
		bean.date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
		bean.hour = cursor.getString(cursor.getColumnIndex(COLUMN_HOUR));

		try {
			bean.time = Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_TIME)));
		} catch (Throwable throwable) {
			LOG.e(throwable);
		}
		if (bean.time > 3600) {
			bean.time = 3600;
		}
		return bean;
	}


	/**
	 * A non-numeric chapters gives 0, so such rows share chapter 0's slot in the SparseArray.
	 */
	public int getChapterIndex() {
		int i = 0;
		try {
			i = Integer.parseInt(chapters);
		} catch (Throwable e) {
			LOG.e(e);
		}
		return i;
	}

	/**
	 * Fills every column except ID, which the database assigns, and params2 to params6.
	 */
	public ContentValues toContentValues() {
		ContentValues values = new ContentValues();

		values.put(COLUMN_ACCOUNT, this.account);
		values.put(COLUMN_BOOK_ID, this.bookId);
		values.put(COLUMN_BOOK_NAME, this.bookName);

		values.put(COLUMN_CHAPTERS, this.chapters);
		values.put(COLUMN_PARAMS1, this.params1);
		values.put(COLUMN_FORMAT, this.format);

		values.put(COLUMN_RES_TYPE, this.resType);
		values.put(COLUMN_TIME, this.time);
		values.put(COLUMN_DATE, this.date);
		values.put(COLUMN_HOUR, this.hour);


		return values;
	}


	@Override
	public String toString() {
		return "DurationBean{" +
				"mAccount='" + account + '\'' +
				", mDate='" + date + '\'' +
				", mHour='" + hour + '\'' +
				", mBookId='" + bookId + '\'' +
				", mBookName='" + bookName + '\'' +
				", mResType='" + resType + '\'' +
				", mFormat='" + format + '\'' +
				", mChapter='" + chapters + '\'' +
				", mDurationCache=" + time +
				'}';
	}
}
