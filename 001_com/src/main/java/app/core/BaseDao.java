package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

/**
 * One table of rows of type T in a database: its columns, the row-to-object mapping, and the
 * writes every table has.
 */
public abstract class BaseDao<T> {

    public abstract AbsDBAdapter getDataBase();

    public abstract String getTableName();

    public abstract ArrayList<DBAdapter.ColumnDef> getTableColumn();

    public abstract T fromCursor(Cursor cursor);

    public abstract ContentValues toContentValues(T t);

    /** Writes t over its row, found by getRowId; the number of rows changed. */
    public long update(T t) {
        try {
            return getDataBase().update(getTableName(), toContentValues(t), "_id=?",
                    new String[]{String.valueOf(getRowId(t))});
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        }
    }

    /** Deletes the row of t, found by getRowId; the number of rows deleted. */
    public long delete(T t) {
        try {
            return getDataBase().delete(getTableName(), "_id=?", new String[]{String.valueOf(getRowId(t))});
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        }
    }

    /** An index to create with the table, or null. */
    public String getIndexSql() {
        return null;
    }

    /** The row id of t, where the table keys rows by it; 0 when it does not. */
    public long getRowId(T t) {
        return 0;
    }

    /** Where t sorts among the rows; 0 when the table keeps no order. */
    public long getSortOrder(T t) {
        return 0;
    }

    /** The statement that creates this table when it does not exist yet. */
    public String getTableSql() {
        StringBuilder sb = new StringBuilder("create table if not exists ").append(getTableName()).append(" (");
        ArrayList<DBAdapter.ColumnDef> columns = getTableColumn();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(columns.get(i).name).append(" ").append(columns.get(i).type);
        }
        sb.append(");");
        return sb.toString();
    }

    public void createTable() {
        AbsDBAdapter db = getDataBase();
        db.execSQL(getTableSql());
        String indexSql = getIndexSql();
        if (!TextUtils.isEmpty(indexSql)) {
            db.execSQL(indexSql);
        }
    }

    /** The new row's id, or -1 when the insert failed. */
    public long insert(T t) {
        try {
            return getDataBase().insert(getTableName(), null, toContentValues(t));
        } catch (Exception e) {
            LOG.e(e);
            return -1;
        }
    }

    /** Inserts all rows in one transaction. */
    public void insert(List<T> list) {
        if (list == null || list.isEmpty()) {
            return;
        }
        AbsDBAdapter db = getDataBase();
        try {
            db.beginTransaction();
            for (T t : list) {
                db.insert(getTableName(), null, toContentValues(t));
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            db.endTransaction();
        }
    }

    public List<T> queryAll() {
        ArrayList<T> list = new ArrayList<T>();
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery("select * from " + getTableName(), null);
            while (cursor != null && cursor.moveToNext()) {
                T t = fromCursor(cursor);
                if (t != null) {
                    list.add(t);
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

    public long deleteAll() {
        try {
            return getDataBase().delete(getTableName(), null, null);
        } catch (Exception e) {
            LOG.e(e);
            return 0;
        }
    }
}
