/*
 * Opens the word database at the given path and version through DbHelperBase. Its create and
 * upgrade hooks are empty, so nothing here builds or alters tables and the copied file supplies
 * them.
 */
package dict;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;

import com.torbedor.iReader.idea.bean.DbHelperBase;

public class WordDbHelper extends DbHelperBase {

    public static final String TABLE_NAME = "word";
    public static int VERSION = 2;

    public WordDbHelper(String path, int version) {
        super(IreaderApplication.getInstance(), path, null, version);

    }

    @Override
    public void onCreateDatabase(SQLiteDatabase mDb) {

    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase mDb, int olderVersion, int newVersion) {

    }
}
