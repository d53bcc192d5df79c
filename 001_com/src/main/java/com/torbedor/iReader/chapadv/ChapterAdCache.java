/*
 * Keeps the per-book chapter-to-ad mapping and per-ad request counts, persisting both as flat text
 * files and rebuilding them on a background thread. Server replies are staged in responseMap, and
 * commitRange moves one chapter range of them into chapterAds. getAdsForChapter turns a chapter's
 * comma-separated ad ids into ChapterAd objects read from per-ad JSON files. The loadFinished and
 * firstRequestFinished flags let whichever finishes last, the disk load or the first server reply,
 * post message 411.
 */
package com.torbedor.iReader.chapadv;

import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.tools.FILE;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

import app.core.ChapterAd;

public class ChapterAdCache {

    /**
     * Keys are chapter numbers as decimal strings; values are comma-separated ad ids, which
     * getAdsForChapter splits on commas.
     */
    private StringMap<String, String> chapterAds;
    /**
     * Staging area keyed by chapter string. commitRange copies entries from here into chapterAds
     * and then empties it. It is a plain HashMap, unlike the other two maps.
     */
    private HashMap<String, String> responseMap;
    /**
     * Ad id to a decimal count string, persisted next to chapterAds and read back by
     * getRequestCount.
     */
    private StringMap<String, String> requestCounts;
    private boolean loadFinished;
    private boolean firstRequestFinished;

    public class StringMap<T, S> extends ConcurrentHashMap<String, S> {

        /**
         * An empty map gives an empty string. Otherwise each entry becomes key, colon, value,
         * pipe, in the map's iteration order, so {"3":"7"} gives "3:7|".
         */
        public String getContent() {
            StringBuilder sb = new StringBuilder();
            if (size() == 0) {
                return "";
            }
            Set<String> keys = ((AbstractMap<String, S>) this).keySet();
            for (String key : keys) {
                Object value = this.get(key);
                sb.append(key);
                sb.append(":");
                sb.append(value);
                sb.append("|");
            }
            return sb.toString();
        }

        /**
         * Merges into the existing entries rather than replacing them. "3:7|4:8|" yields two puts,
         * and the empty piece after the trailing pipe is skipped. A piece that does not split into
         * exactly two parts, such as "a:b:c" or "x", is dropped silently.
         */
        public void parseContent(String content) {
            if (TextUtils.isEmpty(content)) {
                return;
            }
            String[] split = content.split("\\|");
            if (split.length == 0) {
                return;
            }
            for (String s : split) {
                if (TextUtils.isEmpty(s)) {
                    continue;
                }
                String[] keyArr = s.split(":");
                if (keyArr.length != 2) continue;
                this.put(keyArr[0], (S) keyArr[1]);
            }
        }
    }

    public ChapterAdCache() {
        chapterAds = new StringMap<>();
        responseMap = new HashMap<>();
        requestCounts = new StringMap<>();
        loadFinished = false;
        firstRequestFinished = false;
    }

    /**
     * A missing key or an unparseable stored value both yield 0.
     */
    public int getRequestCount(String adKey) {
        int count = 0;
        try {
            count = Integer.parseInt(requestCounts.containsKey(adKey) ? requestCounts.get(adKey) : "0");
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Returns null when the chapter has no entry. Otherwise it returns a list that may be empty,
     * because empty ids, unreadable or empty ad files and JSON that fails to parse are skipped
     * without notice. Each ad that parses is also handed to ChapAdvHelper.prefetchAd before it is
     * added.
     */
    public List<ChapterAd> getAdsForChapter(String bookId, int chapter) {
        if (!chapterAds.containsKey(String.valueOf(chapter))) return null;
        List<ChapterAd> ads = new ArrayList<>();
        String[] adIds = chapterAds.get(String.valueOf(chapter)).split(",");
        for (String adId : adIds) {
            if (TextUtils.isEmpty(adId)) continue;
            String content = FILE.read(ChapAdvHelper.getAdFilePath(bookId, adId));
            if (TextUtils.isEmpty(content)) continue;
            try {
                JSONObject adJson = new JSONObject(content);
                ChapterAd ad = ChapAdvHelper.parseAd(bookId, adJson);
                ChapAdvHelper.prefetchAd(bookId, ad);
                ads.add(ad);
            } catch (Exception e) {
            }
        }

        return ads;
    }

    public void save(String bookId) {
        String mapPath = ChapAdvHelper.getChapterAdMapPath(bookId);
        saveMap(chapterAds, mapPath);
        String countPath = ChapAdvHelper.getSessionCountPath(bookId);
        saveMap(requestCounts, countPath);
    }

    /**
     * An empty map deletes its file, so a later load cannot restore stale entries.
     */
    private void saveMap(StringMap map, String path) {
        if (map.size() == 0) {
            FILE.delete(path);
            return;
        }
        String countContent = map.getContent();
        if (TextUtils.isEmpty(countContent))
            return;
        FILE.writeFile(countContent.getBytes(), path);
    }

    /**
     * Returns at once; the reading runs on a new thread, and isLoadFinished stays false until that
     * thread ends. If the directory is missing, it is created and nothing is read. loadFinished
     * becomes true in both branches.
     */
    public void load(String bookId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(ChapAdvHelper.getChapAdvDir(bookId));
                if (!file.exists()) {
                    file.mkdirs();
                } else {
                    String content = FILE.read(ChapAdvHelper.getChapterAdMapPath(bookId));
                    if (!TextUtils.isEmpty(content)) {
                        getChapterAds(ChapterAdCache.this).parseContent(content);
                    }

                    String sessionContent = FILE.read(ChapAdvHelper.getSessionCountPath(bookId));
                    if (!TextUtils.isEmpty(sessionContent)) {
                        getRequestCounts(ChapterAdCache.this).parseContent(sessionContent);
                    }

                    // If the first server reply arrived while this load was running, message 411
                    // is posted here, because the reply's own check saw the load as unfinished.
                    if (isFirstRequestFinished(ChapterAdCache.this))
                        APP.getCurrHandler().sendEmptyMessage(411);
                }
                setLoadFinished(ChapterAdCache.this, true);
            }
        }).start();
    }

    public void removeRequestCount(String adKey) {
        if (requestCounts.containsKey(adKey))
            requestCounts.remove(adKey);
    }

    /**
     * A stored "4" becomes "5". A missing key or an unparseable value restarts the count at 1.
     */
    public void incrementRequestCount(String adKey) {
        int count;
        if (requestCounts.containsKey(adKey)) {
            try {
                count = Integer.parseInt(requestCounts.get(adKey));
                count += 1;
            } catch (Exception e) {
                count = 1;
            }
        } else {
            count = 1;
        }
        requestCounts.put(adKey, String.valueOf(count));
    }

    public boolean hasChapter(int chapter) {
        return chapterAds.containsKey(String.valueOf(chapter));
    }

    public Map<String, String> getResponseMap() { return responseMap; }

    public static StringMap getRequestCounts(ChapterAdCache cache) {
        return cache.requestCounts;
    }

    public static StringMap getChapterAds(ChapterAdCache cache) {
        return cache.chapterAds;
    }

    public int getChapterCount() {
        return chapterAds.size();
    }

    /**
     * Example: with min 3, max 5 and responseMap {"3":"a,b","9":"c"}, chapterAds["3"] becomes
     * "a,b" and keys "4" and "5" are removed. The clear then discards "9" as well, even though it
     * lies outside the range.
     */
    public void commitRange(int min, int max) {
        for (int i = min; i <= max; i++) {
            String text = String.valueOf(i);
            if (responseMap.containsKey(text)) {
                String adId = responseMap.get(text);
                chapterAds.put(text, adId);
            } else {
                if (chapterAds.containsKey(text)) {
                    chapterAds.remove(text);
                }
            }
        }
        responseMap.clear();
    }

    public boolean isLoadFinished() {
        return loadFinished;
    }

    public static boolean isFirstRequestFinished(ChapterAdCache cache) {
        return cache.firstRequestFinished;
    }

    public void setFirstRequestFinished(boolean isFinished) {
        this.firstRequestFinished = isFinished;
    }

    public static boolean setLoadFinished(ChapterAdCache cache, boolean isFinished) {
        cache.loadFinished = isFinished;
        return isFinished;
    }
}
