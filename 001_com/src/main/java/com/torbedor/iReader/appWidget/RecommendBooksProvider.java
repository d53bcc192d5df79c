/*
 * Keeps a pool of recommended books fetched from URL_INTERNAL_BOOKS and hands out random picks
 * that are not already shown. loadRecommend allows one request at a time, guarded by loadingCount.
 * RecommendFetchListener parses the response through parseBooks, then RecommendPublishTask on the
 * UI thread replaces the pool, stamps lastFetchTime and clears the previous picks. getRecommend
 * returns null until the pool is large enough, or when the pool is over 24 hours old and a network
 * is available, which tells the caller to fall back and reload. The static accessors expose
 * private state to those two package classes.
 */
package com.torbedor.iReader.appWidget;

import android.os.SystemClock;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ShelfBookHolder;
import app.core.ErrorReporter;

public class RecommendBooksProvider {
    /**
     * Fetched pool, at most maxCount long because parseBooks stops there; replaced as a whole by
     * setBooks.
     */
    private List<ShelfBookHolder> books = new ArrayList<>();
    private List<ShelfBookHolder> recommendedBooks = new ArrayList<>();
    /**
     * 0 means idle and 1 means a request is in flight. loadRecommend sets it with compareAndSet,
     * and the listener decrements it.
     */
    private AtomicInteger loadingCount = new AtomicInteger(0);
    /**
     * elapsedRealtime of the last published fetch; 0 means none yet or a refresh was forced.
     */
    private long lastFetchTime;
    //缓存时间24小时
    private long cacheDuration = 24 * 60 * 60 * 1000;
    private int[] shuffledIndexes = null;
    private String url;
    private int maxCount = 3;

    public RecommendBooksProvider(int maxCount) {
        this.maxCount = maxCount;
        this.url = URL.URL_INTERNAL_BOOKS;
    }

    /** 供请求监听器访问内部状态 */
    public static List getBooks(RecommendBooksProvider provider) {
        return provider.books;
    }

    public static List setBooks(RecommendBooksProvider provider, List books) {
        provider.books = books;
        return books;
    }

    public static AtomicInteger getLoadingCount(RecommendBooksProvider provider) {
        return provider.loadingCount;
    }

    public static List getRecommendedBooks(RecommendBooksProvider provider) {
        return provider.recommendedBooks;
    }

    public static long setLastFetchTime(RecommendBooksProvider provider, long lastFetchTime) {
        provider.lastFetchTime = lastFetchTime;
        return lastFetchTime;
    }

    public static List parseBooksOf(RecommendBooksProvider provider, String responseText) {
        return provider.parseBooks(responseText);
    }

    /**
     * Matches by bookId; a null or empty list, or a null book, counts as absent.
     */
    private boolean containsBook(List<ShelfBookHolder> items, ShelfBookHolder book) {
        if (items == null || book == null || items.size() == 0)
            return false;

        for (ShelfBookHolder item : items) {
            if (item.bookId == book.bookId)
                return true;
        }
        return false;
    }

    /**
     * Maps the server's wf_type string to the bookType codes used here; empty gives 0, and
     * unrecognised values fall to 24.
     */
    private int parseType(String wfType) {
        if (TextUtils.isEmpty(wfType))
            return 0;
        switch (wfType) {
            case "ting":
                return 26;

            case "comic":
                return 28;

            case "video":
                return 29;

            case "daka":
                return 27;

            case "book":
            case "magazine":
            default:
                return 24;
        }
    }

    /**
     * Requires needCount ≤ end - start, or the copy loop overruns idxArray. For example, start 0,
     * end 5, needCount 3 returns three distinct indexes drawn at random from 0..4, because each
     * drawn slot is refilled with the last undrawn index.
     */
    private int[] pickIndexes(int start, int end, int needCount) {
        int len = end - start;
        int[] idxArray = new int[len];
        for (int m = 0; m < idxArray.length; m++)
            idxArray[m] = m + start;

        //produce需要的数量
        int[] indexes = new int[needCount];
        for (int m = 0; m < indexes.length; m++) {
            // r is drawn from the undrawn prefix of length len - m. With len 5: if m 0 draws r 1,
            // slot 1 takes index 4, so m 1 draws from 0, 4, 2, 3 and never repeats 1.
            int r = (int) (Math.random() * (idxArray.length - m));
            indexes[m] = idxArray[r];
            //交换结束位置储存到已经抽过的位置中
            idxArray[r] = idxArray[idxArray.length - 1 - m];
        }
        return indexes;
    }

    private void fetchFromNetwork(final ErrorReporter<List<ShelfBookHolder>> report) {
        // Response events go to RecommendFetchListener, which also releases loadingCount.
        PluginRely.getUrlString(false, url, new RecommendFetchListener(this, report), null);
    }

    /** 解析网络请求的数据 */
    private List<ShelfBookHolder> parseBooks(String responseText) {
        try {
            JSONObject jsonObject = new JSONObject(responseText);
            // Only code 0 is accepted. Any other code, bad JSON or a missing object along the
            // body, section and books path ends in the catch and yields null.
            if (jsonObject.optInt("code", -1) == 0) {
                JSONArray jsonArray = jsonObject.optJSONArray("body");
                List<ShelfBookHolder> items = new ArrayList<>();

                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONArray body = jsonArray.optJSONObject(i).optJSONObject("section").optJSONArray("books");

                    if (body == null || body.length() <= 0)
                        continue;

                    for (int j = 0; j < body.length(); j++) {
                        JSONObject jItem = body.optJSONObject(j);
                        if (jItem == null)
                            continue;

                        // optInt gives 0 when id is missing, so such entries are skipped along
                        // with non-positive ids.
                        int bookId = jItem.optInt("id");
                        if (bookId <= 0)
                            continue;

                        ShelfBookHolder b = new ShelfBookHolder();
                        b.bookId = bookId;
                        b.bookName = jItem.optString("name");
                        b.coverUrl = jItem.optString("pic");
                        b.bookType = parseType(jItem.optString("wf_type"));
                        items.add(b);

                        // The cap spans sections. With maxCount 3, sections of 2 and 4 books give
                        // both of the first and one of the second.
                        if (items.size() >= maxCount)
                            return items;
                    }
                }
                return items;
            }
        } catch (Throwable e) {
            LOG.e(e);
        }
        return null;
    }

    /** 请求内置的几本书并储存到sp当中 */
    public void loadRecommend(ErrorReporter<List<ShelfBookHolder>> report) {
        // A call made while a request is in flight is dropped, and its report never receives a
        // result.
        if (loadingCount.compareAndSet(0, 1))
            fetchFromNetwork(report);
    }

    /** 获取列表的推荐书 */
    public List<ShelfBookHolder> getRecommend(int needCount, List<ShelfBookHolder> curShows) {
        // needSize counts shown books plus the ones still needed, e.g. 1 shown and 2 needed gives
        // 3. The pool must hold that many so enough remain after shown ones are skipped.
        int needSize = curShows == null ? 0 : curShows.size();
        needSize += needCount;

        if (needCount <= 0 || needSize > books.size())
            return null;

        // An expired pool with a network (netType not -1) resets lastFetchTime and returns null.
        // The caller then falls back and reloads, and this branch stays off until the next
        // publish.
        if (lastFetchTime != 0 && SystemClock.elapsedRealtime() - lastFetchTime > cacheDuration) {
            int netType = DeviceInfor.getNetTypeImmediately(APP.getAppContext());
            if (netType != -1) {
                //缓存过期 有网络刷新缓存
                lastFetchTime = 0;
                return null;
            }
        }

        //已经填充 直接使用
        if (recommendedBooks != null && recommendedBooks.size() == needCount) {
            List<ShelfBookHolder> newItems = new ArrayList<>();
            for (ShelfBookHolder b : recommendedBooks) {
                if (b.bookId > 0 && !containsBook(curShows, b)) {
                    newItems.add(b);
                    if (newItems.size() >= needCount)
                        break;
                }
            }
            if (newItems.size() < needCount) {
                recommendedBooks.clear();
                return getRecommend(needCount, curShows);
            }
            recommendedBooks = newItems;

        } else {
            //重新生成填充紧数据
            shuffledIndexes = pickIndexes(0, books.size(), needSize);
            if (recommendedBooks == null)
                recommendedBooks = new ArrayList<>(needCount);
            else
                recommendedBooks.clear();
            for (int i = 0; i < shuffledIndexes.length; i++) {
                ShelfBookHolder b = books.get(shuffledIndexes[i]);
                if (b.bookId > 0 && !containsBook(curShows, b)) {
                    recommendedBooks.add(b);
                    if (recommendedBooks.size() >= needCount)
                        break;
                }
            }
        }

        // Returns the internal list itself, and it may be shorter than needCount;
        // BooksAppWidgetDataSource treats a short result as a miss.
        return recommendedBooks;
    }
}
