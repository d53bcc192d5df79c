/*
 * Opens cloud.db at schema version 10 on the application instance and, when the file is first
 * created, runs the book-list CREATE statement that CloudBookDb supplies; onUpgrade changes
 * nothing.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

/**
 * <li>@description: 云同步SQLite数据库帮助类
 */
public class CloudDbHelper extends SQLiteOpenHelper {
    /**
     * 构造函数
     */
    public CloudDbHelper() {
        super(IreaderApplication.getInstance()
                , "cloud.db", null, 10);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(CloudBookDb.getSQLCreateBookList());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion,
                          int newVersion) {

    }
}
