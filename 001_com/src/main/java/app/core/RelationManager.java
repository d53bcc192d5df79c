package app.core;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.Relation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * DAO for the voiceRelation table: a book's link to its audio (or text) edition, with a memory cache.
 */
public class RelationManager extends BaseDao<Relation> {
    public static final String TABLE_NAME = "voiceRelation";

    private static RelationManager instance = new RelationManager();

    private final Map<String, Relation> cache = new HashMap<>();

    public static RelationManager getInstance() {
        return instance;
    }

    private static String key(int bookId, int relationType) {
        return bookId + "_" + relationType;
    }

    @Override
    public AbsDBAdapter getDataBase() {
        return DBAdapter.getInstance();
    }

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    @Override
    public ArrayList<DBAdapter.ColumnDef> getTableColumn() {
        ArrayList<DBAdapter.ColumnDef> arr = new ArrayList<DBAdapter.ColumnDef>();
        arr.add(new DBAdapter.ColumnDef("_id", "integer primary key autoincrement"));
        arr.add(new DBAdapter.ColumnDef("bookId", "integer"));
        arr.add(new DBAdapter.ColumnDef("relationBookId", "integer"));
        arr.add(new DBAdapter.ColumnDef("relationType", "integer"));
        arr.add(new DBAdapter.ColumnDef("relationFineBookId", "integer"));
        arr.add(new DBAdapter.ColumnDef("relationBookType", "integer"));
        arr.add(new DBAdapter.ColumnDef("time", "integer"));
        return arr;
    }

    @Override
    public long getRowId(Relation relation) {
        return relation.id;
    }

    @Override
    public Relation fromCursor(Cursor c) {
        Relation r = new Relation();
        r.id = c.getLong(c.getColumnIndex("_id"));
        r.bookId = c.getInt(c.getColumnIndex("bookId"));
        r.relationBookId = c.getInt(c.getColumnIndex("relationBookId"));
        r.relationType = c.getInt(c.getColumnIndex("relationType"));
        r.relationFineBookId = c.getInt(c.getColumnIndex("relationFineBookId"));
        r.relationBookType = c.getInt(c.getColumnIndex("relationBookType"));
        r.time = c.getLong(c.getColumnIndex("time"));
        return r;
    }

    @Override
    public ContentValues toContentValues(Relation r) {
        ContentValues values = new ContentValues();
        values.put("bookId", r.bookId);
        values.put("relationBookId", r.relationBookId);
        values.put("relationType", r.relationType);
        values.put("relationFineBookId", r.relationFineBookId);
        values.put("relationBookType", r.relationBookType);
        values.put("time", r.time);
        return values;
    }

    /** The cached relation, else the stored one; null when none. */
    public Relation findRelation(int bookId, int relationType) {
        synchronized (cache) {
            Relation cached = cache.get(key(bookId, relationType));
            if (cached != null) {
                return cached;
            }
        }
        Cursor cursor = null;
        try {
            cursor = getDataBase().rawQuery("select * from " + getTableName() + " where bookId=? and relationType=?",
                    new String[]{String.valueOf(bookId), String.valueOf(relationType)});
            if (cursor != null && cursor.moveToFirst()) {
                Relation r = fromCursor(cursor);
                cacheRelation(r);
                return r;
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(cursor);
        }
        return null;
    }

    public void cacheRelation(Relation r) {
        synchronized (cache) {
            cache.put(key(r.bookId, r.relationType), r);
        }
    }

    /** Writes over the stored row of the same book and type, or adds one. */
    public void saveRelation(Relation r) {
        if (r.id > 0 && update(r) > 0) {
            return;
        }
        try {
            getDataBase().delete(getTableName(), "bookId=? and relationType=?",
                    new String[]{String.valueOf(r.bookId), String.valueOf(r.relationType)});
        } catch (Exception e) {
            LOG.e(e);
        }
        r.id = insert(r);
    }

    /** bookIds: comma-separated ids of deleted books. */
    public void deleteByBookIds(String bookIds) {
        if (TextUtils.isEmpty(bookIds)) {
            return;
        }
        String[] ids = bookIds.split(",");
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ids[i].trim();
            marks.append(i == 0 ? "?" : ",?");
        }
        try {
            getDataBase().delete(getTableName(), "bookId in (" + marks + ")", ids);
        } catch (Exception e) {
            LOG.e(e);
        }
        synchronized (cache) {
            for (String id : ids) {
                Iterator<String> it = cache.keySet().iterator();
                while (it.hasNext()) {
                    if (it.next().startsWith(id + "_")) {
                        it.remove();
                    }
                }
            }
        }
    }
}
