/*
 * Holds the app-wide constants that other code reads by name: broadcast action strings, parameter
 * names for script-driven downloads, key strings for saved settings and user data, integer codes
 * for book formats, page-turn effects and book sources, and prefixes for links found inside
 * reading content. All members but two are compile-time constants, which Java copies into every
 * class that reads them, so reading those does not load this class at all. Only
 * PERMISSION_BROADCAST and ENABLE_EVENT_LOG_VIEW are not constants, and reading either one runs
 * this class's static initializer. Keys and codes are matched by value, so changing a string or
 * number here changes which saved entry or which branch it reaches.
 */
package com.torbedor.iReader.app;

import android.os.Build;

public class CONSTANT {

    /**
     * Milliseconds: 10 * 60 * 1000 = 600,000, which is ten minutes. The value fits easily in an
     * int, but scaling it further in int arithmetic can overflow; for example, 600,000 * 4,000
     * exceeds the int maximum of about 2.147 billion. Widen it to long before multiplying.
     */
    public static final int REST_REMIND_COUNTDOWN_TIME = 10 * 60 * 1000;// 防沉迷功能，倒计时时长

    /**
     * Sentinel int. Compare against this constant rather than the literal, so that one edit here
     * updates every check. SN_GUIDE_IDEA_UPDATE below uses the same digits without the minus sign,
     * so the two are not interchangeable.
     */
    public static final int INVALID = -9527;
    public static final int ANDROID_FID = 41;

    /**
     * File names for two bundled packages and a skin. The first two end in .apk and the third in
     * .skin, so any lookup by name or extension must use these exact strings.
     */
    public static final String ZHI_FU_BAO_APK = "alipay.apk";
    public static final String HUA_FU_BAO_APK = "huafubao.apk";
    public static final String ZY_SKIN = "zy.skin";

    public static final String ACTION_FEE = "action_fee";
    public static final String ACTION_LOGIN = "action_login";

    /**
     * 普通版
     */
    public static final String FREE_PACKAGENAME = "com.vellelor.iReaderFree";

    /**
     * Parameter names read from a script-side download request. Their case is mixed: PackageName,
     * DownloadType and FileName are capitalised, while bookid and percent are lower case. Lookups
     * are case-sensitive, so always use these constants.
     */
    public static final String DOWNLOAD_ONLINE_JS_PARAM_PACKAGENAME = "PackageName";
    public static final String DOWNLOAD_ONLINE_JS_PARAM_TYPE = "DownloadType";

    public static final String DOWNLOAD_ONLINE_JS_PARAM_FILENAME = "FileName";
    public static final String DOWNLOAD_ONLINE_JS_PARAM_BOOKID = "bookid";

    public static final String DOWNLOAD_ONLINE_JS_PARAM_PERCENT = "percent";
    /**
     * Int form of the APK download type passed under DownloadType. FILE_DOWN_TYPE_APK below has
     * the same value 1 but is declared as a byte, so any comparison between the two relies on Java
     * widening the byte to int.
     */
    public static final int DOWNLOAD_ONLINE_JS_TYPE_APK = 1;
    /**
     * The eight download progress actions share one dotted prefix and differ only in the last
     * segment: Wait, Start, Change, Finish, Install, Cancel, Pause and Error. The INSTALLED
     * constant's value ends in Install, not Installed, so receivers and filters must use the
     * constant rather than a string built from its name.
     */
    public static final String ONLINE_DOWNLOAD_JS_ACTION_WAIT = "com.torbedor.iReader.download.Wait";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_START = "com.torbedor.iReader.download.Start";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_CHANGE = "com.torbedor.iReader.download.Change";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_FINISH = "com.torbedor.iReader.download.Finish";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_INSTALLED = "com.torbedor.iReader.download.Install";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_CANCEL = "com.torbedor.iReader.download.Cancel";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_PAUSE = "com.torbedor.iReader.download.Pause";
    public static final String ONLINE_DOWNLOAD_JS_ACTION_ERROR = "com.torbedor.iReader.download.Error";

    // 文件下载类型
    public static final byte FILE_DOWN_TYPE_APK = 1;
    /**
     * Download type codes are bytes numbered 1 to 4, with no zero. A byte field left at its Java
     * default of 0 therefore matches none of them.
     */
    public static final byte FILE_DOWN_TYPE_SKIN = 2;
    public static final byte FILE_DOWN_TYPE_FONT = 3;
    public static final byte FILE_DOWN_TYPE_PDF_PLUGIN = 4;

    // 网络变化广播
    public static final String NET_ACTION_CHANGE = "com.torbedor.iReader.net.change";
    /**
     * Extra names that travel with NET_ACTION_CHANGE, going by their shared prefix. One carries
     * the previous network type and one carries the new type, under the exact values lastType and
     * newType.
     */
    public static final String NET_ACTION_CHANGE_P_LASTTYPE = "lastType";
    public static final String NET_ACTION_CHANGE_P_NEWTYPE = "newType";

    /**
     * Unlike the literals around it, this value is computed once, when the class is first loaded.
     * On API level 26 (O) and later it is the app's package name followed by ".BROADCAST"; on
     * earlier levels it is null. Because the initializer calls IreaderApplication.getInstance(),
     * the first read of this field, or of ENABLE_EVENT_LOG_VIEW, must happen after that instance
     * is available. Callers must also handle null on older levels; the platform broadcast calls
     * that take a receiver permission treat null as no permission required.
     */
    public static final String PERMISSION_BROADCAST = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ?
            IreaderApplication.getInstance().getPackageName() + ".BROADCAST" : null;
    /**
     * Media button, text-to-speech and player notification actions. All share the app's dotted
     * prefix, and each value must exactly match the action string that the receiving side filters
     * on.
     */
    public static final String MEDIA_BUTTON_ACTION_PLAY_MEDIA = "com.torbedor.iReader.mediabutton.playmedia";
    public static final String MEDIA_BUTTON_ACTION_NEXT_MEDIA = "com.torbedor.iReader.mediabutton.nextmedia";
    public static final String MEDIA_BUTTON_ACTION_PREV_MEDIA = "com.torbedor.iReader.mediabutton.prevmedia";
    public static final String MEDIA_BUTTON_ACTION_UNPLUGED = "com.torbedor.iReader.mediabutton.unpluged";
    public static final String NOTIFICATION_ACTION_TTS_PLAY = "com.torbedor.iReader.tts.play";
    public static final String NOTIFICATION_ACTION_TTS_EXIT = "com.torbedor.iReader.tts.exit";
    public static final String NOTIFICATION_ACTION_VOICE_PLAY = "com.torbedor.iReader.voice.media.play";
    public static final String NOTIFICATION_ACTION_VOICE_EXIT = "com.torbedor.iReader.voice.media.exit";
    public static final String NOTIFICATION_ACTION_VOICE_CLICKCONTENT = "com.torbedor.iReader.voice.media.clickcontent";
    public static final String NOTIFICATION_ACTION_SUBSCRIBE_PLAY = "com.torbedor.iReader.subscribe.media.play";
    public static final String NOTIFICATION_ACTION_SUBSCRIBE_EXIT = "com.torbedor.iReader.subscribe.media.exit";

    public static final String AES_KEY = "AesKey";

    /**
     * realtime
     */
    public static final String KEY_REALTIME_BEHAVIOR = "real_realtime_behavior";
    /**
     * 软件安装包命名规则添加渠道
     */
    public static final String KEY_APK_NAME = "apk_name";
    /**
     * Log日志上报后台tag
     */
    public static final String TAG_REALTIME = "realtime2";

    /**
     * Nocket group: one action string, plus stored keys for a message id history, a socket token
     * and a heart-beat period. Each is a separate entry looked up by its exact string.
     */
    public static final String ACTION_NOCKET_NOTIFY = "nocket_notify";
    public static final String KEY_NOCKET_MESSAGE_ID_HISTORY = "key_nocket_messid_history";
    public static final String KEY_NOCKET_SOCKET_TOKEN = "key_nocket_socket_token";

    public static final String KEY_NOCKET_HEART_BEAT_PERIOD = "key_nocket_heart_beat_period";

    /**
     * 消息拉取数量
     */
    public static final String ACTION_MSG_CENTER_PULLNUM = "pull_msgcenter_num";

    /**
     * 支付宝
     */
    public static final String ZHI_FU_BAO_PARTNER = "YOUR_ALIPAY_PARTNER_ID";
    public static final String ZHI_FU_BAO_SELLER = "YOUR_ALIPAY_PARTNER_ID";
    public static final String QQWALLET_CALLBACK_SCHEME = "qwalletpaycom.torbedor.read.edu";

    /**
     * 搜索类型
     */
    public static class search {
        /**
         * Search type codes 0 to 2, kept in a nested class, so callers write
         * CONSTANT.search.search for 0. The inner field can share the nested class's name because
         * Java keeps field names and type names in separate namespaces.
         */
        public static final int cihai = 2;
        public static final int judian = 1;
        public static final int search = 0;
    }

    public static final String ALLBOOK = "全部图书";
    /**
     * Holds the same label as ALLBOOK inside a one-element array with classType 0. Its keys and
     * its value are unquoted, so a strict JSON parser rejects it and only a lenient parser can
     * read it.
     */
    public static final String ALLBOOK_TYPE = "[{className:全部图书,classType:0}]";
    public static final String IREADER_RUN_TIMES = "RunTimes17050203";
    public static final String SERVER_TIME = "server_time";
    public static final String SERVER_TIME_ELAPSED = "server_time_elapsed";
    /*********************************************阅读书籍格式格式********/
    public static final int BOOKTYPE_UNKNOWN = -1;
    /**
     * Book format codes. UNKNOWN is -1 and the named formats start at 1, so 0 matches none of
     * them. Any switch over these codes needs a default branch for stored values that fall outside
     * the listed ones.
     */
    public static final int BOOKTYPE_TXT = 1;
    public static final int BOOKTYPE_UMD = 2;
    public static final int BOOKTYPE_CHM = 3;
    public static final int BOOKTYPE_HTM = 4;
    public static final int BOOKTYPE_OEB = 5;
    public static final int BOOKTYPE_IMG = 6;
    public static final int BOOKTYPE_PDB = 7;
    public static final int BOOKTYPE_EBK2 = 8;
    public static final int BOOKTYPE_EBK3_F = 9;
    public static final int BOOKTYPE_EBK3_O = 10;
    public static final int BOOKTYPE_NONE = 11;
    public static final int BOOKTYPE_PDF = 12;
    public static final int BOOKTYPE_NET = 13;
    public static final int BOOKTYPE_OFFICE_DOC = 14;
    public static final int BOOKTYPE_OFFICE_DOCX = 15;
    public static final int BOOKTYPE_OFFICE_WPS = 16;
    public static final int BOOKTYPE_OFFICE_XLS = 17;
    public static final int BOOKTYPE_OFFICE_XLSX = 18;
    public static final int BOOKTYPE_OFFICE_ET = 19;
    public static final int BOOKTYPE_OFFICE_PPT = 20;
    public static final int BOOKTYPE_OFFICE_PPTX = 21;
    public static final int BOOKTYPE_OFFICE_DPS = 22;
    public static final int BOOKTYPE_OPUB = 23;
    public static final int BOOKTYPE_SERIALIZED_EPUB = 24;
    public static final int BOOKTYPE_MOBI = 25;
    public static final int BOOKTYPE_VOICE = 26;
    public static final int BOOKTYPE_ALBUM = 27;
    public static final int BOOKTYPE_CARTOON = 28;
    public static final int BOOKTYPE_VIDEO = 29;
    public static final int BOOKTYPE_NEWEST = 29;
    public static final int BOOKTYPE_AZW3 = 31;

    /**
     * Completion state is binary: 0 means unfinished and 1 means finished.
     */
    public static final int OVER_STATE_UNFINISHED = 0;
    public static final int OVER_STATE_FINISHED = 1;

    // 封面尺寸
    public static final int COVER_WID = 106;
    /**
     * Cover size pair, 106 wide by 96 high. To keep the same shape at a new width w, use height w
     * * 96 / 106; for example, a width of 212 gives a height of 192.
     */
    public static final int COVER_HEI = 96;
    /********************************************* 阅读动画相关 ***********/
    public static final int PAGE_TURNING_EFFECT_NONE = 0;//无翻页效果
    /**
     * Page-turn effect codes run from 0 to 8 with no gaps, and 0 means no effect. By their
     * comments, codes 7 and 8 split nested horizontal scrolling by direction. Code that only asks
     * whether an effect is a horizontal scroll therefore has to accept 1, 7 and 8.
     */
    public static final int PAGE_TURNING_EFFECT_HORIZONTAL_SCROLL = 1;//水平滚动
    public static final int PAGE_TURNING_EFFECT_VERTICAL_SCROLL = 2;//竖直滚动
    public static final int PAGE_TURNING_EFFECT_HORIZONTAL_EXPAND = 3;//水平展开
    public static final int PAGE_TURNING_EFFECT_VERTICAL_EXPAND = 4;//竖直展开
    public static final int PAGE_TURNING_EFFECT_REALBOOK = 5;//仿真
    public static final int PAGE_TURNING_EFFECT_FADEINOUT_SCROLL = 6;//淡入淡出
    public static final int PAGE_TURNING_EFFECT_TO_NEXT_SCROLL = 7;//水平滚动 - 嵌套滚动 - 往后翻（左翻页）
    public static final int PAGE_TURNING_EFFECT_TO_PRE_SCROLL = 8;//水平滚动 - 嵌套滚动 - 往前翻（右翻页）
    /**
     * Float ratio, used as width divided by height going by the WH in its name. For a height of
     * 1000 the width is about 632. The F suffix makes it a float, so int operands multiplied by it
     * are promoted to float.
     */
    public static final float SKIN_DETAIL_WH_RATIO = 0.6318367F;
    public static final String FILE_UPDATE_SP_PREFIX = "FileVers";
    /**
     * Each VERNUM int sits beside the key it goes with: 1 for the TXT plugin and 6 for the theme.
     * FILE_UPDATE_SP_PREFIX is a separate prefix string and is not part of either key's value.
     */
    public static final String FILE_INTERNAL_PLUGIN_TXT_VER = "file_internal_plugin_txt_ver"; // 从硬盘更新TXT插件
    public static final int FILE_INTERNAL_PLUGIN_TXT_VERNUM = 1;
    public static final String FILE_INTERNAL_THEME_VER = "file_internal_theme_ver";
    public static final int FILE_INTERNAL_THEME_VERNUM = 6;
    public static final String FILE_INTERNAL_BOOKS = "file_internal_books";// 内置书籍
    public static final String FILE_INTERNAL_BOOKS_VER = "file_internal_books_ver";// 内置书籍版本
    /**
     * CARTOON_READ_MODE ("crm") and KEY_CARTOON_READMODE ("CartoonReadMode") are different
     * strings, so a value saved under one cannot be read through the other.
     */
    public static final String CARTOON_READ_MODE = "crm";
    public static final String CARTOON_UPDATE_PAINT_NUM = "new_paint_num";
    public static final String CARTOON_CHAPTER_SORT = "chapter_sort";// 漫画章节排序
    public static final String BROADCAST_SMS_SEND_RESULT = "com.torbedor.iReader.smssendresult";//短信发送广播
    public static final int AD_LOG_TYPE_BOOK_CHAP = 2;
    public static final String JSON_ADD_BOOKSHELF_ONLY = "jsonClientAddToBookshelfOnly";
    /**
     * The danmu switch saved under KEY_DANMU_SWITCH defaults to off. The cartoon reader has its
     * own key, KEY_CARTOON_DANMU, so the two switches are saved separately and one does not change
     * the other.
     */
    public static final boolean DEFAULT_DANMU_SWITCH = false;//弹幕 默认关闭
    public static final String KEY_DANMU_SWITCH = "key_danmu_switch"; // 弹幕开关
    public static final String FONT_LIST_DOWNLOADED = "KEY_FONT_LIST";
    public static final String KEY_AUTO_DOWNLOAD_FONT = "atuo_download_font";
    /**
     * Heads for saved reading positions, one set per format. Most begin with '/', but the EPUB and
     * EBK3 byte heads begin with '|', and the UMD image head "/UMD_c" has no trailing underscore.
     * Code that builds or splits these strings must therefore use the exact values rather than one
     * shared pattern.
     */
    public static final String LASTPAGE_HEAD_TXT_BYTE = "/TXT_byte_";
    public static final String LASTPAGE_HEAD_TXT_URL = "/TXT_page_";
    public static final String LASTPAGE_HEAD_PDB_PAGE = "/PDB_page_";
    public static final String LASTPAGE_HEAD_PDB_BYTE = "/PDB_byte_";
    public static final String LASTPAGE_HEAD_PDB_RBYTE = "/PDB_rbyte_";
    public static final String LASTPAGE_HEAD_EPUB_CHAPTER = "/EPUB_c_";
    public static final String LASTPAGE_HEAD_EPUB_BYTE = "|b_";
    public static final String LASTPAGE_HEAD_EBK2_BYTE = "/EBK2_byte_";
    public static final String LASTPAGE_HEAD_EBK3_BYTE = "|EBK3_byte_";
    public static final String LASTPAGE_HEAD_EBK3_CHAPTER = "/EBK3_c_";
    public static final String LASTPAGE_HEAD_UMD_BYTE = "/UMD_byte_";
    public static final String LASTPAGE_HEAD_UMD_IMG = "/UMD_c";
    public static final int READ_TTS_INDEX_DEFAULT = 0;
    public static final int MAX_BLACKLIST_COUNT = 200; // 最大黑名单数量
    /**
     * Equal to ZY_BOOK_FEE_UNIT_FULL, which is also 10; the per-chapter unit ZY_BOOK_FEE_UNIT_PART
     * is 20.
     */
    public static final int FEE_UNIT_BY_BOOK = 10;
    public static final int SN_GUIDE_IDEA_UPDATE = 9527;
    public static final int RESULT_CODE_BIND_PHONE_SUCCESS = 18; // 绑定手机号成功
    public static final String DD_APP_ID = "YOUR_DD_APP_ID";
    public static final String ENCRYPT_METHOD = "encrypt_method";     //登录加密方式
    public static final String APPLY_SKIN_FLAG = "apply_skin_flag_about";     //应用皮肤flag

    /**
     * 用户行为上传相关
     */
    public static final String DATA_DIGEST = "data_digest";
    public static final String DATA_DIGEST_DETAIL = "data_digest_detail";

    public static final String KEY_DNS_CONFIG = "dns_config";
    /**
     * The only field here that is not final, so it is shared mutable state that any class can
     * switch at run time, starting from false. Because it is not a constant, every read goes to
     * this class instead of being copied into the reader. Without volatile or other
     * synchronisation, Java does not guarantee that a write on one thread is seen by another.
     */
    public static boolean ENABLE_EVENT_LOG_VIEW = false;
    /***********************************
     * SharedPreference:KEY
     *******************************/
    // SharedPreference
    public static final String KEY_VERSION = "iReader_version";
    /**
     * Renaming one of these key constants in Java is harmless. Changing its string value, however,
     * leaves any value already saved under the old string unreachable, so existing key strings
     * should keep their values.
     */
    public static final String KEY_VERSION_TASK_USE = "iReader_version_task_use";

    public static final String KEY_IS_SHOW_UPDATE_INFO = "IsShowUpdateInfo";
    public static final String KEY_VERSION_LASTEST = "VersionLastest"; // 服务器提供的最新版本
    public static final String KEY_VERSION_INFO = "VersionInfo";
    public static final String KEY_VERSION_URL = "VersionURL";
    public static final String KEY_VERSION_APPID = "VersionAppID";
    public static final String KEY_VERSION_UPDATE_TYPE = "Version_Update_Type";
    public static final String KEY_APP_BACKGROUND_TIME = "key_app_background_time";
    public static final String KEY_VERSION_CHECK_DATE = "VersionCheckDate";
    public static final String KEY_VERSION_TIP_DATE = "VersionTipDate";
    public static final String KEY_RECOMMEND_HAS_CLICKED = "RecommendClicked";
    public static final String KEY_USER_QQ = "UserQQ";
    public static final String KEY_NICKNAME = "Nickname";
    public static final String KEY_AVATAR = "UserAvatar";
    public static final String KEY_AVATAR_FRAME = "userAvatarFrame";//头像框
    public static final String KEY_AVATAR_LAST_MODIFIED = "KEY_AVATAR_MODIFIED";
    public static final String KEY_KTOKEN = "UserKEN";
    public static final String KEY_KUSER = "Userk";
    public static final String KEY_ACCOUNT_TOKEN = "AT";
    public static final String KEY_USERNAME = "UserName";
    public static final String KEY_USERTYPE = "UserType";
    public static final String KEY_USERID = "UserID";
    public static final String KEY_ZYEID = "UserZy";
    public static final String KEY_ALIPAY_ACCESSCODE = "Alipayaccesscode";
    public static final String KEY_USER_COIN = "userCoin"; //用户书币
    public static final String KEY_IS_NEW_USER = "key_is_new_user"; //是否为新用户（第一次登录真实激活数据的用户）
    public static final String OLD_USR_AND_FIRST_SHOW = "oldUsrAndFirstShow";
    public static final String KEY_VOCABULARY_LEVEL = "vocabulary_level";

    public static final String KEY_STATUS_BAR_TYPE = "KEY_STATUS_BAR_TYPE";
    public static final String KEY_READ_SCREEN_DIRECTION = "ScreenDirection";   //阅读界面屏幕方向
    public static final String KEY_FULL_SCREEN_ENABLE = "FullScreenEnable";     //全屏
    public static final String KEY_SHOW_OPTION_MENU_ENABLE = "ShowOptionMenu"; //显示选项菜单
    public static final String KEY_RIGHT_SIDE_ENABLE = "RightSideEnable";
    public static final String KEY_RIGHT_SIDE_WIDTH = "RightSideWidth";
    public static final String KEY_PUSH_SWITCH = "EnablePush";    //推送通知
    public static final String KEY_AUTO_NIGHT_MODE = "AutoNightMode";    //夜间模式自动
    public static final String KEY_NIGHT = "EnableNight";        //夜间模式
    public static final String KEY_MAXREADMODE = "MaxReadMode";    //内容区排列方式
    public static final String KEY_IDEA_SWITCH = "key_idea_switch";//随心写功能开关
    public static final String KEY_RECOMMEND = "EnableRecommend";    //推荐开关状态
    public static final String KEY_MSG_BANNER = "EnableMsgBanner";
    public static final String KEY_PHONE = "UserPhone";
    public static final String KEY_WECHAT = "UserWechat";
    public static final String KEY_FREE_LIMIT_DATE = "request_free_limit_date"; //限时免费的判定 时间
    /**
     * This is a string, so a response code must be compared with equals against "0", not parsed
     * and compared as an int.
     */
    public static final String REQUEST_SUCCESS = "0";
    public static final String KEY_DISABLE_BGURL = "key_disable_bgurl"; //书架关闭背景栏 关
    public static final String KEY_DISABLE_START = "key_disable_start"; //书架关闭开机画面
    public static final String KEY_DISABLE_END = "key_disable_end";//书架关闭结束画面
    public static final String KEY_DISABLE_ANIMATION = "DisableAntimation"; // 禁用动画
    public static final String KEY_DISABLE_COVER_FLOW = "DisableCoverFlow";// 禁用封面流
    public static final String KEY_DISABLE_SHELF_COVER = "DisableShelfCover"; // 禁用书架封面
    public static final String KEY_BOOKSHELF_READMODE = "BookShelfSortMode"; // 书架阅读模式
    public static final String KEY_CHECK_BOOKS = "KEY_EBK3_SCAN";
    public static final String KEY_READ_ENABLE_CUSTOMLIGHTUP = "EnableCustomLightUp";    //自定义夜间模式开关
    public static final String KEY_CARTOON_CHAPTER_DOWN = "CartoonGuideChapterDownload"; // 记录点击的连续多少个章节,未下载，引导下载
    // 阅读界面配置
    public static final String KEY_READER_SKIN = "ReaderTheme";
    /**
     * Day brightness and night brightness (the NEIGHT-suffixed keys), each with its own auto
     * switch, are saved under separate keys. Changing one mode's brightness leaves the other
     * mode's saved value as it was.
     */
    public static final String KEY_READ_BRIGHTNESS = "Brightness";            //亮度
    public static final String KEY_READ_AUTOBRIGHTNESS = "AutoBrightness";    //自动亮度开关
    public static final String KEY_SCREEN_BRIGHTNESS = "ScreenBrightness";
    public static final String KEY_SCREEN_BRIGHTNESS_STEP = "ScreenBrightnessStep";
    public static final String KEY_READ_BRIGHTNESS_NEIGHT = "NeightBrightness";            //亮度
    public static final String KEY_READ_AUTOBRIGHTNESS_NEIGHT = "NeightAutoBrightness";    //自动亮度开关
    public static final String KEY_READ_CUSTOMLIGHTUPTIME = "CustomLightUpTime";    //自定义夜间模式时间
    public static final String KEY_READ_THEME_DAY_USEBGIMG = "DayUseBgImg";
    public static final String KEY_READ_THEME_DAY_FONTCOLOR = "DayFontColor";
    public static final String KEY_READ_THEME_DAY_INFOCOLOR = "DayInfoFontColor";
    public static final String KEY_READ_THEME_DAY_INFOFFAMILY = "DayInfoFontFamily";
    public static final String KEY_READ_THEME_DAY_INFOBGCOLOR = "DayInfoBgColor";
    public static final String KEY_READ_THEME_DAY_BGCOLOR = "DayBgColor";
    public static final String KEY_READ_THEME_DAY_BGMP3 = "DayInfoBgMp3";
    public static final String KEY_READ_THEME_DAY_WEIGHT = "ThemeWeight";
    public static final String KEY_READ_THEME_DAY_THEMB = "DayThumb";
    public static final String KEY_READ_STYLE_WEIGHT = "StyleWeight";
    public static final String KEY_READ_STYLE_THUMB = "StyleThumb";
    public static final String KEY_READ_STYLE_REC = "ReadStyleRec";
    public static final String KEY_READ_LAYOUT_WEIGHT = "LayoutWeight";
    public static final String KEY_READ_RECORD = "ReadRecord";
    public static final String KEY_READ_STYLE_NAME = "StyleName";
    public static final String KEY_READ_LAYOUT_NAME = "LayoutName";
    public static final String KEY_READ_THEME_DAY_NAME = "DayThemeName";
    public static final String KEY_BITMAP_EDGER = "BitmapEdger";
    public static final String KEY_READ_STYLE_SECTSPACE = "SectSpace";
    public static final String KEY_READ_STYLE_LINESPACE = "LineSpace";
    public static final String KEY_READ_STYLE_INDENTCHAR = "IndentChar";
    public static final String KEY_READ_LAYOUT_SHOWINFOBAR = "ShowInfoBar";
    public static final String KEY_READ_LAYOUT_SHOWSYSBAR = "ShowSysBar";
    public static final String KEY_READ_LAYOUT_INFOBAR_HEIGHT = "InfoBarHEIGHT";
    public static final String KEY_READ_LAYOUT_FONT_COLOR = "FontColor";
    /**
     * PaddingLeft and PaddingTop are separate from the per-set padding keys below, which use
     * single-letter sides such as "PaddingLOne". Writing one kind does not update the other.
     */
    public static final String KEY_READ_LAYOUT_PADDING_LEFT = "PaddingLeft";
    public static final String KEY_READ_LAYOUT_PADDING_TOP = "PaddingTop";
    /**
     * Layout insets come in three sets, ONE, TWO and SCROLL. Each set has margin and padding for
     * left, top, right and bottom, which makes eight keys per set. Values follow the pattern
     * Margin or Padding, then the side letter, then the set name; for example, "PaddingRTwo" is
     * right padding in set TWO.
     */
    public static final String KEY_READ_LAYOUT_MARGIN_L_ONE = "MarginLOne";                // 第一类边距
    public static final String KEY_READ_LAYOUT_MARGIN_T_ONE = "MarginTOne";
    public static final String KEY_READ_LAYOUT_MARGIN_R_ONE = "MarginROne";
    public static final String KEY_READ_LAYOUT_MARGIN_B_ONE = "MarginBOne";
    public static final String KEY_READ_LAYOUT_PADDING_L_ONE = "PaddingLOne";            // 第一类内边距
    public static final String KEY_READ_LAYOUT_PADDING_T_ONE = "PaddingTOne";
    public static final String KEY_READ_LAYOUT_PADDING_R_ONE = "PaddingROne";
    public static final String KEY_READ_LAYOUT_PADDING_B_ONE = "PaddingBOne";
    public static final String KEY_READ_LAYOUT_MARGIN_L_TWO = "MarginLTwo";                // 第二类边距
    public static final String KEY_READ_LAYOUT_MARGIN_T_TWO = "MarginTTwo";
    public static final String KEY_READ_LAYOUT_MARGIN_R_TWO = "MarginRTwo";
    public static final String KEY_READ_LAYOUT_MARGIN_B_TWO = "MarginBTwo";
    public static final String KEY_READ_LAYOUT_PADDING_L_TWO = "PaddingLTwo";            // 第二类内边距
    public static final String KEY_READ_LAYOUT_PADDING_T_TWO = "PaddingTTwo";
    public static final String KEY_READ_LAYOUT_PADDING_R_TWO = "PaddingRTwo";
    public static final String KEY_READ_LAYOUT_PADDING_B_TWO = "PaddingBTwo";
    public static final String KEY_READ_LAYOUT_MARGIN_L_SCROLL = "MarginLScroll";        // 第三类边距(竖排及滚动)
    public static final String KEY_READ_LAYOUT_MARGIN_T_SCROLL = "MarginTScroll";
    public static final String KEY_READ_LAYOUT_MARGIN_R_SCROLL = "MarginRScroll";
    public static final String KEY_READ_LAYOUT_MARGIN_B_SCROLL = "MarginBScroll";
    public static final String KEY_READ_LAYOUT_PADDING_L_SCROLL = "PaddingLScroll";        // 第三类内边距(竖排及滚动)
    public static final String KEY_READ_LAYOUT_PADDING_T_SCROLL = "PaddingTScroll";
    public static final String KEY_READ_LAYOUT_PADDING_R_SCROLL = "PaddingRScroll";
    public static final String KEY_READ_LAYOUT_PADDING_B_SCROLL = "PaddingBScroll";
    /**
     * One REALBOOK key for each inset set, matching the ONE, TWO and SCROLL groups above.
     */
    public static final String KEY_READ_LAYOUT_REALBOOK_ONE = "RealBookOne";        // 真实书籍模式第一组
    public static final String KEY_READ_LAYOUT_REALBOOK_TWO = "RealBookTwo";        // 真实书籍模式第二组
    public static final String KEY_READ_LAYOUT_REALBOOK_SCROLL = "RealBookScroll";    // 真实书籍模式竖排及滚动
    public static final String KEY_READ_THEME_DAY_FONTFAMILY = "DayFontFamily";        // 日间字体排版
    public static final String KEY_READ_THEME_DAY_FONT_EN_FAMILY = "DayFontEnFamily"; // 日间英文字体
    public static final String KEY_READ_THEME_DAY_BGIMGPATH = "DayBgImgPath";        // 日间背景图片路径
    public static final String KEY_READ_LAYOUT_THUMB = "LayoutThumb";                // 排版阅读
    public static final String KEY_READ_THEME_DAY_NIGHTMODE = "NightMode";        // 主题模式
    /**
     * TTS settings keep local and online voices under separate keys, each with a voice key and a
     * voice-name key: TTSVoiceL and TTSVoiceNameL for local, TTSVoiceO and TTSVoiceNameO for
     * online. Choosing a voice in one mode leaves the other mode's entries as they were.
     */
    public static final String KEY_READ_TTS_MODE = "TTSMode";    //TTS循环模式
    public static final String KEY_READ_TTS_SPEED = "TTSSpeed";    //TTS速度
    public static final String KEY_READ_TTS_DEFAULT_VOICE = "##_##_##";    //TTS默认音色
    public static final String KEY_READ_TTS_VOICE_LOCAL = "TTSVoiceL";    //TTS本地音色
    public static final String KEY_READ_TTS_VOICENAME_LOCAL = "TTSVoiceNameL";    //TTS本地音色名称
    public static final String KEY_READ_TTS_VOICE_ONLINE = "TTSVoiceO";    //TTS在线音色
    public static final String KEY_READ_TTS_VOICENAME_ONLINE = "TTSVoiceNameO";    //TTS在线音色名称
    public static final String KEY_READ_TTS_RESTMINDTIME = "TTSRestMindTime";    //TTS阅读多长时间提示你休息
    public static final String KEY_READ_TTS_EXIT_TIMEOUT = "TTSExitTimeout";
    public static final String KEY_READ_RESTMINDTIME = "RestMindTime";
    public static final String KEY_FAMILY_CENTER_RESTMINDTIME = "RestMindTime";
    public static final String KEY_FIRST_AD_MANAGER_INIT = "admanager_first_init";
    public static final String KEY_LAUNCH_INTERVAL = "APP_LAUNCH_INTERVAL";
    public static final String KEY_REST_INTERVAL = "RestInterval"; //上次记录填写的累计时间
    public static final String KEY_REST_REMIND_LOCK_TIME = "key_rest_remind_lock_time";

    public static final String KEY_READ_NIGHT_FILE = "KEY_READ_NIGHT_PATH";
    public static final String KEY_READ_BOOKEFFECTMODE = "BookEffectMode";
    public static final String KEY_BOOK_RECOMMEND_DELAY = "BookRecommendUpdateDelay";
    public static final String KEY_READ_ENABLE_ANNOTATION = "KEY_READ_ENABLE_ANNOTATION";
    public static final String KEY_CARTOON_READMODE = "CartoonReadMode";
    public static final String KEY_COMIC_READMODE = "ComicReadMode";
    public static final String KEY_CARTOON_DOUBLE_CLICK_ZOOMABLE = "DclickZoomable";
    public static final String KEY_CARTOON_SCREENPORTRAIT = "ScreenPortrait";
    public static final String KEY_CARTOON_SENSOR_ENABLE = "SensorEnable";
    public static final String KEY_CARTOON_DANMU = "bookCartoon_danmu"; // 弹幕开关
    public static final String KEY_CARTOON_MENUGUIDE_FUNCTION = "MenuGuideFunction";   //关于漫画的手势引导
    public static final String KEY_CARTOON_MENUGUIDE_L = "MenuGuide_l";   //关于漫画的手势引导-横屏
    public static final String KEY_CARTOON_MENUGUIDE_P = "MenuGuide_p";   //关于漫画的手势引导-竖屏
    public static final String KEY_CARTOON_NET_ALERT = "cartoon_net_alert";   //漫画使用非wifi网络的提示弹框 阅读界面不提示
    /**
     * Auto-scroll uses four separate keys: the mode, the speed, whether the last line is shown,
     * and the on/off switch itself.
     */
    public static final String KEY_READ_AUTOSCROLLMODE = "AutoScrollMode";    //自动滚屏模式
    public static final String KEY_READ_AUTOSCROLLSPEED = "AutoScrollSpeed";    //自动滚屏速度
    public static final String KEY_READ_SHOWLASTLINE = "ShowLastLine";    //自动滚屏 是否显示最后一行
    public static final String KEY_READ_ENABLE_AUTOSCROLL = "EnableAutoScroll";    //是否自动滚屏
    public static final String KEY_READ_ENABLE_FULLSCREENNEXTPAGE = "EnableFullScreenNextPage";    //是否屏幕点击翻页
    public static final String KEY_READ_ENABLE_RESTMIND = "EnableRestMind";    //休息提醒
    public static final String KEY_READ_ENABLE_TWOPAGE = "EnableTwoPage";
    public static final String KEY_READ_ENABLE_REALBOOK = "EnableRealBook";
    public static final String KEY_READ_ENABLE_CHMZOOM = "EnableChmZoom";
    public static final String KEY_READ_ENABLE_OPENGL = "EnableOpenGL";
    public static final String KEY_READ_ENABLE_INDENT = "EnableIndent";
    public static final String KEY_READ_USETHEME_TYPE = "UseThemeType";
    public static final String KEY_READ_ENABLE_AUTOCLOUD = "AutoCloudSysch";
    public static final String KEY_READ_ENABLE_POSITIONBYPAGE = "EnableShowPositionByPage";
    public static final String KEY_ENABLE_DRAW_MARGINAREA = "EnableDrawMarginArea";
    public static final String KEY_ENABLE_DRAW_LINEAREA = "EnableDrawLineArea";
    public static final String KEY_ENABLE_DRAW_SECTAREA = "EnableDrawSectArea";
    public static final String KEY_ENABLE_DRAW_RENDERAREA = "EnableDrawRenderArea";
    public static final String KEY_READ_FONTSIZE = "FontSize";
    public static final String KEY_READ_MODE = "ReadMode";
    public static final String KEY_READ_PROGSTYLE = "CustomReadProgStyle";        //自定义进度条样式
    public static final String KEY_READ_VOLUMEKEY = "VolumeKey";                //音量键翻页
    public static final String KEY_HIGHLIGHT_LINE_COLOR = "HighlightColor";        //高亮颜色
    public static final String KEY_EPUB_CHANGE_FONT = "EpubChangeFont";
    /**
     * Cache chapter length for online EBK3 content, saved under its own key and separate from the
     * font and image keys that follow.
     */
    public static final String KEY_EBK3_ONLINE_CACHE_CHAP_SIZE = "Ebk3CacheChapLen";
    public static final String KEY_NET_PUBLIC_SWITCH_DATE = "NetPublicSwitch";
    public static final String KEY_FONT_PATH = "FontPath";
    public static final String KEY_READ_USESTYLE_FILE = "UseStyleFile";
    public static final String KEY_READ_USETHEME_FILE = "UseThemeFile";
    public static final String KEY_ONLINE_SHOW_IMAGE = "OnlineShowImage";
    public static final String KEY_READ_USELAYOUT_FILE = "UseLayoutFile";
    public static final String KEY_SOFT_UPDATE_URL = "updateURL";
    public static final String KEY_SOFT_UPDATE_IS_DIFF = "isDiffUpdate";
    public static final String KEY_FILE_DOWNLOAD_INIT = "FileDownloadInit";
    // 存储空间
    public static final String KEY_GEN_BACKUP_PATH = "BackupPath";                //备份目录
    public static final String KEY_GEN_LAST_BROWSE_DIR = "LastBrowseDir";            //最后浏览目录
    public static final String KEY_GEN_BOOK_LIBRARY = "BookLibrary";                //图书库路径
    public static final String KEY_GEN_ICON_TYPE = "IconType";                        //图标类型
    //最近列表,文件浏览, 文件相关设置
    public static final String KEY_FILEBROWSER_FILTER_TYPE = "FileBrowserFilterType";    //文件浏览器 过滤方式
    public static final String KEY_FILEBROWSER_SORT_TYPE = "FileBrowserSortType";        //文件浏览器 排序方式
    public static final String KEY_RECENTLIST_FILTER_TYPE = "RecentListFilterType";        //文件浏览器 过滤方式
    /**
     * The file browser and the recent list use different filter and sort keys, so each screen
     * keeps its own choice. The recent-list sort constant is spelled KEY_RECENTLISt_SORT_TYPE,
     * with a lower-case t, and references must use that exact name.
     */
    public static final String KEY_RECENTLISt_SORT_TYPE = "RecentListSortType";            //文件浏览器 排序方式
    public static final String KEY_LOCAL_LAST_COVER_PATH = "LastlocalCoverPath";    //封面最后浏览目录
    public static final String KEY_LOCAL_LAST_BOOK_PATH = "LastlocalNewPath";        //列表最后浏览目录
    public static final String KEY_LOCAL_LAST_Root_PATH = "LastlocalRootPath";        //列表最后进入的根目录
    public static final String KEY_URL_BACKUP = "Url_BackUp";                    //备份访问的地址
    public static final String KEY_URL_RESTORE = "Url_Restore";                //恢复访问的地址
    public static final String KEY_KEEP_SCREEN_ON = "KeepScreenOn";            //保持屏幕常亮

    public static final String KEY_CIPHER_TRANSFORMATION = "KEY_CIPHER_TRANSFORMATION";
    public static final String KEY_DISABLE_ONLINE_COVER = "DisableOnlineCover"; // 禁用在线封面
    public static final String KEY_DISABLE_NOTIFICATION = "DisableNotification";
    public static final String KEY_BOOKSHLEF_CLASSNAME = "BookShlefClassName"; // 用户书架分栏命名
    public static final String KEY_BOOKSHLEF_CLASSLIST = "BookShlefClassList"; // 用户书架存放图书的分栏列表
    public static final String KEY_HAS_ADD_SHORTCUT = "HasAddShorCut"; // 是否已经添加过快捷方式
    public static final String KEY_HAS_SELECTED_GRADE = "unlogin_grade_id"; // 是否创建账号后已经选择了年级
    public static final String KEY_CLOUD_SYNC_GUIDE = "KEY_CLOUD_SYNC_GUIDE";
    public static final String KEY_BOOKSYNC_AUTO_UPLOAD_NUM = "KEY_BOOKSYNC_AUTO_UPLOAD_NUM";
    public static final String BOOK_KEY = "bookKey"; // 图书key
    public static final String KEY_UPLOAD_HTTPCHANNEL_ERROR_TIMEOUT = "up_hc_err_timeout";
    public static final String KEY_UPLOAD_CRASHLOG = "key_upload_crashlog";
    public static final String KEY_REQUEST_RECORD_CACHE_TIME = "request_record_cache_time";
    /**
     * 首次登录
     */
    public static final String KEY_FROM_CLOUD_LOGIN = "first_login";
    public static final String KEY_READ_ENABLE_SHOWBOTTOMINFOBAR = "EnableShowBottomInfoBar";
    public static final String KEY_READ_ENABLE_SHOWTOPINFOBAR = "EnableShowTopInfoBar";
    public static final String KEY_READ_ENABLE_SHOWIMMERSIVE = "EnableShowImmersive";
    public static final String KEY_READ_ENABLE_SHOWBATTERYNUMBER = "EnableShowBatteryNumber";
    public static final String KEY_READ_ENABLE_SHOWSYSBAR = "EnableShowSysBar";
    public static final String KEY_NEW_USER_FIRST_LOAD_BKSHELF = "newuser_first_loadshelf";
    public static final String KEY_SCREEN_ORIENTATION = "ScreenOrientation";
    public static final String KEY_ROLE_TYPE = "key_identify";     //老师或学生身份
    public static final String KEY_TEACHER_IDENTIFY = "key_teacher_identify_success";  //老师身份认证成功
    public static final String KEY_GOTO_STORE_REMIND_TIME = "goto_store_remind_time";
    public static final String KEY_LOGIN_REMIND_TIME = "login_remind_time";

    /**
     * 短信登录通道及格式
     */
    public static final String KEY_LOGIN_SMS_CHANNEL_CMCC = "login_sms_channel_cmcc";
    /**
     * Login SMS keys come in channel and format pairs for four groups, the three named suffixes
     * plus UNKNOW, which makes eight keys in all. The UNKNOW spelling appears in both the constant
     * names and their values.
     */
    public static final String KEY_LOGIN_SMS_CHANNEL_TELECOM = "login_sms_channel_telecom";
    public static final String KEY_LOGIN_SMS_CHANNEL_UNICOM = "login_sms_channel_unicom";
    public static final String KEY_LOGIN_SMS_CHANNEL_UNKNOW = "login_sms_channel_unknow";
    public static final String KEY_LOGIN_SMS_FORMAT_CMCC = "login_sms_format_cmcc";
    public static final String KEY_LOGIN_SMS_FORMAT_TELECOM = "login_sms_format_telecom";
    public static final String KEY_LOGIN_SMS_FORMAT_UNICOM = "login_sms_format_unicom";
    public static final String KEY_LOGIN_SMS_FORMAT_UNKNOW = "login_sms_format_unknow";

    /**
     * 备份相关
     */
    public static final String KEY_UPLOAD_SEND_BOOK_DATA = "uploadSendBookData";
    /**
     * 阅读中文案
     */
    public static final String KEY_CHAPTER_CONTENT_DELETE_DIALOG = "chapter_content_delete_dialog";

    /**
     * 阅读内链接前缀
     */
    public static final String KEY_LINK_PREFIX_CHAP_GIFT1 = "iReaderGiftSend://1";
    /**
     * The two gift prefixes end in a digit right after "://". A startsWith test against GIFT1
     * therefore also accepts any link whose text continues with more digits, such as one ending in
     * 10.
     */
    public static final String KEY_LINK_PREFIX_CHAP_GIFT2 = "iReaderGiftSend://2";
    public static final String KEY_LINK_PREFIX_CHAP_GIFT_AUTHOR = "iReaderGiftAuthor://";
    public static final String KEY_LINK_PREFIX_IREADER_AD_VIDEO = "iReaderAdVideo://";
    public static final String KEY_LINK_PREFIX_IREADER_APP = "iReaderApp://";
    public static final String KEY_LINK_PREFIX_IREADER_AUDIO = "iReaderAudio://";
    /**
     * Each of these prefixes includes "://". Because of that, a startsWith test on
     * KEY_LINK_PREFIX_IREADER_CHAP does not match links that begin with the CHAP_ADV prefix, and
     * the two link kinds stay apart.
     */
    public static final String KEY_LINK_PREFIX_IREADER_CHAP = "iReaderChap://";
    public static final String KEY_LINK_PREFIX_IREADER_CHAP_ADV = "iReaderChapAdv://";
    public static final String KEY_LINK_PREFIX_IREADER_COMMENT = "iReaderComment://";
    public static final String KEY_LINK_PREFIX_IREADER_EPUB = "iReaderEpub://";
    public static final String KEY_LINK_PREFIX_IREADER_STORE = "iReaderStore://";
    public static final String KEY_LINK_PREFIX_IREADER_VIDEO = "iReaderVideo://";
    /**
     * This constant's value uses a different word from its name, so links must be matched against
     * the value, not against anything derived from the name.
     */
    public static final String KEY_LINK_PREFIX_IREADER_VOTE = "iReaderDianZhan://";


    /**
     * --------------------------------------------- 其他渠道sp key
     */
    public static final String KEY_SP_UNINSTALL_INFO = "UninstallInfo";

    public static final int MODE_SHIFT = 30;

    /***
     * 标注
     */
    public static final String KEY_SPLIT_HISTROY = "#";

    public static final String KEY_SETTING_SENDIDEA_ONLYFORSELF = "setting_sendidea_onlyforself";//随心只对自己可见开关
    public static final String KEY_CHAP_DIR_CHECKED_TIME = "chap_dir_checked_time";
    public static final String KEY_UZIP_NotoSerif = "KEY_UZIP_NotoSerif";
    public static final String KEY_UZIP_FZYH = "KEY_UZIP_FZYH";

    public static final String KEY_HVLAYOUT = "KEY_HVLAYOUT";
    /**
     * Request sizes: 3 for the check before a request, 3 during reading, and 15 for the paragraph
     * request.
     */
    public static final int IDEA_REQUEST_REQUEST_BEFORE_TOTAL = 3;  //请求数据量检测
    public static final int IDEA_REQUEST_PENCENTER_TOTAL = 3;     //阅读中请求随心数据量
    public static final int IDEA_REQUEST_PARACENTER_TOTAL = 15;
    /**
     * -------------------------------------------弹窗提示
     **/
    public static final String DISAGREE_PERMISSION_TIME = "disagree_permission_time";//不同意权限申请时，记录时间
    /**
     * Two separate time keys: one records when a permission request was refused and one records
     * when the privacy dialog was refused, so the two refusals are tracked apart.
     */
    public static final String DISAGREE_PRIVACYDIALOG_TIME = "disagree_privacydialog_time";//不同意隐私政策声明时，记录时间
    /**
     * IS_OLD_USER is 1, while OLD_USER_AND_FIRST_SHOW further down is 3. OLD_USR_AND_FIRST_SHOW
     * above is a string key, not a code. These similar names stand for unrelated values and are
     * not interchangeable.
     */
    public static final int IS_OLD_USER = 1;   // 1是老用户
    /**
     * ------------------------------------------- 随心写功能 dialog
     **/
    public static final String KEY_IDEA_TASK_NEVER_TIP = "key_idea_task_never_tip";  //是否可以再次出现弹窗提示

    /**
     * 连接4g网络弹窗提示 key
     **/
    public static final String NET_WARN_KEY = "net_warn_key";
    /**
     * The network warning uses one key for the warning and a second key for a refusal; the two are
     * saved separately.
     */
    public static final String NET_WARN_DISAGREE_KEY = "net_warn_disagree_key";

    /**
     * 换外置tts相关
     **/
    public static final String KEY_FIRST_LAUNCH_TTS_UNINSTALL = "first_launch_tts_uninstall"; // 初次启动时，tts未安装

    /**
     * Local file settings. fileSortType, fileSortTypeIndex and fileSortTypeIndexWifi are three
     * distinct entries, so the Wi-Fi index is kept apart from the plain index.
     */
    public static final String KEY_FILE_LOCAL_SETTING_PATH = "localSettingPath";
    public static final String KEY_FILE_LOCAL_SORT = "fileSortType";
    public static final String KEY_FILE_INDEX_SORT = "fileSortTypeIndex";
    public static final String KEY_FILE_LOCAL_SETTING_IMAGE_PATH = "localSettingImagePath";
    public static final String KEY_FILE_INDEX_SORT_WIFI = "fileSortTypeIndexWifi";
    public static final String KEY_FONTS_PACKAGE_VER = "fonts_package_ver";

    public static final String KEY_WLAN_MAC = "wlan_mac_address";
    /**
     * Book type codes 0 to 4, where 0 means none. This set is separate from the BOOKTYPE_ format
     * codes above, where CARTOON is 28 and VOICE is 26, so codes from the two sets must not be
     * mixed.
     */
    public static final int ZY_BOOK_TYPE_NONE = 0;//无
    public static final int ZY_BOOK_TYPE_MAGAZINE = 1;//杂志
    public static final int ZY_BOOK_TYPE_CARTOON = 2;//动漫
    public static final int ZY_BOOK_TYPE_VOICE = 3;//电台
    public static final int ZY_BOOK_TYPE_SERIALIZED_EPUB = 4;//连载EPUB
    /**
     * Layout type 0 means unset, which is also the Java default for an int field that was never
     * assigned a layout.
     */
    public static final int ZY_LAYOUT_TYPE_UNSET = 0;//未设置
    public static final int ZY_LAYOUT_TYPE_HORIZONTAL = 1;//横版
    public static final int ZY_LAYOUT_TYPE_VERTICAL = 2;//竖版
    /**
     * Book source codes 0 to 4, where 0 is the default that covers all sources. The other four
     * name a single source each.
     */
    public static final int ZY_BOOK_SRC_NONE = 0;//	全部（默认）
    public static final int ZY_BOOK_SRC_NEWUSER = 1;//	新用户阅读（登记新用户后阅读图书）
    public static final int ZY_BOOK_SRC_RECOMEND = 2;//	外部推荐（WEB、网盘下载、网站推荐、图书推荐...）
    public static final int ZY_BOOK_SRC_INNER = 3;//	内部导入（程序内置图书）
    public static final int ZY_BOOK_SRC_IMPORT = 4; //	手动导入（阅读-手动导入的图书）
    /**
     * Fee units: per chapter is 20 and whole book is 10, which is the same 10 as FEE_UNIT_BY_BOOK.
     */
    public static final int ZY_BOOK_FEE_UNIT_PART = 20;//按章
    public static final int ZY_BOOK_FEE_UNIT_FULL = 10;//按本

    /**
     * ----------------------------分享到朋友圈的书架图片
     */
    public static final String KEY_BOOK_RELATION_TIMES = "bookRelation";     // 记录调用分享合集图片接口的次数

    /**
     * ----------------------------书架元素
     */
    public static final String BOOKSHELF_DELETE_NUM = "bookshelf_delete_num";
    /**
     * Bookshelf element names. Not every value follows the bookshelf_ prefix: one begins with
     * "bookself" and the search button's value is just "search_button". Refer to these elements by
     * constant, never by a built string.
     */
    public static final String BOOKSHELF_EBOOK_COVER = "bookshelf_ebook_cover";
    public static final String BOOKSHELF_FOLDER_BOOK_COVER = "bookself_folder_ebook_cover";
    public static final String BOOKSHELF_FOLDER_COVER = "bookshelf_folder_cover";
    public static final String BOOKSHELF_MENU_BUTTON = "bookshelf_menu_button";
    public static final String BOOKSHELF_PLUS_COVER = "bookshelf_plus_cover";
    public static final String BOOKSHELF_SEARCH_BUTTON = "search_button";
    public static final String BOOKSHELF_SIDEBAR_BUTTON = "bookshelf_sidebar_button";
    /**
     * -------------------------------推荐有礼
     */
    public static final String BOOKSHELF_RECOMMEND_AD = "recommend_ad";  //是否展示过推荐有礼广告
    public static final String BOOKSHELF_RECOMMEND_BOOK = "recommend_ebook";  //是否展示过推荐图书
    /**
     * ---------------------------通知权限申请
     */
    public static final String POST_NOTIFICATIONS_REQUEST_COUNT = "post_notifications_request_count";// 申请POST_NOTIFICATIONS权限次数
    /**
     * Notification permission requests use two separate keys, one for how many times the request
     * was made and one for when it was made.
     */
    public static final String POST_NOTIFICATIONS_REQUEST_TIME = "post_notifications_request_time";// 申请POST_NOTIFICATIONS权限时间

    /**
     * ---------------------------圈子
     */
    public static final String SP_KEY_CIRCLE_UPDATE_TIME = "circle_update_time";
    public static final String SP_KEY_CIRCLE_RECENT_COUNT = "circle_recent_count";
    public static final String SP_KEY_CIRCLE_READ_CHAP_END_TEXT = "circle_read_chap_end_text";
    public static final int OLD_USER_AND_FIRST_SHOW = 3;    // 老用户首次登陆显示


    public static final String SHOW_FIRST_FILE_SUFFIX = "oduf";//强制加载文件类型

    /**
     * ---------------------------护眼模式
     */
    public static final String KEY_PROTECT_EYES_MODE = "KEY_PROTECT_EYES_MODE";//护眼模式开关
    /**
     * Eye-protection keys, each with a value identical to its constant name. Together with the
     * mode key above they cover the on/off switch, colour, intensity, dim and whether the prompt
     * has been shown.
     */
    public static final String KEY_PROTECT_EYES_COLOR = "KEY_PROTECT_EYES_COLOR";//护眼模式颜色
    public static final String KEY_PROTECT_EYES_INTENSITY = "KEY_PROTECT_EYES_INTENSITY";//护眼模式强度
    public static final String KEY_PROTECT_EYES_DIM = "KEY_PROTECT_EYES_DIM";//护眼模式弹窗是否变暗
    public static final String KEY_PROTECT_EYES_POP = "KEY_PROTECT_EYES_POP";//护眼模式是否已经提示过了

    /**
     * Total number of shop packages, saved under its own key.
     */
    public static final String ONLINE_SHOP_PRODUCTS_COUNT = "online_shop_products_count";//所有套餐总数

    public static final String KEY_LANGUAGE = "KEY_LANGUAGE";

    /**
     * Screen-off time is saved as separate hour and minute entries, going by the names. For
     * example, 22:30 would be saved as 22 under the hour key and 30 under the minute key.
     */
    public static final String KEY_SCREEN_OFF_HOUR = "ScreenOffHourKey";
    public static final String KEY_SCREEN_OFF_MIN = "ScreenOffMinKey";

    /**
     * 开屏相关
     */
    public static final String SPLASH_GUIDE_START_NOW = "splash_guide_start_now";   //是否直接启动开屏
    /**
     * The app lock switch and its password use separate keys, and this class holds only their
     * names. Turning the switch off does not clear the other entry.
     */
    public static final String KEY_APP_LOCK_SWITCH = "EnableAppLock";    //App锁
    public static final String KEY_APP_LOCK_PASSWORD = "AppLockPassword";
}
