/*
 * Reads a home-screen widget's current size from AppWidgetManager options and builds the
 * custom-scheme URIs that widget taps open. The size getters choose min or max bounds by
 * orientation. buildUri maps a page name to a path and query, filling ids from its varargs in
 * order, and toUri is the shortcut for pages that take no value.
 */
package app.core;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.torbedor.iReader.tools.Util;

public class BooksWidgetHelper {
    public static final String WIDGET_NAME = "books_app_widget_books";
    public static int getWidgetWidth(Context context, int appWidgetId) {
        // 获得Widget的宽度
        int maxWidth = 0;
        if (Util.isLandscape(context)) {
            // In landscape a widget spans its max width and min height, and in portrait its min
            // width and max height, so this getter and getWidgetHeight pick opposite bounds for
            // the same orientation; an absent option reads as 0.
            maxWidth = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        } else {
            maxWidth = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        }
        return maxWidth;
    }

    public static int getWidgetHeight(Context context, int appWidgetId) {
        // 获得Widget的高度
        int maxHeight = 0;
        if (Util.isLandscape(context)) {
            // This mirrors the width choice: min height in landscape, max height in portrait.
            maxHeight = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        } else {
            maxHeight = AppWidgetManager.getInstance(context).getAppWidgetOptions(appWidgetId).getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);
        }

        return maxHeight;
    }

    /** The widget link to a page that takes no values: buildUri(pageName). */
    public static Uri toUri(String pageName) {
        // With an empty values array, any page that reads values[0] throws
        // ArrayIndexOutOfBoundsException, so this suits only the tab and search pages.
        return buildUri(pageName);
    }

    public static Uri buildUri(String pageName, String... values){
        // Every result starts from this base. A null or empty page name, or one that matches no
        // case, returns the base alone with no path.
        StringBuilder builder = new StringBuilder("ireader://com.torbedor.read.edu");
        if (!TextUtils.isEmpty(pageName)){
            switch (pageName){
                case "优选":
                    builder.append("/maintab?tabindex=1");
                    builder.append("&closeback=false");
                    break;
                case "搜索页":
                    // Together these give the path "/search?&closeback=false".
                    builder.append("/search?");
                    builder.append("&closeback=false");
                    break;
                case "书架":
                    builder.append("/maintab?tabindex=0");
                    builder.append("&closeback=false");
                    break;
                case "指定url页面":
                    //ireader://com.torbedor.read.edu/openurl?url=http%3A%2F%2Fwww.baidu.com
                    builder.append("/openurl?url=");
                    // The value is appended as is, with no encoding, so a URL here must already be
                    // percent-encoded like the sample above.
                    builder.append(values[0]);
                    break;
                case "图书馆":
                    builder.append("/maintab?tabindex=2");
                    builder.append("&closeback=false");
                    break;
                case "听书播放页":
                    builder.append("/voiceplay?voicetype=26&bookid=");
                    builder.append(values[0]);
                    builder.append("&closeback=false");
                    break;
                case "听书播放页某章节":
                    builder.append("/voiceplay?voicetype=26&bookid=");
                    builder.append(values[0]);
                    // The second value is optional, and this case adds no closeback flag, unlike
                    // the plain player page.
                    if (values.length> 1){
                        builder.append("&programId=");
                        builder.append(values[1]);
                    }
                    break;
                case "书籍详情页":
                    builder.append("/showdetail?bookid=");
                    builder.append(values[0]);
                    builder.append("&closeback=false");
                    break;
                case "书籍阅读页":
                    builder.append("/readbook?bookid=");
                    builder.append(values[0]);
                    builder.append("&closeback=false");
                    break;
                case "书籍阅读页某章节":
                    builder.append("/readbook?bookid=");
                    builder.append(values[0]);
                    builder.append("&closeback=false");
                    // Example: ("书籍阅读页某章节", "123", "45") gives
                    // "/readbook?bookid=123&closeback=false&chapterId=45" after the base. With one
                    // value the chapterId part is left off.
                    if (values.length> 1){
                        builder.append("&chapterId=");
                        builder.append(values[1]);
                    }
                    break;
                case "视频课详情页":
                    builder.append("/videodetail?bookid=");
                    builder.append(values[0]);
                    // autoplay is added only when a second value is given, and this case has no
                    // closeback flag.
                    if (values.length > 1){
                        builder.append("&autoplay=");
                        builder.append(values[1]);
                    }
                    break;
            }
        }

        return Uri.parse(builder.toString());

    }
}
