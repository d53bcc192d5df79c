/*
 * Records, per account, which fractions of each book and each chapter have been read, as sets of
 * bucket indices, and persists them as JSON files under the cache directory. Whole-book entries
 * live in userChapterDurations and per-chapter entries in userPageCaches. recordPageProgress and
 * addPages mark buckets from layout positions or page numbers, while globalPages holds the buckets
 * of the latest call until flushPendingPages either credits them as visible or drops them,
 * depending on how long ago the previous call was. The save methods write each map with a hash
 * check value, the load methods merge files back and delete ones that fail the check or parsing,
 * and the clear methods hand the maps to ChapterProgressUploader.
 */
package chapter.progress;

import android.os.Environment;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNICatalogProgress;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;

import java.io.File;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import app.duration.DurationUtils;

/**
 * 章节进度缓存 单例
 * - 按用户记录每本书的整书已读位置和每章已读位置
 * - 以 .bPerc / .cPerc 文件保存到缓存目录
 */
public class ChapterCache {

    /**
     * Minimum gap, in milliseconds of uptime, between two recording calls for the buckets marked
     * by the earlier call to be credited as visible; shorter gaps discard them.
     */
    public static final int FLUSH_DELAY_MS = 1000;

    /**
     * Volatile so the double-checked locking in getInstance never hands out a partly constructed
     * instance.
     */
    public static volatile ChapterCache instance;

    /**
     * User name, then book id, then one whole-book entry whose bucket count comes from
     * getPageCountForSize on creation or from the file's "n" value on load.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, PageEntry>> userChapterDurations = new ConcurrentHashMap<>();
    /**
     * User name, then book id, then catalog index, then that chapter's entry, normally with 100
     * buckets; chapters lying wholly inside a multi-chapter page spread are reduced to a single
     * bucket.
     */
    public ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>>> userPageCaches = new ConcurrentHashMap<>();
    /**
     * Catalog index to pending buckets from the most recent recording call; it has no user or book
     * key, so flushPendingPages credits its buckets to whichever book's map is passed in.
     */
    public ConcurrentHashMap<Integer, PageEntry> globalPages = new ConcurrentHashMap<>();
    /**
     * Uptime of the last recording call; 0 means none since resetPageState, which makes the next
     * flush discard whatever is pending.
     */
    public long lastFlushTime;
    /**
     * Reused fallback for a missing page-start progress; its fields are overwritten each time it
     * stands in, so it holds no lasting value.
     */
    public JNICatalogProgress startProgress = new JNICatalogProgress(0, 0);
    public JNICatalogProgress endProgress = new JNICatalogProgress(0, 0);

    /**
     * Raw-typed accessor used from the anonymous upload callbacks to reach the enclosing
     * instance's map.
     */
    public static ConcurrentHashMap getUserChapterDurations(ChapterCache cache) {
        return cache.userChapterDurations;
    }

    public static ConcurrentHashMap getUserPageCaches(ChapterCache cache) {
        return cache.userPageCaches;
    }

    /**
     * Returns the current account's chapter map for bookId, creating and registering empty maps at
     * both levels on first use so callers can always write into the result.
     */
    private ConcurrentHashMap<Integer, PageEntry> getPageMap(String bookId) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> bookMap = userPageCaches.get(Account.getInstance().getUserName());
        if (bookMap == null) {
            bookMap = new ConcurrentHashMap<>();
            userPageCaches.put(Account.getInstance().getUserName(), bookMap);
        }
        ConcurrentHashMap<Integer, PageEntry> pageMap = bookMap.get(bookId);
        if (pageMap == null) {
            pageMap = new ConcurrentHashMap<>();
            bookMap.put(bookId, pageMap);
        }
        return pageMap;
    }

    /**
     * Double-checked locking: the unsynchronized read skips the lock once the instance exists, and
     * the second check inside stops two threads from each creating one.
     */
    public static ChapterCache getInstance() {
        if (instance == null) {
            synchronized (ChapterCache.class) {
                if (instance == null) {
                    instance = new ChapterCache();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the current account's whole-book entry, creating it when absent; the bucket count is
     * chosen only at creation, so an existing entry keeps its count whatever layoutCore is passed
     * later.
     */
    private PageEntry getChapterEntry(String bid, LayoutCore layoutCore) {
        ConcurrentHashMap<String, PageEntry> durationMap = userChapterDurations.get(Account.getInstance().getUserName());
        if (durationMap == null) {
            durationMap = new ConcurrentHashMap<>();
            userChapterDurations.put(Account.getInstance().getUserName(), durationMap);
        }
        PageEntry entry = durationMap.get(bid);
        if (entry == null) {
            entry = new PageEntry();
            // A null layout core is treated as size 100, which getPageCountForSize maps to 100
            // buckets.
            int bookSize = layoutCore == null ? 100 : layoutCore.getBookSize();
            entry.pageCount = getPageCountForSize(bookSize);
            durationMap.put(bid, entry);
        }
        return entry;
    }

    /**
     * Credits or discards the buckets pending from the previous call, stamps the time, then marks
     * the chapter buckets covered by the current page spread.
     */
    private void updateCatalogProgress(String bookId, int catalogIndex, LayoutCore layoutCore) {
        if (layoutCore == null) {
            return;
        }
        ConcurrentHashMap<Integer, PageEntry> pageMap = getPageMap(bookId);
        // Flushing must precede the new stamp, because flushPendingPages measures the gap from the
        // previous stamp.
        flushPendingPages(pageMap);
        lastFlushTime = DurationUtils.uptime();

        JNICatalogProgress prev = layoutCore.getPageStartCatalogProgress();
        JNICatalogProgress next = layoutCore.getPageEndCatalogProgress();
        if (prev == null) {
            prev = startProgress;
            prev.catalogIndex = catalogIndex;
            // Without layout data the page is assumed to span 0.2 either side of the position,
            // clamped to 0..1; position 0.5 gives 0.3 to 0.7 in catalogIndex.
            prev.percent = Math.max(layoutCore.getPositionPercent() - 0.2f, 0);
        }
        if (next == null) {
            next = endProgress;
            next.catalogIndex = catalogIndex;
            next.percent = Math.min(layoutCore.getPositionPercent() + 0.2f, 1);
        }
        fillPageRange(pageMap, prev, next);
    }

    /**
     * Marks whole-book buckets from the page's start and end fractions of the book, extending one
     * bucket past the end; with 1000 buckets, 0.2 to 0.3 marks 200 through 301, capped at 999.
     */
    private void markLoadedPages(String bid, LayoutCore layoutcore) {
        if (layoutcore == null) {
            return;
        }
        PageEntry durationCache = getChapterEntry(bid, layoutcore);
        int startPosition = Math.max((int) (layoutcore.getPageStartPercentInBook() * durationCache.pageCount), 0);
        int endPosition = (int) Math.min(layoutcore.getPageEndPercentInBook() * durationCache.pageCount + 1, durationCache.pageCount - 1);
        for (int i = startPosition; i <= endPosition; i++) {
            durationCache.pages.add(i);
        }
    }

    /**
     * For each chapter from prev to next (prev clamped at 0), ensures an entry in pageMap and in
     * globalPages and marks the same buckets in the chapter's pages and in the pending
     * visiblePages; if next precedes prev nothing is marked.
     */
    private void fillPageRange(ConcurrentHashMap<Integer, PageEntry> pageMap, JNICatalogProgress prev, JNICatalogProgress next) {
        for (int i = Math.max(prev.catalogIndex, 0); i <= next.catalogIndex; i++) {
            PageEntry pageCache = pageMap.get(i);
            if (pageCache == null) {
                pageCache = new PageEntry();
                pageCache.pageCount = 100;
                pageMap.put(i, pageCache);
            }
            PageEntry globalCache = globalPages.get(i);
            if (globalCache == null) {
                globalCache = new PageEntry();
                globalCache.pageCount = 100;
                globalPages.put(i, globalCache);
            }
            // A spread across chapters marks the tail of the first, the head of the last and
            // bucket 0 of each chapter between; with 100 buckets, (3, 0.9) to (5, 0.1) marks 90-99
            // of chapter 3, chapter 4 as one bucket, and 0-11 of chapter 5.
            if (next.catalogIndex - prev.catalogIndex > 0) {
                if (i == prev.catalogIndex) {
                    for (int j = Math.max((int) (prev.percent * pageCache.pageCount), 0); j <= pageCache.pageCount - 1; j++) {
                        pageCache.pages.add(j);
                        globalCache.visiblePages.add(j);
                    }
                } else if (i == next.catalogIndex) {
                    for (int j = 0; j <= Math.min(next.percent * pageCache.pageCount + 1, pageCache.pageCount - 1); j++) {
                        pageCache.pages.add(j);
                        globalCache.visiblePages.add(j);
                    }
                } else {
                    // A chapter passed over entirely is recorded as a single bucket that counts as
                    // fully read.
                    pageCache.pageCount = 1;
                    pageCache.pages.add(0);
                    globalCache.visiblePages.add(0);
                }
            } else {
                // Same chapter: from prev.percent through one bucket past next.percent; 0.3 to 0.7
                // with 100 buckets marks 30 through 71.
                for (int j = Math.max((int) (prev.percent * pageCache.pageCount), 0); j <= Math.min(next.percent * pageCache.pageCount + 1, pageCache.pageCount - 1); j++) {
                    pageCache.pages.add(j);
                    globalCache.visiblePages.add(j);
                }
            }
        }
    }

    /**
     * Gap since the previous stamp decides the outcome: at least FLUSH_DELAY_MS with pending data
     * copies each chapter's pending buckets into pageMap's visiblePages, creating 100-bucket
     * entries as needed, and clears them; any shorter gap drops them. Previous stamp 5000 and now
     * 5600 gives 600, so they are dropped.
     */
    private void flushPendingPages(ConcurrentHashMap<Integer, PageEntry> pageMap) {
        long start = 0;
        // With no previous stamp the gap stays 0, so pending buckets are always dropped.
        if (lastFlushTime != 0) {
            start = DurationUtils.uptime() - lastFlushTime;
        }
        if (start >= FLUSH_DELAY_MS && globalPages.size() > 0) {
            for (Map.Entry<Integer, PageEntry> entryMap : globalPages.entrySet()) {
                int idx = entryMap.getKey();
                PageEntry globalCache = entryMap.getValue();
                if (globalCache == null || globalCache.visiblePages == null || globalCache.visiblePages.size() == 0) {
                    continue;
                }
                PageEntry pageCache = pageMap.get(idx);
                if (pageCache == null) {
                    pageCache = new PageEntry();
                    pageCache.pageCount = 100;
                    pageMap.put(idx, pageCache);
                }
                // Failures while copying or clearing one chapter are logged and the loop moves on
                // to the next.
                try {
                    pageCache.visiblePages.addAll(globalCache.visiblePages);
                    globalCache.visiblePages.clear();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        } else {
            for (Map.Entry<Integer, PageEntry> entryMap : globalPages.entrySet()) {
                try {
                    entryMap.getValue().visiblePages.clear();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    /**
     * Marks page `page` of `bookPages` inside chapter catalogIndex, then the matching slice of the
     * whole book assuming all chapterCount chapters are equally long; chapter entries are created
     * even when an early return follows.
     */
    public void addPages(String bid, int catalogIndex, int chapterCount, int page, int bookPages) {
        ConcurrentHashMap<Integer, PageEntry> pageMap = getPageMap(bid);
        flushPendingPages(pageMap);
        lastFlushTime = DurationUtils.uptime();
        PageEntry pageCache = pageMap.get(catalogIndex);
        if (pageCache == null) {
            pageCache = new PageEntry();
            pageCache.pageCount = 100;
            pageMap.put(catalogIndex, pageCache);
        }
        PageEntry globalCache = globalPages.get(catalogIndex);
        if (globalCache == null) {
            globalCache = new PageEntry();
            globalCache.pageCount = 100;
            globalPages.put(catalogIndex, globalCache);
        }

        // Zero pages would mean dividing by zero, so only the chapter entries are ensured.
        if (bookPages == 0) {
            return;
        }
        float chapterPerc = 1f / bookPages;
        float startPerc = (page - 1) * chapterPerc;
        float endPerc = page * chapterPerc;
        // Floor of the start and ceiling of the end, capped at the last bucket; page 2 of 4 with
        // 100 buckets marks 25 through 50.
        int startPosition = Math.max(0, (int) Math.floor(pageCache.pageCount * startPerc));
        int endPosition = (int) Math.min(Math.ceil(pageCache.pageCount * endPerc), pageCache.pageCount - 1);
        for (int i = startPosition; i <= endPosition; i++) {
            pageCache.pages.add(i);
            globalCache.visiblePages.add(i);
        }

        // Passing no layout core means a newly created whole-book entry gets 100 buckets.
        PageEntry durationCache = getChapterEntry(bid, null);
        if (chapterCount == 0) {
            return;
        }
        float chapterDurationPerc = 1f / chapterCount;
        // The chapter's offset counts catalogIndex - 1 preceding chapters, clamped at 0, so
        // indexes 0 and 1 both start at the book's beginning. With 100 buckets, 10 chapters,
        // catalogIndex 3 and page 2 of 4: offset 20, startPos floor(22.5) = 22, endPos ceil(25) =
        // 25.
        float startBookPos = durationCache.pageCount * 1f * Math.max(0, catalogIndex - 1) / chapterCount;
        int startPos = Math.max(0, (int) Math.floor(startPerc * chapterDurationPerc * durationCache.pageCount + startBookPos));
        int endPos = (int) Math.min(Math.ceil(startBookPos + endPerc * chapterDurationPerc * durationCache.pageCount), durationCache.pageCount - 1);
        for (int i = startPos; i <= endPos; i++) {
            durationCache.pages.add(i);
        }
    }

    /**
     * Ensures this book's map exists and credits pending buckets to it if the last call was long
     * enough ago, then zeroes the stamp and empties globalPages so the next recording call starts
     * with nothing pending.
     */
    public void resetPageState(String bid) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> bookMap = userPageCaches.get(Account.getInstance().getUserName());
        if (bookMap == null) {
            bookMap = new ConcurrentHashMap<>();
            userPageCaches.put(Account.getInstance().getUserName(), bookMap);
        }
        ConcurrentHashMap<Integer, PageEntry> map = bookMap.get(bid);
        if (map == null) {
            map = new ConcurrentHashMap<>();
            bookMap.put(bid, map);
        }
        flushPendingPages(map);
        lastFlushTime = 0;
        globalPages.clear();
    }

    // 只有会员记录时长(首次登录游客继续记录)
    public void recordPageProgress(String bid, int catalogIndex, LayoutCore layoutcore) {
        // Catalog index -1 means there is no chapter to record.
        if (catalogIndex == -1) {
            return;
        }
        // The flag defaults to true, so an account with no stored flag is treated as new and its
        // progress is recorded.
        if (PluginRely.isLoginSuccess() || SPHelperTemp.getInstance().getBoolean("key_is_new_user", true)) {
            markLoadedPages(bid, layoutcore);
            updateCatalogProgress(bid, catalogIndex, layoutcore);
        }
    }

    /**
     * Per-chapter data lives under a directory named by this suffix, whole-book data under the one
     * in getDurationFilePath.
     */
    public String getPageFilePath(String userId, String bookId) {
        return getCacheFilePath(userId, bookId, ".cPerc");
    }

    /**
     * Plain concatenation; the save and load methods compare the hashCode of this string as the
     * "v" check, e.g. "u1b7", 100, "[1,2]" gives "u1b7100[1,2]".
     */
    public String buildPageKey(String id, int no, String durations) {
        return id + no + durations;
    }

    public String getDurationFilePath(String userId, String bookId) {
        return getCacheFilePath(userId, bookId, ".bPerc");
    }

    /**
     * Uses the internal cache only when external storage is unmounted and removable, otherwise the
     * external cache, with a path under the storage dir if that lookup throws. Files go to
     * dir/suffix/userId/bookId, or dir/suffix/bookId when userId is empty; both ids empty give the
     * suffix root the load methods scan.
     */
    public String getCacheFilePath(String userId, String bookId, String suffix) {
        String dir = null;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (Environment.isExternalStorageRemovable()) {
                dir = APP.getAppContext().getCacheDir().getAbsolutePath();
            }
        }
        if (dir == null) {
            try {
                dir = APP.getAppContext().getExternalCacheDir().getAbsolutePath();
            } catch (Throwable e) {
                dir = SDCARD.getStorageDir() + "Android/data/com.torbedor.read.edu/cache";
            }
        }
        String path = null;
        if (TextUtils.isEmpty(userId)) {
            path = dir + File.separator + suffix + File.separator + bookId;
        } else {
            path = dir + File.separator + suffix + File.separator + userId + File.separator + bookId;
        }
        FILE.createDirWithFile(path);
        return path;
    }

    /**
     * Reads every file in each user subdirectory of the per-chapter root; only subdirectories are
     * read, so files saved with an empty user id are never loaded. Each file holds "b" and a "d"
     * array of chapters with "p", "n", "s", "sv" and "v".
     */
    public void loadPageCache() {
        File rootCacheDir = new File(getPageFilePath("", ""));
        if (rootCacheDir.exists() && rootCacheDir.isDirectory()) {
            File[] userDirs = rootCacheDir.listFiles();
            if (userDirs != null) {
                for (File userDir : userDirs) {
                    if (userDir.isDirectory()) {
                        String userId = userDir.getName();
                        File[] bookFiles = userDir.listFiles();
                        if (bookFiles != null) {
                            for (File bookFile : bookFiles) {
                                JSONObject jsonChapter = null;
                                String bid = null;
                                try {
                                    String jsonStr = FILE.readPathContent(bookFile.getAbsolutePath());
                                    jsonChapter = new JSONObject(jsonStr);
                                    bid = jsonChapter.getString("b");
                                    JSONArray durations = jsonChapter.getJSONArray("d");
                                    int catalogLength = durations == null ? 0 : durations.length();
                                    for (int i = 0; i < catalogLength; i++) {
                                        JSONObject jsonDuration = durations.getJSONObject(i);
                                        int idx = jsonDuration.getInt("p");
                                        int count = jsonDuration.getInt("n");
                                        JSONArray spans = jsonDuration.getJSONArray("s");
                                        JSONArray spansVisible = jsonDuration.getJSONArray("sv");
                                        String spansStr = spans.toString();
                                        int check = jsonDuration.getInt("v");
                                        // The check covers user, book, chapter index, bucket count
                                        // and read buckets, but not "sv"; spans.toString gives the
                                        // same compact form the save methods hashed.
                                        if (check == buildPageKey(userId + bid + idx, count, spansStr).hashCode()) {
                                            ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> bookMap = userPageCaches.get(userId);
                                            if (bookMap == null) {
                                                bookMap = new ConcurrentHashMap<>();
                                                userPageCaches.put(userId, bookMap);
                                            }
                                            ConcurrentHashMap<Integer, PageEntry> map = bookMap.get(bid);
                                            if (map == null) {
                                                map = new ConcurrentHashMap<>();
                                                bookMap.put(bid, map);
                                            }
                                            PageEntry entry = map.get(idx);
                                            if (entry == null) {
                                                entry = new PageEntry();
                                                map.put(idx, entry);
                                            }
                                            // Loaded buckets are merged into any existing entry,
                                            // since the sets only add.
                                            for (int s = 0; s < spans.length(); s++) {
                                                entry.pages.add(spans.getInt(s));
                                            }
                                            for (int s = 0; s < spansVisible.length(); s++) {
                                                entry.visiblePages.add(spansVisible.getInt(s));
                                            }
                                            entry.pageCount = count;
                                        } else {
                                            // A failed check deletes the file but keeps reading
                                            // its remaining chapters, so chapters already merged
                                            // stay in memory.
                                            bookFile.delete();

                                        }
                                    }
                                } catch (Exception e) {
                                    // Any read or parse error deletes the whole file and logs it.
                                    bookFile.delete();
                                    LOG.e(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Whole-book counterpart of loadPageCache: each file holds "b", "n", "s" and "v", where "v"
     * hashes user, book, bucket count and buckets; failing the check or parsing deletes the file.
     */
    public void loadChapterDurations() {
        File rootCacheDir = new File(getDurationFilePath("", ""));
        if (rootCacheDir.exists() && rootCacheDir.isDirectory()) {
            File[] userDirs = rootCacheDir.listFiles();
            if (userDirs != null) {
                for (File userDir : userDirs) {
                    if (userDir.isDirectory()) {
                        String str = userDir.getName();
                        File[] bookFiles = userDir.listFiles();
                        if (bookFiles != null) {
                            for (File bookFile : bookFiles) {
                                JSONObject object = null;
                                String bookId = "";
                                try {
                                    String content = FILE.readPathContent(bookFile.getAbsolutePath());
                                    LOG.E("ChapterDuration", "read->\n" + content);
                                    object = new JSONObject(content);
                                    bookId = object.getString("b");
                                    int pageCount = object.getInt("n");
                                    JSONArray spans = object.getJSONArray("s");
                                    String sDurations = spans.toString();
                                    int check = object.getInt("v");
                                    if (check == buildPageKey(str + bookId, pageCount, sDurations).hashCode()) {
                                        ConcurrentHashMap<String, PageEntry> durationMap = userChapterDurations.get(str);
                                        if (durationMap == null) {
                                            durationMap = new ConcurrentHashMap<>();
                                            userChapterDurations.put(str, durationMap);
                                        }
                                        PageEntry pageCache = durationMap.get(bookId);
                                        if (pageCache == null) {
                                            pageCache = new PageEntry();
                                            durationMap.put(bookId, pageCache);
                                        }
                                        for (int i = 0; i < spans.length(); i++) {
                                            pageCache.pages.add(spans.getInt(i));
                                        }
                                        pageCache.pageCount = pageCount;
                                    } else {
                                        bookFile.delete();
                                    }
                                } catch (Exception e) {
                                    bookFile.delete();
                                    LOG.e(e);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    public void clearPageCache() {
        // Hands every user's chapter data to the uploader; for each user it reports, the files of
        // the books passed back are deleted and that user's whole map is dropped from memory.
        ChapterProgressUploader.uploadPendingProgress(userPageCaches, new ChapterProgressUploader.UploadCallback() {
            @Override
            public void onUploaded(String userId, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> books) {
                if (books != null && books.size() > 0) {
                    for (Map.Entry<String, ConcurrentHashMap<Integer, PageEntry>> entryBooks : books.entrySet()) {
                        String bid = entryBooks.getKey();
                        FILE.delete(getPageFilePath(userId, bid));
                    }
                }
                ChapterCache.getUserPageCaches(ChapterCache.this).remove(userId);
            }
        });
    }

    public void clearChapterDurations() {
        // Same for whole-book data: each reported user's files for the books passed back are
        // deleted, then the user's entry is removed.
        ChapterProgressUploader.uploadAllProgress(userChapterDurations, new ChapterProgressUploader.BookUploadCallback() {
            @Override
            public void onUploaded(String userId, ConcurrentHashMap<String, PageEntry> books) {
                for (Map.Entry<String, PageEntry> entryBooks : books.entrySet()) {
                    String bid = entryBooks.getKey();
                    FILE.delete(getDurationFilePath(userId, bid));
                }
                ChapterCache.getUserChapterDurations(ChapterCache.this).remove(userId);
            }
        });
    }

    /**
     * Does nothing if the user or book has no data; otherwise writes one JSON object with an entry
     * per chapter.
     */
    public void savePageCache(String userId, String bookId) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageEntry>> bookMap = userPageCaches.get(userId);
        if (bookMap == null) {
            return;
        }
        ConcurrentHashMap<Integer, PageEntry> map = bookMap.get(bookId);
        if (map == null) {
            return;
        }
        JSONObject objectRoot = new JSONObject();
        try {
            objectRoot.put("b", bookId);
            JSONArray durations = new JSONArray();
            JSONObject duration = null;
            for (Map.Entry<Integer, PageEntry> entryMap : map.entrySet()) {
                PageEntry cache = entryMap.getValue();
                duration = new JSONObject();
                duration.put("p", entryMap.getKey());
                duration.put("n", cache.pageCount);
                // TreeSet.toString yields an ascending list such as "[1, 2]" that JSONArray
                // parses; the check then uses the JSONArray's compact "[1,2]" form, matching what
                // loading rebuilds.
                JSONArray spans = new JSONArray(cache.pages.toString());
                JSONArray spansVisible = new JSONArray(cache.visiblePages.toString());
                duration.put("s", spans);
                duration.put("sv", spansVisible);
                String temp = buildPageKey(userId + bookId + entryMap.getKey(), cache.pageCount, spans.toString());
                duration.put("v", temp.hashCode());
                durations.put(duration);
            }
            objectRoot.put("d", durations);
            LOG.E("ChapterDuration", "write->\n" + durations.toString());
            FILE.writePathContent(getPageFilePath(userId, bookId), objectRoot.toString());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Does nothing without data; writes the book id, bucket count, read buckets and a check hash
     * over user, book, count and buckets.
     */
    public void saveChapterDuration(String userId, String bookId) {
        ConcurrentHashMap<String, PageEntry> durationMap = userChapterDurations.get(userId);
        if (durationMap == null) {
            return;
        }
        PageEntry pageCache = durationMap.get(bookId);
        if (pageCache == null) {
            return;
        }
        JSONObject object = new JSONObject();
        try {
            object.put("b", bookId);
            object.put("n", pageCache.pageCount);
            JSONArray spans = new JSONArray(pageCache.pages.toString());
            object.put("s", spans);
            String temp = buildPageKey(userId + bookId, pageCache.pageCount, spans.toString());
            object.put("v", temp.hashCode());
            FILE.writePathContent(getDurationFilePath(userId, bookId), object.toString());
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    /**
     * Maps book size to bucket count: up to 100,000 gives 100, up to 1,000,000 gives 1000, up to
     * 2,000,000 gives 2000, larger gives 10000; 500,000 gives 1000.
     */
    private int getPageCountForSize(int bookSize) {
        if (bookSize <= 100 * 1000) {
            return 100;
        } else if (bookSize <= 1000 * 1000) {
            return 1000;
        } else if (bookSize <= 2000 * 1000) {
            return 2000;
        } else {
            return 10000;
        }
    }

    /**
     * Sorted sets of bucket indices, so repeated marking is harmless and saved lists come out
     * ascending. In chapter entries visiblePages holds credited buckets, in globalPages pending
     * ones. The default count of 1000 lasts only until callers or loading overwrite it.
     */
    public class PageEntry {
        public TreeSet<Integer> pages = new TreeSet<>();
        public TreeSet<Integer> visiblePages = new TreeSet<>();
        public int pageCount = 1000;
    }
}
