/*
 * Maps EmotInfo records to and from the table "zyeditoremot" through one shared instance backed by
 * DBAdapter. getTableColumn defines the schema, while toContentValues and fromCursor convert
 * between records and rows. The ext1 column holds a validity flag: a value of "0" marks a row
 * invalid, and queryAll skips such rows and sorts the rest by pack, show order and id. Errors are
 * caught, so callers get -1, 0, null or an empty list instead of an exception.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotInfo;

import java.util.ArrayList;

/**
 * 表情DAO
 */
public class EmotInfoDao extends BaseDao<EmotInfo> {
	
	public static final String COLUMN_ID = "id";
	public static final String COLUMN_PACK_ID = "pack_id";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_SHOW_ORDER = "show_order";
	public static final String COLUMN_STICKER_URL = "sticker_url";
	public static final String COLUMN_STYLE = "style";
	public static final String COLUMN_ROW = "row";
	public static final String COLUMN_STICKER_STR = "sticker_str";
	public static final String COLUMN_UPDATED_TIME = "updated_time";
	public static final String COLUMN_EXT1 = "ext1";//0 无效
	public static final String COLUMN_EXT2 = "ext2";
	
	/**
	 * Created eagerly when the class loads; getInstance always returns this one object.
	 */
	private static EmotInfoDao sInstance = new EmotInfoDao();
	
	public static EmotInfoDao getInstance() {
		
		return sInstance;
	}

	@Override
	public long delete(EmotInfo info) {

		// Deletes by id and returns the adapter's result, or -1 if the call throws.
		long result = -1;
		try {
			result = getDataBase().delete(getTableName(), COLUMN_ID + "=?",
					new String[] { String.valueOf(info.id) });
		} catch (Exception e) {
		}
		return result;
	}


	@Override
	public AbsDBAdapter getDataBase() {

		return DBAdapter.getInstance();
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getTableColumn() {

		ArrayList<DBAdapter.ColumnDef> arr = new ArrayList<DBAdapter.ColumnDef>();
		// The autoincrement primary key is the id that delete and update match on.
		arr.add(new DBAdapter.ColumnDef(COLUMN_ID, "integer primary key autoincrement"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_PACK_ID, "integer"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_NAME, "text"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_SHOW_ORDER, "integer"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_STICKER_URL, "text"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_STYLE, "integer"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_ROW, "integer"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_STICKER_STR, "text"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_UPDATED_TIME, "integer"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_EXT1, "text"));
		arr.add(new DBAdapter.ColumnDef(COLUMN_EXT2, "text"));
		return arr;
	}

	@Override
	public String getTableName() {

		return "zyeditoremot";
	}

	@Override
	public EmotInfo fromCursor(Cursor cursor) {

		EmotInfo info = null;
		try {
			info = new EmotInfo();
			info.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
			info.pack_id = cursor.getInt(cursor.getColumnIndex(COLUMN_PACK_ID));
			info.name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME));
			info.order = cursor.getInt(cursor.getColumnIndex(COLUMN_SHOW_ORDER));
			info.sticker_url = cursor.getString(cursor.getColumnIndex(COLUMN_STICKER_URL));
			info.style = cursor.getInt(cursor.getColumnIndex(COLUMN_STYLE));
			info.row = cursor.getInt(cursor.getColumnIndex(COLUMN_ROW));
			info.sticker_str = cursor.getString(cursor.getColumnIndex(COLUMN_STICKER_STR));
			info.updated_time = cursor.getLong(cursor.getColumnIndex(COLUMN_UPDATED_TIME));
			String valid = cursor.getString(cursor.getColumnIndex(COLUMN_EXT1));
			// Gives 0 only when ext1 holds exactly "0"; null, empty or any other text gives 1.
			info.valid = !StringUtil.isEmpty(valid) && "0".equals(valid) ? 0 : 1;
		} catch (Exception e) {
			LOG.e(e);
			// Any exception while reading a row gives null, and queryAll then skips that row.
			return null;
		}
		return info;
	}

	@Override
	public ContentValues toContentValues(EmotInfo info) {

		ContentValues values = new ContentValues();
		// The id is written too, so update writes back the same key it matches on.
		values.put(COLUMN_ID, info.id);
		values.put(COLUMN_PACK_ID, info.pack_id);
		values.put(COLUMN_NAME, info.name);
		values.put(COLUMN_SHOW_ORDER, info.order);
		values.put(COLUMN_STICKER_URL, info.sticker_url);
		values.put(COLUMN_STYLE, info.style);
		values.put(COLUMN_ROW, info.row);
		values.put(COLUMN_STICKER_STR, info.sticker_str);
		values.put(COLUMN_UPDATED_TIME, info.updated_time);
		// The int flag goes into a text column, where SQLite stores 0 as the text "0" that
		// queryAll tests against.
		values.put(COLUMN_EXT1, info.valid);
		return values;
	}

	public ArrayList<EmotInfo> queryAll() {
		Cursor cursor = null;
		ArrayList<EmotInfo> list = new ArrayList<EmotInfo>();
		EmotInfo info;
		StringBuilder sb = new StringBuilder();
		// Keeps rows whose ext1 is null or not '0', since in SQL a plain != test drops null
		// values.
		sb.append("select * from ").append(getTableName())
				.append(" where ").append(COLUMN_EXT1).append(" is null or ").append(COLUMN_EXT1).append("!='0' ")
				.append(" order by ").append(COLUMN_PACK_ID).append(", ").append(COLUMN_SHOW_ORDER).append(", ").append(COLUMN_ID);
		try {
			cursor = getDataBase().execRawQuery(sb.toString());
			// No rows or an error give an empty list, and the cursor is closed in every case.
			if (cursor != null && cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					info = fromCursor(cursor);
					if (info != null) {
						list.add(info);
					}
				}
			}
		} catch (Exception e) {
			LOG.e(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	@Override
	public long update(EmotInfo info) {

		// A null record or a failed update returns 0; failures are logged.
		if (info == null) {
			return 0;
		}
		long result = 0;
		try {
			result = getDataBase().update(getTableName(), toContentValues(info),
					COLUMN_ID + "=?", new String[] { String.valueOf(info.id) });
		} catch (Exception e) {
			LOG.e(e);
		}
		return result;
	}
}
