package app.core;

import android.database.sqlite.SQLiteDatabase;

import com.torbedor.iReader.DB.ChapVoteDBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.bean.DbHelperBase;

/**
 * Opens chapvote.db in the given folder ("" = the app's database folder) with its vote tables.
 */
public class ChapVoteOpenHelper extends DbHelperBase {
    public static final int DATABASE_VERSION = 1;

    public ChapVoteOpenHelper(String path) {
        super(IreaderApplication.getInstance(), path + ChapVoteDBAdapter.DB_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreateDatabase(SQLiteDatabase database) {
        database.execSQL(ChapVoteDBAdapter.getInstance().getSQLCreateVoteCount());
        database.execSQL(ChapVoteDBAdapter.getInstance().getSQLCreateFailVote());
    }

    @Override
    public void onUpgradeDatabase(SQLiteDatabase database, int oldVersion, int newVersion) {
        onCreateDatabase(database);
    }
}
