/*
 * Collects the app's server addresses as static string fields, plus helpers that add account,
 * device and signature query parameters to an address. Most addresses are a base field plus a
 * path, and static initializers run in textual order, so each derived field takes whatever its
 * base holds once the static block has run. Final fields keep that value even if a base is later
 * reassigned. appendURLParam and getAppendURLParams pass over addresses that already carry the
 * "&p2=" or "&p3=" marker, then ask isIreaderHost whether the host belongs to the app before
 * adding Account and Device parameters. appendUrlSign and getUrlSign derive a zysign value from
 * Account.decryptString of the address, while toConversion and replaceUrlParam rewrite query
 * parameters in place.
 */
package com.torbedor.iReader.app;

import android.net.Uri;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;

import app.core.StringUtil;
import app.core.UserUrlHelper;

/**
 * Every member is static and the class holds no instance state; fields without final can be
 * reassigned at run time, while the final ones are fixed for the life of the process once the
 * class is initialized.
 */
public class URL {
    /**
     * A complete literal rather than a base plus path, so it keeps its host whatever the static
     * block does to the base fields.
     */
    public static final String URL_CPS_BOOK_RECOMEND = "https://k12.bookco.example/zybook/u/p/api.php?Act=txtRecommend";
    /**
     * Bare host names without a scheme; isIreaderHost does not read these fields and matches hosts
     * through its own literals.
     */
    public static final String HOST_IREADER_COM = "bookapp.example";
    public static final String HOST_TORBEDOR_COM = "bookco.example";
    /**
     * Host only, without a scheme, kept apart from URL_DIAGNOSE_CDN on the next line; both are
     * literals, so changing one does not change the other.
     */
    public static String URL_DIGNOSE_CDN_BASE = "book.d.bookapp.example";
    /**
     * A fixed file address; its host text ends with one of the suffixes that isIreaderHost
     * excludes, so appendURLParam leaves it unchanged.
     */
    public static String URL_DIAGNOSE_CDN = "https://book.d.bookapp.example/group1/M00/77/AD/wKgHPVVa2CWEV2TCAAAAAHkj3Uc317259337.txt";

    /**
     * Complete literal on a static-content host, built without any base field.
     */
    public static final String URL_QUALIFICATION_INFO = "https://static-efe-front-h.bookco-cdn.example/license_pages/prod/66b1c8d3ccb63f0056646212.html";

    /**
     * These agreement pages are complete literals; their host ends in a suffix that isIreaderHost
     * accepts, so passing one through appendURLParam adds account and device parameters to it.
     */
    public static final String URL_USER_PRIVACY_NEW = "https://ah2.bookco.example/agreement-service/formal/kindergarten_through_twelfth_grade/17bc4686-0740-4b7d-9a98-113b7d99e50d.html";
    public static final String URL_USER_PROTOCOL_NEW = "https://ah2.bookco.example/agreement-service/formal/kindergarten_through_twelfth_grade/70d249a5-2455-45a0-a832-a0527fab46c5.html";
    public static final String URL_THIRD_PARTY_INFO_SHARING = "https://ah2.bookco.example/agreement-service/formal/kindergarten_through_twelfth_grade/362e05de-0aa4-409f-a990-a0627a276757.html";
    public static final String URL_PERSONAL_INFO_COLLECTION = "https://ah2.bookco.example/agreement-service/formal/kindergarten_through_twelfth_grade/48dfe4b6-9479-4667-8122-3ef27eb5f9b5.html";
    public static final String URL_PRIVACY_POLICY_SUMMARY = "https://ah2.bookco.example/agreement-service/formal/kindergarten_through_twelfth_grade/6db9f296-2c9b-40d5-a114-71bb09d7d353.html";

    /**
     * Literal page address; URL_DIAGNOSE_LINK_BASE below holds only its host, and both are
     * non-final, so each can be reassigned on its own.
     */
    public static String URL_DIAGNOSE_LINK = "https://k12.bookco.example/zybook3/network.html";
    public static String URL_DIAGNOSE_LINK_BASE = "k12.bookco.example";


    /**
     * No initializer, so both read null until something assigns them.
     */
    public static String backupUrl;
    public static String restoreUrl;

    /**
     * Custom-scheme strings used as identifiers rather than HTTP(S) addresses; nothing in this
     * class builds other addresses on them.
     */
    public static final String SPLASH_URL = "splash://url";
    public static final String URI_SPLASH_WELCOME = "splash://welcome";
    public static final String THREE_PUSH_URL = "three://push/getui";

    /**
     * These message identifiers share the local scheme, so they can be told apart from network
     * addresses by their prefix.
     */
    public static final String MSG_URL_CHECKONLINE = "local://CheckUpdateOnline";
    public static final String MSG_URL_CHECKSOFTUPDATE = "local://SoftUpdateCheck";
    public static final String MSG_URL_LBS = "local://LBS";
    public static final String MSG_URL_SOFT_PAGE = "local://SoftPage";
    public static final String MSG_URL_SOFT_DOWN = "local://SoftDown";
    public static final String DOWNLOAD_NF_URL = "local://download/notification";
    /**
     * Base for EYES_PROTECT_INTRODUCTION_URL and URL_INIT_MSG_TASK below.
     */
    public static String URL_SYS_BASE = "https://k12.bookco.example";

    /**
     * The base most derived addresses start from; its value after the static block is the one
     * baked into every final address built from it.
     */
    public static String URL_BASE_PHP = "https://k12.bookco.example";

    /**
     * Log-collection base; URL_LOG_CLICK_RECOMMEND_CANCLE is derived from it.
     */
    public static String URL_LOG_COLLECT = "https://click.log.shortlog.example";

    /**
     * Base for URL_LOG_AGENT, URL_REALTIME_BEHAVIOR_BASE and URL_UPLOAD_EXPERIENCE_READ.
     */
    public static String URL_LOG_BASE = "https://k12log.bookco.example";
    /**
     * Base for URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER only.
     */
    public static String URL_UC_REPORT = "https://k12tlog.bookco.example";
    public static String URL_BASE_R = "https://k12.bookco.example";//书城登陆态地址
    /**
     * Base for PUSH_CID_BIND_URL, URL_UUID_YUNBA, URL_NOTIFY_PUSH_CLICK and URL_NOCKET_TOKEN.
     */
    public static String URL_BASE_PUSH = "https://push.bookco.example";
    /**
     * Only URL_SERVICE_NOTICE is built from this base.
     */
    public static String URL_MSG_BASE = "https://k12.bookco.example";
    /**
     * Only URL_GET_MSG_NUM is built from this base.
     */
    public static String URL_MSG_CENTER_BASE = "https://notify.bookapp.example";
    public static String URL_SHARE_BASE = "https://m.bookco.example";
    public static String URL_PAGE_INDEX = "https://www.bookco.example/products/k12";
    /**
     * URL_UC_BASE and URL_UC_HTTPS_BASE hold the same text by default but are separate fields, so
     * the account addresses (HTTPS base) and the book-list and comment addresses (UC base) follow
     * different fields if either is reassigned.
     */
    public static String URL_UC_BASE = "https://k12.bookco.example";
    public static String URL_UC_HTTPS_BASE = "https://k12.bookco.example";
    public static String URL_AD_API_BASE = "https://mad.bookapp.example";//推荐位广告接口地址
    public static String URL_BASE_EXP = "https://exp.bookco.example";   //阅读体验上报地址
    public static String URL_CHAP_BASE = "https://k12.bookco.example";   //章节信息信息
    public static String URL_BASE_DESK = "https://desk.bookco.example"; //书架推荐
    public static String URL_BASE_CLOUD = "https://k12.bookco.example"; //云服务
    public static String URL_BASE_CPS = "https://k12.bookco.example";   //推荐信息
    public static String URL_BASE_IMG = "https://img.bookco.example";
    static {
        ServerEnvConfig.init(); // a saved debug environment moves the bases before the addresses below are built
    }
    /**
     * Final and built once, after the static block, from the then-current URL_BASE_PHP;
     * reassigning URL_BASE_PHP later does not change it.
     */
    public static final String URL_HOME_BOOKSTORE = URL_BASE_PHP + "/zybk/channel/index?key=k12_selection";
    public static final String URL_HOME_CATEGORY = URL_BASE_PHP + "/zybk/channel/index?key=category_index";
    /**
     * Starts as an empty string and is non-final, so its value depends on later assignment.
     */
    public static String URL_NAVI_BOOKBROWSER_2_ONLINE = "";
    public static final String URL_ONLINE_HOMEPAGE = URL_BASE_PHP + "/zybook/u/p/book.php?key=4B4";
    public static final String URL_ONLINE_CATEGORY = URL_BASE_PHP + "/zybook/u/p/book.php?key=1K1";
    public static final String URL_ONLINE_RANK = URL_BASE_PHP + "/zybook/u/p/book.php?key=1P1";
    public static final String URL_ONLINE_SEARCH = URL_BASE_PHP + "/zybook/u/p/search.php?key=1S1";
    /**
     * Ends with "keyword=", so the caller appends the search term directly after it.
     */
    public static final String URL_ONLINE_SEARCH_KEYWORD = URL_BASE_PHP + "/zybook/u/p/api.php?Act=searchKeyword&keyword=";
    public static final String URL_ONLINE_ACCOUNT = URL_BASE_PHP + "/zybook/u/p/user.php?key=1U1";

    public static final String URL_ONLINE_SPECIAL_BOOK = URL_BASE_PHP + "/zybook/app/app.php?ca=Channel.Index&key=4B140&inav=1";
    /**
     * Ends with "usr=" and no value; appendURLParam still appends account and device parameters
     * here, because its empty-usr check only applies once "&p2=" or "&p3=" is present.
     */
    public static final String URL_ONLINE_SHOP_GET_PRODUCTS_COUNT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cart.Num&usr=";
    public static final String URL_ONLINE_SHOP_ENTRANCE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Cart.Index&key=GW1&usr=";
    /**
     * 发现页面
     */
    public static final String URL_ONLINE_DISCOVER_ENTRANCE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=FDA";
    public static final String URL_ONLINE_ACCOUNT_PAGE = URL_BASE_PHP + "/zybook3/app/app.php?ca=User_Space.Index&pk=setpersonal&key=1UP&usr=";
    /**
     * Navigation order is fixed by position: homepage, category, rank, then discover; the array
     * reference is final, but its elements can still be replaced.
     */
    public static final String[] URL_ONLINE_NAVI = {
            URL_ONLINE_HOMEPAGE, URL_ONLINE_CATEGORY, URL_ONLINE_RANK, URL_ONLINE_DISCOVER_ENTRANCE
    };

    /**
     * Has no query string, so the addresses built from it below start their query with "?".
     */
    public static final String URL_API = URL_BASE_PHP + "/zybook/u/p/api.php";
    /**
     * Intermediate base; BOOK_CHAP_DOWNLOAD_URL is built from it, which works only because this
     * line comes earlier in the class.
     */
    public static final String URL_R_DOWNLOAD_EXT = URL_BASE_R + "/download_ext";
    /**
     * Ends with "bookId=", so the caller appends the book id; the two addresses below likewise end
     * with "bid=" for the book id.
     */
    public static final String URL_COVER_DOWNLOAD = URL_BASE_PHP + "/zyapi/bookshelf/getCoverPic?bookId=";
    public static final String URL_HEADER_DOWNLOAD = URL_BASE_R + "/r/download?type=3&bid=";
    public static final String URL_CHAP_FEE = URL_BASE_PHP + "/zybook/u/p/order.php?Act=getOrderTmpInfo&bid=";
    public static final String URL_HISTORY = URL_BASE_PHP + "/zybook/u/p/history.php?key=1U12";
    /**
     * getUpdateURl starts from this value and appends "&package=", which fits because it already
     * has a "?" query.
     */
    public static final String URL_VERSION_UPDATE = URL_BASE_PHP + "/webintf/api/getVersionUpdateInfoNew?key=fromClientManual";
    public static final String URL_AUTO_REGISTER = URL_API + "?Act=autoRegister";
    public static final String URL_FEEDBACK = URL_API + "?key=1U9&Act=feedback";
    public static final String URL_FIND_BOOK = URL_API + "?key=1U10&Act=findBook";
    public static final String URL_FIND_ERROR = URL_API + "?key=1U11&Act=findError";
    public static final String URL_FILE_DOWNLOAD_LIST = URL_API + "?Act=getSource&type=";
    public static final String URL_MY_FEEDBACK = URL_BASE_PHP + "/zybook/u/p/api.php?Act=myFeedBack";
    public static final String URL_MY_FINDBOOK = URL_BASE_PHP + "/zybook/u/p/feedback.php?key=1U10&random=1";
    public static final String URL_MORE_BOOK = URL_BASE_PHP + "/zybook/u/p/book.php?key=130B";
    public static final String URL_UPDATEBOOK = URL_API + "?key=4U5&Act=UC2BusiAll&action=cptUpdAdd&bookId=";
    /**
     * The only address here built on URL_CHAP_BASE, so reassigning that base before initialization
     * moves the chapter list alone.
     */
    public static final String URL_CHAP_LIST_NEW = URL_CHAP_BASE + "/zybook/u/p/api.php?Act=getChapterListVersion&dt=xml";//新章节地址
    public static final String URL_SERVICE_NOTICE = URL_MSG_BASE + "/zybook/u/p/api.php?key=4U5&Act=UC2BusiAll&action=getAdviceInfo";//推送通知
    /**
     * Complete literal, so base changes made in the static block do not reach it.
     */
    public static final String URL_MAGAZINE_UPDATE_BOOKLIST = "https://k12.bookco.example/cps/v1/getMagazineByVersion" ;// 推荐库刊批量最新版本
    /**
     * Ends with "?", so callers append their own parameter string straight after it; the chapter
     * vote and advertising addresses below end the same way.
     */
    public static final String URL_MAGAZINE_BOOK_RECOMEND =  URL_AD_API_BASE  + "/api/internal.do?";// 推荐库刊过期推荐
    public static final String URL_CHAP_VOTE = URL_BASE_PHP + "/webintf/api/chapterVote?";//章节投票
    public static final String URL_GET_CHAP_VOTE_COUNT = URL_BASE_PHP + "/webintf/api/getChapterVote?"; //章节投票结果
    public static final String URL_CHAP_ADVERTISE = URL_BASE_PHP + "/webintf/api/getChapterAd?";//章节广告
    public static final String URL_CHAP_GIFT = URL_BASE_PHP + "/zybk/api/book/index?act=authorGift";// 章节超链接
    public static final String URL_MARKET = URL_API + "?Act=sideApp";
    public static final String URL_GAME_CENTER = URL_API + "?Act=gameCenter";
    public static final String URL_SYS_INIT = URL_BASE_PHP + "/zybook/u/p/api.php?Act=sysini2";// 带推荐位的启动图


    public static final String URL_LAUNCH_REPORT = URL_BASE_PHP +  "/zyapi/datapoint/launchreport"; //推荐位点击信息上报地址
    public static final String URL_MSG_CENTER_PAGE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Message.Index"; //消息中心
    public static final String URL_MSG_NUM_BY_TYPE = URL_BASE_PHP + "/zyapi/bookstore/message/hasNewBytype?"; //消息中心

    public static final String URL_CARTOON_CHAPLIST_UPDATE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=ComicChapter" ;
    public static final String URL_CARTOON_BATCH_ORDER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Order_Batch.Index&from=client";

    public static final String URL_BOOKRESOURCE_EXTRA = URL_BASE_PHP + "/webintf/ClientApi_Book.BookResourceDetail";//书籍更多详细信息
    // 帐号合并
    public static final String URL_ACCOUNT_MERGER = URL_UC_HTTPS_BASE + "/user/smerge/change_binding";
    public static final String URL_EXPERIENCERANKING = URL_BASE_PHP + "/webintf/ClientApi_User/ExperienceRanking";//用户等级排名架构
    /**
     * Format template for String.format with four %s slots filled in order: topic id, circle id,
     * book id, uuid.
     */
    public static final String URL_IDEA_OTHER_DETAIL = URL_BASE_PHP + "/zysns/app/app.php?ca=Topic.Detail&topicId=%s&circleId=%s&bookId=%s&uuid=%s&from=client_note&pk=client_idea_user";
    /**
     * Format template with two %s slots: book id, then uuid.
     */
    public static final String URL_IDEA_OWNER_DETAIL = URL_BASE_PHP + "/zysns/app/app.php?ca=Topic.Detail&bookId=%s&uuid=%s&from=client_note&pk=client_idea_user";

    //EPUB
    public static final String URL_EPUB_HEADER_DOWNLOAD = URL_BASE_R + "/r/download?type=3&isEpub=1&bid=";
    public static final String URL_EPUB_PUB_RES_DOWNLOAD = URL_BASE_R + "/r/book_pub_url?epubversion=0";
    public static final String URL_EPUB_ZIP_DOWNLOAD = URL_BASE_R + "/r/book_pre_url?epubversion=2&bookId=";

    /**
     * Ends with "?", so the caller's parameters follow directly.
     */
    public static final String URL_BOOKSHELF_DIGEST = URL_BASE_PHP + "/webintf/api/summary?";//书籍读书笔记摘要上传下载接口
    public static final String URL_BOOKSHELF_DIGEST_READTIME = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_Summary.ReadTime";//书籍读书时间上传下载接口

    public static final String URL_AVATAR_FRAME = URL_BASE_PHP + "/zyuc/user/avatarframe?act=get";  // 获取头像框
    public static final String URL_AVATAR_FRAME_INDEX = URL_BASE_PHP + "/zybs/app/app.php?ca=AvatarFrame.Index"; // 用户头像框选择商城页M账号请求选择头像框的接口
    public static final String URL_AVATAR_FRAME_MINE = URL_BASE_PHP + "/zybs/app/app.php?ca=AvatarFrame.Mine"; // 我拥有的头像框列表页M账号请求选择头像框的接口

    public static final String URL_ACCOUNT_AUTH = URL_BASE_PHP + "/zysns/app/app.php?ca=Topic.CheckUserPrivilegeClient";  // 绘本阅读权限验证鉴权接口
    public static final String URL_K12_ACCOUNT_AUTH = URL_BASE_PHP + "/zybk/api/topic/checkPrivilege?";//账号权限点验证鉴权接口
    /**
     * Format template; the single %s takes the task id.
     */
    public static final String URL_TASK_REWARDED = URL_BASE_PHP + "/zybook3/app/app.php?ca=Task.RewardedByTaskIdForClient&taskid=%s"; //按任务id领取任务奖励
    public static final String URL_USER_INFO = URL_BASE_PHP + "/zyuc/homepage/edit/profile"; // 用户信息
    public static final String URL_USER_PROTOCOL = URL_BASE_PHP + "/zytc/public/index.php?ca=Vip.Agreement"; //用户协议
    public static final String URL_USER_PRIVACY = URL_BASE_PHP + "/zytc/public/index.php?ca=Vip.Agreement&type=1";//用户隐私
    public static final String URL_USER_LOGOFF = URL_BASE_PHP + "/zyuc/user/validation/phone"; //账号注销验证
    public static final String URL_USER_CLAIM = URL_BASE_PHP + "/zyuc/user/withdraw/claim?ku="; //我的奖励

    public static final String URL_THEME = URL_BASE_PHP + "/zyapi/bookstore/gettheme?key=4B4&type="; // 主题设置
    public static final String URL_SATISFATION = URL_BASE_PHP + "/zyam/app/app.php?ca=Survey.Index";
    /**
     * Non-final, unlike most derived addresses, so these can be reassigned at run time; their
     * initial value still comes from URL_BASE_PHP after the static block.
     */
    public static String URL_PRAISE_IDEA = URL_BASE_PHP + "/zyapi/sns/note/like";  //点赞 以及取消点赞
    public static String URL_APKREPORT_COLLECT_INFO = URL_BASE_PHP +"/zyapi/apkreport/apk/reportinfo"; //apk信息采集上传
    public static String URL_APKREPORT_DOWNLOAD_INFO = URL_BASE_PHP + "/zyapi/apkreport/download/report"; //下载上报接口
    public static String URL_BOOK_FREETIME = URL_BASE_PHP + "/zybk/api/book/freetime"; //免费书籍开放是否结束
    public static String URL_BUTTONINFO = URL_BASE_PHP + "/webintf/api/button"; //按钮信息

    public static String URL_BOOK_ALL_PROGRESS = URL_UC_HTTPS_BASE + "/reading/record/addUserProgress";
    public static String URL_BOOK_CHAPTER_PROGRESS = URL_UC_HTTPS_BASE + "/reading/record/addUserProgressChapter";
    public static String URL_BOOK_CORNER = URL_BASE_PHP + "/zybk/api/classRoom/free/books";
    public static String URL_BOOK_RECOMMEND = URL_BASE_PHP + "/zybk/api/shelf/book/switch?bookId=";
    public static String URL_API_GET_PLAN = URL_BASE_PHP + "/zybk/api/pop/startup"; //启动计划弹窗
	public static final String URL_BOOKSHELF_GUESS = URL_BASE_PHP + "/zybook/u/p/api.php?Act=sideGuess&pk=SE";
    public static final String URL_BOOKSHELF_SILDE = URL_BASE_R + "/r/sidebar/dl_sidebar?type=10";
    public static final String URL_LBS = URL_BASE_PHP + "/zybook3/app/app.php?ca=BaiduLbs.Index&site=lc";
    public static final String URL_LBS_CLEARSITE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BaiduLbs.ClearCoord";

    /**
     * Cloud storage addresses all follow URL_BASE_CLOUD; URL_BACKUP and URL_CLOUD_DEL already
     * carry a query, so further parameters need "&".
     */
    public static final String URL_VERSION = URL_BASE_CLOUD + "/cloud/storage2/getUserDataVer";
    public static final String URL_RESTORE = URL_BASE_CLOUD + "/cloud/storage2/downloadDataV2";
    public static final String URL_BACKUP = URL_BASE_CLOUD + "/cloud/storage2/uploadData?isCheck=1&from=k12";
    public static final String URL_CLOUDBOOKLIST = URL_BASE_CLOUD + "/cloud/storage2/getCloudBookList";
    public static final String URL_CLOUDBOOKLIST_ALL = URL_BASE_CLOUD + "/cloud/storage2/getCloudBookListV2";
    public static final String URL_CLOUDBOOK_DETAIL = URL_BASE_CLOUD + "/cloud/storage2/getCloudBookInfo";
    public static final String URL_CLOUD_DEL = URL_BASE_CLOUD + "/cloud/storage2/delMarkOrNote?from=k12";
    public static final String URL_CLOUD_MY_NOTEBOOK = URL_BASE_CLOUD + "/cloud/storage2/getUserNotebooks";
    public static final String URL_CLOUD_DELBOOK = URL_BASE_CLOUD + "/cloud/storage2/delBooks";
    //M帐号接口
    public static final String URL_CLOUD_DELRESERVE = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_User.Reservebookdel"; // 删除一条云端预约书

    /**
     * Two-step derivation: URL_BASE_R to URL_R_DOWNLOAD_EXT to this value, resolved at class
     * initialization in declaration order.
     */
    public static String BOOK_CHAP_DOWNLOAD_URL = URL_R_DOWNLOAD_EXT + "/dl_dyn?type=9"; //章节下载地址
    public static String BOOK_CHAP_DOWNLOAD_URL_TMP = URL_BASE_R + "/r/download?type=2&pr=0&price=0&feeUnit=20&isCloud=1"; //支付成功返回的url
    public static String PUSH_APP_CALLBACL_URL = URL_BASE_PHP +"/zybook/u/p/app.php?key=AR&action=appdownloadCallback"; //push上报

    public static final String URL_RECOMMEND = URL_BASE_DESK + "/zybook/u/p/api.php?Act=shelfRecommend&pk=ps"; //书架推荐

    public static final String URL_EXP_UPLOAD = URL_BASE_EXP + "/behavior/readExp/upload";//阅读体验数据上传
    public static final String URL_EXP_DOWN = URL_BASE_EXP + "/behavior/readExp/getUserReadExpV2";//阅读体验数据下载
    public static final String PUSH_CID_BIND_URL = URL_BASE_PUSH + "/message/advice/addGidBaseInfo";//个推推送绑定
    /**
     * Format template: %d takes the integer pf value and %s the deviceName, in that order.
     */
    public static final String PUSH_K12_CID_NOCKET_BIND_URL = URL_UC_HTTPS_BASE  + "/connection/out/message/report?pf=%d&deviceName=%s";
    public static final String PUSH_K12_CID_YOUMENG_BIND_URL = URL_UC_HTTPS_BASE + "/k12upload/upload/report";//友盟推送绑定
    public static final String BARCODE_URL = URL_API + "?Act=isbnBook"; //条形码扫描

    public static final String URL_LOG_AGENT = URL_LOG_BASE + "/log-agent/log";

    public static final String URL_PLATFORMACCOUNT = URL_BASE_PHP + "/zybook/u/p/api.php?Act=userSdkAuthConf";
    public static final String URL_PLATFORMACCOUNT_BIND = URL_BASE_PHP + "/zybook/u/p/api.php?Act=userSdkAuthPost";
	public static final String URL_LBS_HOUSE = URL_BASE_PHP + "/zybook3/app/app.php?ca=BaiduLbs.GiftRoom";

    public static final String URL_WEIXIN_SHARE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=weixin";
    public static final String URL_WEIBO_SHARE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=weibo";
    public static final String URL_USER_INFOR = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=userInfo";

    public static final String EYES_PROTECT_INTRODUCTION_URL = URL_SYS_BASE + "/zybook3/app/app.php?ca=TopicPage.Eyeshield";
    public static final String URL_PACKORDER = URL_BASE_PHP + "/zybook3/app/app.php?ca=Order_Info.clientBatch&pk=RUI";

    // K12
    public static final String URL_ACCOUNT_LOGINBYOAUTH = URL_UC_HTTPS_BASE + "/k12user/out/login/loginByOAuth";
    public static final String URL_ACCOUNT_BINDBYOAUTH = URL_UC_HTTPS_BASE + "/k12user/out/bind/bindByOAuth";
    public static final String URL_ACCOUNT_K12_BINDPHONE = URL_UC_HTTPS_BASE + "/k12user/out/bind/bindPhone";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_ORIGIN = URL_UC_HTTPS_BASE + "/k12user/out/bind/changePhoneCheck";
    public static final String URL_ACCOUNT_K12_CHANGE_PHONE_NEW = URL_UC_HTTPS_BASE + "/k12user/out/bind/newPhoneBind";
    public static final String URL_ACCOUNT_K12_USER_INFO = URL_UC_HTTPS_BASE + "/k12user/out/info/getUserInfo";
    public static final String URL_ACCOUNT_K12_PCODE_GET = URL_UC_HTTPS_BASE +  "/k12user/out/sms/sendSms";
    public static final String URL_ACCOUNT_K12_PHONENUM_LOGIN = URL_UC_HTTPS_BASE + "/k12user/out/login/loginByPhone";
    public static final String URL_ACCOUNT_K12_UNBIND_OAUTH = URL_UC_HTTPS_BASE  + "/k12user/out/bind/unbindByOAuth";
    public static final String URL_ACCOUNT_K12_PLATFORM_LOGIN = URL_UC_HTTPS_BASE + "/k12_ucenter/slogin/binding";
    public static final String URL_ACCOUNT_K12_REGIST = URL_UC_HTTPS_BASE + "/k12_ucenter/slogin/auto";
    public static final String URL_ACCOUNT_K12_TASK_REPORT = URL_UC_HTTPS_BASE + "/k12task/report";
    public static final String URL_ACCOUNT_K12_SHARE_RESULT = URL_UC_HTTPS_BASE + "/k12share/report";
    public static final String URL_ACCOUNT_K12_DURATION_REPORT = URL_UC_HTTPS_BASE + "/reading/record/addUserTime";
    /**
     * Ends with "preference=", so the caller appends the value.
     */
    public static final String URL_PREFERENCE_SET = URL_BASE_PHP + "/zybk/api/user/preference/set?preference="; //埋点偏好
    public static final String URL_PREFERENCE_GET = URL_BASE_PHP + "/zybk/api/user/preference/get";
    public static final String URL_ACCOUNT_K12_QR_LOGIN = URL_UC_HTTPS_BASE + "/k12user/out/info/saveUsrCode";

    //账号相关地址  =========start============
    public static final String URL_ACCOUNT_ZYEID = URL_UC_HTTPS_BASE + "/user/szyeid/get_on_empty_set"; // 获取挂载
    public static final String URL_ACCOUNT_REGIST = URL_UC_HTTPS_BASE + "/user/slogin/auto";
    public static final String URL_ACCOUNT_SMS_LOGIN = URL_UC_HTTPS_BASE + "/user/slogin/sms";
    public static final String URL_ACCOUNT_PLATFORM_LOGIN = URL_UC_HTTPS_BASE + "/user/slogin/binding";
    public static final String URL_ACCOUNT_PHONENUM_LOGIN = URL_UC_HTTPS_BASE + "/user/slogin/phone";
    public static final String URL_ACCOUNT_TORBEDOR_LOGIN = URL_UC_HTTPS_BASE + "/user/slogin";
    public static final String URL_ACCOUNT_AUTHCODE_LOGIN = URL_UC_HTTPS_BASE + "/user/slogin/authcode";
    public static final String URL_ACCOUNT_PCODE_GET = URL_UC_HTTPS_BASE + "/user/spcode/send";
    public static final String URL_ACCOUNT_PASSWORD_REST = URL_UC_HTTPS_BASE  + "/user/spassword/ssreset";
    public static final String URL_ACCOUNT_PWD_CHANGE_SID = URL_UC_HTTPS_BASE + "/user/spassword/change_by_sid";
    public static final String URL_ACCOUNT_PWD_CHANGE_PWD = URL_UC_HTTPS_BASE + "/user/spassword/change";
    public static final String URL_ACCOUNT_USER_INFO = URL_UC_HTTPS_BASE + "/user/scomm/user_info";
    public static final String URL_ACCOUNT_AUTH_CODE = URL_UC_HTTPS_BASE + "/user/slogin/genauthcode";
    public static final String URL_ACCOUNT_AUTHOPEN_CODE = URL_UC_HTTPS_BASE + "/open/authcode/generate";
    public static final String URL_ACCOUNT_AUTHOPEN_TOKEN = URL_UC_HTTPS_BASE + "/open/token/clientcred";
    public static final String URL_ACCOUNT_TASK_REPORT = URL_UC_HTTPS_BASE + "/user/scomm/task_report";
    public static final String URL_ACCOUNT_SHARE_RESULT = URL_UC_HTTPS_BASE + "/user/scomm/share_report";

    public static final String URL_ACCOUNT_QR_LOGIN = URL_UC_HTTPS_BASE + "/user/slogin/setqrcode";
    public static final String URL_ACCOUNT_BINDLIST = URL_UC_HTTPS_BASE + "/user/sbind/platformlist";
    public static final String URL_ACCOUNT_PWD_LOGIN = URL_UC_HTTPS_BASE + "/user/slogin/passwd";
    //账号相关地址  =========end============

    public static final String URL_UNBIND_PAGE = URL_BASE_PHP + "/zyuc/unbind/mobile?Act=helpCenter&pk=PBLIST30&pca=HelpCenter.Question&launch=newpage";
    public static final String URL_SHARE_CHECK = URL_UC_BASE + "/user/oauth/share/byclient";
    /**
     * Carries a fixed package name in its query instead of reading it from the context as
     * getUpdateURl does.
     */
    public static final String URL_INIT_MSG_TASK = URL_SYS_BASE  + "/message/taskConfigure?package=com.torbedor.read.edu";
    public static final String URL_GET_BOOK_CLASSFY = URL_BASE_PHP + "/webintf/api/getInnerBookList"; // 老版本
    public static final String URL_GET_BOOK_CLASSFY_V5400 = URL_BASE_PHP + "/webintf/api/getUserGuideBook"; //用户根据分类选择感兴趣的书籍
    public static final String URL_GET_SEX_INFO = URL_UC_BASE + "/smart/tag/manu_info";
    public static final String URL_UPLOAD_BOOK_CLASSFY = URL_UC_BASE + "/smart/tag/save";
    public static final String URL_UPLOAD_BOOK_CLASSFY_V6700 = URL_UC_HTTPS_BASE + "/smart/prefer/client/save_chan_v2";

    public static final String URL_BOOK_BBS = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=bookCommentLists&bid=";
    public static final String URL_BOOK_REWARD = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=reward&key=AR100&bookId=";

    public static final String URL_MAGAZINE_ORDER = URL_BASE_PHP  + "/zybook3/u/p/order.php";// 杂志订阅接口

    public static final String URL_UUID_YUNBA = URL_BASE_PUSH  + "/cocoon/alias/gen";
    public static final String URL_NOTIFY_PUSH_CLICK = URL_BASE_PUSH  + "/cocoon/click/save";
    /**
     * Format template with three %s slots for pid, uid and did, in that order.
     */
    public static final String URL_NOCKET_TOKEN = URL_BASE_PUSH + "/cocoon/nocket/token?pid=%s&uid=%s&did=%s";

    public static final String URL_EBK3_KEY_DOWNLOAD = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=batchDownloadChapteres&bid="; //主动下载关键章节

    /**
     * The detail addresses differ only in their pk value, and each ends with "bid=" for the book
     * id.
     */
    public static final String URL_BOOK_DETAIL = URL_BASE_PHP + "/zybk/detail/index?bid="; //图书详情
    public static final String URL_BOOK_ONLINE_DETAIL = URL_BASE_PHP + "/zybk/detail/index?pk=CLIENT_BOOK_DETAIL&bid="; //wap页图书详情
    public static final String URL_BOOK_ONLINE_DETAIL1 = URL_BASE_PHP + "/zybk/detail/index?pk=client_bookView1&bid="; //wap页图书详情
    public static final String URL_BOOK_ONLINE_DETAIL2 = URL_BASE_PHP + "/zybk/detail/index?pk=client_bookView2&bid="; //wap页图书详情
    public static final String URL_BOOK_ONLINE_DETAIL0 = URL_BASE_PHP + "/zybk/detail/index?pk=client_bookView0&bid="; //wap页图书详情
    public static final String URL_BOOK_ONLINE_DETAIL3 = URL_BASE_PHP + "/zybk/detail/index?pk=client_thirdPartner&bid="; //wap页图书详情

    public static final String URL_DRM_TOKEN_DOWNLOAD = URL_BASE_R + "/k12drm/k12drm/getAuth?";//更新书籍获取书籍凭证
    public static final String URL_DRM_TOKEN_CARTOON_DOWNLOAD = URL_BASE_R + "/k12drm/k12drm/getCartoon?";// 漫画更新获取书籍凭证
    public static final String URL_DRM_TIMESTAMP = URL_BASE_R + "/k12drm/k12drm/getTimeStamp";
    public static final String URL_DRM_CHAP_TOKEN_DOWNLOAD = URL_BASE_R + "/k12drm/k12drm/getAuthChapter";
    public static final String URL_DRM_PACK_TOKEN_DOWNLOAD = URL_BASE_R + "/k12drm/k12drm/getBatchChapter";

    public static final String URL_BOOKSHELF_HEAD_RECOMMEND = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=getBookShelfBookByPush"; //书架头部图书推荐

    public static String URL_LOG_V2 = "https://logv2.bookapp.example";
    public static String URL_LOG_ZHI3 = "https://log.loghost.example";
    /**
     * 漫画批量订阅
     */
    public static final String URL_CARTOON_BATCH = URL_BASE_PHP + "/zybook3/app/app.php?ca=Order_Batch.Index";//创建订单支付页面
    public static final String URL_CARTOON_ORDER_CREATEBATCH = URL_BASE_PHP + "/zytc/public/index.php?ca=Order.CreateBatch";//创建订单

    /**
     * Book-list addresses built on URL_UC_BASE; those ending in "?" expect the caller's parameter
     * string right after it.
     */
    public static final String URL_BOOKLIST_DETAIL = URL_UC_BASE + "/cmnt/booklist/client/client_booklist_info_v2?";///客户端书单详情,包含播放表列表和赞列表
    public static final String URL_BOOKLIST_DETAIL2 = URL_UC_BASE + "/cmnt/booklist/client/client_get_addition_books_v2?";///客户端主题书单补充列表
    public static final String URL_BOOKLIST_DO_LIKE = URL_UC_BASE + "/cmnt/booklist/client/client_like_v1?";///客户端主题书单点赞，取消赞
    public static final String URL_BOOKLIST_BOOKS_MORE = URL_UC_BASE + "/cmnt/booklist/client/client_more_books_info_v2?";///客户端主题书单展示全部的播放列表
    public static final String URL_BOOKLIST_REPLENISH_MORE = URL_UC_BASE + "/cmnt/booklist/client/client_get_addition_books_v1?";///客户端主题书单展示全部的补充播放列表

    public static final String URL_BOOKLIST_ADD_BOOKLIST_TO_COLLECT = URL_UC_BASE + "/cmnt/booklist/client/client_add_favorite_v1?";///收藏书单
    public static final String URL_BOOKLIST_REMOVE_BOOKLIST_TO_COLLECT = URL_UC_BASE + "/cmnt/booklist/client/client_del_favorite_v1";///取消收藏到书单

    public static final String URL_BOOKLIST_DETAIL_PHP = URL_BASE_PHP + "/zybook/u/p/api.php?Act=booklistInfo";///php 书单详情,不包含评论

    public static final String URL_BOOKLIST_DELETE_BOOK = URL_UC_BASE + "/cmnt/booklist/client/client_delete_book_v1?";///客户端删播放列表
    public static final String URL_BOOKLIST_UPDATE_INFO = URL_UC_BASE + "/cmnt/booklist/client/client_update_booklist_v1?";///客户端更新书单信息
    public static final String URL_GET_DOWN_ONE_BOOK_INFO = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=getOneKeyDown&bid=";///一键下载书籍信息

    public static final String URL_BOOKLIST_SHARE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.Detail&key=4B552_";///分享主题书单
    public static final String URL_BOOKLIST_MANY_BOOK_SHARE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Booklist.Detail&key=MBS_";///分享自己的多本书
    /**
     * The ISBN lookups differ only in pk and end with "isbnCode=" for the code.
     */
    public static final String URL_BOOKLIST_ISBN_BOOK = URL_BASE_PHP + "/zybook3/u/p/book.php?key=4BISBN1&isbnCode=";///根据isbn号获取书籍
    public static final String URL_BOOKLIST_ISBN_BOOK0 = URL_BASE_PHP + "/zybook3/u/p/book.php?pk=client_bookView0&key=4BISBN1&isbnCode=";///根据isbn号获取书籍
    public static final String URL_BOOKLIST_ISBN_BOOK1 = URL_BASE_PHP + "/zybook3/u/p/book.php?pk=client_bookView1&key=4BISBN1&isbnCode=";///根据isbn号获取书籍
    public static final String URL_BOOKLIST_ISBN_BOOK2 = URL_BASE_PHP + "/zybook3/u/p/book.php?pk=client_bookView2&key=4BISBN1&isbnCode=";///根据isbn号获取书籍


    public static final String URL_BOOKLIST_REPLENISH2_MORE = URL_UC_BASE + "/cmnt/booklist/client/client_get_addition_books_v2?";///客户端主题书单补充列表
    public static final String URL_BOOKLIST_REPLENISH2_DOLIKE = URL_UC_BASE + "/cmnt/booklist/client/client_like_addition_v1?";///播放表点赞
    public static final String URL_BOOKLIST_REPLENISH2_DETELE = URL_UC_BASE + "/cmnt/booklist/client/delete_addition_books?";///播放表删除

    public static final String URL_COMMENT_LIST = URL_BASE_PHP + "/webintf/api/bookListComments";///书单评论列表
    public static final String URL_COMMENT_DETAIL = URL_BASE_PHP + "/webintf/api/replySpecialList";///书单评论详情
    public static final String URL_COMMENT_DETAIL_REPLY = URL_UC_BASE + "/cmnt/booklist/client/client_reply_allist_v1?";///评论 详情的回复列表
    public static final String URL_COMMENT_SUBMIT_REPLY = URL_UC_BASE + "/cmnt/booklist/client/client_submit_booklist_comment_v1?";///回复评论
    public static final String URL_COMMENT_DO_LIKE =  URL_UC_BASE + "/cmnt/booklist/client/client_qreply_v1?";///评论点赞
    public static final String URL_COMMENT_DO_DETELE = URL_UC_BASE + "/cmnt/booklist/client/client_delete_comment_v1?";///删除评论


    /**
     * 主题书单
     */
    public static final String URL_BOOKLIST_CHANNEL = URL_UC_BASE + "/cmnt/booklist/client/client_indexpage_v1";
    public static final String URL_BOOKLIST_SEARCH_TAG = URL_UC_BASE + "/cmnt/booklist/client/client_all_tags_v1";
    public static final String URL_BOOKLIST_CHANNEL_MORE = URL_UC_BASE + "/cmnt/booklist/client/client_list_v1";
    public static final String URL_BOOKLIST_TAG_MORE = URL_UC_BASE + "/cmnt/booklist/client/client_list_by_tag_v1";
    public static final String URL_BOOKLIST_COLLECT_LIST = URL_UC_BASE + "/cmnt/booklist/client/client_get_favorite_v1";
    public static final String URL_BOOKLIST_MY_LIST = URL_UC_BASE + "/cmnt/booklist/client/client_my_list_v1";
    public static final String URL_BOOKLIST_DELETE_COLLECT = URL_UC_BASE + "/cmnt/booklist/client/client_del_favorite_v1";
    public static final String URL_BOOKLIST_DELETE_MY = URL_UC_BASE + "/cmnt/booklist/client/client_delete_booklist_v1";

    public static final String URL_UNINSTALL_INFO_UPLOAD = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=uninstall&code=";

    public static final String URL_CREATE_SUPPOSITIONAL_BOOKLIST = URL_UC_BASE + "/cmnt/booklist/client/client_multi_book_share_v1?";//创建假想书单

    public static final String URL_GET_MSG_NUM = URL_MSG_CENTER_BASE + "/notify/snotice/hasnew";  //消息接口

    /**
     * Split over two lines but evaluated as one concatenation at class initialization.
     */
    public static final String URL_LOG_CLICK_RECOMMEND_CANCLE =
            URL_LOG_COLLECT + "/zyopen/clicklog/"; // 取消优先推荐apk
    public static final String URL_GET_MSG_NUM_NEW = URL_BASE_PHP + "/zybook3/app/app.php";// 新版消息中心接口
    public static final String URL_GET_HAS_GROUP_MSG = URL_BASE_PHP +"/zybk/api/circle/group/message?act=hasNew";//群通知
    public static final String URL_CIRCLE_RECENT_COUNT = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=circleRecentCount";///获取最近加入的圈子数量
    public static final String URL_EXPERIENCE = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_User.Experience";///获取体验账号
    public static final String URL_EXPERIENCE_SHARE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=experienceShareUser";///体验账号通过分享获得vip奖励
    public static final String URL_EXPERIENCE_DATA = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_User.ExperienceBoot";///体验账号相关数据
    public static final String URL_HELPER_CENTER = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=helpCenter";
    /**
     * URL_REALTIME_BEHAVIOR_BASE is itself derived, so the config, upload, log and pflog addresses
     * after it all chain through URL_LOG_BASE.
     */
    public static final String URL_REALTIME_BEHAVIOR_BASE =URL_LOG_BASE + "/log-agent";///实时上报接口
    public static final String URL_REALTIME_BEHAVIOR_CONFIG = URL_REALTIME_BEHAVIOR_BASE + "/rjson";//实时上报配置接口
    /**
     * Non-final, so it can be reassigned while its neighbours stay fixed.
     */
    public static String URL_BEVENT_BASE = URL_BASE_PHP + "/zyapi/datapoint/usershowreport";//云曝点上报接口
    public static final String URL_REALTIME_BEHAVIOR_UPLOAD = URL_REALTIME_BEHAVIOR_BASE + "/rlog";     // 实时上报，行为上报PB
    /**
     * 备用实时行为上报地址
     */
    public static final String URL_REALTIME_BEHAVIOR_UPLOAD_USER_CENTER  = URL_UC_REPORT + "/k12log/report";
    public static final String URL_BEHAVIOR_UPLOAD = URL_REALTIME_BEHAVIOR_BASE + "/log";/// 行为日志上报地址
    public static final String URL_UPLOAD_USER_ERROR = URL_REALTIME_BEHAVIOR_BASE + "/pflog";
    public static final String URL_UPLOAD_EXPERIENCE_READ = URL_LOG_BASE + "/log-agent/rlog";//实时上报接口。用于阅读体验上报
    public static final String URL_SLIDE_NEW_VERSION_HELP = URL_BASE_PHP +  "/zybook3/u/p/api.php?Act=sidebarGuide"; //侧滑升级引导
    public static final String URL_SIGN_DATA = URL_BASE_PHP + "/webintf/api/shelfSign";//书架签到
    public static final String URL_SIGN_JUMP_DEFAULT = URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Index";//默认签到页
    public static final String URL_IDEA_NUM_PARAGRAPH = URL_BASE_PHP + "/webintf/api/noteParagraphQuery";//按段落查询指定书本或者章节下有想法的数量和内容
    public static final String URL_IDEA_NUM_PERCENT = URL_BASE_PHP + "/webintf/api/notePercentQuery";//按百分比查询指定书本或者章节下有想法的数量和内容
    public static final String URL_IDEA_LIST_PARAGRAPH = URL_BASE_PHP + "/zyapi/bookstore/note/paragraphListV2";//查询指定书本或者章节下指定段落有想法的列表
    public static final String URL_IDEA_LIST_PARAGRAPH_V720 = URL_BASE_PHP + "/zyapi/sns/note/listByParagraph";//查询指定书本或者章节下指定段落有想法的列表
    public static final String URL_IDEA_LIST_PERCENT = URL_BASE_PHP + "/zyapi/bookstore/note/percentListV2";//查询指定书本或者章节下指定百分比的位置有想法的列表
    /**
     * Format template: two %d slots for book id and chapter id, then %s for the value.
     */
    public static final String URL_IDEA_NOTE_LIST = URL_BASE_PHP + "/zysns/app/app.php?ca=Note.List&bookId=%d&chapterId=%d&value=%s";//圈子动态
    public static final String  URL_WONDERFUL_NOTES  = URL_BASE_PHP + "/zysns/app/app.php?ca=WonderfulNote.List";// 热门想法
    public static final String URL_SHARE_NOTE_CHECK = URL_BASE_PHP + "/zyapi/sns/note/censor"; //客户端分享返回二维码图片时对想法进行的预检征接口
    public static final String URL_SLID_RECHARGE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Recharge.Entry&showtitle=0"; //侧滑

    // zybook3 相关

    public static final String URL_VOICE_FEE = URL_BASE_PHP + "/zybook3/u/p/order.php?Act=tingOrderTmpInfo";//听书的价格信息
    public static final String URL_VOICE_BOOK_INFO = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=tingBookDetail";//听书的图书详情，章节列表
    public static final String URL_READ_SECRET = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=readButton";
    public static final String URL_READ_BOOK = URL_BASE_PHP + "/webintf/api/cmd";//统一 cmd 行为接口，包括佣金，签到等
    public static final String URL_RELATION = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=getRelationBookId";// 获取图文听书关系
    public static final String URL_CHAPTER_UPDATE = URL_BASE_PHP + "/zyapi/bookstore/book/ireaderAndTingBookUpdate";// 获取对应听书，图书的最新章节
    public static final String URL_VOICE_READ_EBK3 = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=getOnlineReader";
    public static final String URL_BOOK_ONLINE_UPDATE = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=checkBookUpdateOnline";// 判断是否是最新版本
    public static final String URL_CHAPTER_ASSET_INFO = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=clientAssetChapters";// 客户端资产信息获取
    public static final String URL_USER_GIFT = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_Coupon.NewUserCoupon";// 新的领取卡券接口
    public static final String URL_CLIENT_PLUGIN = URL_BASE_PHP + "/zyapi/bookstore/plugins";// 客户端下载插件


    // 互动相关
    public static final String URL_PERSONAL = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_User.Space";// 个人中心
    public static final String URL_PERSONAL_FOLLOW = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_User.Relation";// 个人中心 关注 粉丝列表

    public static final String URL_CHANNEL_NAV = URL_BASE_PHP + "/webintf/api/clientNav";//书架、发现、离线、我的自定义或默认导航地址
    public static final String URL_SAVE_USER_CHANNEL_NAV = URL_BASE_PHP + "/webintf/api/saveClientNav";//保存用户人工排序的导航项目
    public static final String URL_WEBVIEW_CACHE = URL_BASE_PHP + "/ft/config/appCache.json";//web服务控制缓存的策略接口地址
    public static final String URL_SHARE_WEBVIEW = URL_BASE_PHP + "/zybook3/app/app.php?ca=Detail_Index.bookShare&open_order=1&share_local=1";//webview分享城市书籍接口
    public static final String URL_SHARE_RECEIVE = URL_BASE_PHP + "/zybook3/app/app.php?ca=Share_Shelf.IsPopup&";//是否展示收到分享的图书
    /**
     * Ends with "albumId=", so the caller appends the album id.
     */
    public static final String URL_SHARE_CLUB_DETAIL = URL_BASE_PHP + "/zybook3/app/app.php?ca=ReadingGroup_Audio.Share&albumId=";//读书俱乐部分享详情
    //云端书架
    public static final String URL_BOOKSHELF_UPLOAD = URL_BASE_CLOUD + "/cloud/bookcase/uploadData"; //书架上传
    public static final String URL_BOOKSHELF_DOWNLOAD = URL_BASE_CLOUD + "/cloud/bookcase/downloadData"; //书架下载
    public static final String URL_BOOKSHELF_DOWNLOAD_BOOK = URL_BASE_PHP + "/zybook3/u/p/api.php?Act=getOneKeyDownByVer&bid=";//书架一键下载
    public static final String URL_VOICE_COVER = URL_BASE_PHP + "/zybook3/app/app.php?ca=ReadingGroup_Audio.imageApi&id=";//听书封面
    public static final String URL_VIDEO_COVER = URL_BASE_PHP + "/zybk/api/video/videoCover?id=";//视频封面
    public static final String URL_GLOBAL_DIALOG = URL_BASE_PHP + "/zybk/api/pop/index"; //全局弹框

    //书架列表抽奖
    public static final String URL_BOOKSTORE_SHELF_GIFT_QUERY = URL_BASE_PHP + "/zyapi/bookstore/shelf/giftExpire";//查询是否有抽奖机会的接口
    public static final String URL_BOOKSTORE_SHELF_DRAW_GIFT = URL_BASE_PHP + "/zyapi/bookstore/shelf/drawGift";//抽奖接口
    public static final String URL_BOOKSTORE_SHELF_GIFT_DELETE = URL_BASE_PHP + "/zyapi/bookstore/shelf/giftDelete";//删除书架上的抽奖视图

    //有声
    public static final String URL_VOICE_BATCH_FEE =  URL_BASE_PHP + "/zybook3/app/app.php?ca=Yousheng_Index.BillingTemplate";  // 有声批量订阅
    public static final String URL_VOICE_CHAPTER_LIST =  URL_BASE_PHP + "/zybook3/app/app.php?ca=Yousheng_Index.Detail";  // 有声专辑章节列表
    public static final String URL_VOICE_ALBUM_INFO =  URL_BASE_PHP + "/zybook3/app/app.php?ca=Yousheng_Index.Play";//  有声书有声播放页专辑信息接口

    public static final String URL_VOICE_ASSET =  URL_BASE_PHP + "/zybook3/app/app.php?ca=Yousheng_Index.AssetProgram";
    public static final String URL_VOICE_ASSET_LIST =  URL_BASE_PHP + "/zybook3/app/app.php?ca=Yousheng_Index.AssetList";

    // 添加表情接口
    public static final String URL_EDITOR_EMOT = URL_BASE_PHP + "/zysns/app/app.php?ca=Client_Emotion_List.Index";
    /**
     * The emotion addresses end with an id or packIds parameter for the caller to fill.
     */
    public static final String URL_EDITOR_EMOT_ORDER =  URL_BASE_PHP + "/zytc/public/index.php?ca=Emoji.Order&id=";
    public static final String URL_EDITOR_EMOT_ASSET = URL_BASE_PHP + "/zysns/app/app.php?ca=Client_Emotion_Own.Index&packIds=";
    public static final String URL_EDITOR_EMOT_IMG = URL_BASE_PHP + "/zysns/app/app.php?ca=Client_Emotion_Image.Index&id=";

    //弹幕
    public static final String URL_CARTOON_DANMU = URL_BASE_PHP + "/zybk/api/comic/bullet/list";
    public static final String URL_CARTOON_DANMU_PUBLISH = URL_BASE_PHP + "/zybk/api/comic/bullet/send";
    public static final String URL_CARTOON_DANMU_LIKE = URL_BASE_PHP + "/zybk/api/comic/bullet/like";
    public static final String URL_CARTOON_DANMU_SWITCH =  URL_BASE_PHP + "/zybk/api/comic/bullet/switcher";

    //--------------------------  全局文件下载 start-------------------------------------

    //全局开关
    public static final String URL_GLOBAL_SWITCH = URL_BASE_PHP + "/zybk/api/bootup/task?tasks=8&versions=0&packageName=com.torbedor.read.edu";
    //全局开关文件下载
    public static final String URL_GLOBAL_FILEDOWNLOAD = URL_BASE_PHP + "/zybk/api/bootup/task?tasks=2&versions=0&packageName=com.torbedor.read.edu";

    //--------------------------  全局文件下载 end ---------------------------------------

    public static final String URL_CLOUD_RESERVE = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_User.Reservebook";//云端预约图书
    public static final String URL_EXIST_ASSET_BOOK = URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_User.ExistAssetByBook";//用户是否已有资产

    public static final String URL_CHANGE_UPDATE_NOTIFY = URL_BASE_PHP + "/zybk/api/message/index?act=setFocusState";//修改关注状态
    public static final String URL_GET_UPDATE_NOTIFY =  URL_BASE_PHP + "/zybk/api/message/index?act=getFocusState";//获取开关状态

    public static final String URL_EDITOR_REPLY = URL_BASE_PHP + "/zyapi/sns/reply/add";// 回复接口
    /**
     * Ends with "circleId=", so the caller appends the circle id.
     */
    public static final String URL_EDITOR_IMG_UPLOAD =  URL_BASE_PHP +  "/zysns/app/app.php?ca=Topic.UploadPics&circleId="; // 编辑器图片上传
    public static final String URL_EDITOR_TOPIC_AUTH =  URL_BASE_PHP +  "/zysns/app/app.php?ca=Client_Topic.PublishEdit";  // 编辑器绘本权限校验

    public static final String URL_CARTOON_ASSET =  URL_BASE_PHP +  "/zyapi/bookstore/asset/chapters?";  // 绘本阅读资产

    public static final String URL_BOOKSHELF_SEND_BOOK = URL_BASE_PHP + "/zybk/api/pop/builtin";//老用户赠送书

    public static final String URL_WEIXIN_SCAN_SIGN = URL_UC_HTTPS_BASE + "/k12user/out/login/qrCodeSign";//微信扫码登入

    public static final String URL_VIP_K12 = URL_BASE_PHP + "/zytc/public/index.php?ca=Vip.Index&source=client&projectSource=zybook3";//vip

    public static final String URL_VIDEO_DETAIL = URL_BASE_PHP + "/zybk/video/detail?pk=client_thirdPartner&courseId=";//视频

    public static final String URL_INTERNAL_BOOKS = URL_BASE_PHP + "/zybk/api/channel/index?key=k12_bootup_books" ;// 内置书籍

    /**
     * Non-final and ends with "?", so the caller's query follows directly.
     */
    public static String URL_DOWNLOAD_CHAPTER_INFO = URL_BASE_PHP + "/zybk/api/book/chapter?" ;// 单个章节price & md5

    /**
     * Same path as URL_READ_BOOK, but held in a separate, non-final field.
     */
    public static String URL_DOWNLOAD_SCHEME = URL_BASE_PHP + "/webintf/api/cmd";// 书籍查询 章节schemeID

    /**
     * Danmu Bubble
     */
    public static String URL_DANMU_BUBBLE_USER_LIST = URL_BASE_PHP + "/zyuc/api/bullet/frame/list";//用户账户气泡列表
    public static String URL_DANMU_BUBBLE_PRODUCTS = URL_BASE_PHP + "/zyuc/api/bullet/frame/product/list";//气泡商品列表
    public static final String URL_USER_ASSERT = URL_BASE_PHP + "/zyuc/api/get/coin/amount";
    /**
     * Format template; %s takes the productIds list as one string.
     */
    public static String URL_DANMU_BUBBLE_DETAIL = URL_BASE_PHP + "/zyuc/api/bullet/frame/detail?productIds=%s"; //商品详情页

    /**
     * Built from PluginRely.URL_BASE_PHP rather than this class's base, so it takes whatever that
     * field holds when this class initializes; %s takes the source.
     */
    public static final String URL_GROUP_SCORE_HOME = PluginRely.URL_BASE_PHP + "/zyuc/points/mall/index?source=%s";  // 积分商城首页地址

    public static final String URL_CLOUD_ALBUM_LIST_ALL = URL_BASE_PHP + "/zybk/api/ting/getRecordTingList?";//云端听书
    public static final String URL_CLOUD_DEL_ALBUM = URL_BASE_PHP + "/zybk/api/ting/delTingRecordBatch?";//删除一条云端听书

    /**
     * These k12user and k12cloud paths are built on URL_BASE_PHP, while the k12user account
     * addresses above use URL_UC_HTTPS_BASE; both bases hold the same default text.
     */
    public static final String URL_GRADE_SELECT = URL_BASE_PHP + "/k12user/out/info/setGrade";//学段选择
    public static final String URL_FAMILY_PASSWORD_CHECK = URL_BASE_PHP + "/k12user/out/parent/checkPassword";//检查密码
    public static final String URL_FAMILY_PASSWORD_SET = URL_BASE_PHP + "/k12user/out/parent/setPassword";//设置密码
    public static final String URL_FAMILY_PASSWORD_VERIFY_CODE = URL_BASE_PHP + "/k12user/out/parent/forgetCheck";//发送验证码
    public static final String URL_GRADE_INFO = URL_BASE_PHP + "/k12user/out/info/getGrade";//获取学段信息
    public static final String URL_FAMILY_BLACKLIST_LIST = URL_BASE_PHP + "/k12cloud/out/bookblack/list";//黑名单列表
    public static final String URL_FAMILY_BLACKLIST_LIST_IDS = URL_BASE_PHP + "/k12cloud/out/bookblack/listBookIds";

    public static final String URL_MINE = URL_BASE_PHP + "/zyapi/bookstore/user/mytab";//获取我的列表

    public static String appendURLDeviceParam(String url) {
        if (url == null)
            return "";
        // A "&p2=" or "&p3=" pair is taken as a sign that the parameters were already added, so
        // the address comes back untouched; a match at index 0 does not count because the test is
        // greater than zero.
        if (url.indexOf("&p2=") > 0 || url.indexOf("&p3=") > 0)
            return url;
        // Any '?' anywhere in the text, even inside a fragment, selects the "&" separator.
        if (url.indexOf('?') >= 0) {
            url += ("&" + Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());
        } else {
            url += ("?" + Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());
        }

        return url;
    }

    /**
     * Works like appendURLDeviceParam with two extra rules. An address already marked with "&p2="
     * or "&p3=" is handed to UserUrlHelper.replaceUrlParams when its usr value is empty or
     * missing. An address whose host fails isIreaderHost is returned unchanged, so pages on other
     * hosts get no account parameters from this method.
     */
    public static String appendURLParam(String url) {
        if (url == null)
            return "";
        if (url.indexOf("&p2=") > 0 || url.indexOf("&p3=") > 0) {
            // Three cases count as needing a refresh: "usr=&" (an empty value mid-query), a
            // trailing "usr=", and no "usr=" at all. Example: "...?a=1&p2=x&usr=" goes to
            // UserUrlHelper.replaceUrlParams, while "...?a=1&p2=x&usr=42" is returned as is.
            if (url.indexOf("usr=&") > 0 || url.endsWith("usr=") || url.indexOf("usr=") < 0)
                return UserUrlHelper.replaceUrlParams(url);
            return url;
        }

        // 如果不是功能的地址，不需要拼装的参数
        if (!isIreaderHost(url))
            return url;

        if (url.indexOf('?') >= 0) {
            url += ("&" + Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());
        } else {
            url += ("?" + Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());
        }
        return url;
    }

    /**
     * Produces exactly what appendURLParam does; neither adds a signature.
     */
    public static String appendURLParamNoSign(String url) {
        return appendURLParam(url);
    }

    /**
     * Adds zysid and zysign after the address's existing query, so the input is expected to
     * contain "?" already. Without a session both come back empty, as "&zysid=&zysign=". With a
     * session, the signature is computed from the address as passed in, before either pair is
     * appended, so the signed text never includes zysid or zysign.
     */
    public static String appendUrlSign(String url) {
        if (url == null)
            return null;
        String urlTmp = url;
        if (!Account.getInstance().hasSession()) {
            return urlTmp + "&zysid=&zysign=";
        }

        String p = Account.getInstance().decryptString(url);
        String sign = Util.urlEncode(p);

        String sid = Account.getInstance().getUserSSID();

        urlTmp = urlTmp + "&zysid=" + sid;
        urlTmp = urlTmp + "&zysign=" + sign;

        return urlTmp;
    }

    /**
     * 只拼接签名zysign
     * */
    public static String appendUrlSignOnly(String url) {
        // Unlike appendUrlSign, there is no session check and no zysid pair; a null address
        // returns null.
        if (url == null)
            return null;
        String urlTmp = url;
        // The signature is Account.decryptString of the original address passed through
        // Util.urlEncode, appended after "&zysign=".
        return urlTmp + "&zysign=" + Util.urlEncode(Account.getInstance().decryptString(url));
    }

    /**
     * Returns only the parameter string to append, not the address: the input is overwritten with
     * an optional separator plus account and device parameters. On the early exits it returns ""
     * for null, and the address itself when it already has the "&p2="/"&p3=" marker or its host
     * fails isIreaderHost. Example: an app-host address with a query and needSeparator true yields
     * "&" plus the parameters; with false, the parameters come without a leading separator.
     */
    public static String getAppendURLParams(String url, boolean needSeparator) {
        if (url == null)
            return "";
        if (url.indexOf("&p2=") > 0 || url.indexOf("&p3=") > 0)
            return url;

        // 如果不是功能的地址，不需要拼装的参数
        if (!isIreaderHost(url))
            return url;

        // The '?' test only decides which separator to prefix; none of the address text is kept in
        // the result.
        if (needSeparator) {
            if (url.indexOf('?') >= 0) {
                url = ("&" + Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());
            } else {
                url = ("?" + Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());
            }
        } else {
            url = (Account.getInstance().getUrlParam() + "&" + Device.getUrlParam());
        }
        return url;
    }

    /**
     * Builds the manual update-check address from URL_VERSION_UPDATE plus the running package
     * name. Example: package "a.b" gives URL_VERSION_UPDATE + "&package=a.b", while a null name
     * leaves "&package=" with an empty value.
     */
    public static String getUpdateURl() {
        StringBuilder sb = new StringBuilder(URL.URL_VERSION_UPDATE);

        String packageName = APP.getAppContext().getPackageName();
        if (null != packageName) {
            sb.append("&package=" + packageName);
        } else {
            sb.append("&package=");
        }
        return sb.toString();
    }

    /**
     * Returns just the signature part: null for null input, "" when there is no session, and
     * otherwise the URL-encoded Account.decryptString of the address. userSSID stays ""
     * throughout, so it adds nothing in front of the encoded text.
     */
    public static String getUrlSign(String url) {
        if (url == null)
            return null;

        String userSSID = "";
        if (!Account.getInstance().hasSession()) {
            return userSSID;
        }

        String p = Account.getInstance().decryptString(url);
        StringBuilder result = new StringBuilder();
        result.append(userSSID);
        result.append(Util.urlEncode(p));
        return result.toString();
    }

    /**
     * Reads the usr query parameter. Empty or null input gives null, as does an address without
     * usr; "usr=" with no value gives an empty string, and any exception while parsing is
     * swallowed and also yields null.
     */
    public static String getUsrFormUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }

        String usr = null;
        try {
            Uri uri = Uri.parse(url);
            usr = uri.getQueryParameter("usr");
        } catch (Exception e) {
        }

        return usr;
    }

    /**
     * 是否是项目自有域名
     *
     * @param url
     * @return
     */
    public static boolean isIreaderHost(String url) {
        // Empty or null text is never treated as an app address.
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        // The custom host of the debug environment stands for the app's own server.
        if (!TextUtils.isEmpty(ServerEnvConfig.customHost) && url.startsWith(ServerEnvConfig.customHost + "/")) {
            // Reached only when the address starts with customHost followed by '/', so a longer
            // host that merely begins with the same text falls through to the suffix checks below.
            return true;
        }
        boolean result = false;
        Uri uri = Uri.parse(url);
        // The rules below are applied to the host that DnsManager.restoreOriginalHost returns, not
        // to the raw host of the address; a null result ends in false at the next check.
        String host = com.torbedor.iReader.dns.DnsManager.getInstance().restoreOriginalHost(uri.getHost());
        if (host == null) {
            return result;
        }
        // A host containing a backslash is refused before any suffix test.
        if (host.contains("\\")) {
            return false;
        }

        // Three patterns appear. endsWith with a leading dot matches subdomains only, and the bare
        // domains are allowed separately by the equals tests. isDomainOrSubdomain matches the
        // domain itself or any subdomain, and the negated endsWith tests exclude image, download
        // and static-content subdomains, so appendURLParam leaves those unchanged.
        if ((host.endsWith(".bookco.example") && !host.endsWith("img.ad.bookco.example"))
                        || (host.endsWith(".bookapp.example") && !host.endsWith("d.bookapp.example") && !host.endsWith("ds.bookapp.example") && !host.endsWith("lgds.bookapp.example") && !host.endsWith("img.bookapp.example"))
                        || (isDomainOrSubdomain(host, "bookco01.example") && !host.endsWith("img.bookco01.example") && !host.endsWith("d.bookco01.example") && !host.endsWith("static.bookco01.example")&& !host.endsWith("lgimgs.bookco01.example")&& !host.endsWith("lgds.bookco01.example"))
                        || (isDomainOrSubdomain(host, "partnerhost.example") && !host.endsWith("ugc.partnerhost.example"))
                        || (host.equals("bookco.example")) || (host.equals("bookapp.example")) || (isDomainOrSubdomain(host, "bookco02.example"))
                        || (isDomainOrSubdomain(host, "bookco03.example")) || (isDomainOrSubdomain(host, "bookco-mobi.example"))
                        || (isDomainOrSubdomain(host, "ebookhost.example")) || isDomainOrSubdomain(host, "bookco-net.example")
                        || isDomainOrSubdomain(host, "bookco-cc.example") || isDomainOrSubdomain(host, "bookapp-cn.example")
                        || isDomainOrSubdomain(host, "bookapp-tw.example") || isDomainOrSubdomain(host, "bookapp-hk.example")
                        || isDomainOrSubdomain(host, "bookapp-mobi.example") || isDomainOrSubdomain(host, "loghost.example")
                        || isDomainOrSubdomain(host, "bookappm-net.example") || isDomainOrSubdomain(host, "bookappm.example")
                        || isDomainOrSubdomain(host, "shortlog.example")) {
            result = true;
        }

        return result;
    }

    /**
     * The dot before domain stops a bare suffix match: with domain "a.example", "a.example" and
     * "m.a.example" match, but "xa.example" does not.
     */
    private static boolean isDomainOrSubdomain(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }


    /**
     * 替换url中参数
     */
    public static String replaceUrlParam(String originUrl, String param, String value) {
        // Empty or null input comes back as is, with nothing appended.
        if (StringUtil.isEmpty(originUrl))
            return originUrl;
        if (!originUrl.contains("?" + param + "=") && !originUrl.contains("&" + param + "=")) {
            if (originUrl.contains("?"))
                originUrl += ("&" + param + "=" + value);
            else
                originUrl += ("?" + param + "=" + value);
            return originUrl;
        }
        // param and value are copied literally. Only a pair whose name follows '?' or '&' and
        // equals param is rewritten. With param "bid" and value "V", "ubid=1&bid=2" becomes
        // "ubid=1&bid=V".
        return originUrl.replaceAll("(?<=[?&])" + Pattern.quote(param) + "=[^&]*", Matcher.quoteReplacement(param + "=" + value));
    }

    /**
     * 去掉url中的账号相关参数，并拼接当前账号参数
     *
     * @param url
     */
    public static String toConversion(String url) {
        StringBuilder stringBuilder = new StringBuilder();

        try {
            // An address with no '?' gives -1 here, and substring(0, -1) throws, so the catch
            // returns the address unchanged.
            int start_i = url.indexOf("?");
            int len = url.length();

            stringBuilder.append(url.substring(0, start_i));
            stringBuilder.append("?");
            stringBuilder.append(Account.getInstance().getUrlParam());

            // When '?' is the very first character the loop is skipped, so only the account
            // parameters follow.
            if (start_i > 0) {
                String[] arr = url.substring(start_i + 1, len).split("&");

                for (String a : arr) {
                    // The names usr, rgt, zysid and zyeid are matched by prefix without '=', so a
                    // pair like "usrx=1" is dropped as well; p1, p3, p21 and p25 include the '=',
                    // so "p10=1" is kept.
                    if (a.startsWith("usr") || a.startsWith("rgt") || a.startsWith("zysid")
                            || a.startsWith("zyeid") || a.startsWith("p1=") || a.startsWith("p3=")
                            || a.startsWith("p21=") || a.startsWith("p25=")) {
                        // 去掉的
                    } else {
                        stringBuilder.append("&");
                        stringBuilder.append(a);
                    }
                }
            }

        } catch (Exception e) {
            // Any exception discards the partly rebuilt text and falls back to the original
            // address.
            stringBuilder.setLength(0);
            stringBuilder.append(url);
        }

        return stringBuilder.toString();
    }


}
