/*
 * Entry points for audio book and album data. loadAlbumInfo and loadChapterList first serve the
 * on-disk cache when it qualifies, then always issue a network request. Their callback classes
 * parse the response, write it back through saveAlbumInfoAsync or saveChapterListAsync, and notify
 * the listener. All cache writes run on SharedThreadPool and hold the shared LOCK, so the two
 * write paths never overlap. Chapter counts are read from the same cache files, and saveBookInfo
 * records an album in DBAdapter, creating or moving its shelf entry.
 */
package com.torbedor.iReader.voice.fetcher;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.plugin.PluginManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.util.FileCleaner;
import com.torbedor.iReader.voice.util.TimeUtils;
import com.torbedor.net.CacheHttpClient;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ResponseEnvelope;

/**
 * 有声数据获取
 */
public class VoiceFetcher {

    /**
     * PAGE_SIZE and MAX_CACHE_SIZE are used only as arguments to FileCleaner after each cache
     * write.
     */
    private static final int PAGE_SIZE = 10;
    private static final int MAX_CACHE_SIZE = 1000;
    // 超过12小时的缓存需要重新请求
    private static final long CACHE_EXPIRE_TIME =
            TimeUtils.hour2Millisecond(12);

    /**
     * Guards every cache write in writeFileAsync and mergeAndWriteAlbumInfo; getLock exposes it so
     * other code can synchronize with those writes.
     */
    private static Object LOCK = new Object();

    /**
     * 返回已经缓存的章节的数量
     */
    public static int getCachedChapterCount(int mediaType, int bookOrAlbumId) {

        // First tries to parse the chapter-list cache and return its size; a missing, empty or
        // unparseable file falls through to the type-specific fallbacks below.
        String cachePath = VoiceDownloadManager.getInstance().getPaths(mediaType)
                .getChapterListPath(String.valueOf(bookOrAlbumId));

        if (new File(cachePath).exists()) {
            String content = FILE.read(cachePath);
            if (!TextUtils.isEmpty(content)) {
                try {
                    List<ChapterBean> chapterBeanList = parseChapterList(content);
                    if (chapterBeanList != null) {
                        return chapterBeanList.size();
                    }
                } catch (Exception e) {
                    LOG.e(e);
                }
            }
        }

        // Type 26 falls back to the chapter count stored in the album-info cache, type 27 to
        // counting a top-level JSON array in the chapter-list file, and any other type returns 0.
        if (mediaType == 26) {
            return getBookChapterCount(bookOrAlbumId);
        } else if (mediaType == 27) {
            return getCachedAlbumCount(bookOrAlbumId);
        }
        return 0;
    }

    /**
     * 返回已经缓存的节目的数量
     * */
    private static int getCachedAlbumCount(int bookOrAlbumId) {
        String cachePath = VoiceDownloadManager.getInstance()
                .getPaths(27)
                .getChapterListPath(String.valueOf(bookOrAlbumId));
        if (new File(cachePath).exists()) {
            try {
                String content = FILE.read(cachePath);
                // Throws, and so returns 0, when the file holds a JSON object rather than an
                // array.
                JSONArray jsonArray = new JSONArray(content);
                return jsonArray.length();
            } catch (Exception e) {
                LOG.e(e);
            }
        }

        return 0;
    }

    private static int getBookChapterCount(int bookOrAlbumId) {

        String cachePath = VoiceDownloadManager.getInstance()
                .getPaths(26)
                .getAlbumInfoPath(String.valueOf(bookOrAlbumId));
        if (new File(cachePath).exists()) {
            try {
                // fastjson maps the album-info cache onto MediaBookItem; unreadable content, bad
                // JSON or a null result is caught and yields 0.
                MediaBookItem mediaBookItem = (MediaBookItem) (new ResponseEnvelope<>().value =
                        com.alibaba.fastjson.JSON.parseObject(FILE.read(cachePath), MediaBookItem.class));
                return mediaBookItem.mChapterCount;
            } catch (Exception e) {
                LOG.e(e);
            }
        }
        return 0;
    }


    public static Object getLock() {
        return LOCK;
    }

    private static boolean isCacheExpired(File file, long expireTime) {
        // Uses the file's modification time, not any stored timeStamp. Example: with the 12-hour
        // limit, a file written 13 hours ago is expired and one written 11 hours ago is not.
        return System.currentTimeMillis() - file.lastModified() > expireTime;
    }

    /**
     * 保存专辑，使用默认的书架 id
     */
    public static void saveBookInfoDefault(int albumType, HashMap<String, String> params) {
        // Passes no shelf id, so an existing record keeps its shelf and a new one is inserted
        // without a class.
        saveBookInfo(albumType, params, null, false);
    }

    /**
     * 保存专辑到指定的书架
     */
    public static void saveBookInfo(int albumType, HashMap<String, String> params,
                                    String shelfId, boolean shelfFolderId) {

        // A missing shelf folder is created only when shelfId is non-null and the flag is true.
        if (shelfId != null && shelfFolderId) {
            if (!PluginRely.isHaveBookFolder(shelfId)) {
                PluginRely.createBookShlefFolder(shelfId);
            }
        }

        long bookId = -1;

        // params must hold a numeric albumId; Integer.parseInt throws on anything else before any
        // database change.
        final DBAdapter db = DBAdapter.getInstance();
        // 在数据库中查找是否已经有了此专辑
        BookItem oldBook = db.queryBookID(Integer.parseInt(params.get("albumId")), albumType);

        if (oldBook != null) {

            bookId = oldBook.mID;

            String oldShelf = TextUtils.isEmpty(oldBook.mClass) ? "" : oldBook.mClass;
            // 如果老的书架的 id 和新的不相同，则更新 book item
            String newClass = TextUtils.isEmpty(shelfId) ? oldShelf : shelfId;
            // An empty shelfId keeps the old shelf, so the update runs only when a non-empty
            // shelfId differs from the current one, for example when moving from no shelf into a
            // named folder.
            if (!oldShelf.equals(newClass)) {
                oldBook.mClass = newClass;
                db.updateBook(oldBook);
                db.updateShelfItemAll(oldBook.mID, newClass, 1000001, -1, "".equals(newClass) ? 1 : 3);
                // Runs after the shelf items are moved, so the old folder can be removed once
                // nothing is left in it.
                db.deleteFolderIfIsEmpty(oldShelf);
            }

        } else {
            BookItem item = new BookItem();
            item.mBookID = Integer.parseInt(params.get("albumId"));
            item.mAuthor = params.get("player");
            item.mName = params.get("albumName");
            item.mType = albumType;
            item.mPicUrl = params.get("");
            item.mCoverPath =
                    FileDownloadConfig.getDownloadFullIconPathHashCode(item.mPicUrl);
            item.mFile =
                    VoiceDownloadManager.getInstance().getPaths(albumType).getBasePath() +
                            "fils/" + item.mBookID;
            item.mReadTime = System.currentTimeMillis();

            if (!TextUtils.isEmpty(shelfId)) {
                item.mClass = shelfId;
            }
            // The returned id is what the ordering step below uses.
            bookId = db.insertBook(item, shelfId);
        }

        // Under time sorting, both new and updated albums are moved to the front.
        if (BookSHUtil.isTimeSort()) {
            db.pushBookToFirstOrder(bookId);
        }
    }


    /**
     * 给定专辑 ID，获取专辑信息
     */
    public static void loadAlbumInfo(final int albumType, final int albumId, int programId,
                                     final PluginRely.OnLoadBookInfoListener albumListener) {

        String cachePath = VoiceDownloadManager.getInstance().getPaths(albumType)
                .getAlbumInfoPath(String.valueOf(albumId));
        File cacheFile = new File(cachePath);
        // 1. 如果有未过期的缓存或无网络，先把缓存回调给界面
        if (cacheFile.exists() && (!isCacheExpired(cacheFile, CACHE_EXPIRE_TIME)
                || PluginRely.getNetType() == -1)) {

            final String content = FILE.read(cachePath);
            // An empty cache file is skipped, leaving only the network result to reach the
            // listener.
            if (!TextUtils.isEmpty(content)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (albumListener != null) {
                            albumListener.onFinish(albumType, albumId, content);
                        }
                    }
                });
            }
        }
        // 请求网络
        CacheHttpClient httpClient = new CacheHttpClient();
        // The request is always sent, even after a cache hit, so the listener can get onFinish
        // twice: first with the cache, then with the fresh data from AlbumInfoCallback.
        httpClient.setOnHttpEventListener(
                new AlbumInfoCallback(albumType, cachePath, albumListener, albumId));


        // The current time is appended as timestamp, so no two request URLs are identical.
        StringBuilder url = new StringBuilder(URL.appendURLParamNoSign(URL.URL_VOICE_ALBUM_INFO))
                .append("").append(albumId).append("&reqType=").append(albumType)
                .append("&plug=").append((int) PluginManager.getPluginVersion(""))
                .append("&programId=").append(programId)
                .append("&timestamp=").append(System.currentTimeMillis());

        httpClient.get2(url.toString());
    }


    /**
     * 加载章节列表
     * */
    public static void loadChapterList(final int type, final int bookId, final int count,
                                       int isNeedHeader,
                                       final PluginRely.OnChapterLoadListener listener, int requestType) {
        final String cachePath = VoiceDownloadManager.getInstance().getPaths(type)
                .getChapterListPath(String.valueOf(bookId));

        // The cache read runs on the pool at the same time as the network request, so the order of
        // the two onFinish calls is not fixed.
        if (new File(cachePath).exists()) {
            SharedThreadPool.execute3(new CachedChapterLoader(cachePath, requestType, count, bookId, type, listener));
        }

        CacheHttpClient httpClient = new CacheHttpClient();
        httpClient.setOnHttpEventListener(
                new ChapterListCallback(bookId, type, cachePath, listener));


        // count becomes pageSize on page 1; -1 sets isAll=1 and any other count sets isAll=0.
        // Example: count 50 gives pageSize=50&isAll=0. requestType is not sent; it only steers
        // CachedChapterLoader.
        StringBuilder url = new StringBuilder(URL.appendURLParamNoSign(URL.URL_VOICE_CHAPTER_LIST))
                .append("").append(bookId).append("&type=2").append("&hasHeader=").append(isNeedHeader)
                .append("&reqType=").append(type).append("&page=").append(1).append("&pageSize=")
                .append(count).append("&isAll=").append(count != -1 ? 0 : 1)
                .append("&timestamp=").append(System.currentTimeMillis())
                .append("&plug=").append((int) PluginManager.getPluginVersion(""));

        httpClient.get2(url.toString());

    }

    /**
     * 从接口返回的数据中解析章节列表
     */
    public static ArrayList<ChapterBean> parseChapterList(String body) {

        ArrayList<ChapterBean> list;
        try {
            // Walks body.detail.programList; a missing level leaves a null that throws on the next
            // call, so malformed input returns null instead of throwing to the caller.
            JSONObject jsonObject = new JSONObject(body);
            jsonObject = jsonObject.optJSONObject("body");
            jsonObject = jsonObject.optJSONObject("detail");

            JSONArray jsonArray = jsonObject.optJSONArray("programList");

            // fastjson maps each programList element onto a ChapterBean; callers then overwrite
            // each bean's book id, type and file path.
            list = (ArrayList<ChapterBean>) JSON
                    .parseArray(jsonArray.toString(), ChapterBean.class);

        } catch (Exception e) {
            LOG.e(e);
            list = null;
        }

        return list;
    }

    /**
     * 根据 bookid 和 type 判断书或专辑是否存在
     */
    public static boolean hasBook(int bookId, int mediaType) {
        DBAdapter db = DBAdapter.getInstance();
        return db.queryBookID(bookId, mediaType) != null;
    }


    /**
     * 写缓存。检查缓存上限
     */
    public static void saveChapterListAsync(String cachePath, String chapterList) {
        // Plain overwrite; unlike album info, no fields are carried over from the old file.
        writeFileAsync(cachePath, chapterList);
    }


    /**
     * 简单异步写文件
     */
    private static void writeFileAsync(final String filePath, final String content) {

        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                // Holding LOCK stops this write, the album-info merge and the cleanup that follows
                // from interleaving on pool threads.
                synchronized (getLock()) {
                    File oldFile = FILE.createDirWithFile(filePath);
                    // getBytes() uses the platform default charset.
                    FILE.writeFile(content.getBytes(), filePath);

                    FileCleaner cacheCleaner = new FileCleaner(oldFile, "", MAX_CACHE_SIZE,
                            PAGE_SIZE);
                    // Cleanup runs after every write, inside the lock.
                    cacheCleaner.deleteOldFiles();
                }
            }
        });

    }

    /**
     * 合并写，保留旧缓存中的 timeStamp
     */
    private static void mergeAndWriteAlbumInfo(final String filePath, final String content) {
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                synchronized (VoiceFetcher.getLock()) {
                    File oldFile = FILE.createDirWithFile(filePath);

                    // The previous file is read before it is overwritten so that its timeStamp can
                    // be kept.
                    String oldContent = FILE.read(filePath);
                    try {
                        VoiceAlbumInfo oldAlbumInfo =
                                PluginRely.jsonToObject(oldContent, VoiceAlbumInfo.class);

                        long oldTimeStamp = oldAlbumInfo.timeStamp;

                        VoiceAlbumInfo newAlbumInfo =
                                PluginRely.jsonToObject(content, VoiceAlbumInfo.class);
                        // Example: if the old file has timeStamp T1 and AlbumInfoCallback stamped
                        // the new response with T2, the file is saved with T1.
                        newAlbumInfo.timeStamp = oldTimeStamp;

                        String newContent = JSON.toJSONString(newAlbumInfo);

                        FILE.writeFile(newContent.getBytes(), filePath);
                    } catch (Throwable e) {
                        FILE.writeFile(content.getBytes(), filePath);
                        LOG.e(e);
                    }

                    FileCleaner cacheCleaner = new FileCleaner(oldFile, "", MAX_CACHE_SIZE,
                            PAGE_SIZE);
                    cacheCleaner.deleteOldFiles();
                }
            }
        });

    }

    public static void saveAlbumInfoAsync(String cachePath, String albumInfoJson) {

        // Goes through the merge path, so a stored timeStamp survives refreshes.
        mergeAndWriteAlbumInfo(cachePath, albumInfoJson);
    }

}
