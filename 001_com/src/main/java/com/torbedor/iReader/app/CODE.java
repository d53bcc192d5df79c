/*
 * Groups request codes loosely by hex range. The 0x1000s serve fee and online pages, the 0x1100s
 * book lists and the 0x2100s various feature pages. Higher blocks cover scan, order, login and
 * cloud, and small decimal values cover settings and the bookshelf. Every value fits in the low 16
 * bits, which androidx FragmentActivity requires of a request code.
 */
package com.torbedor.iReader.app;

/**
 * 调用startActivitiForRequest 方法 activity返回的回执码
 *
 */
public final class CODE {

    /**
     * Result handlers match on these int values alone, so the name means nothing there. A new code
     * should use a value that no other handler on the same activity already expects.
     */
    public static final int CODE_REQUEST_START_FEE_INTENT = 0x1000;// 4096
    public static final int CODE_REQUEST_START_REFEE_INTENT = 0x1001;// 4097
    public static final int CODE_ONLINE_RESPONSE = 0x1002;// 4098
    public static final int CODE_ONLINE_SHARE_RESULT = 0x1003;// 4099
    public static final int CODE_ONLINE_CLOSE_AC = 0x1004;// 4100

    /**
     * 0x2105 belongs to the 0x2100 to 0x2108 run that also holds the message, video, web and login
     * codes declared further down.
     */
    public static final int CODE_REQUEST_SHELF_TO_READTIME = 0x2105;// 8453

    /** 表情 */
    public static final int CODE_REQUEST_EMOT_FEE = 0x2106;// 8454
    /** 打开音频播放页面 */
    public static final int CODE_VOICE_ACTIVITY = 0x2104;// 8452

    /**请求发礼物码 */
    public static final int CODE_REQUEST_SEND_GIFT = 0x2107;// 8455
    /**请求帖子编辑码 */
    public static final int CODE_REQUEST_JS_EDIT_TOPIC = 0x2108;// 8456
    /**修改想法的requestCode*/
    public static final int CODE_REQUEST_MODIFY_IDEA = 0x2107;// 8455

    /**请求分享到群组 */
    public static final int CODE_REQUEST_SHARE_TO_GROUP = 0x2117; //8471
    /** 请求会员返回 */
    public static final int CODE_CARTOON_VIP = 0x2118;//8472
    /** 请求积分兑换 */
    public static final int CODE_SCORE_HOME = 0x2119;//8473
    /**
     * Declared ahead of 0x2121; declaration order has no effect, only the value counts.
     */
    public static final int CODE_REQUEST_GRADE_SELECT = 0x2122;//8482
    /** 请求词句中心 */
    public static final int CODE_REQUEST_VOCABULARY = 0x2121;//8481
    public static final int CODE_REQUEST_TIME_MANAGEMENT_UNLOCK = 0x2123;//8483
    public static final int CODE_REQUEST_FAMILY_CENTER_TO_BLACKLIST = 0x2124;//8484

    /** 书籍扫描 */
    public static final int CODE_SCAN_BOOK = 0x8000;// 32768
    /**
     * 0x6000, 0x7000, 0x8000 and 0x9000 to 0x9002 each stand in a block of their own, well above
     * the 0x2100s.
     */
    public static final int CODE_RESP_ACTIVITY_RESULT_ORDER = 0x6000;// 24576
    /*** 启动登录页 */
    public static final int CODE_LOGIN_ACTIVITY = 0x7000;// 28672
    public static final int CODE_MESSAGE_RESULT_COMPLETE = 0x2100;// 8448
    public static final int CODE_VIDEO_RESULT_COMPLETE = 0x2101;// 8449
    public static final int CODE_WEB_SAFE_RESULT_COMPLETE = 0x2102;// 8450
    public static final int CODE_LOGIN_ACTIVITY_NEW = 0x2103;// 8451
    public static final int CODE_REQUEST_START_CLOUD = 0x9000;// 36864
    public static final int CODE_REORDER_CLOSE = 0x9001;// 36865
    // 打开提醒判断
    public static final int CODE_TURN_ON_UPDATE_NOTIFY = 0x9002;// 36866

    // 自动购买
    public static final int CODE_SETTING_AUTO_BUY = 0x15;// 21
    // 添加书籍
    public static final int CODE_LOCAL_ADD_BOOK = 0x13;// 19
    // 启动字体
    public static final int CODE_BOOKBROWER_RESULT2FONT = 0x5;// 5
    /**
     * Together with 0x15, 0x13 and 0x5 above, the small codes use 1 through 9, 16 through 19 and
     * 21 through 23, all far below the lowest hex block at 0x1000.
     */
    public static final int CODE_SETTING_DEFAULT_2_READ = 1;
    // 设置 - 手势设置
    public static final int CODE_SETTING_DEFAULT_2_GESTURE = 2;
    // 设置 - 更多皮肤
    public static final int CODE_SETTING_SKIN_MORE = 3;
    // 书架 - 打开书籍
    public static final int CODE_BOOKSHELF_OPEN_BOOK = 4;
    // 书架 - 打开书籍為空
    public static final int CODE_BOOKSHELF_OPEN_BOOK_NONE = 6;
    public static final int CODE_LOCAL_APPLY_IMAGE = 9;
    // 启动设置
    public static final int CODE_BOOKSHELF_2_SETTING = 7;
    public static final int CODE_ONLINE_2_BOOKSHELF = 8;

    // 书架 - 选择书籍
    public static final int CODE_BOOKSHELF_2_SELECT_BOOK = 16;

    // 阅读 - 设置
    public static final int CODE_READ_SETTING = 17;

    // 启动字体
    public static final int CODE_READ_FONT = 18;

    public static final int CODE_CARTOON_BUY_BUBBLY = 0x2120;//8480

    public static final int CODE_ERROR_UPDATE_APK_P3 = 0x5000;// 20480

    /**
     * 0x1103 is 4355. The book list codes run from 0x1101 (4353) to 0x1109 (4361), just above the
     * 0x1000 to 0x1004 block.
     */
    public static final int CODE_BOOKLIST_COMMENT = 0x1103;

    public static final int CODE_BOOKLIST_COMMENT_DETAIL_FROM_COMMENT = 0x1104;

    public static final int CODE_BOOKLIST_COMMENT_DETAIL_FROM_DETAIL = 0x1105;

    public static final int CODE_BOOKLIST_DETAIL_FROM_DETAIL_EDITS = 0x1106;

    public static final int CODE_BOOKLIST_DETAIL_FROM_DETAIL_SELF = 0x1107;

    // 详情
    public static final int CODE_BOOKLIST_DETAIL = 0x1101;

    // 编辑
    public static final int CODE_BOOKLIST_EDIT = 0x1102;

    // 创建
    public static final int CODE_BOOKLIST_CREATE = 0x1108;

    /**
     * 0x1109 is 4361, the highest of the book list codes.
     */
    public static final int CODE_BOOKLIST_DETAIL_FROM_DETAIL_SELF_PRIVATE = 0x1109;

    /**
     * 23 and 22 continue the small decimal codes; 20 is not used anywhere in this class.
     */
    public static final int CODE_UPDATE_USER_GUIDE_BOOK_CLUB = 23;

    public static final int CODE_BOOKSHELF_UPDATE_USER_GUIDE = 22;



}
