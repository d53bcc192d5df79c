/*
 * One row of the dictionary table: fromCursor copies seven named columns into public fields.
 * getOriginWord derives and caches a base form from the exchange field. getSoundMark brackets the
 * phonetic. matchesTag decides whether the word carries a given tag and is not already a
 * vocabulary word.
 */
package app.core;

import android.database.Cursor;
import android.text.TextUtils;

import com.torbedor.iReader.english.EnglishDataManager;

/**
 * 星火词典-单词
 */
public class StarDictWord {

    // Field names for the dictionaries table
    public static final String COLUMN_ID = "id";
    /**
     * 单词
     */
    public static final String COLUMN_WORD = "word";
    /**
     * 标签
     */
    public static final String COLUMN_TAG = "tag";
    /**
     * 拓展
     */
    public static final String COLUMN_EXCHANGE = "exchange";
    /**
     * 音标
     */
    public static final String COLUMN_PHONETIC = "phonetic";
    /**
     * 翻译
     */
    public static final String COLUMN_TRANSLATION = "translation";

    public static final String COLUMN_REG = "reg";

    /**
     * 记录Id
     */
    public int id = -1;

    /**
     * 单词
     */
    public String word = "";
    /**
     * 标签
     */
    public String tag = "";
    /**
     * 拓展
     */
    public String exchange;
    /**
     * 音标
     */
    public String phonetic;
    /**
     * 翻译
     */
    public String translation;

    /**
     * 用于记录查询单词时拓展的词形
     */
    public String originWord;

    public String reg;

    /**
     * 从数据库游标中生成
     *
     * @param cursor 游标
     * @return 星火词典-单词
     */
    public static StarDictWord fromCursor(Cursor cursor) {

        // A null cursor gives null. Otherwise the cursor must already sit on a row holding all
        // seven columns.
        if (cursor == null) {
            return null;
        }

        StarDictWord starDictWord = new StarDictWord();

        starDictWord.id = cursor.getInt(cursor.getColumnIndex(COLUMN_ID));
        starDictWord.word = cursor.getString(cursor.getColumnIndex(COLUMN_WORD));
        starDictWord.tag = cursor.getString(cursor.getColumnIndex(COLUMN_TAG));
        starDictWord.exchange = cursor.getString(cursor.getColumnIndex(COLUMN_EXCHANGE));
        starDictWord.phonetic = cursor.getString(cursor.getColumnIndex(COLUMN_PHONETIC));
        starDictWord.translation = cursor.getString(cursor.getColumnIndex(COLUMN_TRANSLATION));
        starDictWord.reg = cursor.getString(cursor.getColumnIndex(COLUMN_REG));

        return starDictWord;
    }

    /**
     * Computed once, then cached in originWord. The exchange is split on "/", and each part
     * containing "0:" overwrites the result with that marker removed, so the last such part wins.
     * Example: "d:walked/0:walk" gives "walk". Without a match it falls back to word, which may
     * itself be null.
     */
    public String getOriginWord() {

        if (originWord != null) {
            return originWord;
        }

        if (!TextUtils.isEmpty(exchange) && exchange.contains("0:")) {
            String[] change = exchange.split("/");
            if (change.length > 0) {
                for (String item : change) {
                    if (item.contains("0:")) {
                        originWord = item.replace("0:", "");
                    }
                }
            }
        }
        if (originWord == null) {
            originWord = word;
        }
        return originWord;
    }

    public String getSoundMark() {
        // Null or empty phonetic gives "". Otherwise "həˈləʊ" becomes "[həˈləʊ]".
        if (TextUtils.isEmpty(phonetic)) {
            return "";
        }
        return "[" + phonetic + "]";
    }

    /**
     * 匹配标签
     *
     * @param t 标签值
     * @return true 匹配 false 不匹配
     */
    public boolean matchesTag(String t) {
        // Needs non-empty tag, word and t. The tag match is a substring test, so t "cet4" matches
        // tag "zk cet4 ky". Words that EnglishDataManager reports as vocabulary words never match.
        return !TextUtils.isEmpty(tag)
                && !TextUtils.isEmpty(word)
                && !TextUtils.isEmpty(t)
                && tag.contains(t)
                && !EnglishDataManager.isVocabularyWord(word);
    }

    @Override
    public String toString() {
        return "StarDict{" +
                "id=" + id +
                ", word='" + word + '\'' +
                ", tag='" + tag + '\'' +
                ", exchange='" + exchange + '\'' +
                ", phonetic='" + phonetic + '\'' +
                ", translation='" + translation + '\'' +
                ", originWord='" + originWord + '\'' +
                '}';
    }

}
