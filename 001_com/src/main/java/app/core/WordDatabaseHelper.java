/*
 * Opens a SQLite database at the given path through DbHelperBase, with IreaderApplication's
 * instance as context and a null cursor factory. The create and upgrade hooks do nothing.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.DbHelperBase;

public class WordDatabaseHelper extends DbHelperBase {
    /**
     * The constructor takes its version from the caller, not from this field.
     */
    public static int DATABASE_VERSION = 2;

    public static final String TABLE_WORD   = "word";

    public WordDatabaseHelper(String dbpath, int version) {
        super(IreaderApplication.getInstance(), dbpath, null, version);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase database) {
    }


    @Override
    public void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
    }
}
