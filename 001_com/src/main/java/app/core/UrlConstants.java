/*
 * Endpoint URLs for discovery, channel, task and sign pages. Most are URL.URL_BASE_PHP plus the
 * app.php path with a ca route and an optional key. They are computed once, when the class
 * initialises, from the base value at that moment.
 */
package app.core;

import com.torbedor.iReader.app.URL;

public class UrlConstants {
    public static final String DISCOVERY_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=ClientApi_Discovery.Index";
    public static final String FDA_CHANNEL_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=FDA";
    /**
     * The title parameter is written with Unicode escapes in the source, and no URL-encoding is
     * applied here.
     */
    public static final String FREE_CHANNEL_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_free&title=\u4eca\u65e5\u514d\u8d39";
    public static final String TASK_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Task.Index";
    public static final String ACTIVITY_CHANNEL_URL =  URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=ch_comActivity&title=\u6d3b\u52a8";
    public static final String XZZS_CHANNEL_URL =  URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Channel.Index&key=XZZS";
    public static final String SIGN_URL = URL.URL_BASE_PHP + "/zybook3/app/app.php?ca=Sign.Index";
    /**
     * This is the only absolute URL here that does not depend on URL_BASE_PHP.
     */
    public static final String SHOP_DETAIL_URL = "https://mall.shop.example/shop/detail?productId=92974&id=92974";
}
