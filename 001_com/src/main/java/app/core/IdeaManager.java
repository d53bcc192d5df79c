package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.idea.bean.PercentIdea;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * DAO for the percentIdea table: the notes a reader puts at a place (percent) of a chapter.
 */
public class IdeaManager extends BaseDao<PercentIdea> {
    public static final String TABLE_NAME = "percentIdea";

    private static final IdeaManager instance = new IdeaManager();

    public static IdeaManager getInstance() {
        return instance;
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
        arr.add(new DBAdapter.ColumnDef("bookDbId", "integer"));
        arr.add(new DBAdapter.ColumnDef("uniquecheck", "text"));
        arr.add(new DBAdapter.ColumnDef("chapterId", "integer"));
        arr.add(new DBAdapter.ColumnDef("chapterName", "text"));
        arr.add(new DBAdapter.ColumnDef("scale", "real"));
        arr.add(new DBAdapter.ColumnDef("notesType", "integer"));
        arr.add(new DBAdapter.ColumnDef("summary", "text"));
        arr.add(new DBAdapter.ColumnDef("remark", "text"));
        arr.add(new DBAdapter.ColumnDef("style", "integer"));
        arr.add(new DBAdapter.ColumnDef("positionS", "text"));
        arr.add(new DBAdapter.ColumnDef("positionE", "text"));
        return arr;
    }

    @Override
    public long getRowId(PercentIdea idea) {
        return idea.id;
    }

    @Override
    public PercentIdea fromCursor(Cursor c) {
        PercentIdea idea = new PercentIdea();
        idea.id = c.getLong(c.getColumnIndex("_id"));
        idea.bookDbId = c.getLong(c.getColumnIndex("bookDbId"));
        idea.unique = c.getString(c.getColumnIndex("uniquecheck"));
        idea.chapterId = c.getInt(c.getColumnIndex("chapterId"));
        idea.chapterName = c.getString(c.getColumnIndex("chapterName"));
        idea.scale = c.getDouble(c.getColumnIndex("scale"));
        idea.notesType = c.getInt(c.getColumnIndex("notesType"));
        idea.summary = c.getString(c.getColumnIndex("summary"));
        idea.remark = c.getString(c.getColumnIndex("remark"));
        idea.style = c.getLong(c.getColumnIndex("style"));
        idea.positionS = c.getString(c.getColumnIndex("positionS"));
        idea.positionE = c.getString(c.getColumnIndex("positionE"));
        return idea;
    }

    @Override
    public ContentValues toContentValues(PercentIdea idea) {
        ContentValues values = new ContentValues();
        values.put("bookDbId", idea.bookDbId);
        values.put("uniquecheck", idea.unique);
        values.put("chapterId", idea.chapterId);
        values.put("chapterName", idea.chapterName);
        values.put("scale", idea.scale);
        values.put("notesType", idea.notesType);
        values.put("summary", idea.summary);
        values.put("remark", idea.remark);
        values.put("style", idea.style);
        values.put("positionS", idea.positionS);
        values.put("positionE", idea.positionE);
        return values;
    }

    private ArrayList<PercentIdea> query(String where, String[] args) {
        ArrayList<PercentIdea> list = new ArrayList<PercentIdea>();
        Cursor c = null;
        try {
            c = getDataBase().rawQuery("select * from " + TABLE_NAME + " where " + where + " order by chapterId,scale", args);
            while (c != null && c.moveToNext()) {
                list.add(fromCursor(c));
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return list;
    }

    /** The percent ideas of the book with this booklist id, by chapter and place. */
    public ArrayList<PercentIdea> getPercentIdeas(long bookDbId) {
        return query("bookDbId=?", new String[]{String.valueOf(bookDbId)});
    }

    public ArrayList<PercentIdea> getPercentIdeaList(long bookDbId) {
        return getPercentIdeas(bookDbId);
    }

    public PercentIdea queryIdea(long id) {
        ArrayList<PercentIdea> list = query("_id=?", new String[]{String.valueOf(id)});
        return list.isEmpty() ? null : list.get(0);
    }

    public PercentIdea queryByUnique(String unique) {
        ArrayList<PercentIdea> list = query("uniquecheck=?", new String[]{unique});
        return list.isEmpty() ? null : list.get(0);
    }

    /** Writes the idea over the row with its unique key, or adds it. */
    public void saveIdea(PercentIdea idea) {
        PercentIdea old = queryByUnique(idea.unique);
        if (old == null) {
            idea.id = insert(idea);
        } else {
            idea.id = old.id;
            update(idea);
        }
    }

    public void deleteIdea(long id) {
        getDataBase().delete(TABLE_NAME, "_id=?", new String[]{String.valueOf(id)});
    }

    /** The ideas of one chapter from startPercent to endPercent (a null end is open). */
    public ArrayList<PercentIdea> queryRange(long bookDbId, int chapterId, Double startPercent, Double endPercent) {
        StringBuilder where = new StringBuilder("bookDbId=? and chapterId=?");
        ArrayList<String> args = new ArrayList<String>();
        args.add(String.valueOf(bookDbId));
        args.add(String.valueOf(chapterId));
        if (startPercent != null) {
            where.append(" and scale>=?");
            args.add(String.valueOf(startPercent));
        }
        if (endPercent != null) {
            where.append(" and scale<=?");
            args.add(String.valueOf(endPercent));
        }
        return query(where.toString(), args.toArray(new String[args.size()]));
    }

    public void deleteByBookId(long bookDbId) {
        getDataBase().delete(TABLE_NAME, "bookDbId=?", new String[]{String.valueOf(bookDbId)});
    }
}
