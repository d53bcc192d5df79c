/*
 * Opens the cloudalbum.db SQLite database at schema version 1, using the application instance as
 * its context. On first creation it builds the book-list table from the SQL that CloudAlbumDb
 * supplies.
 */
package app.core;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.torbedor.iReader.app.IreaderApplication;

public class CloudAlbumDbHelper extends SQLiteOpenHelper {

    private static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "cloudalbum.db";
 
    
    public CloudAlbumDbHelper() {
        super(IreaderApplication.getInstance(), DATABASE_NAME, null, DATABASE_VERSION);     
    }
    
    @Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(CloudAlbumDb.getSQLCreateBookList());
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

}
