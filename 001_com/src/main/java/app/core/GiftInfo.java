/*
 * Holds one gift entry's display data and state; getJumpUrl appends a "pk=get_gift" parameter to
 * url.
 */
package app.core;

public class GiftInfo {
    public static final String CLOSE_PREFIX = "gift_close_";
    public static final String REQUEST_TIME_KEY = "gift_request_time";
    public String name;
    public String url;
    public String imageUrl;
    public String source;
    public boolean isDisplayed;
    public boolean isOpened;
    public long lastTime;

    public String getJumpUrl(){
        // The parameter is appended with "&", so url should already carry a query string; a null
        // url yields "null&pk=get_gift".
        return url + "&pk=get_gift";
    }
}
