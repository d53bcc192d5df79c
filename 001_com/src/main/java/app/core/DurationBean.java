/*
 * Holds one reading-time record for an account, book, date and hour, and converts it to and from a
 * database row. fromCursor and getContentValues use the same column names, so a bean written with
 * getContentValues reads back through fromCursor. The params columns after params1 and the ID
 * column are neither read nor written here. The ReadBean constructor copies only the account and
 * book fields, so date, hour, chapters and time keep their defaults until the caller fills them.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.duration.ReadBean;
import com.torbedor.iReader.tools.LOG;

/* 获得每个时间段的用户阅读时长*/
public class DurationBean {
    public static final String COLUMN_ACCOUNT = "account";
    public static final String COLUMN_DATE = "date";
    public static final String COLUMN_HOUR = "hour";
    public static final String COLUMN_BOOK_ID = "bookId";
    public static final String COLUMN_BOOK_NAME = "bookName";
    public static final String COLUMN_RES_TYPE = "resType";
    public static final String COLUMN_FORMAT = "format";
    public static final String COLUMN_CHAPTERS = "chapters";
    public static final String COLUMN_TIME = "time";
    public static final String COLUMN_PARAMS1 = "params1";
    public static final String COLUMN_PARAMS2 = "params2";
    public static final String COLUMN_PARAMS3 = "params3";
    public static final String COLUMN_PARAMS4 = "params4";
    public static final String COLUMN_PARAMS5 = "params5";
    public static final String COLUMN_PARAMS6 = "params6";

    public static final String COLUMN_ID = "ID";

    // 用户账号
    public String account = "";

    // 日期
    public String date = "";

    // 小时：
    public String hour = "";

    // 书籍ID
    public String bookId = "0";

    // 书籍名
    public String bookName = "";

    // 资源类型
    public String resType = "";

    // 书籍类型
    public String format = "";

    // 章节数
    public String chapters = "";

    // 备用参数值1
    public int params1 = 0;

    // 阅读每小时的时长，单位秒，时长目前超过一小时按一小时算，不超过则按所阅读时长生成数据。
    public int time = 0;


    /*
        从数据库解析
     */
    public static DurationBean fromCursor(Cursor cursor) {
        DurationBean data = new DurationBean();

        data.account = cursor.getString(cursor.getColumnIndex(COLUMN_ACCOUNT));
        data.bookId = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_ID));
        data.bookName = cursor.getString(cursor.getColumnIndex(COLUMN_BOOK_NAME));
        // Chapters are read from an integer column and stored as text, so getChapter has to parse
        // them back.
        data.chapters = String.valueOf(cursor.getInt(cursor.getColumnIndex(COLUMN_CHAPTERS)));
        data.params1 = cursor.getInt(cursor.getColumnIndex(COLUMN_PARAMS1));
        data.format = cursor.getString(cursor.getColumnIndex(COLUMN_FORMAT));
        data.resType = cursor.getString(cursor.getColumnIndex(COLUMN_RES_TYPE));

        data.date = cursor.getString(cursor.getColumnIndex(COLUMN_DATE));
        data.hour = cursor.getString(cursor.getColumnIndex(COLUMN_HOUR));
        // If the time value does not parse, the error is logged and time stays at 0, and the rest
        // of the row is still returned.
        try {
            data.time = Integer.parseInt(cursor.getString(cursor.getColumnIndex(COLUMN_TIME)));
        } catch (Throwable e) {
            LOG.e(e);
        }

        // Caps one hour's reading at 3600 seconds; a stored 5000 becomes 3600, while 1200 is kept.
        if (data.time > 60 * 60) {
            data.time = 60 * 60;
        }
        return data;
    }

    public DurationBean() {
    }

    /**
     * Parses chapters on every call; if the text is not a number it logs the error and returns 0.
     */
    public int getChapter() {
        int chapter = 0;
        try {
            chapter = Integer.parseInt(chapters);
        } catch (Throwable e) {
            LOG.e(e);
        }
        return chapter;
    }

    public ContentValues getContentValues() {
        ContentValues values = new ContentValues();

        values.put(COLUMN_ACCOUNT, account);
        values.put(COLUMN_BOOK_ID, bookId);
        values.put(COLUMN_BOOK_NAME, bookName);
        values.put(COLUMN_CHAPTERS, chapters);
        values.put(COLUMN_PARAMS1, params1);
        values.put(COLUMN_FORMAT, format);
        values.put(COLUMN_RES_TYPE, resType);

        // time is written as an int, while fromCursor reads it back as a string and parses it.
        values.put(COLUMN_TIME, time);
        values.put(COLUMN_DATE, date);
        values.put(COLUMN_HOUR, hour);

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

    public DurationBean(ReadBean readBean) {
        // A null ReadBean yields a bean with every field at its default.
        if (readBean == null) return;

        account = readBean.mAccount;
        bookId = readBean.mBookId;
        bookName = readBean.mBookName;
        resType = readBean.mResType;
        format = readBean.mFormat;
    }

}
