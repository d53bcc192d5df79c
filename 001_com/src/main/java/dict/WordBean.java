/*
 * Holds one row of the word table, read from a cursor by two factory methods and turned into text
 * by toString; WordDbAdapter.queryWord builds it through fromCursorWithWord.
 */
package dict;

import android.database.Cursor;

public class WordBean {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_ROOT_VARIANT = "rootvariant";
    public static final String COLUMN_MEANING = "meaning";
    public static final String COLUMN_STRUCTURE = "structure";
    public static final String COLUMN_EXPLAIN = "explain";

    /**
     * Stays 0 until filled from a cursor, unlike StarDict, whose id starts at -1.
     */
    public int id;
    public String word;
    public String rootVariant;
    public String meaning;
    public String structure;
    public String explain;

    /**
     * Reads the cursor's current row without moving it, and the row must have all six COLUMN_
     * columns because each is found by name. A null cursor yields null.
     */
    public static WordBean fromCursor(Cursor cursor) {
        if(cursor == null){
            return null;
        }
        WordBean bean = new WordBean();
        bean.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        bean.word = cursor.getString(cursor.getColumnIndex(COLUMN_WORD));
        bean.rootVariant = cursor.getString(cursor.getColumnIndex(COLUMN_ROOT_VARIANT));
        bean.meaning = cursor.getString(cursor.getColumnIndex(COLUMN_MEANING));
        bean.structure = cursor.getString(cursor.getColumnIndex(COLUMN_STRUCTURE));
        bean.explain = cursor.getString(cursor.getColumnIndex(COLUMN_EXPLAIN));
        return bean;
    }

    /**
     * Reads the same six columns in the same way as fromCursor, so every field comes from the
     * cursor row. Its word is therefore the stored form, such as "apple" for a query of "Apple".
     */
    public static WordBean fromCursorWithWord(String queryWord, Cursor cursor) {
        if(cursor == null){
            return null;
        }
        WordBean bean = new WordBean();
        bean.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        bean.word = cursor.getString(cursor.getColumnIndex(COLUMN_WORD));
        bean.rootVariant = cursor.getString(cursor.getColumnIndex(COLUMN_ROOT_VARIANT));
        bean.meaning = cursor.getString(cursor.getColumnIndex(COLUMN_MEANING));
        bean.structure = cursor.getString(cursor.getColumnIndex(COLUMN_STRUCTURE));
        bean.explain = cursor.getString(cursor.getColumnIndex(COLUMN_EXPLAIN));
        return bean;
    }

    @Override
    public String toString() {
        return "WordBean{"
                + "id=" + id
                + ", word='" + word + '\''
                + ", rootvariant='" + rootVariant + '\''
                + ", meaning='" + meaning + '\''
                + ", structure='" + structure + '\''
                + ", explain='" + explain + '\''
                + '}';
    }
}
