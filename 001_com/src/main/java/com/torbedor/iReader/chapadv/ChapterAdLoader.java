/*
 * Chooses the ad patched into a chapter of one book and fetches ad schedules for chapters around
 * the reading position. onPageChanged and requestAds send an HTTP request, and httpListener parses
 * the reply: it stores ad files and materials through ChapAdvHelper, registers each ad's chapters
 * with the cache and, once the cache's disk load has finished, commits that chapter range.
 * getChapterPatch reads the cached ads for a chapter, filters them with isAdValid and the show
 * limits, and picks one. recordAdShown updates the in-memory show counts and the persisted per-ad
 * request count.
 */
package com.torbedor.iReader.chapadv;

import android.text.TextUtils;
import android.util.SparseArray;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.JNI.ui.JNIChapterPatchItem;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.ChapterAd;
import app.core.HttpEventListener;

public class ChapterAdLoader {

    private static final int ZERO_VALUE = 0;

    /**
     * Page index to the id of the ad recorded as shown there during this loader's lifetime.
     */
    private SparseArray<String> pageAdIds;

    /**
     * Ad id to the number of times it was shown, held in memory only.
     */
    private Map<String, Integer> adShowCounts;
    /**
     * Chapters covered by any reply whose code was "0"; onPageChanged sends no request while its
     * whole window is in this set.
     */
    private Set<Integer> loadedChapters;

    /**
     * The latest request; requestAds cancels it before issuing a new one.
     */
    private CacheHttpClient request;
    private ChapterAdCache cache;

    private String bookId;
    /**
     * -1 means no page has been reported yet, so the first onPageChanged with a real chapter
     * always goes ahead.
     */
    private int currentChapter = -1;

    private core core;

    /**
     * Event type 0 marks the first request finished and tries a notification. Event type 5 carries
     * the reply text as a String. Other event types are ignored.
     */
    private HttpEventListener httpListener = new HttpEventListener() {
        @Override
        public void onHttpEvent(HttpChannel netRequest, int eventType, Object data) {
            switch (eventType) {
                case 0:
                    cache.setFirstRequestFinished(true);
                    notifyReadyFor(ChapterAdLoader.this);
                    break;
                case 5:
                    if (data == null) {
                        return;
                    }
                    String content = (String) data;
                    try {
                        JSONObject rootJson = new JSONObject(content);
                        String errorCode = rootJson.getString("code");
                        // A code other than "0", or a missing body, drops the reply without
                        // touching loadedChapters.
                        if (!"0".equals(errorCode))
                            break;
                        rootJson = rootJson.optJSONObject("body");
                        if (rootJson == null) {
                            break;
                        }
                        // optInt gives 0 for a missing field, so a body without both fields is
                        // treated as the range 0..0.
                        int minChapter = rootJson.optInt("min_chapter");
                        int maxChapter = rootJson.optInt("max_chapter");
                        if (minChapter > maxChapter) {
                            break;
                        }
                        // The range is marked loaded before ad_list is checked, so a reply without
                        // ads still stops these chapters from being requested again.
                        for (int i = minChapter; i <= maxChapter; i++) {
                            loadedChapters.add(i);
                        }

                        JSONArray adList = rootJson.optJSONArray("ad_list");
                        if (adList == null) {
                            break;
                        }
                        for (int i = 0; i < adList.length(); i++) {
                            // A malformed entry is logged and skipped; the remaining entries are
                            // still processed.
                            try {
                                JSONObject adJson = adList.getJSONObject(i);
                                // 广告不考虑更新，避免重复下载
                                ChapAdvHelper.saveAdIfNew(bookId, cache, adJson);
                                // 资源不考虑更新，避免重复下载
                                ChapAdvHelper.downloadSourceMaterial(bookId, adJson);
                                saveAdForRange(ChapterAdLoader.this, minChapter, maxChapter, adJson);
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                        }

                        // While the disk cache is still loading, commitRange is not called for
                        // this reply. Only a notification attempt is retried, 2 seconds later.
                        if (!cache.isLoadFinished()) {
                            IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    notifyReadyFor(ChapterAdLoader.this);
                                }
                            }, 2 * 1000);

                        } else {
                            commitLoadedRange(ChapterAdLoader.this, minChapter, maxChapter);
                        }
                    } catch (JSONException e) {
                        LOG.E("chapAdv", e.toString());
                    }
                    break;
            }
        }
    };

    public ChapterAdLoader(String bookId) {
        pageAdIds = new SparseArray<String>();
        adShowCounts = new HashMap<String, Integer>();
        loadedChapters = new HashSet<Integer>();
        this.bookId = bookId;
        cache = new ChapterAdCache();
    }

    public void loadCache() {
        cache.load(bookId);
    }

    /**
     * Returns null when the chapter has no usable cached ads or anything throws. If no ad passes
     * pickBestAd, its null result is passed on to buildPatchItem.
     */
    public JNIChapterPatchItem getChapterPatch(int chapterIndex) {
        try {
            List<ChapterAd> ads = cache.getAdsForChapter(bookId, chapterIndex);
            if (ads == null || ads.size() == 0) {
                return null;
            }
            ChapterAd ad = pickBestAd(ads, chapterIndex);
            return ChapAdvHelper.buildPatchItem(bookId, ad);
        } catch (Throwable e) {
            LOG.E("chapAdv", e.toString());
            return null;
        }

    }

    /**
     * The lowest priority value wins, and among equal priorities the larger timestamp wins.
     * Example: A(priority 2), B(1, ts 10) and C(1, ts 20) give C. Every ad goes through isAdValid,
     * with its side effects, even ones that could not win.
     */
    private ChapterAd pickBestAd(List<ChapterAd> ads, int chapterIndex) {
        ChapterAd bestAd = null;
        for (int i = 0; i < ads.size(); i++) {
            ChapterAd ad = ads.get(i);
            if (isAdValid(ad, chapterIndex)) {
                if (bestAd != null) {
                    if (ad.priority > bestAd.priority) {
                        continue;
                    }
                    if (ad.priority == bestAd.priority) {
                        if (ad.timestamp > bestAd.timestamp) {
                            bestAd = ad;
                        }
                    } else {
                        bestAd = ad;
                    }
                } else {
                    bestAd = ad;
                }
            }
        }
        return bestAd;
    }

    /**
     * When isStarted is true, the ad's file and material are deleted. When the material file is
     * absent, ChapAdvHelper.downloadFile is called and the ad is rejected for now, so it can pass
     * on a later call once the file exists.
     */
    public boolean isAdValid(ChapterAd ad, int chapterIndex) {
        if (ChapAdvHelper.isStarted(ad)) {
            // 已过期
            ChapAdvHelper.deleteAdFile(bookId, ad);
            // 删除图标
            ChapAdvHelper.deleteAdMaterial(bookId, ad);
            return false;
        }
        if (ChapAdvHelper.isNotExpired(ad)) // 还未开始
        {
            return false;
        }
        if (isAdCapped(ad, chapterIndex)) {
            return false;
        }

        String sourceUrl = ChapAdvHelper.getSourceUrl(ad);
        if (TextUtils.isEmpty(sourceUrl)) {
            return false;
        }
        String materialPath = ChapAdvHelper.getMaterialPath(bookId, sourceUrl);
        if (!FILE.isExist(materialPath)) {
            ChapAdvHelper.downloadFile(sourceUrl, materialPath);
            return false;
        }
        return true;
    }

    /**
     * Ads already shown are limited by adShowCounts against showTimes. Ads not yet shown are
     * limited by the persisted request count against sessionNum.
     */
    private boolean isAdCapped(ChapterAd ad, int chapterIndex) {
        String id = String.valueOf(ad.adId);
        if (adShowCounts.containsKey(id)) {
            if (ad.showTimes == 0) {
                // 展示次数不限制
                return false;
            }
            // The same ad already recorded for this chapter is never capped, so showing that page
            // again keeps its ad even after the limit is reached.
            if (pageAdIds.indexOfKey(chapterIndex) >= 0) {
                // 当前页已显示广告
                if (id.equals(pageAdIds.get(chapterIndex, null))) {
                    // 并且是同一个广告
                    return false;
                }
            }
            // Example: with showTimes 2 and two recorded shows, 2 >= 2, so the ad is capped.
            if (adShowCounts.get(id) >= ad.showTimes) {
                return true;
            } else {
                return false;
            }
        } else {
            if (ad.sessionNum == 0) {
                // 不限制间隔阅读次数
                return false;
            }
            // Example: with sessionNum 3 and a stored count of 3, the ad is capped; with a count
            // of 2 it passes.
            int requestCount = cache.getRequestCount(String.valueOf(ad.adId));
            if (requestCount >= ad.sessionNum) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The window is one chapter either side, with the lower end clamped to 1: chapter 1 gives
     * 1..2, and chapter 10 gives 9..11. A repeated call with the same chapter does nothing.
     */
    public void onPageChanged(int curChap) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        if (currentChapter == curChap)
            return;

        currentChapter = curChap;
        int minChapter;
        int maxChapter;
        minChapter = Math.max(currentChapter - 1, 1);
        maxChapter = currentChapter + 1;
        int nextLoadedChapter = findNextUnloadedChapter(minChapter, maxChapter);
        if (nextLoadedChapter != -1) {
            requestAds(nextLoadedChapter);
        }
    }

    /**
     * Returns the chapter after the first unloaded one, so window 9..11 with 9 unloaded gives 10.
     * Returns -1 when every chapter in the window is loaded.
     */
    private int findNextUnloadedChapter(int minChapter, int maxChapter) {
        for (int i = minChapter; i <= maxChapter; i++) {
            if (!loadedChapters.contains(i)) {
                // 先预加载后面的页面
                return i + 1;
            }
        }
        return -1;
    }

    /**
     * Does nothing without a bookId. The chapter is clamped to at least 1 before the URL is built.
     */
    public void requestAds(int chapter) {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }

        HttpChannel request2 = request;
        if (request2 != null) {
            request2.cancel();
        }
        chapter = Math.max(chapter, 1);
        request = new CacheHttpClient();
        request.setOnHttpEventListener(httpListener);
        String url = ChapAdvHelper.buildAdUrl(URL.URL_CHAP_ADVERTISE, bookId, chapter + "");
        request.get2(url);
    }

    public void removeEmptyCacheDir() {
        if (TextUtils.isEmpty(bookId)) {
            return;
        }
        File file = new File(ChapAdvHelper.getChapAdvDir(bookId));
        String[] list = file.list();
        // list() also returns null when the directory is missing or cannot be read, and deleteDir
        // is called in that case too.
        if (list == null || list.length == 0) {
            ChapAdvHelper.deleteDir(bookId);
        }
    }

    public void saveCache() {
        cache.save(bookId);
    }

    /**
     * On an ad's first show it counts 1, claims the page, and increments the persisted request
     * count; only this first show touches the persisted count. Later shows count only on a page
     * with no recorded ad, so repeated renders of one page are not counted twice.
     */
    public void recordAdShown(String id) {
        int index = getCurrentPageIndex();
        int count;
        if (adShowCounts.containsKey(id)) {
            if (pageAdIds.indexOfKey(index) < 0) {
                pageAdIds.put(index, id);
                count = adShowCounts.get(id) + 1;
                adShowCounts.put(String.valueOf(id), count);
            }
        } else {
            adShowCounts.put(String.valueOf(id), 1);
            pageAdIds.put(index, id);
            cache.incrementRequestCount(id);
        }
    }

    private int getCurrentPageIndex() {
        // Without core this is currentChapter; with core it is the 1-based current chapter index.
        int pageIndex = core == null ? currentChapter : core.getChapIndexCur() + 1;
        if (core != null) {
            if (core.getBookInfo() != null && core.getBookInfo().mIsFromEBK3Book) {
                // For these books the 1-based index is turned back to 0-based for
                // getChapterCatalogIndex and then made 1-based again.
                pageIndex = core.getChapterCatalogIndex(pageIndex - 1) + 1;
            }
        }
        return pageIndex;
    }

    public void setCore(core core2) {
        core = core2;
    }

    public static void notifyReadyFor(ChapterAdLoader loader) {
        loader.notifyIfReady();
    }

    /**
     * Posts 411 only when the disk load has finished and chapterAds has an entry for the current
     * page index.
     */
    private void notifyIfReady() {
        int chapter = getCurrentPageIndex();
        if (cache.isLoadFinished() && cache.hasChapter(chapter)) {
            APP.getCurrHandler().sendEmptyMessage(411);
        }
    }

    public static void commitLoadedRange(ChapterAdLoader loader, int minChapter, int maxChapter) {
        loader.onRangeLoaded(minChapter, maxChapter);
    }

    /**
     * Message 411 is posted only when currentChapter, not getCurrentPageIndex, lies inside the
     * committed range.
     */
    private void onRangeLoaded(int minChapter, int maxChapter) {
        cache.commitRange(minChapter, maxChapter);
        cache.setFirstRequestFinished(true);
        if (currentChapter >= minChapter && currentChapter <= maxChapter) {
            APP.getCurrHandler().sendEmptyMessage(411);
        }
    }

    public static void saveAdForRange(ChapterAdLoader loader, int minChapter, int maxChapter, JSONObject adJson) {
        loader.registerAdChapters(minChapter, maxChapter, adJson);
    }

    public static String getBookId(ChapterAdLoader loader) {
        return loader.bookId;
    }

    public static Set getLoadedChapters(ChapterAdLoader loader) {
        return loader.loadedChapters;
    }

    /**
     * chapter_type 0 registers every chapter in the range; 1 registers a comma list of single
     * chapters; 2 registers single chapters and "a-b" ranges. Any other type registers nothing.
     * Each chapter string goes to addResponseEntry with the ad id and schedule_version.
     */
    private void registerAdChapters(int minChapter, int maxChapter, JSONObject adJson) {
        String adId = adJson.optString("ad_id", "");
        int version = adJson.optInt("schedule_version", -1);
        int chapterType = adJson.optInt("chapter_type", -1);
        String chapters = adJson.optString("chapters", "");
        String[] ranges = null;
        switch (chapterType) {
            case 0:
                // 全部书籍
                for (int i = minChapter; i <= maxChapter; i++) {
                    ChapAdvHelper.addResponseEntry(cache, String.valueOf(i), adId, version);
                }
                break;
            case 1:
                if (TextUtils.isEmpty(chapters))
                    break;
                // Entries are passed exactly as written, neither trimmed nor limited to
                // minChapter..maxChapter.
                String[] singles = chapters.split(",");
                for (String single : singles) {
                    ChapAdvHelper.addResponseEntry(cache, single, adId, version);
                }
                break;
            case 2:
                if (TextUtils.isEmpty(chapters))
                    break;
                ranges = chapters.split(",");
                for (String range : ranges) {
                    if (range.contains("-")) {
                        // Ranges are clipped to the reply's range: with chapters "2-8,12" and
                        // range 5..10, chapters 5 through 8 and "12" are registered. A piece such
                        // as "5-x" or "5-" fails to parse or index and is skipped by the catch.
                        String[] second = range.split("-");
                        try {
                            int min = Integer.parseInt(second[0]);
                            int max = Integer.parseInt(second[1]);
                            min = Math.max(minChapter, min);
                            max = Math.min(maxChapter, max);
                            for (int i = min; i <= max; i++) {
                                ChapAdvHelper.addResponseEntry(cache, String.valueOf(i), adId, version);
                            }
                        } catch (Exception e) {
                        }
                    } else {
                        ChapAdvHelper.addResponseEntry(cache, range, adId, version);
                    }
                }
                break;
        }
    }

    public static ChapterAdCache getCache(ChapterAdLoader loader) {
        return loader.cache;
    }

}
