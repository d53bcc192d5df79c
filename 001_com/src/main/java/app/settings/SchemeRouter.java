/*
 * Routes deep-link URIs of the two supported schemes to in-app screens. A caller passes a Uri to
 * dispatch, which matches its path exactly against the PATH_ constants and hands it to one
 * handler; empty or unknown paths are dropped. Each handler reads its own query parameters. The
 * page handlers build a web address through buildUrl and pass it to PageLauncher; the others start
 * the reader, the search plugin or the player activity, or post a message to switch tabs. Scheme
 * checks sit apart in isSupportedScheme and isReadBookUri, so dispatch itself never looks at the
 * scheme.
 */
package app.settings;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.activity.ClubPlayerActivity;
import com.torbedor.read.edu.R;

import java.util.List;

import launcher.PageLauncher;
import launcher.ReaderLauncher;

/**
 * ireader:// 和 ireaderedu:// scheme router.
 * 负责 dispatch 到 PageLauncher / ReaderLauncher 等。
 */
public class SchemeRouter {

    /** 支持的 scheme */
    public static final String[] SCHEMES = {"ireader", "ireaderedu"};

    public static final String PATH_SHOW_DETAIL = "/showdetail";
    public static final String PATH_OPEN_URL = "/openurl";
    public static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
    public static final String PATH_MAIN_TAB = "/maintab";
    public static final String PATH_READ_BOOK = "/readbook";
    public static final String PATH_SEARCH = "/search";
    public static final String PATH_VOICE_PLAY = "/voiceplay";
    public static final String PATH_VIDEO_DETAIL = "/videodetail";

    /**
     * getQueryParameter matches keys case-sensitively, so chapterId and programId must keep their
     * capitals while the other keys stay lower case.
     */
    public static final String PARAM_BOOK_ID = "bookid";
    public static final String PARAM_CHAPTER_ID = "chapterId";
    public static final String PARAM_URL = "url";
    public static final String PARAM_TRACE_ID = "traceid";
    public static final String PARAM_FROM = "from";
    public static final String PARAM_PAGE_ID = "pageid";
    public static final String PARAM_CLOSE_BACK = "closeback";
    public static final String PARAM_BACK_FROM = "backfrom";
    public static final String PARAM_TAB_INDEX = "tabindex";
    public static final String PARAM_CHANNEL_KEY = "channelkey";
    public static final String PARAM_KEYWORDS = "keywords";
    public static final String PARAM_PROGRAM_ID = "programId";
    public static final String PARAM_VOICE_TYPE = "voicetype";
    public static final String PARAM_TAB_KEY = "tabkey";
    public static final String PARAM_AUTOPLAY = "autoplay";


    public static final String PARAM_PVER = "pver";
    public static final String PARAM_TYPE = "type";

    /**
     * Appends with '&', so the given url must already carry a query string. Empty or null parts
     * are skipped, and the from value goes out under the key appkey. Example: url "d?id=1", from
     * "a", traceId "", pageId "p" gives "d?id=1&appkey=a&pageid=p".
     */
    public static String buildUrl(String traceId, String from, String pageId, String url) {
        if (!TextUtils.isEmpty(from)) {
            url += "&appkey=" + from;
        }
        if (!TextUtils.isEmpty(traceId)) {
            url += "&traceid=" + traceId;
        }
        if (!TextUtils.isEmpty(pageId)) {
            url += "&pageid=" + pageId;
        }
        return url;
    }


    /**
     * Returns -1 when the package is not installed or the key is absent, so -1 cannot be told
     * apart from a stored -1.
     */
    public static int getMetaDataInt(String pkgName, String metaKey) {
        int retVal = -1;
        try {
            ApplicationInfo appInfo = APP.getAppContext().getPackageManager().getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                if (bundle.containsKey(metaKey)) {
                    retVal = bundle.getInt(metaKey);
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.E("getMetaDataBundle", e.getMessage(), e);
        }
        return retVal;
    }

    /**
     * Never throws: null or "" gives 0, "12" gives 12, and "abc" or an out-of-range value such as
     * "99999999999" also gives 0.
     */
    public static int parseIntSafe(String task) {
        try {
            return TextUtils.isEmpty(task) ? 0 : Integer.parseInt(task);
        } catch (Throwable tr) {
            return 0;
        }
    }


    /**
     * Reads this app's own manifest meta-data and returns it as text, so a missing entry comes
     * back as "-1".
     */
    public static String getSchemeVersion() {
        return "" + getMetaDataInt("com.torbedor.read.edu", "schemeVersion");
    }

    /**
     * Exact, case-sensitive match against SCHEMES, so "IREADER" is rejected.
     */
    public static boolean isSupportedScheme(String scheme) {
        if (TextUtils.isEmpty(scheme))
            return false;
        for (int i = 0; i < SCHEMES.length; i++) {
            if (SCHEMES[i].equals(scheme))
                return true;
        }
        return false;
    }

    public static boolean isReadBookUri(Uri uri) {
        if (uri == null)
            return false;
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme))
            return false;
        if (!isSupportedScheme(scheme))
            return false;
        String host = uri.getPath();
        if (TextUtils.isEmpty(host))
            return false;
        return host.equals(PATH_READ_BOOK);
    }

    /** The query runs on an intent with the given action. */
    public static boolean hasResolvableActivity(String intent) {
        // True when at least one activity on the device resolves the action; no match flags are
        // passed to the query.
        boolean result = false;
        List<ResolveInfo> resolves = APP.getAppContext().getPackageManager().queryIntentActivities(new Intent(intent), 0);
        if (resolves != null && resolves.size() > 0) {
            result = true;
        }
        return result;
    }

    /**
     * Does nothing without a bookid; the detail address is the fixed prefix plus the id, followed
     * by the tracking parameters.
     */
    public static void handleShowDetail(Uri uri) {
        String url;
        String bookid = uri.getQueryParameter(PARAM_BOOK_ID);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        // getBooleanQueryParameter treats "false" and "0" as false and any other present value as
        // true; an absent key gives false.
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        if (!TextUtils.isEmpty(bookid)) {
            url = URL.URL_BOOK_ONLINE_DETAIL3 + bookid;
            url = buildUrl(traceId, from, pageId, url);
            PageLauncher.open(url, closeBack, backFrom, from, false);
        }
    }

    public static void handleOpenUrl(Uri uri) {
        String url = uri.getQueryParameter(PARAM_URL);
        // getQueryParameter has already decoded the value once, and this decodes it a second time,
        // so a url that was encoded twice comes out plain.
        url = Uri.decode(url);
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        url = buildUrl(traceId, from, pageId, url);
        // a page off the app's own servers opens in the browser, not in the app's page with its script bridge
        if (!TextUtils.isEmpty(url) && !URL.isIreaderHost(url)) {
            APP.openURLByBrowser(url);
            return;
        }

        // The plain case (neither flag set) opens the page inside the current activity. If either
        // flag is set, or the url is empty, PageLauncher.open handles it and receives the flags
        // and the source.
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        if (!TextUtils.isEmpty(url) && !closeBack && !backFrom) {
            PageLauncher.openInActivity(APP.getCurrActivity(), url, false);
        } else {
            PageLauncher.open(url, closeBack, backFrom, from, false);
        }
    }

    public static void handleDownloadBook(Uri uri) {
        // -1: no network
        if (Device.getNetType() == -1) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        // A non-numeric bookid makes parseInt throw; the error is logged and nothing is added to
        // the shelf.
        String bookid = uri.getQueryParameter(PARAM_BOOK_ID);
        if (!TextUtils.isEmpty(bookid)) {
            try {
                PluginRely.addToBookShelf(Integer.parseInt(bookid));
            } catch (Throwable tr) {
                LOG.e(tr);
            }
        }
    }

    /**
     * Every failure here, including a bad number, is caught and logged, so a malformed link only
     * leaves the tabs as they are.
     */
    public static void handleMainTab(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            String tabIndexStr = uri.getQueryParameter(PARAM_TAB_INDEX);
            if (TextUtils.isEmpty(tabIndexStr)) {
                return;
            }
            int tabIndex = Integer.parseInt(tabIndexStr);
            // Valid indices run from 0 to tabCount - 1; with 5 tabs, "5" or "-1" is ignored before
            // anything is written.
            if (tabIndex < 0 || tabIndex >= MainTabConfig.tabCount) {
                return;
            }
            // The index is stored before the message below is posted.
            SPHelperTemp.getInstance().setInt("state_recover", tabIndex);
            final String channelkey = uri.getQueryParameter(PARAM_CHANNEL_KEY);
            if (!TextUtils.isEmpty(channelkey)) {
                SharedPreferences pref = IreaderApplication.getInstance().getSharedPreferences("com.torbedor.iReader.bookstore.SP", android.content.Context.MODE_PRIVATE);
                android.content.SharedPreferences.Editor editor = pref.edit();
                editor.putString("lastChannel", channelkey);
                // commit writes synchronously, so the channel is on disk before the message below
                // goes out.
                editor.commit();
            }

            // Message.obtain takes a recycled instance from the pool, and arg1 carries the tab
            // index to the receiver.
            Message msg = Message.obtain();
            msg.what = 910033;
            msg.arg1 = tabIndex;
            APP.sendMessage(msg);
        } catch (Throwable tr) {
            LOG.e(tr);
        }
    }

    public static void handleReadBook(Uri uri) {
        try {
            String bookid = uri.getQueryParameter(PARAM_BOOK_ID);
            String chapterId = uri.getQueryParameter(PARAM_CHAPTER_ID);
            // bookid must parse, or the open is skipped and only logged; a missing or bad
            // chapterId becomes chapter 0.
            ReaderLauncher.openReader(Integer.parseInt(bookid), parseIntSafe(chapterId));
        } catch (Throwable tr) {
            LOG.e(tr);
        }
    }

    /**
     * Only one handler runs for each path, and the return value of handleVideoDetail is dropped
     * here.
     */
    public static void dispatch(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) return;
        if (path.equals(PATH_MAIN_TAB)) {
            handleMainTab(uri);
        } else if (path.equals(PATH_OPEN_URL)) {
            handleOpenUrl(uri);
        } else if (path.equals(PATH_SHOW_DETAIL)) {
            handleShowDetail(uri);
        } else if (path.equals(PATH_DOWNLOAD_BOOK)) {
            handleDownloadBook(uri);
        } else if (path.equals(PATH_READ_BOOK)) {
            handleReadBook(uri);
        } else if (path.equals(PATH_SEARCH)) {
            handleSearch(uri);
        } else if (path.equals(PATH_VOICE_PLAY)) {
            handleVoicePlay(uri);
        } else if (path.equals(PATH_VIDEO_DETAIL)) {
            handleVideoDetail(uri);
        }
    }


    public static void handleSearch(Uri uri) {
        String keywords = uri.getQueryParameter(PARAM_KEYWORDS);
        try {
            // keywords may be null when the link has none, and it is passed on as is.
            PluginFactory.launchSearchPlugin(APP.getCurrActivity(), keywords, 0);
        } catch (Throwable tr) {
            LOG.e(tr);
        }
    }

    /**
     * Returns false on every path, whether or not a page was opened.
     */
    public static boolean handleVideoDetail(Uri uri) {
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        String bookid = uri.getQueryParameter(PARAM_BOOK_ID);
        String autoplay = uri.getQueryParameter(PARAM_AUTOPLAY);
        if (!TextUtils.isEmpty(bookid)) {
            // The autoplay value is appended as given; buildUrl then adds the tracking parameters
            // after it.
            String url = URL.URL_VIDEO_DETAIL + bookid + "&autoplay=" + autoplay;
            url = buildUrl(traceId, from, pageId, url);
            PageLauncher.open(url, closeBack, backFrom, from, false);
        }
        return false;
    }

    public static void handleVoicePlay(Uri uri) {
        String bookid = uri.getQueryParameter(PARAM_BOOK_ID);
        String programId = uri.getQueryParameter(PARAM_PROGRAM_ID);
        String voicetype = uri.getQueryParameter(PARAM_VOICE_TYPE);
        boolean closeBack = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backFrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        String from = uri.getQueryParameter(PARAM_FROM);
        if (!TextUtils.isEmpty(bookid)) {
            try {
                // Without a current activity there is nothing to launch from, so the link is
                // ignored.
                final Activity ma = APP.getCurrActivity();
                if (ma != null) {
                    Intent intent = new Intent(ma, ClubPlayerActivity.class);
                    Bundle bundle = new Bundle();
                    // voicetype is required: if it is missing or non-numeric, parseInt throws, the
                    // exception is caught and the player is not started, while programId is
                    // optional.
                    bundle.putInt("reqType", Integer.parseInt(voicetype));
                    bundle.putInt("albumId", Integer.parseInt(bookid));
                    if (!TextUtils.isEmpty(programId)) {
                        bundle.putInt("programId", Integer.parseInt(programId));
                    }
                    bundle.putBoolean("closeback", closeBack);
                    bundle.putBoolean("backfrom", backFrom);
                    bundle.putString("from", from);
                    bundle.putBoolean("isPlay", true);
                    intent.putExtras(bundle);
                    // Started for a result with a fixed request code. The pending transition is
                    // overridden on the same activity with both values set to 0.
                    ma.startActivityForResult(intent, 8452);
                    Util.overridePendingTransition(ma, 0, 0);
                }
            } catch (Throwable tr) {
                LOG.e(tr);
            }
        }
    }


}
