/*
 * Process-wide singleton that holds a writable SQLite database from NpthLogDbHelper and a
 * CacheTable that runs the queries against it. exists and save are synchronized; on first use they
 * call init with AppContext's context, then delegate to the table with the stored database. If the
 * database fails to open, init logs the error and still creates the table.
 */
package app.core;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class LocalCacheDb {
    /**
     * volatile makes double-checked locking in getInstance publish a fully constructed instance to
     * other threads.
     */
    private static volatile LocalCacheDb instance;

    private CacheTable table;
    private SQLiteDatabase database;

    private LocalCacheDb() {

    }

    /**
     * The check is on table, not database. Once init has run, it is not repeated, even if opening
     * the database failed.
     */
    private void ensureInitialized() {
        if (table == null) {
            init(AppContext.getContext());
        }
    }

    public static LocalCacheDb getInstance() {
        if (instance == null) {
            synchronized (LocalCacheDb.class) {
                if (instance == null) {
                    instance = new LocalCacheDb();
                }
            }
        }
        return instance;
    }

    public synchronized boolean exists(String key) {
        ensureInitialized();
        if (table != null) {
            return table.exists(database, key);
        }
        return false;
    }

    public synchronized void save(TimedValue data) {
        ensureInitialized();
        if (table != null) {
            table.save(database, data);
        }
    }

    public synchronized void init(Context context) {
        try {
            database = new NpthLogDbHelper(context).getWritableDatabase();
        } catch (Throwable th) {
            ErrorLogger.e(th);
        }
        table = new CacheTable();
    }
}
