/*
 * Keeps the lazily created singleton list of up to maxCount books that the books app widget shows.
 * It reads shelf entries from CloudSyncManager in order, taking single books and books inside
 * folders. Any shortfall is topped up with random picks from RecommendBooksProvider. When that
 * provider cannot supply enough yet, it falls back to the list stored in shared preferences (or a
 * built-in default) and starts a network load whose result triggers a widget redraw. A list that
 * is already full is written back to preferences, and refresh chooses between a full reload and
 * only topping up.
 */
package com.torbedor.iReader.appWidget;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.core.ShelfBookHolder;
import app.core.ErrorReporter;
import app.core.ShelfItem;

public class BooksAppWidgetDataSource implements AppWidgetDataSource {
    /**
     * Upper bound on the list. It is also handed to RecommendBooksProvider when that provider is
     * first created, so changing it later does not resize the provider's pool.
     */
    public int maxCount = 3;
    /**
     * Iteration works on a snapshot, so containsBook can loop while other code adds to or clears
     * the list.
     */
    public List<ShelfBookHolder> books = new CopyOnWriteArrayList<>();
    public RecommendBooksProvider recommender;
    /**
     * Volatile so the double-checked locking in getInstance never hands out a half-built instance.
     */
    private static volatile BooksAppWidgetDataSource instance;

    private BooksAppWidgetDataSource() {
        // The list is filled here only when reloadIfChanged returns false; otherwise it starts
        // empty.
        if (!CloudSyncManager.getInstance().reloadIfChanged()) {
            loadData();
        }
    }

    /**
     * Duplicate check by bookId, used when merging stored books into the current list.
     */
    private boolean containsBook(int bookId) {
        if (books == null) return false;
        for (ShelfBookHolder b : books) {
            if (b.bookId == bookId)
                return true;
        }
        return false;
    }

    public static BooksAppWidgetDataSource getInstance() {
        if (instance == null) {
            synchronized (BooksAppWidgetDataSource.class) {
                if (instance == null)
                    instance = new BooksAppWidgetDataSource();
            }
        }
        return instance;
    }

    /**
     * Unlike getInstance this never creates the singleton, so the recommend callback can skip
     * notifying the widget when no source exists.
     */
    public static BooksAppWidgetDataSource getCachedInstance() {
        return instance;
    }

    /** 填充这里的数据 */
    public void loadData() {
        LOG.E("BooksAppWidgetService", " initData mWidgetItems.size()：" + books.size());
        // Cleared first so a reload rebuilds from the shelf rather than appending to stale
        // entries.
        books.clear();
        int count = CloudSyncManager.getInstance().getCount();
        for (int i = 0; i < count; i++) {
            CloudSyncManager.SyncShelfItem shelfData = CloudSyncManager.getInstance().getShelfItem(i);

            ShelfItem item = shelfData == null ? null : shelfData.item;
            if (item == null)
                continue;
            // Type 1 entries carry one book directly; type 2 entries expand to the books returned
            // for their itemClass. Entries without a positive bookId are skipped.
            if (item.itemType == 1) {
                ShelfBookHolder b = shelfData.book;
                if (b != null && b.bookId > 0)
                    books.add(b);

            } else if (item.itemType == 2) {
                CopyOnWriteArrayList<ShelfBookHolder> folderBooks = CloudSyncManager.getInstance().getFolderBooks(item.itemClass);
                int _size = folderBooks == null ? 0 : folderBooks.size();
                // Folder books are taken in order only until the cap. For example, with maxCount
                // 3, one loose book and then a folder of 5 yields the loose book plus the folder's
                // first 2.
                for (int j = 0; j < _size && books.size() < maxCount; j++) {
                    ShelfBookHolder b = folderBooks.get(j);
                    if (b != null && b.bookId > 0 && books.size() < maxCount)
                        books.add(b);
                }
            }
            // Stops scanning the shelf as soon as the list is full.
            if (books.size() >= maxCount)
                break;
        }

        fillWithRecommend();
    }

    /** 清空数据 */
    public void clear() {
        books.clear();
    }

    /** 用推荐列表填充 */
    public void fillWithRecommend() {
        int nm = maxCount - books.size();
        // nm is the shortfall, e.g. maxCount 3 with 1 book gives 2. With no shortfall, the full
        // list is stored to preferences instead.
        if (nm > 0) {
            nm = maxCount - books.size();
            if (recommender == null)
                recommender = new RecommendBooksProvider(maxCount);

            // Returns null or too few items until the provider's pool has been fetched and is
            // large enough, or when its cache has expired.
            List<ShelfBookHolder> recommendItems = recommender.getRecommend(nm, books);
            if (recommendItems == null || recommendItems.size() < nm) {
                // Fallback from preferences or the built-in default, filtered for positive ids,
                // duplicates and the cap, so it may still leave the list short.
                recommendItems = getAppWidgetBooksFromSp();

                if (recommendItems != null)
                    for (ShelfBookHolder b : recommendItems)
                        if (b.bookId > 0 && !containsBook(b.bookId) && books.size() < maxCount)
                            books.add(b);

                // Starts a fetch only if none is in flight. When results arrive, the widget is
                // asked to redraw, which can call refresh and pick from the new pool.
                recommender.loadRecommend(new ErrorReporter<List<ShelfBookHolder>>() {
                    @Override
                    public void onResult(List<ShelfBookHolder> msg, boolean isCache) {
                        if (getCachedInstance() != null)
                            Util.notifyAppWidgetDataChangedIfNeed(true);
                    }

                    @Override
                    public void report(int errorCode, String errorMsg) {
                    }
                });
            } else {
                // getRecommend already excluded books in the current list, so no duplicate check
                // is needed here.
                books.addAll(recommendItems);
                LOG.E("BooksAppWidgetService", " initData add recommendItems:" + recommendItems + " " + books.size());
            }
        } else
            saveToSp(books);
    }

    public void saveToSp(List<ShelfBookHolder> books) {
        // A partial list never overwrites the stored one, so the fallback always holds at least
        // maxCount entries once written.
        if (books != null && books.size() >= maxCount)
            SPHelperTemp.getInstance().setString("books_app_widget_books", JSON.toJSONString(books));
    }

    public List<ShelfBookHolder> getAppWidgetBooksFromSp() {
        try {
            // The default is used when nothing is stored; any parse failure yields null, which
            // fillWithRecommend treats as no fallback.
            return JSON.parseArray(SPHelperTemp.getInstance().getString("books_app_widget_books", getDefaultBooksInSp()), ShelfBookHolder.class);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Returns the live list, not a copy.
     */
    public List<ShelfBookHolder> getCurrentBooks() {
        return books;
    }

    public int getCurrentDataSize() {
        return books == null ? 0 : books.size();
    }

    @Override
    public void refresh(boolean isChacted) {
        // true rebuilds from the shelf and then tops up; false only tops up the current list.
        if (isChacted)
            loadData();
        else
            fillWithRecommend();
    }

    /**
     * Built-in JSON array of three entries, each with an id, name, type and cover URL, used before
     * anything has been stored.
     */
    public String getDefaultBooksInSp() {
        return "[{\"bId\":12115455,\"bName\":\"我的世界·冒险故事图画书·1异形村的孩子\",\"bType\":24,\"pic\":\"https://img.bookcdn.example/idc_1/m_4,w_480,h_640,q_80,f_webp/87c47e42/group61/M00/98/D1/CmQUOF4YSPCEfsyVAAAAAEqLvS0031528765.jpg?v=rEInnWNA&t=CmQUOF4YSPA.\"}," +
                "{\"bId\":10129346,\"bName\":\"三体1:地球往事\",\"bType\":24,\"pic\":\"https://img.bookcdn.example/idc_1/m_4,w_480,h_640,q_80,f_webp/b8c1d77c/group6/M00/CB/04/CmQUN1jALS2EBQmcAAAAAJ_xefw034449957.jpg?v=dWWjO-03&t=CmQUN1ycwfc.\"}," +
                "{\"bId\":11843351,\"bName\":\"植物大战僵尸·冰雪对抗赛\",\"bType\":24,\"pic\":\"https://img.bookcdn.example/idc_1/m_4,w_480,h_640,q_80,f_webp/5d42c55b/group61/M00/E0/48/CmQUOV0LRJWEakwCAAAAABAT8B4681746134.jpg?v=sbtDGKGz&t=CmQUOV0LRJU.\"}]";
    }
}
