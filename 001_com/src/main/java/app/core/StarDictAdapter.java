/*
 * Singleton access to a bundled SQLite word table. init copies a raw resource to a versioned file
 * under the market directory when that file is missing or empty, then opens it through
 * StarDbHelper; each query method calls open first, which runs init when the database is not open.
 * The id lookups return one word, queryByWords returns matching words and caches them, and the two
 * load methods fill EnglishDataManager's word and phrase stores by tag. On an SQLException,
 * handleDbError deletes the database file and its journal and drops the handle, so a later init
 * copies the file again.
 */
package app.core;

import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.english.EnglishDataManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StarDictAdapter extends AbsDBAdapter {

    /**
     * Cleared by close, so the next getInstance builds a new adapter.
     */
    private static StarDictAdapter mInstance;

    private static final String TABLE_NAME = "stardict";

    private StarDbHelper dbHelper;

    private StarDictAdapter() {
    }

    /**
     * Only SQLException triggers cleanup; other throwables are just logged by the callers. The
     * deleted file name is built the same way init builds its path, from the version stored under
     * FileVersstar.
     */
    private void handleDbError(Throwable e) {
        if (e instanceof SQLException) {
            synchronized (StarDictAdapter.class) {
                int ver = SPHelper.getInstance().getInt("FileVersstar", StarDbHelper.DB_VERSION);
                FILE.delete(PATH.getMarketDir() + "star" + ver);
                FILE.delete(PATH.getMarketDir() + "star" + ver + "-journal");
                if (mDB != null) {
                    mDB.close();
                    mDB = null;
                }
            }
        }
    }

    public static StarDictAdapter getInstance() {
        if (null == mInstance) {
            synchronized (StarDictAdapter.class) {
                if (null == mInstance) {
                    mInstance = new StarDictAdapter();
                }
            }
        }
        return mInstance;
    }

    public StarDictWord findById(int id) {
        open();
        StarDictWord ret = null;
        Cursor c = null;
        try {
            // Returns the first row whose id matches, or null when no row matches, the cursor is
            // null or the query fails.
            c = query(TABLE_NAME, null, " id =? ", new String[]{String.valueOf(id)}, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    ret = StarDictWord.fromCursor(c);
                }
            }
        } catch (Throwable e) {
            handleDbError(e);
            LOG.e(e);
        } finally {
            Util.close(c);
        }

        return ret;
    }

    public List<StarDictWord> queryByWords(Set<String> keys) {
        // Empty or null input gives null, not an empty list.
        if (null == keys || keys.size() == 0) {
            return null;
        }

        open();
        List<StarDictWord> list = new ArrayList<StarDictWord>();
        // Keys {"Apple", "dog"} build " word in(  ?, ?)" with arguments "apple" and "dog", one
        // placeholder per key.
        StringBuilder sb = new StringBuilder(" word in( ");
        List<String> args = new ArrayList<String>();
        for (String s : keys) {
            sb.append(" ?,");
            args.add(s.toLowerCase());
        }

        // Removes the trailing comma after the last placeholder.
        sb.deleteCharAt(sb.length() - 1);
        sb.append(")");

        Cursor c = null;
        try {
            c = query(TABLE_NAME, null, sb.toString(), args.toArray(new String[args.size()]), null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    StarDictWord word = StarDictWord.fromCursor(c);
                    if (word != null) {
                        // Each word found is also cached in EnglishDataManager under its word
                        // text.
                        EnglishDataManager.putWord(word.word, word);
                        list.add(word);
                    }
                }
            }
        } catch (Throwable e) {
            handleDbError(e);
            LOG.e(e);
        } finally {
            Util.close(c);
        }

        // On an error the list holds whatever rows were read before the failure.
        return list;
    }

    public StarDictWord fetchById(int id) {
        open();
        StarDictWord ret = null;
        Cursor c = null;
        try {
            // Same query and result rules as findById.
            c = query(TABLE_NAME, null, " id =? ", new String[]{String.valueOf(id)}, null, null, null);
            if (c != null && c.getCount() > 0) {
                if (c.moveToFirst()) {
                    ret = StarDictWord.fromCursor(c);
                }
            }
        } catch (Throwable e) {
            handleDbError(e);
            LOG.e(e);
        } finally {
            Util.close(c);
        }

        return ret;
    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
        // Clearing the instance makes the next getInstance create a new adapter that opens the
        // database again.
        mInstance = null;
    }

    @Override
    public void init() {
        // The stored version is raised to at least DB_VERSION: with stored 3 and DB_VERSION 5 it
        // saves 5 and uses file star5, while a higher stored value is kept.
        int dbVersion = SPHelper.getInstance().getInt("FileVersstar", StarDbHelper.DB_VERSION);
        if (dbVersion < StarDbHelper.DB_VERSION) {
            SPHelper.getInstance().setInt("FileVersstar", StarDbHelper.DB_VERSION);
            dbVersion = StarDbHelper.DB_VERSION;
        }

        String path = PATH.getMarketDir() + "star" + dbVersion;

        synchronized (StarDictAdapter.class) {
            try {
                File dbFile = new File(path);
                // The bundled raw resource is copied when the file is missing or zero bytes long.
                if (!dbFile.exists() || dbFile.length() < 1) {
                    InputStream is = APP.getAppContext().getResources().openRawResource(R.raw.star);
                    FILE.copy(is, path);
                }

                File journalFile = new File(path + "-journal");
                // A zero-length journal file is removed before the database is opened.
                if (journalFile.exists() && journalFile.length() < 1) {
                    journalFile.delete();
                }

                dbHelper = new StarDbHelper(path, dbVersion);
                mDB = dbHelper.getWritableDatabase();
            } catch (Throwable e) {
                // A failed copy or open goes to handleDbError and leaves mDB unset unless the open
                // succeeded.
                handleDbError(e);
                LOG.e(e);
            }
        }
    }

    /**
     * 加载 tag 中含有指定标签的单个词汇（不含空格）。
     *
     * @param tag 要比较的标签字符串。
     */
    public void loadWordsByLevel(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        open();
        Cursor c = null;
        try {
            // Matches rows whose tag contains the given tag anywhere and whose word has no space;
            // a % or _ inside tag also acts as a wildcard.
            c = query(TABLE_NAME, null, " tag like ? and word not like ?", new String[]{"%" + tag + "%", "% %"}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    StarDictWord word = StarDictWord.fromCursor(c);
                    if (word != null) {
                        EnglishDataManager.putWord(word.word, word);
                    }
                }
            }
        } catch (Throwable e) {
            handleDbError(e);
            LOG.e(e);
        } finally {
            Util.close(c);
        }

    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
        }
    }

    /**
     * 加载所有具有指定标签的短语词汇。
     */
    public void loadPhrasesByLevel(String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }

        open();
        Cursor c = null;
        try {
            // Phrases are rows whose word contains a space; only those with an id above 0 are
            // stored.
            c = query(TABLE_NAME, null, " tag like ? and word like ?", new String[]{"%" + tag + "%", "% %"}, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    StarDictWord word = StarDictWord.fromCursor(c);
                    if (word != null && word.id > 0) {
                        EnglishDataManager.putPhrase(word.word, word);
                    }
                }
            }
        } catch (Throwable e) {
            handleDbError(e);
            LOG.e(e);
        } finally {
            Util.close(c);
        }
    }

}
