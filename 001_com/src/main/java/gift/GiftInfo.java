package gift;

/**
 * Plain data for one gift popup, plus the preference key names shared by GiftDialog, GiftHelper
 * and GiftManager.
 */
public class GiftInfo {

    /**  请求时间 key */
    public static final String REQUEST_TIME_KEY = "gift_request_time";
    /**  关闭 key */
    public static final String CLOSE_KEY_PREFIX = "gift_close_";
    /**  图片地址 */
    public String imgUrl;
    /** 跳转地址 */
    public String goUrl;
    /** 是否登陆 */
    public boolean isLogin;
    /** 时间 */
    public long time;
    /** 是否弹出 */
    public boolean isPop;
    /** 本地路径 */
    public String localPath;

    public GiftInfo() {
    }

    public String buildGiftUrl() {
        // Appends &pk=get_gift and expects goUrl to already carry a query string; for example,
        // x?a=1 gives x?a=1&pk=get_gift.
        return goUrl + "&pk=get_gift";
    }


}
