/*
 * Stores one channel configuration per signed-in user in the "channel" table, keyed by the account
 * user name. getTableColumn defines the schema, and toContentValues and fromCursor map a
 * ChannelConfig to and from a row. queryForCurrentUser, update and delete all filter by the
 * current Account user name, so their results depend on who is signed in when they are called. One
 * shared instance is exposed through getInstance.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

public class ChannelDbAdapter extends BaseDao<ChannelConfig> {

	private static ChannelDbAdapter instance = new ChannelDbAdapter();
	public static ChannelDbAdapter getInstance() {
		return instance;
	}

	private static final String COLUMN_USER_ID = "USER_ID";
	private static final String COLUMN_MY_CHANNEL = "myChannel";
	private static final String COLUMN_MORE_CHANNEL = "moreChannel";
	private static final String COLUMN_ACTIVITY = "activity";
	private static final String COLUMN_PREFERENCE_KEY = "preferenceKey";
	private static final String COLUMN_TIMESTAMP = "timestamp";
	private static final String COLUMN_EXT1 = "ext1";
	private static final String COLUMN_EXT2 = "ext2";
	private static final String COLUMN_EXT3 = "ext3";
	private static final String COLUMN_EXT4 = "ext4";

	@Override
	public AbsDBAdapter getDataBase() {
		return DBAdapter.getInstance();
	}

	@Override
	public String getTableName() {
		return "channel";
	}

	@Override
	public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
		ArrayList<DBAdapter.ColumnDef> values = new ArrayList<DBAdapter.ColumnDef>();
		values.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
		values.add(new DBAdapter.ColumnDef(COLUMN_USER_ID, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_MY_CHANNEL, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_MORE_CHANNEL, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_ACTIVITY, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_PREFERENCE_KEY, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_TIMESTAMP, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_EXT1, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_EXT2, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_EXT3, "text"));
		values.add(new DBAdapter.ColumnDef(COLUMN_EXT4, "text"));
		return values;
	}

	/**
	 * Reads the cursor's current row by column name. If a lookup or read throws, the error is
	 * logged and the object comes back with only the fields set before the failure, so a bad row
	 * still gives a non-null result. The USER_ID, ext3 and ext4 columns are not read.
	 */
	@Override
	public ChannelConfig fromCursor(Cursor cursor) {
		ChannelConfig cc = null;
		try {
			cc = new ChannelConfig();
			cc.myChannel = cursor.getString(cursor.getColumnIndex(COLUMN_MY_CHANNEL));
			cc.moreChannel = cursor.getString(cursor.getColumnIndex(COLUMN_MORE_CHANNEL));
			cc.activity = cursor.getString(cursor.getColumnIndex(COLUMN_ACTIVITY));
			cc.ext1 = cursor.getString(cursor.getColumnIndex(COLUMN_EXT1));
			cc.preferenceKey = cursor.getString(cursor.getColumnIndex(COLUMN_PREFERENCE_KEY));
			cc.timestamp = cursor.getLong(cursor.getColumnIndex(COLUMN_TIMESTAMP));
			cc.ext2 = cursor.getString(cursor.getColumnIndex(COLUMN_EXT2));
		} catch (Exception e) {
			LOG.e(e);
		}
		return cc;
	}

	@Override
	public ContentValues toContentValues(ChannelConfig t) {
		ContentValues values = new ContentValues();
		// The owner is taken from the current account at write time, not from the ChannelConfig,
		// so a config written after switching accounts belongs to the new user.
		values.put(COLUMN_USER_ID, Account.getInstance().getUserName());
		values.put(COLUMN_MY_CHANNEL, t.myChannel);
		values.put(COLUMN_MORE_CHANNEL, t.moreChannel);
		values.put(COLUMN_ACTIVITY, t.activity);
		values.put(COLUMN_EXT1, t.ext1);
		values.put(COLUMN_PREFERENCE_KEY, t.preferenceKey);
		values.put(COLUMN_TIMESTAMP, t.timestamp);
		values.put(COLUMN_EXT2, t.ext2);
		return values;
	}

	/**
	 * Returns the first row for the current user name, or null when there is none or the query
	 * throws. The cursor is closed in every case.
	 */
	public ChannelConfig queryForCurrentUser() {
		ChannelConfig channelConfig = null;
		Cursor cursor = null;
		try {
			cursor = getDataBase().query(getTableName(), null, COLUMN_USER_ID + "=?",
					new String[]{Account.getInstance().getUserName()}, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				channelConfig = fromCursor(cursor);
			}
		} catch (Exception e) {
			LOG.e(e);
		}finally{
			Util.close(cursor);
		}
		return channelConfig;
	}

	/**
	 * Rewrites the current user's rows with the given config and returns the affected row count. A
	 * null config or a failure returns 0, and nothing is inserted when the user has no row yet.
	 */
	@Override
	public long update(ChannelConfig t) {
		long ret = 0;
		if(t == null){
			return ret;
		}
		try {
			ContentValues values = toContentValues(t);
			String where = COLUMN_USER_ID + "=?";
			String[] whereArgs = new String[]{Account.getInstance().getUserName()};
			ret = getDataBase().update(getTableName(), values, where, whereArgs);
		} catch (Exception e) {
			LOG.e(e);
		}
		return ret;
	}

	/**
	 * The argument is ignored: every row of the current user is removed, and 0 is returned on
	 * failure.
	 */
	@Override
	public long delete(ChannelConfig t) {
		long ret = 0;
		try {
			String where = COLUMN_USER_ID + "=?";
			String[] whereArgs = new String[]{Account.getInstance().getUserName()};
			ret = getDataBase().delete(getTableName(), where, whereArgs);
		} catch (Exception e) {
			LOG.e(e);
		}
		return ret;
	}

	
}
