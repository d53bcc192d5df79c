/*
 * Moves audio-book download data from an older on-disk layout into the current one, and serves the
 * per-chapter file operations of the download interface. migrateLegacyData drives the migration.
 * scanLegacyBooks walks the files folder, reads each book's legacy info and chapter files, and
 * writes the new chapter list through saveChapterInfo. toAlbumInfos then turns the books into
 * album records that writeInfoFile stores. Every path comes from the PathManager held in
 * pathManager, so all reads and writes follow the current account's base folder. The remaining
 * methods check, list, save, read and delete chapter, token and resource files under
 * files/<albumId>/.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.ChapterXmlParser;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.iReader.voice.util.FileCleaner;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

import app.core.PathProvider;
import app.core.StringUtil;

class LegacyDataMigrator implements DownloadOperations {
    private static Object LOCK;
    public static final String TAG;
    private static final int MAX_FILE_COUNT = 10;
    private static final int MAX_FILE_SIZE = 1000;
    private PathProvider pathManager;

    static {
        TAG = "e";
        LOCK = new Object();
    }

    public LegacyDataMigrator() {
        super();
        this.pathManager = new PathManager();
    }

    /**
     * Static accessor that lets the anonymous Runnable in registerCallback reach this instance's
     * path provider.
     */
    public static PathProvider getPathManager(LegacyDataMigrator migrator) {
        return migrator.pathManager;
    }

    /**
     * Maps each scanned book one to one onto a VoiceAlbumInfo and keeps list order. The chapter
     * count becomes a string, the cover reuses mPicUrl, and the album type is fixed at 26, the
     * same type saveChapterInfo gives each chapter and deleteAlbumFiles uses for the playlist.
     */
    private List<VoiceAlbumInfo> toAlbumInfos(List<MediaBookItem> items) {
        List<VoiceAlbumInfo> list = new ArrayList<>();
        for (MediaBookItem item : items) {
            VoiceAlbumInfo bean = new VoiceAlbumInfo();
            bean.mVoiceAlbumId = item.mBookId;
            bean.mAlbumName = item.mBookName;
            bean.mTotalPrograms = String.valueOf(item.mChapterCount);
            bean.mAuthor = item.mAuthor;
            bean.mPicUrl = item.mPicUrl;
            bean.mPlayer = item.mPlayer;
            bean.mCoverPic = bean.mPicUrl;
            bean.count = item.count;
            bean.storageSpace = item.storageSpace;
            bean.mAlbumType = String.valueOf(26);
            list.add(bean);
        }
        return list;
    }

    /**
     * Converts the parsed chapters to ChapterBean records with type 26 and the free flag as 1 or
     * 0. It then stores them at the new info/<bookId>_cp.a file as a JSON response envelope whose
     * detail.programList holds the array.
     */
    private void saveChapterInfo(int bookId, String bookName, List<MediaChapterItem> chapterList) {
        List arrayList = new ArrayList();
        for (MediaChapterItem item : chapterList) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = bookId;
            bean.mChapterId = item.mChapterId;
            bean.mChapterName = item.mChapterName;
            bean.mBookName = bookName;
            bean.mType = 26;
            bean.mDuration = item.getDuration();
            bean.isFree = ((item.mIsFree ? 1 : 0));
            bean.mSize = String.valueOf(item.mSize);
            arrayList.add(bean);
        }
        // writeInfoFile deletes this legacy chapter file, so this method must run only after
        // readChapterItems has read it.
        String legacyChapterPath = pathManager.getLegacyChapterPath(bookId);
        String chapterListPath = pathManager.getChapterListPath(String.valueOf(bookId));
        StringBuilder sb = new StringBuilder();
        sb.append("{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":");
        sb.append(JSON.toJSONString(arrayList));
        sb.append("}}}");
        writeInfoFile(legacyChapterPath, chapterListPath, sb.toString());
        LOG.D(LegacyDataMigrator.TAG, "迁移节目信息 ".concat(JSON.toJSONString(arrayList)));
    }

    /**
     * Returns null when the file is missing, empty or fails to parse; parse errors are logged and
     * swallowed.
     */
    @Deprecated
    private MediaBookItem readBookItem(String path) {
        MediaBookItem mediaBookItemContent = null;
        if (new File(path).exists()) {
            String content = FILE.read(path);
            if (!TextUtils.isEmpty(content)) {
                try {
                    mediaBookItemContent = PluginRely.jsonToObject(content, MediaBookItem.class);
                } catch (Throwable th) {
                    LOG.e(th);
                }
            }
        }
        return mediaBookItemContent;
    }

    /**
     * The count argument is the book's mFreeChapterNum, passed on to ChapterXmlParser. A file that
     * fails to parse is deleted and null is returned, so the book is skipped on this run and on
     * later ones.
     */
    @Deprecated
    private List<MediaChapterItem> readChapterItems(String path, int count) throws JSONCodeException, JSONException {
        if (FILE.isExist(path)) {
            try {
                return ChapterXmlParser.parseChapters(FILE.read(path), count);
            } catch (Exception e) {
                LOG.e(e);
                FILE.delete(path);
            }
        }
        return null;
    }

    /**
     * Collects books from the legacy files folder, one sub folder per book holding its ".abk" chapter files.
     */
    @Deprecated
    private List<MediaBookItem> scanLegacyBooks() throws Exception {
        List<MediaBookItem> arrayList = new ArrayList<>();
        String filesPath = pathManager.getFilesPath();
        if (!FILE.isDirExist(filesPath)) {
            return arrayList;
        }
        File file = new File(filesPath);
        // Keyed by folder name read as a book id, valued by the chapter ids of that folder's .abk
        // files; insertion order keeps books in listing order.
        LinkedHashMap<Integer, List<Integer>> localHashMap = new LinkedHashMap<>();
        File[] listFiles = file.listFiles();
        for (File file2 : listFiles) {
            if (FILE.isDirExist(file2.getAbsolutePath())) {
                List<Integer> arrayList1 = new ArrayList<>();
                File[] listFiles2 = file2.listFiles();
                int count = listFiles2.length;
                for (int l = 0; l < count; l++) {
                    File file3 = listFiles2[l];
                    if (FILE.isExist(file3.getAbsolutePath()) && (!StringUtil.isEmpty(file3.getName())) && file3.getName().endsWith(".abk")) {
                        // A name like 7.abk yields chapter 7. A prefix that is not a number makes
                        // parseInt throw, which ends the scan and, through migrateLegacyData's
                        // catch, the whole migration.
                        arrayList1.add(Integer.valueOf(Integer.parseInt(file3.getName().substring(0, file3.getName().lastIndexOf(".")))));
                    }
                }
                if (!StringUtil.isEmpty(file2.getName())) {
                    // A folder with no .abk files still gets an entry with an empty list, so its
                    // book is migrated with count 0.
                    localHashMap.put(Integer.parseInt(file2.getName()), arrayList1);
                }
            }
        }
        if (localHashMap.isEmpty()) {
            return arrayList;
        }
        for (Map.Entry<Integer, List<Integer>> entry : localHashMap.entrySet()) {
            // Books whose legacy info or chapter file is missing or unreadable are left out of the
            // result.
            MediaBookItem bookItem = readBookItem(pathManager.getLegacyBookPath((Integer) entry.getKey()));
            if (bookItem != null) {
                List<MediaChapterItem> chapterItems = readChapterItems(pathManager.getLegacyChapterPath(bookItem.mBookId), bookItem.mFreeChapterNum);
                if (chapterItems != null) {
                    saveChapterInfo(bookItem.mBookId, bookItem.mBookName, chapterItems);
                    // Example: files/123/ holding 5.abk of 2000 bytes and 7.abk of 3000 bytes
                    // gives count 2 and storageSpace 5000.
                    long totalSize = 0;
                    for (int intValue : (List<Integer>) entry.getValue()) {
                        totalSize += new File(pathManager.getBookFilePath(String.valueOf(bookItem.mBookId), intValue)).length();
                    }
                    bookItem.count = ((List<Integer>) entry.getValue()).size();
                    bookItem.storageSpace = totalSize;
                    arrayList.add(bookItem);
                }
            }
        }
        return arrayList;
    }

    @Deprecated
    private static void writeInfoFile(String legacyPath, String targetPath, String content) {
        FILE.deleteFileSafe(legacyPath);
        File createDirWithFile = FILE.createDirWithFile(targetPath);
        FILE.writeFile(content.getBytes(), targetPath);
        FileCleaner cleaner = new FileCleaner(createDirWithFile, ".a", 1000, 10);
        cleaner.deleteOldFiles();
    }

    @Override
    public AlbumAssetBean getAlbumAsset(int albumId, int audioId) {
        AlbumAssetBean albumAssetBean = null;
        String absoluteFilePath = null;
        String tokenPath = null;
        try {
            tokenPath = pathManager.getTokenPath(String.valueOf(albumId), audioId);
            absoluteFilePath = pathManager.getResourcePath(String.valueOf(albumId), audioId);
            albumAssetBean = JsonUtil.parseObject(Util.encrypt(FILE.read(tokenPath)), AlbumAssetBean.class);
            if (albumAssetBean == null || albumAssetBean.mAlbumId != albumId || albumAssetBean.mAudioId != audioId) {
                return null;
            }
            String url = FILE.read(absoluteFilePath);
            albumAssetBean.mUrl = url == null ? null : Util.encrypt(url);
            return albumAssetBean;
        } catch (Exception e) {
            LOG.e(e);
        }
        // Fall back to the token stored as plain text
        if (!TextUtils.isEmpty(tokenPath) && FILE.isExist(tokenPath)) {
            try {
                albumAssetBean = new AlbumAssetBean();
                albumAssetBean.mToken = FILE.read(tokenPath);
                albumAssetBean.mAlbumId = albumId;
                albumAssetBean.mAudioId = audioId;
                // In this path the whole token file content becomes the token, and the token type
                // is set to "3".
                albumAssetBean.mTokenType = "3";
                if (!TextUtils.isEmpty(absoluteFilePath) && FILE.isExist(absoluteFilePath)) {
                    albumAssetBean.mUrl = FILE.read(absoluteFilePath);
                }
            } catch (Exception e2) {
                LOG.e(e2);
            }
        }
        // When the first attempt threw and no token file exists, this is null, or the bean parsed
        // before the failure.
        return albumAssetBean;
    }

    @Override
    public void saveAlbumAsset(AlbumAssetBean assetBean) {
        if (assetBean == null) {
            return;
        }
        String resourcePath = pathManager.getResourcePath(String.valueOf(assetBean.mAlbumId), assetBean.mAudioId);
        String tokenPath = pathManager.getTokenPath(String.valueOf(assetBean.mAlbumId), assetBean.mAudioId);
        FILE.createDirWithFile(resourcePath);
        FILE.createDirWithFile(tokenPath);
        FILE.writeFile(Util.encrypt(JsonUtil.toJsonString(assetBean)).getBytes(), tokenPath);
        if (!StringUtil.isBlank(assetBean.mUrl)) {
            FILE.writeFile(Util.encrypt(assetBean.mUrl).getBytes(), resourcePath);
        }
    }

    @Override
    public boolean isChapterDownloaded(int albumId, int audioId) throws Exception {
        // Downloaded means the finished .abk file exists; a .abk.tmp partial file does not count.
        return FILE.isExist(pathManager.getBookFilePath(String.valueOf(albumId), audioId));
    }

    @Override
    public void deleteAlbumFiles(String albumId) {
        String albumFilesDir = pathManager.getBasePath() + "files/" + albumId;
        FILE.deleteDirectorySafe(new File(albumFilesDir));
        FILE.delete(pathManager.getBookDirPath(albumId));
        if (!StringUtil.isEmpty(albumId)) {
            VoicePlayManager.getInstance().clearPlaylistForBook(26, Integer.parseInt(albumId));
        }
    }

    @Override
    public void markChapterFailed(String bookId, int downloadId) {
        String bookFilePath = pathManager.getBookFilePath(bookId, downloadId);
        String tokenPath = pathManager.getTokenPath(bookId, downloadId);
        String tmpPath = bookFilePath + ".tmp";
        FILE.delete(bookFilePath);
        FILE.delete(tokenPath);
        FILE.delete(tmpPath);
    }

    @Override
    public List<Integer> filterDownloaded(int albumId, List<Integer> items) {
        List<Integer> arrayList = new ArrayList<>();
        for (Integer id : items) {
            int intValue = id;
            if (FILE.isExist(this.pathManager.getBookFilePath(String.valueOf(albumId), intValue))) {
                arrayList.add(Integer.valueOf(intValue));
            }
        }
        return arrayList;
    }

    /**
     * Rewrites the books found in the legacy layout as album info files.
     */
    @Override
    public void migrateLegacyData() {
        try {
            List<MediaBookItem> scanLegacyBooks = scanLegacyBooks();
            if (scanLegacyBooks.isEmpty()) {
                return;
            }

            List<VoiceAlbumInfo> voiceAlbumInfo = toAlbumInfos(scanLegacyBooks);
            // Each book's legacy info/<id>_book.info is deleted as its info/<id>_bk.a album file
            // is written, so a later run no longer finds migrated books. Any exception stops the
            // loop and is only logged.
            for (VoiceAlbumInfo bean : voiceAlbumInfo) {
                String albumJson = JSON.toJSONString(bean);
                String legacyBookPath = pathManager.getLegacyBookPath(bean.mVoiceAlbumId);
                String albumInfoPath = pathManager.getBookDirById(String.valueOf(bean.mVoiceAlbumId));

                writeInfoFile(legacyBookPath, albumInfoPath, albumJson);
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.E(TAG, "数据迁移异常 " + e.getMessage());
        }
    }

    @Override
    public void registerCallback(final String audioId, final BatchDownloaderManager.DownloadCallback listener) {
        // Runs on the shared pool: it reloads the album's _bk.a JSON, stamps timeStamp with the
        // current time, writes it back and runs FileCleaner as writeInfoFile does. An empty or
        // missing file goes straight to onSuccess. A failure, including a parse that yields null
        // and so throws on timeStamp, calls onFinish instead, so only one of the two callbacks
        // runs.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                String bookDirById = getPathManager(LegacyDataMigrator.this).getBookDirById(audioId);
                String read = FILE.read(bookDirById);
                if (!TextUtils.isEmpty(read)) {
                    try {
                        VoiceAlbumInfo albumInfo = PluginRely.jsonToObject(read, VoiceAlbumInfo.class);
                        albumInfo.timeStamp = System.currentTimeMillis();
                        String json = JSON.toJSONString(albumInfo);
                        File file = FILE.createDirWithFile(bookDirById);
                        FILE.writeFile(json.getBytes(), bookDirById);
                        FileCleaner cleaner = new FileCleaner(file, ".a", 1000, 10);
                        cleaner.deleteOldFiles();
                    } catch (Throwable th) {
                        listener.onFinish();
                        LOG.e(th);
                        return;
                    }
                }
                listener.onSuccess();
            }
        });
    }
}
