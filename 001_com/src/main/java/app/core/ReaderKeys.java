/*
 * Static final key strings and small int codes, kept in one place so that callers use the same
 * spelling. Because they are compile-time constants, a changed value only reaches classes that are
 * recompiled. Several constants share or nearly share spellings, so pick a constant by its value,
 * not by its name.
 */
package app.core;

public class ReaderKeys {

    /**
     * NICK_NAME is "nick_name", while LoginCallback.NICK is "nick", so the two name different
     * keys.
     */
    public static final String AVATAR_KEY = "avatar";
    public static final String NICK_NAME = "nick_name";


    public static final String SUMMARY = "summary";
    public static final String REMARK = "remark";

    public static final String BODY = "body";
    public static final String CHAPTER_NAME = "chaptername";
    public static final String POSITION_END = "positionend";
    public static final String POSITION_START = "positionstart";
    public static final String MARK_TIME = "marktime";

    /**
     * Type codes 0, 1 and 2, with TYPE_NONE as zero.
     */
    public static final int TYPE_NONE = 0x00;
    public static final int TYPE_ONE = 0x01;
    public static final int TYPE_TWO = 0x02;

    public static final String CHAPTER_ID = "chapterId";
    public static final String UNIQUE_CHECK = "uniquecheck";

    public static final String CIRCLE_ID = "circle_id";

    /**
     * FETCH_DATA is a key name; the two FETCH_MODE ints are values, with 0 as the default.
     */
    public static final String FETCH_DATA = "fetchData";
    public static final int FETCH_MODE_ONE = 1;
    public static final int FETCH_MODE_DEFAULT = 0;
    public static final String CHAPTER_COUNTS = "chapter_counts";
    public static final String BOOK_ID = "bookId";
    public static final String START_CHAPTER_ID = "startChapterId";
    public static final String STEP = "step";
    public static final String CONTENT = "content";
    public static final String UUIDS = "uuids";
    public static final String TOPIC_ID = "topic_id";


    /**
     * Holds the same string as CHAPTER_ID, so both constants address one entry; changing only one
     * would split them.
     */
    public static final String CHAPTER_ID_ALT = "chapterId";
    public static final String USER_INFO = "user_info";


    public static final String CDN = "cdn";

    public static final String ACCESS_TYPE = "access_type";
    public static final String LIKE_NUM = "like_num";
    public static final String LEVEL = "level";
    public static final String ICON = "icon";
    public static final String IS_AUTHOR = "is_author";
    public static final String AVATAR_FRAME = "avatarFrame";
    public static final String LIKED = "liked";
    public static final String IS_VIP = "is_vip";

    public static final String PAGE = "page";
    public static final String SIZE = "size";
    public static final String SCALE = "scale";
    public static final String QUERY_TYPE = "queryType";
    /**
     * Values for the queryType key: 1 and 2.
     */
    public static final int QUERY_TYPE_FIRST = 1;
    public static final int QUERY_TYPE_SECOND = 2;


    public static final String DATA = "data";
    public static final String CODE = "code";
    public static final String MSG = "msg";
    /**
     * Int sentinel -9999; a test for zero or for a negative id treats it differently from an exact
     * comparison.
     */
    public static final int INVALID_ID = -9999;

    public static final String VALUE = "value";

    public static final String FLOOR = "floor";
    /**
     * "uniq_check" differs from UNIQUE_CHECK's "uniquecheck", so these are two distinct keys.
     */
    public static final String UNIQ_CHECK = "uniq_check";

    // 笔记类型
    public static final String NOTES_TYPE = "notesType";


    /**
     * USR and USER are different strings and name separate keys.
     */
    public static final String USR = "usr";


    public static final String USER = "user";

}
