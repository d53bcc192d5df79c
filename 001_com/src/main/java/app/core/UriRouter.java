/*
 * Routes deep-link Uris, by exact path match, to handlers that open book detail pages, web pages,
 * the reader, search, the audio player, video detail pages or a main tab, or that add a book to
 * the shelf. Each handler reads its own query parameters. The ones that open pages pass the trace
 * id, source and page id through buildTrackedUrl before calling the online launcher. dispatch
 * looks only at the path, so isKnownScheme and isReadBookUri let callers test a Uri's scheme
 * first. Handlers that parse numbers catch and log the failure, so a non-numeric id opens nothing.
 */
package app.core;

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
import com.torbedor.iReader.Entrance.BookLauncher;
import com.torbedor.iReader.Entrance.OnlineLauncher;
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

public class UriRouter {
    private static final String PARAM_PVER = "pver";
    private static final String PARAM_FROM = "from";
    private static final String PARAM_TRACE_ID = "traceid";
    private static final String PARAM_TYPE = "type";
    private static final String PARAM_PAGE_ID = "pageid";
    public static final String PARAM_URL = "url";
    public static final String PARAM_BOOK_ID = "bookid";
    public static final String PARAM_AUTOPLAY = "autoplay";
    public static final String PARAM_PROGRAM_ID = "programId";
    public static final String PARAM_VOICE_TYPE = "voicetype";
    public static final String PARAM_TAB_INDEX = "tabindex";
    public static final String PARAM_TAB_KEY = "tabkey";
    public static final String PARAM_CHANNEL_KEY = "channelkey";
    public static final String PARAM_CLOSE_BACK = "closeback";
    public static final String PARAM_BACK_FROM = "backfrom";
    private static final String PATH_READ_BOOK = "/readbook";
    public static final String PATH_MAIN_TAB = "/maintab";
    private static final String PATH_OPEN_URL = "/openurl";
    private static final String PATH_SHOW_DETAIL = "/showdetail";
    private static final String PATH_DOWNLOAD_BOOK = "/downloadbook";
    private static final String PATH_SEARCH = "/search";
    private static final String PATH_VOICE_PLAY = "/voiceplay";
    private static final String PATH_VIDEO_DETAIL = "/videodetail";
    public static final String PARAM_CHAPTER_ID = "chapterId";
    public static final String PARAM_KEYWORDS = "keywords";
    /**
     * isKnownScheme matches these exactly and case-sensitively.
     */
    public static final String[] SCHEMES = new String[]{"ireader", "ireaderedu"};

    // 判断输入的scheme是否是已知的
    public static boolean isKnownScheme(String scheme) {

        if (TextUtils.isEmpty(scheme)) {
            return false;
        }
        for (int i = 0; i < SCHEMES.length; i++) {
            if (SCHEMES[i].equals(scheme)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isReadBookUri(Uri uri) {
        if (uri == null) {
            return false;
        }
        // 判断输入的scheme是否是我们能处理的
        String scheme = uri.getScheme();
        if (TextUtils.isEmpty(scheme) || !isKnownScheme(scheme)) {
            return false;
        } else {
            String path = uri.getPath();
            if (TextUtils.isEmpty(path)) {
                return false;
            }
            return path.equals(PATH_READ_BOOK);
        }
    }

    /**
     * The argument is parsed as a whole Uri and wrapped in a VIEW intent; the result is true when
     * the package manager lists at least one activity for it, otherwise false.
     */
    public static boolean canResolveIntent(String scheme) {
        boolean result = false;
        PackageManager pm = APP.getAppContext().getPackageManager();
        List<ResolveInfo> activities = pm.queryIntentActivities(new Intent(Intent.ACTION_VIEW, Uri.parse(scheme)), 0);
        if (activities != null && activities.size() > 0) {
            return true;
        } else {
            return result;
        }
    }

    /**
     * Null or empty gives 0, and so does any text Integer.parseInt rejects; for example "12" gives
     * 12 and "12a" gives 0.
     */
    private static int parseIntOrZero(String value) {
        try {
            if (TextUtils.isEmpty(value))
                return 0;
            else
                return Integer.parseInt(value);
        } catch (Throwable e) {
            // ignore
        }
        return 0;
    }

    /**
     * Nothing opens without a bookid. closeback and backfrom follow Uri.getBooleanQueryParameter,
     * which reads "false" or "0" as false and any other present value as true.
     */
    private static void handleShowDetail(Uri uri) {
        String bookId = uri.getQueryParameter("bookid");
        String traceId = uri.getQueryParameter("traceid");
        String from = uri.getQueryParameter("from");
        String pageId = uri.getQueryParameter("pageid");
        boolean closeback = uri.getBooleanQueryParameter("closeback", false);
        boolean isBackFrom = uri.getBooleanQueryParameter("backfrom", false);

        if (!TextUtils.isEmpty(bookId)) {
            String url = URL.URL_BOOK_ONLINE_DETAIL3;
            url += bookId;
            url = buildTrackedUrl(traceId, from, pageId, url);
            OnlineLauncher.openOnlineUrlFull(url, closeback, isBackFrom, from,
                    false);
        }
    }

    private static void handleOpenUrl(Uri uri) {
        // getQueryParameter already decodes once, so Uri.decode here removes a second layer of
        // encoding from the link.
        String url = Uri.decode(uri.getQueryParameter("url"));
        String traceId = uri.getQueryParameter("traceid");
        String from = uri.getQueryParameter("from");
        String pageId = uri.getQueryParameter("pageid");
        url = buildTrackedUrl(traceId, from, pageId, url);
        // a page off the app's own servers opens in the browser, not in the app's page with its script bridge
        if (!TextUtils.isEmpty(url) && !URL.isIreaderHost(url)) {
            APP.openURLByBrowser(url);
            return;
        }
        boolean closeback = uri.getBooleanQueryParameter("closeback", false);
        boolean isBackFrom = uri.getBooleanQueryParameter("backfrom", false);

        // The plain in-app open is used only with a non-empty url and neither return flag set;
        // otherwise openOnlineUrlFull receives the flags and the source.
        if (!TextUtils.isEmpty(url) && !closeback && !isBackFrom) {

            OnlineLauncher.openOnlinePage(APP.getCurrActivity(), url, false);
        } else {
            OnlineLauncher.openOnlineUrlFull(url, closeback, isBackFrom, from,
                    false);
        }
    }

    private static void handleDownloadBook(Uri uri) {
        // A network type of -1 counts as offline: the user gets a network error toast and nothing
        // is added.
        boolean isNetConnected = Device.getNetType() != -1;
        if (!isNetConnected) {
            APP.showToast(R.string.tip_net_error);
            return;
        }

        String bookId = uri.getQueryParameter("bookid");
        if (!TextUtils.isEmpty(bookId)) {
            try {
                // A non-numeric bookid throws here and is only logged.
                PluginRely.addToBookShelf(Integer.parseInt(bookId));
            } catch (Throwable t) {
                LOG.e(t);
            }
        }
    }

    /**
     * Returns without storing or sending anything for a null Uri, a missing or non-numeric
     * tabindex, or a value outside 0 to MainTabs.TAB_COUNT minus 1. Otherwise the index is saved
     * under state_recover, an optional channelkey is saved as lastChannel, and a message carries
     * the index in arg1.
     */
    public static void handleMainTab(Uri uri) {
        if (uri == null) {
            return;
        }
        try {
            String value = uri.getQueryParameter("tabindex");
            if (TextUtils.isEmpty(value)) {
                return;
            }
            int tabIndex = Integer.parseInt(value);
            if (tabIndex < 0 || tabIndex >= MainTabs.TAB_COUNT) {
                return;
            }
            SPHelperTemp.getInstance().setInt("state_recover", tabIndex);

            value = uri.getQueryParameter("channelkey");
            if (!TextUtils.isEmpty(value)) {
                SharedPreferences mBookStoreSP = IreaderApplication.getInstance().getSharedPreferences(
                        "com.torbedor.iReader.bookstore.SP",
                        0);
                SharedPreferences.Editor editor = mBookStoreSP.edit();
                editor.putString("lastChannel", value);
                // commit writes synchronously, so the channel is stored before the message below
                // is sent.
                editor.commit();
            }

            Message msg = Message.obtain();
            msg.what = 910033;
            msg.arg1 = tabIndex;
            APP.sendMessage(msg);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * The schemeVersion meta-data as text; it becomes "-1" when the key or the package is missing.
     */
    private static String getSchemeVersion() {
        int version = getMetaDataInt("com.torbedor.read.edu", "schemeVersion");
        return "" + version;
    }

    private static void handleReadBook(Uri uri) {
        try {
            String bookId = uri.getQueryParameter("bookid");
            String chapterId = uri.getQueryParameter("chapterId");
            // A missing or non-numeric bookid throws here and is logged, so the reader never
            // opens; a bad chapterId only falls back to 0.
            int nBookId = Integer.parseInt(bookId);
            int nChapterId = parseIntOrZero(chapterId);
            BookLauncher.openBookById(nBookId, nChapterId);
        } catch (Throwable e) {
            LOG.e(e);
        }
    }

    /**
     * uri must be non-null. Paths compare exactly, so /MainTab or /maintab/ matches no branch and
     * the call does nothing.
     */
    public static void dispatch(Uri uri) {
        String path = uri.getPath();
        if (TextUtils.isEmpty(path)) {
            return;
        }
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

    private static void handleSearch(Uri uri) {

        String keywords = uri.getQueryParameter("keywords");

        try {

            // keywords is null when the parameter is absent and is passed on as it is.
            PluginFactory.launchSearchPlugin(APP.getCurrActivity(), keywords, 0);
            Util.overridePendingTransition(APP.getCurrActivity(), 0, 0);
        } catch (Throwable e) {
            LOG.e(e);
        }

    }

    /**
     * Returns -1 when the package is not found or the key is absent; Bundle.getInt yields 0 when
     * the key holds a non-integer value.
     */
    public static int getMetaDataInt(String packagename, String name) {
        try {
            PackageManager pm = APP.getAppContext().getPackageManager();
            ApplicationInfo ai = pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
            Bundle data = ai.metaData;
            if (data != null && data.containsKey(name)) {
                return data.getInt(name);
            }
        } catch (PackageManager.NameNotFoundException e) {
            LOG.E("getMetaDataBundle", e.getMessage(), e);
        }
        return -1;
    }

    /**
     * Builds the video page URL from bookid and the autoplay text plus the tracking values; the
     * result is false whether or not a page opened.
     */
    public static boolean handleVideoDetail(Uri uri) {
        String traceId = uri.getQueryParameter(PARAM_TRACE_ID);
        String from = uri.getQueryParameter(PARAM_FROM);
        String pageId = uri.getQueryParameter(PARAM_PAGE_ID);
        String bookid = uri.getQueryParameter(PARAM_BOOK_ID);
        String autoplay = uri.getQueryParameter(PARAM_AUTOPLAY);
        boolean closeback = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backfrom = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        if (!TextUtils.isEmpty(bookid)) {
            String url = URL.URL_VIDEO_DETAIL + bookid + "&autoplay=" + autoplay;
            url = buildTrackedUrl(traceId, from, pageId, url);
            OnlineLauncher.openOnlineUrlFull(url, closeback, backfrom, from,
                    false);
        }
        return false;
    }

    private static void handleVoicePlay(Uri uri) {
        String bookid = uri.getQueryParameter(PARAM_BOOK_ID);
        String programId = uri.getQueryParameter(PARAM_PROGRAM_ID);
        String voicetype = uri.getQueryParameter(PARAM_VOICE_TYPE);
        boolean closeback = uri.getBooleanQueryParameter(PARAM_CLOSE_BACK, false);
        boolean backformclub = uri.getBooleanQueryParameter(PARAM_BACK_FROM, false);
        // autoplay defaults to true when absent, unlike the false default of the two return flags.
        boolean isPlay = uri.getBooleanQueryParameter(PARAM_AUTOPLAY, true);
        String from = uri.getQueryParameter(PARAM_FROM);
        if (!TextUtils.isEmpty(bookid)) {
            try {
                Activity currAct = APP.getCurrActivity();
                // Nothing is launched when no activity is current.
                if (currAct != null) {
                    Intent intent = new Intent(currAct, ClubPlayerActivity.class);
                    Bundle bundle = new Bundle();
                    // voicetype is required: a missing or non-numeric value throws and the player
                    // is not started, even with a valid bookid.
                    bundle.putInt("reqType", Integer.parseInt(voicetype));
                    bundle.putInt("albumId", Integer.parseInt(bookid));
                    if (!TextUtils.isEmpty(programId)) {
                        bundle.putInt(PARAM_PROGRAM_ID, Integer.parseInt(programId));
                    }
                    bundle.putBoolean(PARAM_CLOSE_BACK, closeback);
                    bundle.putBoolean(PARAM_BACK_FROM, backformclub);
                    bundle.putString(PARAM_FROM, from);
                    bundle.putBoolean("isPlay", isPlay);
                    intent.putExtras(bundle);
                    // Started for a result, so the current activity receives the player's outcome
                    // under request code 8452.
                    currAct.startActivityForResult(intent, 8452);
                    Util.overridePendingTransition(currAct, 0, 0);
                }
            } catch (Throwable t) {
                LOG.e(t);
            }
        }
    }

    /**
     * Appends each non-empty value with '&', never '?', and without encoding, in the order appkey,
     * traceid, pageid. Example: from=push, an empty traceId and pageId=home turn U into
     * U&appkey=push&pageid=home.
     */
    private static String buildTrackedUrl(String traceId, String from, String pageId, String url) {
        if (!TextUtils.isEmpty(from)) {
            url = url + "&appkey=" + from;
        }
        if (!TextUtils.isEmpty(traceId)) {
            url = url + "&" + PARAM_TRACE_ID + "=" + traceId;
        }
        if (!TextUtils.isEmpty(pageId)) {
            url = url + "&" + PARAM_PAGE_ID + "=" + pageId;
        }
        return url;
    }
}
