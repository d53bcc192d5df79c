/*
 * Models one row of the stardict table, built from a query cursor by fromCursor, with helpers that
 * derive display text and tag checks from its fields.
 */
package dict;

import android.database.Cursor;
import android.text.TextUtils;

public class StarDict {

    public static final String COLUMN_ID = "id";
    public static final String COLUMN_WORD = "word";
    public static final String COLUMN_PHONETIC = "phonetic";
    public static final String COLUMN_EXCHANGE = "exchange";
    public static final String COLUMN_TRANSLATION = "translation";
    public static final String COLUMN_TAG = "tag";
    public static final String COLUMN_REG = "reg";

    public int id = -1;
    public String word = "";
    public String tag = "";
    public String exchange;
    public String phonetic;
    public String translation;
    public String originWord;
    public String reg;

    /**
     * Reads the cursor's current row without moving it, and the row must carry all seven COLUMN_
     * columns because each value is looked up by name. A null cursor yields null.
     */
    public static StarDict fromCursor(Cursor cursor) {
        if (cursor == null) {
            return null;
        }
        StarDict starDict = new StarDict();
        starDict.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        starDict.word = cursor.getString(cursor.getColumnIndex(COLUMN_WORD));
        starDict.tag = cursor.getString(cursor.getColumnIndex(COLUMN_TAG));
        starDict.exchange = cursor.getString(cursor.getColumnIndex(COLUMN_EXCHANGE));
        starDict.phonetic = cursor.getString(cursor.getColumnIndex(COLUMN_PHONETIC));
        starDict.translation = cursor.getString(cursor.getColumnIndex(COLUMN_TRANSLATION));
        starDict.reg = cursor.getString(cursor.getColumnIndex(COLUMN_REG));
        return starDict;
    }

    /**
     * Computed once and then cached in originWord. The exchange text is split on "/", and any
     * piece containing "0:" has every "0:" removed, with the last such piece winning; for
     * "a:x/0:run" the result is "run". With no such piece, the word itself is returned and cached.
     */
    public String getOriginWord() {
        if (originWord != null) {
            return originWord;
        }
        // the "0:" entry of the exchange list holds the origin form of the word
        if (!TextUtils.isEmpty(exchange) && exchange.contains("0:")) {
            String[] split = exchange.split("/");
            int len = split.length;
            if (len > 0) {
                for (String exchange : split) {
                    if (exchange.contains("0:")) {
                        originWord = exchange.replace("0:", "");
                    }
                }
            }
        }
        if (originWord == null) {
            originWord = this.word;
        }
        return originWord;
    }

    /**
     * For phonetic "ai" this returns "[ai]", while null or empty phonetic gives an empty string.
     */
    public String getPhoneticText() {
        if (TextUtils.isEmpty(phonetic)) {
            return "";
        } else {
            return "[" + phonetic + "]";
        }
    }

    /**
     * True only when tag, word and key are all non-empty, the key occurs as a substring of tag,
     * and VocabHighlighter.isWordInDictionary(word) returns false.
     */
    public boolean matchesTag(String key) {
        return !TextUtils.isEmpty(tag)
                && !TextUtils.isEmpty(word)
                && !TextUtils.isEmpty(key)
                && tag.contains(key)
                && !VocabHighlighter.isWordInDictionary(word);
    }

    /**
     * Lists every field except reg.
     */
    @Override
    public String toString() {
        return "StarDict{"
                + "id=" + id
                + ", word='" + word + '\''
                + ", tag='" + tag + '\''
                + ", exchange='" + exchange + '\''
                + ", phonetic='" + phonetic + '\''
                + ", translation='" + translation + '\''
                + ", originWord='" + originWord + '\''
                + '}';
    }
}
