package app.core;

import android.database.Cursor;

/**
 * Reads one row of a word table into a bean, looking each column up by the names in the constants.
 * Both factories read the same six columns from the cursor's current row and return null only for
 * a null cursor.
 */
public class WordBean {
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_ROOT_VARIANT = "rootvariant";
    public static final String COLUMN_MEANING = "meaning";
    public static final String COLUMN_STRUCTURE = "structure";
    public static final String COLUMN_EXPLAIN = "explain";
    public int id;
    public String word;
    public String rootVariant;
    public String meaning;
    public String structure;
    public String explain;

    /**
     * getColumnIndex returns -1 for a column the query did not select. The query must therefore
     * select all six columns, and the cursor must sit on a row before the call.
     */
    public static WordBean fromCursorWithKey(String key,Cursor c) {
        if(null == c) return null;
        WordBean bean = new WordBean();

        bean.id = c.getInt(c.getColumnIndex(COLUMN_ID));
        bean.word = c.getString(c.getColumnIndex(COLUMN_WORD));
        bean.rootVariant = c.getString(c.getColumnIndex(COLUMN_ROOT_VARIANT));
        bean.meaning = c.getString(c.getColumnIndex(COLUMN_MEANING));
        bean.structure = c.getString(c.getColumnIndex(COLUMN_STRUCTURE));
        bean.explain = c.getString(c.getColumnIndex(COLUMN_EXPLAIN));

        return bean;
    }

    public static WordBean fromCursor(Cursor c) {
        if(null == c) return null;
        WordBean bean = new WordBean();

        bean.id = c.getInt(c.getColumnIndex(COLUMN_ID));
        bean.word = c.getString(c.getColumnIndex(COLUMN_WORD));
        bean.rootVariant = c.getString(c.getColumnIndex(COLUMN_ROOT_VARIANT));
        bean.meaning = c.getString(c.getColumnIndex(COLUMN_MEANING));
        bean.structure = c.getString(c.getColumnIndex(COLUMN_STRUCTURE));
        bean.explain = c.getString(c.getColumnIndex(COLUMN_EXPLAIN));

        return bean;
    }

    @Override
    public String toString() {
        // Prints the rootVariant field under the column's spelling, rootvariant.
        return "WordBean{" +
                "id=" + id +
                ", word='" + word + '\'' +
                ", rootvariant='" + rootVariant + '\'' +
                ", meaning='" + meaning + '\'' +
                ", structure='" + structure + '\'' +
                ", explain='" + explain + '\'' +
                '}';
    }
}
