package app.core;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Book detail pages opened from the book lists, plus the small checks those pages share. */
public class BookDetailNavigator {

    /* 打开书籍详情; the router hands the page to the book detail plugin when it is there */
    public static void openBookDetail(String bookId) {
        PageRouter.openUrl(APP.getCurrActivity(), URL.URL_BOOK_ONLINE_DETAIL + bookId, null);
    }

    /* 在书单编辑页打开书籍详情, in a screen of its own */
    public static void openBookDetailInEdit(String bookId) {
        PageRouter.openUrlWithNewActivity(APP.getCurrActivity(), URL.URL_BOOK_ONLINE_DETAIL + bookId, null, -1, true);
    }

    /* 按ISBN打开书籍详情 */
    public static void openIsbnDetail(String isbn) {
        PageRouter.openUrl(APP.getCurrActivity(), URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK + isbn), null);
    }

    public static void openBookDetailByIsbn(String isbn) {
        openIsbnDetail(isbn);
    }

    public static void openIsbnDetailInEdit(String isbn) {
        PageRouter.openUrlWithNewActivity(APP.getCurrActivity(), URL.appendURLParam(URL.URL_BOOKLIST_ISBN_BOOK + isbn),
                null, -1, true);
    }

    private static long lastFastClick;

    /** A second tap too soon after the first is dropped; its own clock, as a screen's own Util.inQuickClick may have just seen the same tap. */
    public static boolean isFastClick() {
        long last = lastFastClick;
        lastFastClick = System.currentTimeMillis();
        return lastFastClick - last >= 0 && lastFastClick - last < 500;
    }

    public static boolean isQuickClick() {
        return Util.inQuickClick();
    }

    public static boolean isIntercepted() {
        return Util.inQuickClick();
    }

    /** Both names are set and equal. */
    public static boolean isSameUser(String userName, String otherName) {
        return !TextUtils.isEmpty(userName) && userName.equals(otherName);
    }

    public static boolean isCurrentUser(String userId, String currentUserId) {
        return isSameUser(userId, currentUserId);
    }

    /** A time given in seconds since 1970 as a date; any other text is shown as it is. */
    public static String formatTime(String time) {
        if (TextUtils.isEmpty(time)) {
            return "";
        }
        try {
            return formatTime(Long.parseLong(time.trim()));
        } catch (NumberFormatException e) {
            return time;
        }
    }

    public static String formatTime(long seconds) {
        if (seconds < 1000000000L) {
            return String.valueOf(seconds);
        }
        return new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000L));
    }

    /** The data of a web share, as Share.shareWeb reads it. */
    public static JSONObject buildShareJson(String title, String content, String url, String picUrl) {
        JSONObject json = new JSONObject();
        try {
            json.put("title", title);
            json.put("content", content);
            json.put("summary", content);
            json.put("url", url);
            json.put("picUrl", picUrl);
        } catch (JSONException e) {
            LOG.e(e);
        }
        return json;
    }

    public static JSONObject buildShareObject(String title, String content, String url, String picUrl) {
        return buildShareJson(title, content, url, picUrl);
    }

    public static JSONObject buildShareData(String title, String content, String url, String picUrl) {
        return buildShareJson(title, content, url, picUrl);
    }
}
