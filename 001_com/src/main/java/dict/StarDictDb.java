/*
 * Serves lookups on the stardict table of a SQLite file kept in the market directory. Each query
 * calls open, which runs init only while no database is open. init picks the file version from
 * preferences, copies the bundled star resource there when the file is missing or empty, and opens
 * it through StarDictHelper. Query results are returned to the caller and also pushed into the
 * VocabHighlighter caches. An SQLException from any step passes through handleError, which deletes
 * the file and its journal and closes the handle, so the next open copies the bundled database
 * again.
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
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class StarDictDb extends AbsDBAdapter {

    public static final String TABLE_NAME = "stardict";

    public StarDictHelper starHelper;

    /**
     * Public and cleared by close, after which getInstance builds a new adapter.
     */
    public static StarDictDb instance;

    public static StarDictDb getInstance() {
        if (instance == null) {
            synchronized (StarDictDb.class) {
                if (instance == null) {
                    instance = new StarDictDb();
                }
            }
        }
        return instance;
    }

    /**
     * Only SQLException triggers recovery, and other errors are just logged by the callers. The
     * path is rebuilt from the same "FileVersstar" preference that init reads and saves, so it
     * names the file init opened.
     */
    private void handleError(Throwable e) {
        if (e instanceof SQLException) {
            synchronized (StarDictDb.class) {
                int versstar = SPHelper.getInstance().getInt("FileVersstar", StarDictHelper.VERSION);

                FILE.delete(PATH.getMarketDir() + StarDictHelper.DB_NAME + versstar);
                FILE.delete(PATH.getMarketDir() + StarDictHelper.DB_NAME + versstar + "-journal");

                if (mDB != null) {
                    mDB.close();
                    mDB = null;
                }
            }
        }
    }

    /**
     * Caches phrases: rows whose tag contains the keyword and whose word contains a space. For
     * keyword "abc" the arguments are "%abc%" and "% %". Rows with id 0 or below are skipped, and
     * each kept row goes to VocabHighlighter.putPhraseEntry keyed by its word. Any % or _ in the
     * keyword acts as a LIKE wildcard, and SQLite LIKE ignores ASCII case.
     */
    public void cacheTaggedWords(String tagKeyword) {
        if (TextUtils.isEmpty(tagKeyword)) {
            return;
        }
        open();

        Cursor cursor = null;

        try {
            String whereClause = " tag like ? and word like ?";
            String key = "%" + tagKeyword + "%";
            String[] selectionArgs = {key,"% %"};
            cursor = query(TABLE_NAME, null, whereClause,
                    selectionArgs, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StarDict dict = StarDict.fromCursor(cursor);
                    if (dict != null && dict.id > 0) {
                        VocabHighlighter.putPhraseEntry(dict.word, dict);
                    }
                }
            }
        } catch (Throwable e) {
            handleError(e);
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Uses the same tag filter as cacheTaggedWords but keeps words without a space. It has no id
     * check, and it stores rows through putWordEntry.
     */
    public void cacheNonTaggedWords(String tagKeyword) {
        if (TextUtils.isEmpty(tagKeyword)) {
            return;
        }
        open();

        Cursor cursor = null;

        try {
            String whereClause = " tag like ? and word not like ?";
            String key = "%" + tagKeyword + "%";
            String[] selectionArgs = {key, "% %"};
            cursor = query(TABLE_NAME, null, whereClause,
                    selectionArgs, null, null, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StarDict dict = StarDict.fromCursor(cursor);
                    if (dict != null) {
                        VocabHighlighter.putWordEntry(dict.word, dict);
                    }
                }
            }

        } catch (Throwable e) {
            handleError(e);
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
    }

    /**
     * Also clears the singleton, so a later getInstance starts over with a fresh adapter that
     * opens the file again.
     */
    @Override
    public void close() {
        if (mDB != null) {
            mDB.close();
            mDB = null;
        }

        instance = null;

    }

    /**
     * Returns the first row with the given id, or null when none matches or the query fails;
     * findById runs the same query.
     */
    public StarDict getById(int id) {
        open();

        Cursor cursor = null;
        StarDict dict = null;
        try {
            String whereClause = " id =? ";
            String[] selectionArgs = {String.valueOf(id)};
            cursor = query(TABLE_NAME, null, whereClause, selectionArgs, null, null, null);

            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                dict = StarDict.fromCursor(cursor);
            }
        } catch (Throwable e) {
            handleError(e);
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return dict;

    }

    /**
     * Looks up words by exact lower-cased match in one IN query. For {"Apple", "Pear"} the clause
     * becomes " word in(  ?, ?)" with arguments "apple" and "pear" in the set's iteration order.
     * Null or empty input returns null, while no match or a failed query returns an empty list.
     * Every row found is also cached through putWordEntry.
     */
    public List<StarDict> queryByWords(Set<String> rawWords) {
        if (rawWords == null || rawWords.size() == 0) {
            return null;
        }

        open();

        Cursor cursor = null;
        List<StarDict> list = new ArrayList<>();

        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append(" word in( ");
        List<String> selectionArgss =  new ArrayList<>();
        for (String word : rawWords) {
            selectionBuilder.append(" ?,");
            selectionArgss.add(word.toLowerCase());
        }

        // Drops the trailing comma left by the loop; the input was checked non-empty, so at least
        // one placeholder remains.
        selectionBuilder.deleteCharAt(selectionBuilder.length() - 1);
        selectionBuilder.append(")");

        try {
            cursor = query(TABLE_NAME, null, selectionBuilder.toString(),
                    (String[]) selectionArgss.toArray(new String[]{}), null, null, null);


            if (cursor != null) {
                while (cursor.moveToNext()) {
                    StarDict dict = StarDict.fromCursor(cursor);
                    if (dict != null) {
                        VocabHighlighter.putWordEntry(dict.word, dict);
                        list.add(dict);
                    }
                }
            }
        } catch (Throwable e) {
            handleError(e);
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return list;

    }

    @Override
    public void init() {
        // The stored version is raised to at least StarDictHelper.VERSION and saved. A stored 1
        // with VERSION 2 becomes 2, while a stored 3, as DictUpdater may record, is kept and opens
        // the file ending in star3.
        int versstar = SPHelper.getInstance().getInt("FileVersstar", StarDictHelper.VERSION);

        if (versstar < StarDictHelper.VERSION) {
            versstar = StarDictHelper.VERSION;
            SPHelper.getInstance().setInt("FileVersstar", StarDictHelper.VERSION);
        }
        String dbPath = PATH.getMarketDir() + StarDictHelper.DB_NAME + versstar;

        synchronized (StarDictDb.class) {
            try {

                File file = new File(dbPath);
                // A missing or zero-length file is filled from the bundled star resource before it
                // is opened.
                if (!file.exists() || file.length() < 1) {
                    FILE.copy(APP.getAppContext().getResources().openRawResource(R.raw.star), dbPath);
                }
                File journalFile = new File(dbPath + "-journal");
                // A zero-length journal is deleted before opening, while a non-empty one is left
                // in place.
                if (journalFile.exists() && journalFile.length() < 1) {
                    journalFile.delete();
                }

                starHelper = new StarDictHelper(dbPath, versstar);
                mDB = starHelper.getDatabase();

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

    public StarDict findById(int id) {
        open();

        Cursor cursor = null;
        StarDict dict = null;

        try {
            String whereClause = " id =? ";
            String[] selectionArgs = {String.valueOf(id)};
            cursor = query(TABLE_NAME, null, whereClause, selectionArgs, null, null, null);


            if (cursor != null && cursor.getCount() > 0 && cursor.moveToFirst()) {
                dict = StarDict.fromCursor(cursor);
            }
        } catch (Throwable e) {
            handleError(e);
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return dict;

    }
}
