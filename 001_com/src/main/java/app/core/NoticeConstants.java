/*
 * Integer notice ids, broadcast action strings for adding, removing and clearing notices, and the
 * intent extra key for a notice item.
 */
package app.core;

public class NoticeConstants {

    public static final int NOTICE_ID_1 = 1;
    public static final int NOTICE_ID_2 = 2;
    public static final int NOTICE_ID_3 = 3;
    public static final int NOTICE_ID_4 = 4;

    public static final int NOTICE_ID_5 = 5;
    public static final int NOTICE_ID_6 = 6;
    public static final int NOTICE_ID_7= 7;


    /**
     * These three take the values 1 to 3, the same as NOTICE_ID_1 to NOTICE_ID_3, so a comparison
     * by value cannot tell them apart.
     */
    public static final int NOTICE_ID_8 = 1;
    public static final int NOTICE_ID_9 = 2;
    public static final int NOTICE_ID_10 = 3;

    public static final String ACTION_ADD = "com.torbedor.iReader.service.notice.add";
    public static final String ACTION_REMOVE = "com.torbedor.iReader.service.notice.remove";
    public static final String ACTION_CLEAR = "com.torbedor.iReader.service.notice.clear";

    public static final String INTENT_NOTICE_ITEM = "INTENT_NOTICE_ITEM";
}
