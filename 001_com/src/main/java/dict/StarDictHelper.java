/*
 * Opens the database at the given path and version through DbHelperBase. The create and upgrade
 * hooks are left empty, so nothing here builds or alters tables and the copied file supplies them.
 */
package dict;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;

import com.torbedor.iReader.idea.bean.DbHelperBase;

public class StarDictHelper extends DbHelperBase {

    public static final String DB_NAME = "star";
    public static int VERSION = 2;

    public StarDictHelper(String path, int version) {
        super(IreaderApplication.getInstance(), path, null, version);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase mDb) {

    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase mDb, int olderVersion, int newVersion) {

    }
}
