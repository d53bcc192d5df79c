package app.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Creates the DAO tables of iReader.db on the database being opened, and adds the columns a newer
 * DAO has to an existing table on an upgrade.
 */
public class TableMigrator {

    private static volatile TableMigrator sInstance;

    public static TableMigrator getInstance() {
        if (sInstance == null) {
            synchronized (TableMigrator.class) {
                if (sInstance == null) {
                    sInstance = new TableMigrator();
                }
            }
        }
        return sInstance;
    }

    private List<BaseDao<?>> getDaos() {
        return Arrays.<BaseDao<?>>asList(ParagraphIdeaDao.getInstance(), EmotPackDao.getInstance(), EmotInfoDao.getInstance(),
                ChannelDbAdapter.getInstance(), BatchDownloadDao.getInstance());
    }

    public void createTables(SQLiteDatabase database) {
        for (BaseDao<?> dao : getDaos()) {
            createTable(database, dao);
        }
    }

    public void upgradeTables(SQLiteDatabase database) {
        for (BaseDao<?> dao : getDaos()) {
            createTable(database, dao);
            addMissingColumns(database, dao);
        }
    }

    private void createTable(SQLiteDatabase database, BaseDao<?> dao) {
        StringBuilder sb = new StringBuilder("create table if not exists ").append(dao.getTableName()).append(" (");
        ArrayList<DBAdapter.ColumnDef> columns = dao.getTableColumn();
        for (int i = 0; i < columns.size(); i++) {
            if (i > 0) {
                sb.append(",");
            }
            sb.append(columns.get(i).name).append(" ").append(columns.get(i).type);
        }
        sb.append(");");
        try {
            database.execSQL(sb.toString());
            String indexSql = dao.getIndexSql();
            if (!TextUtils.isEmpty(indexSql)) {
                database.execSQL(indexSql);
            }
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private void addMissingColumns(SQLiteDatabase database, BaseDao<?> dao) {
        Set<String> existing = new HashSet<>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("PRAGMA table_info(" + dao.getTableName() + ")", null);
            int nameIndex = cursor.getColumnIndex("name");
            while (cursor.moveToNext()) {
                existing.add(cursor.getString(nameIndex).toLowerCase());
            }
        } catch (Exception e) {
            LOG.e(e);
            return;
        } finally {
            Util.close(cursor);
        }
        for (DBAdapter.ColumnDef column : dao.getTableColumn()) {
            // A key column cannot be added afterwards; the table was made with it.
            if (existing.contains(column.name.toLowerCase()) || column.type.toLowerCase().contains("primary key")) {
                continue;
            }
            try {
                database.execSQL("alter table " + dao.getTableName() + " add column " + column.name + " " + column.type);
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
