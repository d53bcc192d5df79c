package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.ArrayList;

/**
 * DAO for the paragrahIdea table: the note of a highlight, keyed by noteid (the highlight's id).
 */
public class ParagraphIdeaDao extends BaseDao<IdeaInfo> {
    public static final String TABLE_NAME = "paragrahIdea";

    private static ParagraphIdeaDao instance = new ParagraphIdeaDao();

    public static ParagraphIdeaDao getInstance() {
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
        arr.add(new DBAdapter.ColumnDef("noteid", "integer"));
        arr.add(new DBAdapter.ColumnDef("ideaBookId", "integer"));
        arr.add(new DBAdapter.ColumnDef("chapterId", "integer"));
        arr.add(new DBAdapter.ColumnDef("chapterName", "text"));
        arr.add(new DBAdapter.ColumnDef("paragraphId", "integer"));
        arr.add(new DBAdapter.ColumnDef("paragraphOffset", "integer"));
        arr.add(new DBAdapter.ColumnDef("notesType", "integer"));
        arr.add(new DBAdapter.ColumnDef("versionId", "integer"));
        arr.add(new DBAdapter.ColumnDef("ideaType", "integer"));
        arr.add(new DBAdapter.ColumnDef("positionS", "text"));
        arr.add(new DBAdapter.ColumnDef("positionE", "text"));
        return arr;
    }

    @Override
    public long getRowId(IdeaInfo info) {
        return info.id;
    }

    @Override
    public IdeaInfo fromCursor(Cursor c) {
        IdeaInfo info = new IdeaInfo();
        info.id = c.getLong(c.getColumnIndex("_id"));
        info.highlightId = c.getLong(c.getColumnIndex("noteid"));
        info.bookDbId = c.getLong(c.getColumnIndex("ideaBookId"));
        info.chapterId = c.getInt(c.getColumnIndex("chapterId"));
        info.chapterName = c.getString(c.getColumnIndex("chapterName"));
        info.paragraphId = c.getInt(c.getColumnIndex("paragraphId"));
        info.paragraphOffset = c.getInt(c.getColumnIndex("paragraphOffset"));
        info.notesType = c.getInt(c.getColumnIndex("notesType"));
        info.versionId = c.getInt(c.getColumnIndex("versionId"));
        info.type = c.getInt(c.getColumnIndex("ideaType"));
        info.positionS = c.getString(c.getColumnIndex("positionS"));
        info.positionE = c.getString(c.getColumnIndex("positionE"));
        return info;
    }

    @Override
    public ContentValues toContentValues(IdeaInfo info) {
        ContentValues values = new ContentValues();
        values.put("noteid", info.highlightId);
        values.put("ideaBookId", info.bookDbId);
        values.put("chapterId", info.chapterId);
        values.put("chapterName", info.chapterName);
        values.put("paragraphId", info.paragraphId);
        values.put("paragraphOffset", info.paragraphOffset);
        values.put("notesType", info.notesType);
        values.put("versionId", info.versionId);
        values.put("ideaType", info.type);
        values.put("positionS", info.positionS);
        values.put("positionE", info.positionE);
        return values;
    }

    /** The idea columns of a highlight row joined with this table, or null when it has none. */
    public IdeaInfo readIdea(Cursor c) {
        int index = c.getColumnIndex("noteid");
        if (index == -1 || c.isNull(index)) {
            return null;
        }
        return fromCursor(c);
    }

    public void addIdea(IdeaInfo info) {
        if (info != null) {
            info.id = insert(info);
        }
    }

    /** Writes the idea over the row of its highlight, or adds it when there is none. */
    public void saveIdea(IdeaInfo info) {
        if (info == null) {
            return;
        }
        IdeaInfo old = getParagraphIdea(info.highlightId);
        if (old == null) {
            addIdea(info);
        } else {
            info.id = old.id;
            update(info);
        }
    }

    public void save(IdeaInfo info) {
        saveIdea(info);
    }

    public void updateIdea(IdeaInfo info) {
        if (info == null) {
            return;
        }
        try {
            getDataBase().update(TABLE_NAME, toContentValues(info), "noteid=?", new String[]{String.valueOf(info.highlightId)});
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    public void deleteIdeas(String where, String[] args) {
        getDataBase().delete(TABLE_NAME, where, args);
    }

    /** The idea of the highlight whose id is noteId, or null. */
    public IdeaInfo getParagraphIdea(long noteId) {
        Cursor c = null;
        try {
            c = getDataBase().rawQuery("select * from " + TABLE_NAME + " where noteid=?", new String[]{String.valueOf(noteId)});
            if (c != null && c.moveToFirst()) {
                return fromCursor(c);
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            Util.close(c);
        }
        return null;
    }
}
