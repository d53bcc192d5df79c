/*
 * Installs SQLite triggers so that deleting a booklist row also deletes the highlight rows whose
 * bookid, and the marklist rows whose markbookid, equal the deleted row's id (old.id). A lazily
 * created singleton exposes createTriggers, which runs both statements on the database it is
 * given.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

/**
 * 在删除书籍时删除高亮，书签
 *
 */

public final class BookTriggers {

    private static BookTriggers instance = null;

    private static String bookHightTriggerName = "BookHightTrigger";
    private static String bookHightExtTriggerName = "BookHightEXTTrigger";
    private static String bookMarkTriggerName = "BookMarkTrigger";

    public static String highlightTriggerSql =
            "CREATE TRIGGER IF NOT EXISTS " + bookHightTriggerName
                    + " AFTER DELETE ON booklist FOR EACH ROW  BEGIN DELETE FROM highlight WHERE bookid= old.id ; END";

    public static String bookMarkTriggerSql =
            "CREATE TRIGGER IF NOT EXISTS " + bookMarkTriggerName
                    + " AFTER DELETE ON booklist FOR EACH ROW  BEGIN DELETE FROM marklist WHERE markbookid= old.id ; END";

    private BookTriggers() {
    }

    public static BookTriggers getInstance() {
        if (instance == null)
            instance = new BookTriggers();
        return instance;
    }

    /**
     * Both statements use CREATE TRIGGER IF NOT EXISTS, so running this on every database open
     * does no harm. An execSQL failure propagates as SQLException, which can leave only the
     * highlight trigger in place.
     */
    public void createTriggers(SQLiteDatabase db) {
        /**
         * 创建书籍表删除触发器
         */
            db.execSQL(highlightTriggerSql);
            db.execSQL(bookMarkTriggerSql);
    }

    public void dropTriggers(SQLiteDatabase db) {
    }
}
