/*
 * Lazily creates one shared SQLiteOpenHelper for "market.db" at schema version 10, using
 * double-checked locking in getInstance. A new database runs the create statement from
 * DBStatements.getSQLCreateAppDownloadList. Upgrades and downgrades change nothing. Overriding
 * onDowngrade also stops the exception SQLiteOpenHelper would raise by default on a lower version.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.DB.DBStatements;
import com.torbedor.iReader.app.APP;

public class MarketDbHelper extends SQLiteOpenHelper {

    private static MarketDbHelper instance;

    private MarketDbHelper() {
        super(APP.getAppContext(), "market.db", null, 10);
    }

    public static MarketDbHelper getInstance() {
        if (instance == null) {
            synchronized (MarketDbHelper.class) {
                if (instance == null) {
                    instance = new MarketDbHelper();
                }
            }
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(DBStatements.getSQLCreateAppDownloadList());
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqliteDatabase, int oldVer, int newVer) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
