/*
 * Opens the npth_log.db SQLite database at version 1 and creates the CacheTable schema when the
 * file is first made.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

public class NpthLogDbHelper extends SQLiteOpenHelper {
    public static final String DB_NAME = "npth_log.db";
    public static final int DB_VERSION = 1;

    public NpthLogDbHelper(@Nullable Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        new CacheTable().create(database);
    }

    /**
     * Empty, so a later version bump keeps existing tables and data unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
    }
}
