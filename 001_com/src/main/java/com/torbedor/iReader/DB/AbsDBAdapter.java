/*
 * Base for SQLite helpers: subclasses implement open and close and are expected to set the shared
 * mDB field. The other methods are thin wrappers over SQLiteDatabase. Several check for a null mDB
 * and return 0, -1, null or false, and several catch exceptions and only log them. For a
 * transaction, call beginTransaction, then setTransactionSuccessful, then endTransaction.
 * generateCreateTableSql builds create statements from Column name and type pairs, and isTBExist
 * checks sqlite_master for a table.
 */
package com.torbedor.iReader.DB;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.List;

import app.core.StringUtil;

public abstract class AbsDBAdapter
{
    /**
     * One column of a create statement: name and type are appended verbatim, separated by a space.
     */
    public static class Column
    {
        public String name;
        public String type;

        public Column(String n, String ty)
        {
            name = n;
            type = ty;
        }
    }

    /**
     * Set by the subclass's open(). Calling methods that do not null-check it before open() leads
     * to a caught and logged exception.
     */
    public SQLiteDatabase mDB;

    public void beginTransaction()
    {
        try
        {
            // Exceptions are logged instead of thrown, so callers get no signal when a transaction
            // fails to start.
            mDB.beginTransaction();
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
    }

    public SQLiteStatement compileStatement(String sql) throws SQLException
    {
        // Returns null when there is no database, but a SQL error from compileStatement propagates
        // to the caller.
        if (mDB == null)
            return null;

        return mDB.compileStatement(sql);
    }

    public abstract void close();

    // 删除
    public int delete(String table, String whereClause, String[] whereArgs)
    {
        // Returns 0 both when there is no database and when the delete throws, so callers cannot
        // tell these apart from zero rows deleted.
        if (mDB == null)
            return 0;

        try
        {
            return mDB.delete(table, whereClause, whereArgs);
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return 0;
    }

    public void endTransaction()
    {
        try
        {
            mDB.endTransaction();
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    public Cursor execRawQuery(String sql)
    {
        try
        {
            // No selection arguments are bound, so any values must already be in the sql text.
            // Failures return null.
            return mDB.rawQuery(sql, null);
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return null;
    }

    public boolean execSQL(String sql)
    {
        try
        {
            // Returns true only if execSQL completed without throwing.
            mDB.execSQL(sql);
            return true;
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
        return false;
    }

    /**
     * Builds e.g. "create table if not exists t (id integer,name text);" from columns (id,
     * integer) and (name, text). The comma is skipped only after the last index.
     */
    public String generateCreateTableSql(String tableName, List<Column> columns)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(tableName);
        sb.append(" (");
        int length = columns.size();
        for (int i = 0; i < length; i++)
        {
            Column c = columns.get(i);
            if (c != null)
            {
                sb.append(c.name);
                sb.append(" ");
                sb.append(c.type);
                if (i != length - 1)
                {
                    sb.append(",");
                }
            }
        }
        sb.append(");");
        return sb.toString();
    }

    public String generateCreateTableSql(String tableName, List<Column> columns, String... pks)
    {
        StringBuilder sb = new StringBuilder();
        sb.append("create table if not exists ");
        sb.append(tableName);
        sb.append(" (");
        int length = columns.size();
        for (int i = 0; i < length; i++)
        {
            Column c = columns.get(i);
            if (c != null)
            {
                sb.append(c.name);
                sb.append(" ");
                sb.append(c.type);
                if (i != length - 1)
                {
                    sb.append(",");
                }
            }
        }
        // With pks "id", the statement from the example above becomes "create table if not exists
        // t (id integer,name text,primary key (id));". Several keys are joined with commas.
        if (pks.length > 0)
        {
            sb.append(",primary key (");
            for (int ei = 0; ei < pks.length; ei++)
            {
                if (ei != 0)
                {
                    sb.append(",");
                }
                sb.append(pks[ei]);
            }
            sb.append(")");
        }

        sb.append(");");
        return sb.toString();
    }

    // 入口方法，供子类实现初始化动作。
    public void init()
    {
    }

    public long insert(String string, String nullColumnHack, ContentValues initialValues)
    {
        // -1 matches the error value that SQLiteDatabase.insert itself returns, and exceptions
        // from the insert propagate.
        if (mDB != null)
            return mDB.insert(string, nullColumnHack, initialValues);
        return -1;
    }

    public boolean isOpen()
    {
        return mDB != null && mDB.isOpen();
    }

    public boolean isTBExist(String tb)
    {
        int result = -1;
        Cursor cursor = null;
        try
        {
            // Counts sqlite_master rows of type table with the given name, using bound arguments.
            // A null cursor, because mDB is null, throws here and is caught, which leaves result
            // at -1.
            cursor = rawQuery("select count(*) from sqlite_master where type == ? and name == ?", new String[] { "table", tb });

            if (cursor.moveToNext())
            {
                result = cursor.getInt(0);
            }
        }
        catch (Exception e)
        {
            if (!StringUtil.isEmpty(e.getMessage()))
                LOG.E("SQL", e.getMessage());
        }
        finally
        {
            Util.close(cursor);
        }
        // True only if at least one matching table row was counted.
        return result > 0;
    }

    public abstract void open();

    public Cursor query(String sql, String[] select, String where, String[] whereArg, String groupBy, String having, String orderBy)
    {
        // The first argument is passed as the table name to SQLiteDatabase.query.
        if (mDB != null)
            return mDB.query(sql, select, where, whereArg, groupBy, having, orderBy);

        return null;
    }

    public Cursor rawQuery(String sql, String[] selectionArgs)
    {
        if (mDB != null)
            return mDB.rawQuery(sql, selectionArgs);

        return null;
    }

    public void setTransactionSuccessful()
    {
        try
        {
            // Must be called before endTransaction for the changes to be committed; otherwise
            // endTransaction rolls them back.
            mDB.setTransactionSuccessful();
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }

    public int update(String table, ContentValues itemValue, String whereClause, String[] whereArgs)
    {
        if (mDB != null)
            return mDB.update(table, itemValue, whereClause, whereArgs);
        return 0;
    }

    /**
     * Bind the arguments into the statement, then execute:
     * db.execSQL("INSERT INTO table_name (x1,x2,x3) VALUES (?,?,?)",
     * new Object[]{value1, value2, value3});
     */
    public void execSQL(String updateWorkers_batchSalary, Object[] objects)
    {
        try
        {
            // Arguments are bound to the ? placeholders in order, and any failure is only logged.
            mDB.execSQL(updateWorkers_batchSalary, objects);
        }
        catch (Exception e)
        {
            LOG.e(e);
        }
    }
}
