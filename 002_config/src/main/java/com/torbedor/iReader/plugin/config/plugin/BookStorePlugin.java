/*
 * Claims bookstore urls for the plugin router and turns them into page names, a JSON extra and a
 * Bundle. match reads path fragments and query parameters from the url and returns a code from 0
 * to 8, where 0 means the url is not claimed. That same code is then handed to getEntryName and
 * getBundle to choose the fragment and its arguments. makeExtra is public and static, so other
 * code can build the same style and key JSON without an instance.
 */
package com.torbedor.iReader.plugin.config.plugin;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.plugin.config.util.Util;
import com.torbedor.iReader.tools.LOG;

import org.json.JSONObject;

public class BookStorePlugin extends Plugin {
    public static final String PLUGIN_BOOKSTORE = "pluginwebdiff_k12bookstore";
    /**
     * When the router is asked for this internal web page, match examines the real url carried in
     * the Bundle instead.
     */
    public static final String INTERNAL_WEBFRAGMENT = "page://main/com.torbedor.iReader.ui.fragment.WebFragment";
    /**
     * These codes continue the literal codes 1 to 5 returned by match, and the same numbers select
     * cases in getEntryName and getBundle.
     */
    private static final int KEY_CLUB_DETAIL = 6;
    private static final int TARGET_GROUP_SELECT_BOOK = 7;
    private static final int TARGET_BOOK_COLLECTION_DETAIL = 8;

    @Override
    public String getName() {
        return PLUGIN_BOOKSTORE;
    }

    @Override
    public int match(String url, Uri uri, Bundle extra) {
        if (INTERNAL_WEBFRAGMENT.equals(url)) {
            // The url is replaced by the Bundle's url entry; if parsing fails, the old uri is kept
            // while the checks below use the new url string.
            url = extra.getString("url");
            try {
                uri = Uri.parse(url);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        String key = uri.getQueryParameter("key");
        String ca = uri.getQueryParameter("ca");
        String sectionId = uri.getQueryParameter("sectionId");
        String isNative = uri.getQueryParameter("isNative");
        String act = uri.getQueryParameter("act");


        // isNative=false rejects the url even when the path is known, and isNative=true claims any
        // url with code 1.
        if ("false".equals(isNative)) {
            return 0;
        } else if ("true".equals(isNative) || ("Book.GetList".equals(ca) && !TextUtils.isEmpty(sectionId) && !sectionId.contains("bl-")) || (!TextUtils.isEmpty(url) && url.contains("/zybk/channel/booklist")) ||
                (!TextUtils.isEmpty(url) && url.contains("/zybk/channel/index")) || (!TextUtils.isEmpty(url) && (url.contains("/zybk/comic/index") || url.contains("/zybk/yousheng/index")) && !TextUtils.isEmpty(act) && (act.equals("catebook") || act.equals("category") || act.equals("rank") || act.equals("zhuifan")))) {
            // For /zybk/comic/index?act=rank, the comic path together with act rank gives 1. The
            // same path without act falls through, matches no later check and gives 0.
            // Book.GetList counts only when sectionId is non-empty and lacks bl-.
            return 1;
        } else if (TextUtils.isEmpty(url)) {
            return 0;
        } else if (url.contains("/zybk/category/index") || (url.contains("/zybook/u/p/book.php") && "1K1".equals(key))) {
            // The checks run in order, so a url containing both /zybk/category/index and
            // /zybk/rank/index gets 2; book.php counts only with key 1K1.
            return 2;
        } else if (url.contains("/zybk/category/filter")) {
            return 3;
        } else if (url.contains("/zybk/rank/index") || url.contains("/zybk/api/rank/books") || url.contains("/zybk/rank/books")) {
            return 4;
        } else if (url.contains("GlobalSearchFragment")) {
            return 5;
        }
        // An audio detail url with no type, or with type 1, gets the club detail code 6.
        if (url.contains("/zybk/audio/detail")) {
            String type = uri.getQueryParameter("type");
            if (TextUtils.isEmpty(type) || type.equals("1")) {
                return KEY_CLUB_DETAIL;
            }
        }
        // an audio detail url of another type still falls through to the checks below
        if (url.contains("/zybk/circle/select/book")) {
            return TARGET_GROUP_SELECT_BOOK;
        } else if (url.contains("/zybk/collection/info")) {
            return TARGET_BOOK_COLLECTION_DETAIL;
        }
        return 0;
    }

    @Override
    protected String getEntryName(String url, Uri uri, int matchResult) {
        // An empty entry is returned for code 3, for any unlisted code and for code 1 unless one
        // of the act rules below applies.
        String entry = "";
        switch (matchResult) {
            case 1:
                // On yousheng urls only act=rank names a page; act=zhuifan is honoured only on
                // other urls. For example, comic index with act=zhuifan gives
                // CartoonWatchingFragment, while yousheng index with act=zhuifan gives an empty
                // entry.
                if (!TextUtils.isEmpty(url) && url.contains("/zybk/yousheng/index") && uri != null) {
                    String act = uri.getQueryParameter("act");
                    if ("rank".equals(act)) {
                        entry = "VoiceRankFragment";
                    }
                } else if (uri != null) {
                    String act = uri.getQueryParameter("act");
                    if ("zhuifan".equals(act)) {
                        entry = "CartoonWatchingFragment";
                    }
                }
                break;
            case 2:
                entry = "CategoryFragment";
                break;
            case 4:
                entry = "BookRankFragment";
                break;
            case 5:
                entry = "GlobalSearchFragment";
                break;
            case KEY_CLUB_DETAIL:
                entry = "ClubDetailFragment";
                break;
            case TARGET_GROUP_SELECT_BOOK:
                entry = "BookStoreFragment";
                break;
            case TARGET_BOOK_COLLECTION_DETAIL:
                entry = "BookCollectionDetailFragment";
                break;
        }
        return entry;
    }

    @Override
    protected String getExtra(String url, Uri uri, int matchResult) {
        // The extra ignores the match code and depends only on the key parameter.
        String key = uri.getQueryParameter("key");
        return makeExtra(key).toString();
    }

    @Override
    public Bundle getBundle(String url, Uri uri, Bundle bundle, int matchResult) {
        // Starts from the base class's Bundle, or a new one if that returns null, and adds
        // arguments only for codes 7 and 8; every other code returns it unchanged.
        Bundle result = super.getBundle(url, uri, bundle, matchResult);
        if (result == null) {
            result = new Bundle();
        }
        switch (matchResult) {
            case TARGET_BOOK_COLLECTION_DETAIL:
                try {
                    String collectionId = uri.getQueryParameter("id");
                    String pageSource = uri.getQueryParameter("source");
                    // Values are put only when non-empty, so an absent id or source leaves that
                    // key unset.
                    if (!TextUtils.isEmpty(collectionId)) {
                        result.putString("collectionId", collectionId);
                    }
                    if (!TextUtils.isEmpty(pageSource)) {
                        result.putString("pageSource", pageSource);
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
                break;
            case TARGET_GROUP_SELECT_BOOK:
                if (uri != null) {
                    try {
                        // The source is read as an int, with 2 passed as the last argument. Values
                        // 1 and 2 fill the Bundle, and any other value adds nothing.
                        int source = Util.getIntValueFromUri(uri, "source", 2);
                        String circleId = uri.getQueryParameter("circleId");
                        String bookId = Uri.decode(uri.getQueryParameter("bookId"));
                        String callback = uri.getQueryParameter("callback");
                        if (source == 1) {
                            result.putString("circleId", circleId);
                            result.putBoolean("fromReadPlan", true);
                            result.putBoolean("offlinePlan", false);
                            result.putBoolean("addBookCorner", false);
                            result.putBoolean("fromPublishMission", false);
                            result.putString("ReadPlanBookId", bookId);
                            result.putString("callback", callback);
                        } else if (source == 2) {
                            // Source 2 differs from source 1 only in adding this category filter
                            // url and in setting addBookCorner and newActivity to true.
                            result.putString("url", PluginRely.appendURLParam(PluginRely.URL_BASE_PHP
                                    + "/zybk/category/filter?pk=selection_literature&categoryId=&tag=&sort=&type=&coupon=0&cartoon=0&filterCoupons=1&title=\u6dfb\u52a0\u4e66\u7c4d"));
                            result.putString("circleId", circleId);
                            result.putBoolean("fromReadPlan", true);
                            result.putBoolean("offlinePlan", false);
                            result.putBoolean("addBookCorner", true);
                            result.putBoolean("fromPublishMission", false);
                            result.putString("ReadPlanBookId", bookId);
                            result.putString("callback", callback);
                            result.putBoolean("newActivity", true);
                        }
                    } catch (Throwable e) {
                        // A failure here is logged, and the Bundle keeps whatever was put before
                        // it.
                        LOG.e(e);
                    }
                }
                break;
        }
        return result;
    }

    public static JSONObject makeExtra(String key) {
        JSONObject extra = new JSONObject();
        try {
            // ch_readClub gives style 3 and ch_readClub_detail gives style 4; every other key,
            // including null and the three named ones, gives 1. For example, key ch_readClub
            // yields {"style":3,"key":"ch_readClub"}.
            int club = 1;
            if ("ch_feature".equals(key) || "ch_feature_feed".equals(key) || "PR1300".equals(key)) {
                club = 1;
            } else if ("ch_readClub".equals(key)) {
                club = 3;
            } else if ("ch_readClub_detail".equals(key)) {
                club = 4;
            } else {
                club = 1;
            }
            extra.put("style", club);
            // With a null key, JSONObject.put removes the entry, so the result is just
            // {"style":1}.
            extra.put("key", key);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return extra;
    }
}
