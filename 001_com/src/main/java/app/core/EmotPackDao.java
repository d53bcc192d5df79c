/*
 * Maps EmotPackInfo records to and from the "zyeditorpack" table through the shared DBAdapter
 * singleton. getTableColumn defines the schema, and toContentValues and fromCursor convert in each
 * direction using the same column-name constants. queryAll, update and delete build on those
 * conversions. One eager instance is exposed through getInstance, so every caller shares it.
 * Columns must stay in step with both conversion methods: fromCursor looks up each column by name,
 * so a column missing from the cursor makes the whole row come back as null.
 */
package app.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.torbedor.iReader.DB.AbsDBAdapter;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;

import java.util.ArrayList;

public class EmotPackDao extends BaseDao<EmotPackInfo> {
    /**
     * Returns the single instance created when the class loads.
     */
    public static EmotPackDao getInstance() {
        return INSTANCE;
    }

    /**
     * Created eagerly during class initialization, so getInstance needs no locking.
     */
    private static EmotPackDao INSTANCE = new EmotPackDao();

    public final static String ID = "id";
    public final static String NAME = "name";
    /**
     * These names serve as schema column names, ContentValues keys and cursor lookups at once, so
     * renaming one changes the stored schema.
     */
    public final static String SUPPORT_ENTRACE = "support_entrace";
    public final static String TYPE = "type";
    public final static String PACK_URL = "pack_url";
    public final static String SHOW_WIDTH = "show_width";
    public final static String SHOW_HEIGHT = "show_height";
    public final static String EDIT_WIDTH = "edit_width";
    public final static String EDIT_HEIGHT = "edit_height";
    public final static String ROW = "row";
    public final static String COL = "col";
    public final static String SHOW_ORDER = "show_order";
    public final static String ICON = "icon";
    public final static String DESC1 = "desc1";
    public final static String DESC2 = "desc2";
    public final static String BASE_PRICE = "base_price";
    public final static String AMOUNT = "amount";
    public final static String IS_FREE = "is_free";
    public final static String OWN = "own";
    public final static String UPDATED_TIME = "updated_time";
    public final static String EXT1 = "ext1";
    public final static String EXT2 = "ext2";

    @Override
    public long delete(EmotPackInfo entity) {
        // Stays -1 when the delete throws; otherwise it holds whatever the adapter's delete
        // returns.
        long result = -1;
        try {
            // Matches the row by id alone. A null entity throws inside the try and also yields -1.
            result = getDataBase().delete(getTableName(), ID + "=?", new String[]{String.valueOf(entity.id)});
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
        ArrayList<DBAdapter.ColumnDef> list = new ArrayList<>();
        // id is an autoincrement primary key, which the delete and update lookups by id rely on.
        list.add(new DBAdapter.ColumnDef(ID, "integer primary key autoincrement"));
        list.add(new DBAdapter.ColumnDef(NAME, "text"));
        list.add(new DBAdapter.ColumnDef(SUPPORT_ENTRACE, "text"));
        list.add(new DBAdapter.ColumnDef(TYPE, "text"));
        list.add(new DBAdapter.ColumnDef(PACK_URL, "text"));
        list.add(new DBAdapter.ColumnDef(SHOW_WIDTH, "integer"));
        list.add(new DBAdapter.ColumnDef(SHOW_HEIGHT, "integer"));
        list.add(new DBAdapter.ColumnDef(EDIT_WIDTH, "integer"));
        list.add(new DBAdapter.ColumnDef(EDIT_HEIGHT, "integer"));
        list.add(new DBAdapter.ColumnDef(ROW, "integer"));
        list.add(new DBAdapter.ColumnDef(COL, "integer"));
        list.add(new DBAdapter.ColumnDef(SHOW_ORDER, "integer"));
        list.add(new DBAdapter.ColumnDef(ICON, "text"));
        list.add(new DBAdapter.ColumnDef(DESC1, "text"));
        list.add(new DBAdapter.ColumnDef(DESC2, "text"));
        // Price and amount are stored as text, matching the String fields they map to.
        list.add(new DBAdapter.ColumnDef(BASE_PRICE, "text"));
        list.add(new DBAdapter.ColumnDef(AMOUNT, "text"));
        list.add(new DBAdapter.ColumnDef(IS_FREE, "integer"));
        list.add(new DBAdapter.ColumnDef(OWN, "integer"));
        list.add(new DBAdapter.ColumnDef(UPDATED_TIME, "integer"));
        list.add(new DBAdapter.ColumnDef(EXT1, "text"));
        list.add(new DBAdapter.ColumnDef(EXT2, "text"));

        return list;
    }

    @Override
    public EmotPackInfo fromCursor(Cursor cursor) {
        try {
            EmotPackInfo info = new EmotPackInfo();
            info.id = cursor.getInt(cursor.getColumnIndex(ID));
            info.name = cursor.getString(cursor.getColumnIndex(NAME));
            info.support_entrace = cursor.getString(cursor.getColumnIndex(SUPPORT_ENTRACE));
            info.type = cursor.getInt(cursor.getColumnIndex(TYPE));
            info.pack_url = cursor.getString(cursor.getColumnIndex(PACK_URL));
            info.show_width = cursor.getInt(cursor.getColumnIndex(SHOW_WIDTH));
            info.show_height = cursor.getInt(cursor.getColumnIndex(SHOW_HEIGHT));
            info.edit_width = cursor.getInt(cursor.getColumnIndex(EDIT_WIDTH));
            info.edit_height = cursor.getInt(cursor.getColumnIndex(EDIT_HEIGHT));
            info.row = cursor.getInt(cursor.getColumnIndex(ROW));
            info.col = cursor.getInt(cursor.getColumnIndex(COL));
            // The entity's order field is stored under show_order, the column queryAll sorts by.
            info.order = cursor.getInt(cursor.getColumnIndex(SHOW_ORDER));
            info.icon = cursor.getString(cursor.getColumnIndex(ICON));
            info.desc1 = cursor.getString(cursor.getColumnIndex(DESC1));
            info.desc2 = cursor.getString(cursor.getColumnIndex(DESC2));
            info.base_price = cursor.getString(cursor.getColumnIndex(BASE_PRICE));
            info.amount = cursor.getString(cursor.getColumnIndex(AMOUNT));
            info.is_free = cursor.getInt(cursor.getColumnIndex(IS_FREE));
            info.own = cursor.getInt(cursor.getColumnIndex(OWN));
            // updated_time is read as a long, wider than the other integer columns.
            info.updated_time = cursor.getLong(cursor.getColumnIndex(UPDATED_TIME));
            return info;
        } catch (Exception ex) {
            LOG.e(ex);
        }

        return null;
    }

    @Override
    public ContentValues toContentValues(EmotPackInfo entity) {
        ContentValues values = new ContentValues();

        // The id is included in these values; update matches on that same id, so the id is
        // rewritten unchanged.
        values.put(ID, entity.id);
        values.put(NAME, entity.name);
        values.put(SUPPORT_ENTRACE, entity.support_entrace);
        values.put(TYPE, entity.type);
        values.put(PACK_URL, entity.pack_url);
        values.put(SHOW_WIDTH, entity.show_width);
        values.put(SHOW_HEIGHT, entity.show_height);
        values.put(EDIT_WIDTH, entity.edit_width);
        values.put(EDIT_HEIGHT, entity.edit_height);
        values.put(ROW, entity.row);
        values.put(COL, entity.col);
        values.put(SHOW_ORDER, entity.order);
        values.put(ICON, entity.icon);
        values.put(DESC1, entity.desc1);
        values.put(DESC2, entity.desc2);
        values.put(BASE_PRICE, entity.base_price);
        values.put(AMOUNT, entity.amount);
        values.put(IS_FREE, entity.is_free);
        values.put(OWN, entity.own);
        values.put(UPDATED_TIME, entity.updated_time);

        return values;
    }

    public ArrayList<EmotPackInfo> queryAll() {
        ArrayList<EmotPackInfo> list = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        // Builds "select * from zyeditorpack order by show_order , id", so packs with equal
        // show_order fall back to id order.
        sb.append("select * from ").append(getTableName()).append(" order by ").append(SHOW_ORDER).append(" , ").append(ID);
        Cursor cursor = null;
        try {
            cursor = getDataBase().execRawQuery(sb.toString());
            // A null or empty cursor leaves the list empty rather than null.
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    EmotPackInfo clazz = fromCursor(cursor);
                    // Rows that fail to convert are dropped, so the list can be shorter than the
                    // cursor's row count.
                    if (clazz != null) {
                        list.add(clazz);
                    }
                }
            }
        } catch (Exception e) {
            LOG.e(e);
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            if (cursor != null) {
                cursor.close();
            }
        }
        return list;
    }

    @Override
    public long update(EmotPackInfo entity) {
        if (entity == null) {
            // A null entity returns 0, the same value a caught exception leaves below.
            return 0;
        }

        long result = 0;
        try {
            // Matches the row by id and overwrites every mapped column.
            result = getDataBase().update(getTableName(), toContentValues(entity), ID + "=?", new String[]{String.valueOf(entity.id)});
        } catch (Exception e) {
            LOG.e(e);
        }
        return result;
    }

    @Override
    public String getTableName() {
        // Every query, update and delete here targets this name, so changing it points the DAO at
        // a different table.
        return "zyeditorpack";
    }
}
