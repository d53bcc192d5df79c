/*
 * Lazily created singleton for lookups in the word table of a SQLite file copied out of a raw
 * resource on first use. init picks the file version from preferences, copies the file if it is
 * absent or empty, and opens it writable; open runs init only when the database is not already
 * open. On an SQLException the file and its journal are deleted and the handle is closed, so the
 * next open copies a fresh file.
 */
package app.core;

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
import java.io.InputStream;

public class WordDatabase extends AbsDBAdapter{ 
	private static final String TABLE_NAME_WORD = "word";
	private static WordDatabase instance;
	private WordDatabaseHelper helper;
	
	private WordDatabase() {
	}
	
	public static WordDatabase getInstance() {
		if (instance == null) {
			synchronized (WordDatabase.class) {
				if (instance == null) {
					instance = new WordDatabase();
				}
			}
		}
		return instance;
	}
	
	private void handleError(Throwable e) {
		if(e instanceof SQLException) {
			// Holds the same class lock as init, so deleting the files cannot interleave with
			// init's copy and open.
			synchronized (WordDatabase.class) {
				int version = SPHelper.getInstance().getInt("FileVersword", WordDatabaseHelper.DATABASE_VERSION);
				FILE.delete(PATH.getMarketDir() + "word" + version);
				FILE.delete(PATH.getMarketDir() + "word" + version + "-journal");
				if(mDB!=null){
					mDB.close();
					mDB=null;
				}
			}
		}
	}
	
	@Override
	public void close() {
		if (mDB != null) {
			mDB.close();
			mDB = null;
		}
		// Clearing instance makes the next getInstance build a new adapter.
		instance = null;
	}
	
	@Override
	public void init() {
		int version = SPHelper.getInstance().getInt("FileVersword", WordDatabaseHelper.DATABASE_VERSION);
		// A stored version below the built-in one is raised and saved, so the file name never uses
		// an older number. For example, stored 2 with built-in 3 gives the file word3 in the
		// market directory.
		if (version < WordDatabaseHelper.DATABASE_VERSION) {
			version = WordDatabaseHelper.DATABASE_VERSION;
			SPHelper.getInstance().setInt("FileVersword", version);
		}
		String path = PATH.getMarketDir() + "word" + version;
		synchronized (WordDatabase.class) {
			try {
				File file = new File(path);
				if (!file.exists() || file.length() < 1) {
					InputStream in = APP.getAppContext().getResources().openRawResource(R.raw.word);
					FILE.copy(in, path);
				}
				file = new File(path + "-journal");
				if (file.exists() && file.length() < 1) {
					file.delete();
				}
				helper = new WordDatabaseHelper(path, version);
				mDB = helper.getWritableDatabase();
			} catch (Throwable e) {
				handleError(e);
				LOG.e(e);
			}
		}
	}
	

	public WordBean queryWord(String word){
		if(TextUtils.isEmpty(word)) {
			return null;
		}
		open();
		WordBean wordBean = null;
		Cursor c = null;
		try {
			long start=System.nanoTime();
			// The lookup uses the lower-cased word, but the caller's original spelling is passed
			// to fromCursorWithKey.
			String lowerWord=word.toLowerCase();
			c = query(TABLE_NAME_WORD, null, " word = ?", new String[] { lowerWord }, null, null, null);
			if (c != null && c.moveToFirst()) {
				wordBean =WordBean.fromCursorWithKey(word,c);
			}
			long cost=System.nanoTime()-start;
			LOG.E("DictCost ==","数据库查询一次 耗时："+cost+"纳秒");
		} catch (Throwable e) {
			handleError(e);
			LOG.e(e);
		} finally {
			Util.close(c);
		}
		return wordBean;
	}

	@Override
	public void open() {
		if (!isOpen()) {
			init();
		}
	}
}
