/*
 * DbHelperBase subclass that passes the application instance, albumID, a null third argument and
 * indexId to the base constructor; its create and upgrade hooks do nothing, so it adds no tables
 * itself.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.DbHelperBase;

public class StarDbHelper extends DbHelperBase {
    public static final String TABLE_NAME = "star";
    public static int DB_VERSION = 2;

    public StarDbHelper(String albumID, int indexId) {
        super(IreaderApplication.getInstance(), albumID, null, indexId);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase db) {

    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

    }
}
