package com.torbedor.iReader.read.manager;

import android.os.Environment;
import android.text.TextUtils;

import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.JNI.ui.JNICatalogProgress;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.duration.DurationUtil;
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

public class ReadCacheManager {
    private static volatile ReadCacheManager instance;
    private ConcurrentHashMap<String, ConcurrentHashMap<String, PageRecord>> userBookRecords = new ConcurrentHashMap<String, ConcurrentHashMap<String, PageRecord>>();
    private ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>>> userChapterRecords = new ConcurrentHashMap<String, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>>>();
    private ConcurrentHashMap<Integer, PageRecord> pendingByChapter = new ConcurrentHashMap<Integer, PageRecord>();
    private long lastCpuMills;
    private static final int MIN_DURATION_MS = 1000;
    private JNICatalogProgress startProgressTemp = new JNICatalogProgress(0, 0.0f);
    private JNICatalogProgress endProgressTemp = new JNICatalogProgress(0, 0.0f);

    private ReadCacheManager() {
    }

    private ConcurrentHashMap<Integer, PageRecord> getChapterMap(String bookId) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>> bookMap = userChapterRecords.get(Account.getInstance().getUserName());
        if (null == bookMap) {
            bookMap = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>>();
            userChapterRecords.put(Account.getInstance().getUserName(), bookMap);
        }
        ConcurrentHashMap<Integer, PageRecord> chapterMap = bookMap.get(bookId);
        if (null == chapterMap) {
            chapterMap = new ConcurrentHashMap<Integer, PageRecord>();
            bookMap.put(bookId, chapterMap);
        }
        return chapterMap;
    }

    public static ReadCacheManager getInstance() {
        if (null == instance) {
            synchronized (ReadCacheManager.class) {
                if (null == instance) {
                    instance = new ReadCacheManager();
                }
            }
        }
        return instance;
    }

    private PageRecord getBookRecord(String bookId, LayoutCore core) {
        ConcurrentHashMap<String, PageRecord> bookMap = userBookRecords.get(Account.getInstance().getUserName());
        if (null == bookMap) {
            bookMap = new ConcurrentHashMap<String, PageRecord>();
            userBookRecords.put(Account.getInstance().getUserName(), bookMap);
        }
        PageRecord pageRecord = bookMap.get(bookId);
        if (null == pageRecord) {
            pageRecord = new PageRecord();
            pageRecord.pageCount = getChunkSize(null == core ? 100 : core.getBookSize());
            bookMap.put(bookId, pageRecord);
        }
        return pageRecord;
    }

    private void markCatalogRange(String bookId, int curChapterIndex, LayoutCore core) {
        if (null == core) return;
        ConcurrentHashMap<Integer, PageRecord> chapterMap = getChapterMap(bookId);
        flushPending(chapterMap);
        lastCpuMills = DurationUtil.getCpuMills();
        JNICatalogProgress progressStart = core.getPageStartCatalogProgress();
        JNICatalogProgress progressEnd = core.getPageEndCatalogProgress();
        // Without catalog progress, mark a window of 0.2 around the current position
        if (null == progressStart) {
            progressStart = startProgressTemp;
            progressStart.catalogIndex = curChapterIndex;
            progressStart.percent = Math.max(core.getPositionPercent() - 0.2f, 0.0f);
        }
        if (null == progressEnd) {
            progressEnd = endProgressTemp;
            progressEnd.catalogIndex = curChapterIndex;
            progressEnd.percent = Math.min(core.getPositionPercent() + 0.2f, 1.0f);
        }
        markCatalogProgress(chapterMap, progressStart, progressEnd);
    }

    private void markPageRange(String bookId, LayoutCore core) {
        if (null == core) return;
        PageRecord pageRecord = getBookRecord(bookId, core);
        int start = Math.max((int) (pageRecord.pageCount * core.getPageStartPercentInBook()), 0);
        int end = (int) Math.min(pageRecord.pageCount * core.getPageEndPercentInBook() + 1, pageRecord.pageCount - 1);
        for (int i = start; i <= end; i++) {
            pageRecord.pages.add(i);
        }
    }

    private void markCatalogProgress(ConcurrentHashMap<Integer, PageRecord> chapterMap, JNICatalogProgress startProgress, JNICatalogProgress endProgress) {
        for (int i = Math.max(startProgress.catalogIndex, 0); i <= endProgress.catalogIndex; i++) {
            PageRecord chapterRecord = chapterMap.get(i);
            if (null == chapterRecord) {
                chapterRecord = new PageRecord();
                chapterRecord.pageCount = 100;
                chapterMap.put(i, chapterRecord);
            }
            PageRecord pendingRecord = pendingByChapter.get(i);
            if (null == pendingRecord) {
                pendingRecord = new PageRecord();
                pendingRecord.pageCount = 100;
                pendingByChapter.put(i, pendingRecord);
            }
            if (endProgress.catalogIndex - startProgress.catalogIndex > 0) {
                if (i == startProgress.catalogIndex) {
                    int startPage = Math.max((int) (startProgress.percent * chapterRecord.pageCount), 0);
                    for (int j = startPage; j <= chapterRecord.pageCount - 1; j++) {
                        chapterRecord.pages.add(j);
                        pendingRecord.chapters.add(j);
                    }
                } else if (i == endProgress.catalogIndex) {
                    for (int j = 0; j <= Math.min(endProgress.percent * chapterRecord.pageCount + 1, chapterRecord.pageCount - 1); j++) {
                        chapterRecord.pages.add(j);
                        pendingRecord.chapters.add(j);
                    }
                } else {
                    // Chapters fully passed over count as a single read unit
                    chapterRecord.pageCount = 1;
                    chapterRecord.pages.add(0);
                    pendingRecord.chapters.add(0);
                }
            } else {
                int startPage = Math.max((int) (startProgress.percent * chapterRecord.pageCount), 0);
                for (int j = startPage; j <= Math.min(endProgress.percent * chapterRecord.pageCount + 1, chapterRecord.pageCount - 1); j++) {
                    chapterRecord.pages.add(j);
                    pendingRecord.chapters.add(j);
                }
            }
        }
    }

    // Pending ranges are kept only if at least MIN_DURATION_MS passed since the last mark, otherwise dropped
    private void flushPending(ConcurrentHashMap<Integer, PageRecord> chapterMap) {
        long duration = 0;
        if (0 != lastCpuMills) {
            duration = DurationUtil.getCpuMills() - lastCpuMills;
        }
        if (duration >= MIN_DURATION_MS && pendingByChapter.size() > 0) {
            for (Map.Entry<Integer, PageRecord> entry : pendingByChapter.entrySet()) {
                int chapterIndex = entry.getKey();
                PageRecord pendingRecord = entry.getValue();
                if (null == pendingRecord || null == pendingRecord.chapters || pendingRecord.chapters.size() == 0) {
                    continue;
                }
                PageRecord pageRecord = chapterMap.get(chapterIndex);
                if (null == pageRecord) {
                    pageRecord = new PageRecord();
                    pageRecord.pageCount = 100;
                    chapterMap.put(chapterIndex, pageRecord);
                }
                try {
                    pageRecord.chapters.addAll(pendingRecord.chapters);
                    pendingRecord.chapters.clear();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        } else {
            for (Map.Entry<Integer, PageRecord> entry : pendingByChapter.entrySet()) {
                try {
                    entry.getValue().chapters.clear();
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
    }

    public void resetBook(String bookId) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>> bookMap = userChapterRecords.get(Account.getInstance().getUserName());
        if (null == bookMap) {
            bookMap = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>>();
            userChapterRecords.put(Account.getInstance().getUserName(), bookMap);
        }
        ConcurrentHashMap<Integer, PageRecord> chapterMap = bookMap.get(bookId);
        if (null == chapterMap) {
            chapterMap = new ConcurrentHashMap<Integer, PageRecord>();
            bookMap.put(bookId, chapterMap);
        }
        flushPending(chapterMap);
        lastCpuMills = 0;
        pendingByChapter.clear();
    }

    public void recordLayout(String bookId, int curChapterIndex, LayoutCore core) {
        if (curChapterIndex == -1) {
            return;
        }
        if (!PluginRely.isLoginSuccess() && !SPHelperTemp.getInstance().getBoolean("key_is_new_user", true)) return;
        markPageRange(bookId, core);
        markCatalogRange(bookId, curChapterIndex, core);
    }

    public void recordSegment(String bookId, int chapterIndex, int count, int index, int total) {
        ConcurrentHashMap<Integer, PageRecord> chapterMap = getChapterMap(bookId);
        flushPending(chapterMap);
        lastCpuMills = DurationUtil.getCpuMills();
        PageRecord pageRecord = chapterMap.get(chapterIndex);
        if (null == pageRecord) {
            pageRecord = new PageRecord();
            pageRecord.pageCount = 100;
            chapterMap.put(chapterIndex, pageRecord);
        }
        PageRecord pendingRecord = pendingByChapter.get(chapterIndex);
        if (null == pendingRecord) {
            pendingRecord = new PageRecord();
            pendingRecord.pageCount = 100;
            pendingByChapter.put(chapterIndex, pendingRecord);
        }
        if (0 == total) return;
        float chapterPercentStep = 1.0f / (float) total;
        float chapterStartPercent = (index - 1) * chapterPercentStep;
        float chapterEndPercent = index * chapterPercentStep;
        for (int i = Math.max(0, (int) Math.floor(pageRecord.pageCount * chapterStartPercent)); i <= Math.min(Math.ceil(pageRecord.pageCount * chapterEndPercent), pageRecord.pageCount - 1); i++) {
            pageRecord.pages.add(i);
            pendingRecord.chapters.add(i);
        }
        PageRecord bookRecord = getBookRecord(bookId, null);
        if (0 != count) {
            float pageChunkPercentStep = 1.0f / (float) count;
            float chapterStartPageTmp = bookRecord.pageCount * 1.0f * Math.max(0, chapterIndex - 1) / (float) count;
            int start = Math.max(0, (int) Math.floor(chapterStartPageTmp + chapterStartPercent * pageChunkPercentStep * bookRecord.pageCount));
            int end = (int) Math.min(Math.ceil(chapterStartPageTmp + chapterEndPercent * pageChunkPercentStep * bookRecord.pageCount), bookRecord.pageCount - 1);
            for (int i = start; i <= end; i++) {
                bookRecord.pages.add(i);
            }
        }
    }

    public class PageRecord {
        public TreeSet<Integer> pages = new TreeSet<Integer>();
        public TreeSet<Integer> chapters = new TreeSet<Integer>();
        public int pageCount = 1000;
    }

    public String getChapterCachePath(String bookId,String chapterKey) {
        return getCacheFilePath(bookId,chapterKey,".cPerc");
    }

    public String buildKey(String bookId,int pageCount,String chapterRanges) {
        return bookId + pageCount + chapterRanges;
    }

    public String getBookCachePath(String bookId, String userKey) {
        return getCacheFilePath(bookId,userKey,".bPerc");
    }

    public String getCacheFilePath(String uniqueName, String uniqueKey, String folderName) {
        String cachePath = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            try {
                cachePath = APP.getAppContext().getExternalCacheDir().getAbsolutePath();
            } catch (Throwable e) {
                cachePath = SDCARD.getStorageDir() + "Android/data/com.torbedor.read.edu/cache";
            }
        } else {
            cachePath = APP.getAppContext().getCacheDir().getAbsolutePath();
        }
        String cacheFile;
        if (TextUtils.isEmpty(uniqueName)) {
            cacheFile = cachePath + File.separator + folderName + File.separator + uniqueKey;
        } else {
            cacheFile = cachePath + File.separator + folderName + File.separator + uniqueName + File.separator + uniqueKey;
        }
        FILE.createDirWithFile(cacheFile);
        return cacheFile;
    }

    public void loadChapterCache() {
        File chapterDir = new File(getChapterCachePath("", ""));
        if (!chapterDir.exists() || !chapterDir.isDirectory()) return;
        File[] files = chapterDir.listFiles();
        if (null == files) return;
        for (File fileUser : files) {
            if (!fileUser.isDirectory()) continue;
            String userKey = fileUser.getName();
            File[] fileBooks = fileUser.listFiles();
            if (null == fileBooks) continue;
            for (File cacheFile : fileBooks) {
                try {
                    String cacheJson = FILE.readPathContent(cacheFile.getAbsolutePath());
                    JSONObject bookObj = new JSONObject(cacheJson);
                    String bookId = bookObj.getString("b");
                    JSONArray chapterArray = bookObj.getJSONArray("d");
                    int chaptersCount = null == chapterArray ? 0 : chapterArray.length();
                    for (int j = 0; j < chaptersCount; j++) {
                        JSONObject chapterObj = chapterArray.getJSONObject(j);
                        int chapterIndex = chapterObj.getInt("p");
                        int totalPage = chapterObj.getInt("n");
                        JSONArray pageArray = chapterObj.getJSONArray("s");
                        JSONArray chapterArrayS = chapterObj.getJSONArray("sv");
                        String sArray = pageArray.toString();
                        // Entries whose checksum does not match are treated as tampered
                        if (chapterObj.getInt("v") != buildKey(userKey+bookId+chapterIndex, totalPage, sArray).hashCode()) {
                            cacheFile.delete();
                            continue;
                        }
                        ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>> bookMap = userChapterRecords.get(userKey);
                        if (null == bookMap) {
                            bookMap = new ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>>();
                            userChapterRecords.put(userKey, bookMap);
                        }
                        ConcurrentHashMap<Integer, PageRecord> chapterMap = bookMap.get(bookId);
                        if (null == chapterMap) {
                            chapterMap = new ConcurrentHashMap<Integer, PageRecord>();
                            bookMap.put(bookId, chapterMap);
                        }
                        PageRecord pageRecord = chapterMap.get(chapterIndex);
                        if (null == pageRecord) {
                            pageRecord = new PageRecord();
                            chapterMap.put(chapterIndex, pageRecord);
                        }
                        for (int k = 0; k < pageArray.length(); k++) {
                            int data = pageArray.getInt(k);
                            pageRecord.pages.add(data);
                        }
                        for (int k = 0; k < chapterArrayS.length(); k++) {
                            int data = chapterArrayS.getInt(k);
                            pageRecord.chapters.add(data);
                        }
                        pageRecord.pageCount = totalPage;
                    }
                } catch (Exception e) {
                    cacheFile.delete();
                    LOG.e(e);
                }
            }
        }
    }

    public void loadBookCache() {
        File bookDir = new File(getBookCachePath("", ""));
        if (!bookDir.exists() || !bookDir.isDirectory()) return;
        File[] files = bookDir.listFiles();
        if (null == files) return;
        for (File fileUser : files) {
            if (!fileUser.isDirectory()) continue;
            String userKey = fileUser.getName();
            File[] fileBooks = fileUser.listFiles();
            if (null == fileBooks) continue;
            for (File cacheFile : fileBooks) {
                try {
                    String cacheJson = FILE.readPathContent(cacheFile.getAbsolutePath());
                    LOG.E("ChapterDuration", "read->\n" + cacheJson);
                    JSONObject bookObj = new JSONObject(cacheJson);
                    String bookId = bookObj.getString("b");
                    int totalPage = bookObj.getInt("n");
                    JSONArray pageArray = bookObj.getJSONArray("s");
                    String sArray = pageArray.toString();
                    if (bookObj.getInt("v") != buildKey(userKey + bookId, totalPage, sArray).hashCode()) {
                        cacheFile.delete();
                        continue;
                    }
                    ConcurrentHashMap<String, PageRecord> bookMap = userBookRecords.get(userKey);
                    if (null == bookMap) {
                        bookMap = new ConcurrentHashMap<String, PageRecord>();
                        userBookRecords.put(userKey, bookMap);
                    }
                    PageRecord pageRecord = bookMap.get(bookId);
                    if (null == pageRecord) {
                        pageRecord = new PageRecord();
                        bookMap.put(bookId, pageRecord);
                    }
                    for (int i = 0; i < pageArray.length(); i++) {
                        int data = pageArray.getInt(i);
                        pageRecord.pages.add(data);
                    }
                    pageRecord.pageCount = totalPage;
                } catch (Exception e) {
                    cacheFile.delete();
                    LOG.e(e);
                }
            }
        }
    }

    public void clearUserChapters() {
        ReadProgressUploader.uploadPendingDurations(userChapterRecords, new ReadProgressUploader.ChapterUploadListener() {
            @Override
            public void onChapterUploaded(String userKey, ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>> sentBooks) {
                if (sentBooks != null && sentBooks.size() > 0) {
                    for (Map.Entry<String, ConcurrentHashMap<Integer, PageRecord>> bookEntry : sentBooks.entrySet()) {
                        FILE.delete(getChapterCachePath(userKey,bookEntry.getKey()));
                    }
                }
                userChapterRecords.remove(userKey);
            }
        });
    }

    /** Drops the ranges of the closed reader that were not kept yet. */
    public void release() {
        pendingByChapter.clear();
        lastCpuMills = 0;
    }

    /** Uploads the stored book and chapter records; uploaded ones are removed. */
    public void clearCache() {
        clearBookCaches();
        clearUserChapters();
    }

    public void clearBookCaches() {
        ReadProgressUploader.uploadBookProgress(userBookRecords, new ReadProgressUploader.ProgressUploadListener() {
            @Override
            public void onProgressUploaded(String userKey, ConcurrentHashMap<String, PageRecord> booksMap) {
                for (Map.Entry<String, PageRecord> bookEntry : booksMap.entrySet()) {
                    FILE.delete(getBookCachePath(userKey,bookEntry.getKey()));
                }
                userBookRecords.remove(userKey);
            }
        });
    }

    public void saveChapterCache(String userKey, String bookId) {
        ConcurrentHashMap<String, ConcurrentHashMap<Integer, PageRecord>> bookMap = userChapterRecords.get(userKey);
        if (null != bookMap) {
            ConcurrentHashMap<Integer, PageRecord> chapterMap = bookMap.get(bookId);
            if (null != chapterMap) {
                JSONObject bookObj = new JSONObject();
                try {
                    bookObj.put("b", bookId);
                    JSONArray chapterArray = new JSONArray();
                    for (Map.Entry<Integer, PageRecord> chapterEntry : chapterMap.entrySet()) {
                        int i = chapterEntry.getKey();
                        PageRecord pageRecord = chapterEntry.getValue();
                        JSONObject chapterObj = new JSONObject();
                        chapterObj.put("p", i);
                        chapterObj.put("n", pageRecord.pageCount);
                        JSONArray pageArray = new JSONArray(pageRecord.pages.toString());
                        JSONArray chapterArrayS = new JSONArray(pageRecord.chapters.toString());
                        chapterObj.put("s", pageArray);
                        chapterObj.put("sv", chapterArrayS);
                        chapterObj.put("v", buildKey(userKey + bookId + chapterEntry.getKey(), pageRecord.pageCount, pageArray.toString()).hashCode());
                        chapterArray.put(chapterObj);
                    }
                    bookObj.put("d", chapterArray);
                    LOG.E("ChapterDuration", "write->\n" + chapterArray.toString());
                    FILE.writePathContent(getChapterCachePath(userKey,bookId), bookObj.toString());
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    public void saveBookCache(String userKey, String bookId) {
        ConcurrentHashMap<String, PageRecord> bookMap = userBookRecords.get(userKey);
        if (null != bookMap) {
            PageRecord pageRecord = bookMap.get(bookId);
            if (null != pageRecord) {
                JSONObject bookObj = new JSONObject();
                try {
                    bookObj.put("b", bookId);
                    bookObj.put("n", pageRecord.pageCount);
                    JSONArray pageArray = new JSONArray(pageRecord.pages.toString());
                    bookObj.put("s", pageArray);
                    bookObj.put("v", buildKey(userKey + bookId, pageRecord.pageCount, pageArray.toString()).hashCode());
                    FILE.writePathContent(getBookCachePath(userKey,bookId), bookObj.toString());
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }
    }

    private int getChunkSize(int length) {
        if (length <= 100000) return 100;
        if (length <= 1000000) return 1000;
        if (length <= 2000000) return 2000;
        return 10000;
    }
}
