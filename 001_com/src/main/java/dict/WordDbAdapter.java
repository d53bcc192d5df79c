/*
 * Looks up single entries in the word table of a SQLite file under the market directory, with the
 * same lifecycle as StarDictDb. queryWord calls open, and open runs init only while no database is
 * open. init chooses the file from the "FileVersword" preference, copies the bundled word resource
 * when needed, and opens it through WordDbHelper. An SQLException goes through handleError, which
 * deletes the file and its journal and closes the handle, so the next open starts from the bundled
 * copy.
 */
package dict;

import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.File;

public class WordDbAdapter extends AbsDBAdapter {

    public static final String TABLE_NAME = "word";

    public WordDbHelper wordHelper;

    public static WordDbAdapter instance;

    public static WordDbAdapter getInstance() {
        if (instance == null) {
            synchronized (WordDbAdapter.class) {
                if (instance == null) {
                    instance = new WordDbAdapter();
                }
            }
        }
        return instance;
    }

    /**
     * Builds the path from WordDbHelper.TABLE_NAME, which equals this class's TABLE_NAME, so it
     * names the same file init opens.
     */
    private void handleError(Throwable e) {
        if (e instanceof SQLException) {
            synchronized (WordDbAdapter.class) {
                int versword = SPHelper.getInstance().getInt("FileVersword", WordDbHelper.VERSION);

                FILE.delete(PATH.getMarketDir() + WordDbHelper.TABLE_NAME + versword);
                FILE.delete(PATH.getMarketDir() + WordDbHelper.TABLE_NAME + versword + "-journal");

                if (mDB != null) {
                    mDB.close();
                    mDB = null;
                }
            }
        }
    }

    /**
     * Lower-cases the input and takes the first row whose word equals it exactly, so "Apple" finds
     * the row "apple". Returns null for empty input, no match or a failed query, and logs the
     * query time in nanoseconds.
     */
    public WordBean queryWord(String word) {

        if (TextUtils.isEmpty(word)) {
            return null;
        }
        open();

        Cursor cursor = null;
        WordBean bean = null;

        String lowerWord = word.toLowerCase();
        try {

            String whereClause = " word = ?";
            String[] selectionArgs = new String[]{lowerWord};

            long time = System.nanoTime();
            cursor = query(TABLE_NAME, null, whereClause,
                    selectionArgs, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                bean = WordBean.fromCursorWithWord(word,cursor);
            }

            LOG.E("DictCost ==", "数据库查询一次 耗时："+ (System.nanoTime() - time)+"纳秒");
        } catch (Throwable e) {
            handleError(e);
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return bean;

    }

    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }
        // Clearing the singleton makes the next getInstance build a new adapter.
        instance = null;

    }


    @Override
    public void init() {
        // As in StarDictDb, a stored version below WordDbHelper.VERSION is raised to it and saved,
        // so with VERSION 2 a stored 1 opens the file ending in word2.
        int version = SPHelper.getInstance().getInt("FileVersword", WordDbHelper.VERSION);

        if (version < WordDbHelper.VERSION) {
            version = WordDbHelper.VERSION;
            SPHelper.getInstance().setInt("FileVersword", WordDbHelper.VERSION);
        }
        String dbPath = PATH.getMarketDir() + TABLE_NAME + version;

        synchronized (WordDbAdapter.class) {
            try {

                File file = new File(dbPath);
                if (!file.exists() || file.length() < 1) {
                    FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.word), dbPath);
                }
                File journalFile = new File(dbPath + "-journal");
                if (journalFile.exists() && journalFile.length() < 1) {
                    journalFile.delete();
                }

                wordHelper = new WordDbHelper(dbPath, version);
                mDB = wordHelper.getDatabase();

            } catch (Throwable e) {
                handleError(e);
                LOG.e(e);
            }

        }
    }

    @Override
    public void open() {
        if (!isOpen()) {
            init();
        }
    }

}
