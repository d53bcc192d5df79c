/*
 * Owns the duration.db SQLite file and the single writable handle that both DAOs work through.
 * getInstance() builds the helper once, and building it opens the database. The Duration and
 * ChapterDuration tables are created from the same column list with "create table if not exists",
 * so onCreate, onUpgrade and onDowngrade can run the statements without touching tables that
 * already exist.
 */
package app.duration;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

public class DurationDbHelper extends SQLiteOpenHelper {

	public static  final int               DB_VERSION = 2;
	public static  DurationDbHelper instance   = null;
	public static final String   DB_NAME    = "duration.db";
	public        SQLiteDatabase database;


	public DurationDbHelper() {
		super(IreaderApplication.getInstance().getAppContext(), DB_NAME, null, DB_VERSION);
		openDatabase();
	}

	public static DurationDbHelper getInstance() {
		if (instance == null) {
			synchronized (DurationDbHelper.class) {
				if (instance == null) {
					instance = new DurationDbHelper();
				}
			}
		}

		return instance;
	}

	/**
	 * Uses dbName as a prefix, so "user_" gives "user_duration.db". Unlike the no-argument
	 * constructor, this one does not open the database.
	 */
	public DurationDbHelper(String dbName) {
		super(IreaderApplication.getInstance().getAppContext(), TextUtils.isEmpty(dbName) ? DB_NAME : dbName + DB_NAME, null, DB_VERSION);
	}

	/**
	 * A database closed through a DAO's close() is opened again, so a DAO built after it gets an
	 * open one.
	 */
	public SQLiteDatabase getDatabase() {
		if (database != null && !database.isOpen()) {
			database = null;
			openDatabase();
		}
		return database;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createTable(db, DurationDao.TABLE_NAME);
		createTable(db, ChapterDurationDao.TABLE_NAME);
	}

	/**
	 * Any upgrade only adds ChapterDuration if it is missing; the Duration table and its rows are
	 * left as they are.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		createTable(db, ChapterDurationDao.TABLE_NAME);
	}

	/**
	 * SQLiteOpenHelper passes the helper's own version as newVersion, so this check holds and both
	 * tables are ensured. Overriding also replaces the default downgrade, which throws.
	 */
	@Override
	public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		if (newVersion == DB_VERSION) {
			createTable(db, DurationDao.TABLE_NAME);
			createTable(db, ChapterDurationDao.TABLE_NAME);
		}
	}

	/**
	 * Opens only when no handle is held. Errors are logged and database stays null, and
	 * getDatabase() then keeps returning null.
	 */
	public void openDatabase() {
		try {
			if (database == null) {
				database = getWritableDatabase();
			}
		} catch (Throwable e) {
			LOG.e(e);
		}
	}

	private void createTable(SQLiteDatabase db, String name) {
		String sql = buildCreateSql(name, buildColumns());
		db.execSQL(sql);
	}

	/**
	 * Writes each column as "name type", separated by commas, inside the parentheses; a null entry
	 * adds nothing.
	 */
	public String buildCreateSql(String name, List<AbsDBAdapter.Column> columns) {
		StringBuilder builder = new StringBuilder();
		builder.append("create table if not exists ");
		builder.append(name);
		builder.append(" (");
		int size = columns.size();
		for (int i = 0; i < size; i++) {
			AbsDBAdapter.Column column = columns.get(i);
			if (column == null) {
				continue;
			}
			builder.append(column.name);
			builder.append(" ");
			builder.append(column.type);
			if (i != (size - 1)) {
				builder.append(",");
			}
		}
		builder.append(");");
		return builder.toString();
	}

	/**
	 * Both tables get these 16 columns. ID is the autoincrement key, and every other column is
	 * declared text, including time and params1, which the DAOs write as numbers.
	 */
	private List<AbsDBAdapter.Column> buildColumns() {
		List<AbsDBAdapter.Column> columns = new ArrayList<>();
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_ID, "integer primary key autoincrement"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_ACCOUNT, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_BOOK_ID, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_BOOK_NAME, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_CHAPTERS, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_RES_TYPE, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_FORMAT, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_DATE, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_HOUR, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_TIME, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_PARAMS1, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_PARAMS2, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_PARAMS3, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_PARAMS4, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_PARAMS5, "text"));
		columns.add(new AbsDBAdapter.Column(DurationRecord.COLUMN_PARAMS6, "text"));
		return columns;
	}
}
