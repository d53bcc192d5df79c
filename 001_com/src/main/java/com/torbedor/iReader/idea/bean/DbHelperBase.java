package com.torbedor.iReader.idea.bean;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** SQLiteOpenHelper for a database file at a given path; subclasses create and upgrade its tables. */
public abstract class DbHelperBase extends SQLiteOpenHelper {

    public DbHelperBase(Context context, String path, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, path, factory, version);
    }

    public SQLiteDatabase getDatabase() {
        return getWritableDatabase();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        onCreateDatabase(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgradeDatabase(db, oldVersion, newVersion);
    }

    public abstract void onCreateDatabase(SQLiteDatabase db);

    public abstract void onUpgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion);
}
