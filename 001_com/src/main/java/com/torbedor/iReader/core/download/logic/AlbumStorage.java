/*
 * Keeps downloaded album audio and its metadata on disk, using paths built by one PathProvider.
 * Callers check which audio ids already have a finished .abk file, read and write the per-audio
 * token and url files, delete an album's files, and refresh an album info file's timestamp.
 * migrateLegacyData converts old-format files: collectLegacyAlbums scans the files directory and
 * rewrites each album's chapter list, toVoiceAlbumInfos maps the albums, and writeFileAndTrim
 * writes each new info file. Every new write deletes the matching legacy file first, then trims .a
 * files with FileCleaner.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.entity.ChapterBean;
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

class AlbumStorage implements DownloadOperations {

    public static final String TAG = "search";
    /**
     * MAX_KEEP_SIZE and MAX_KEEP_COUNT are passed as the size and count limits to every
     * FileCleaner run over .a files.
     */
    private static final int MAX_KEEP_SIZE = 1000;
    private static final int MAX_KEEP_COUNT = 10;
    /**
     * All paths come from here and are rebuilt on each call, so they follow whichever account is
     * active at that moment.
     */
    private PathProvider pathProvider = new DefaultPathProvider();

    public AlbumStorage() {
    }

    @Deprecated
    private List<ClubAudioItem> readAudioList(String filePath) throws JSONCodeException, JSONException {
        // Returns null when the file reads as empty. Parse errors propagate to the caller.
        List<ClubAudioItem> list = null;
        String info = FILE.read(filePath);
        if (!TextUtils.isEmpty(info)) {
            list = PluginRely.jsonToArray(info, ClubAudioItem.class);
        }
        return list;
    }

    /**
     * 过滤器目录下存在的资源文件
     *
     * @param startDownloadIds 需要下载的音频id列表
     * @return 返回已存在的音频id列表
     */
    @Override
    public List<Integer> filterDownloaded(int albumId, List<Integer> startDownloadIds) {
        // Keeps input order. For album 5 and ids [1, 2], where only files/5/2.abk exists, the
        // result is [2].
        List<Integer> filterList = new ArrayList<>();
        for (Integer id : startDownloadIds) {
            // A null element throws NullPointerException on unboxing.
            int audioId = id;
            String path = pathProvider.getBookFilePath(String.valueOf(albumId), audioId);
            if (FILE.isExist(path)) {
                filterList.add(audioId);
            }
        }
        return filterList;
    }

    @Override
    public AlbumAssetBean getAlbumAsset(int albumId, int audioId) {
        AlbumAssetBean info = null;
        String tokenPath = null;
        String assetPath = null;
        // For album 5, audio 9, this reads files/5/9.token and files/5/9.online.
        try {
            tokenPath = pathProvider.getTokenPath(String.valueOf(albumId), audioId);
            assetPath = pathProvider.getResourcePath(String.valueOf(albumId), audioId);
            // The stored token text goes through the same Util.encrypt call that saveAlbumAsset
            // applies before writing.
            info = JsonUtil.parseObject(Util.encrypt(FILE.read(tokenPath)), AlbumAssetBean.class);
            // A token whose stored ids differ from the requested ones yields null, and the
            // plain-text fallback is not tried.
            if (info != null && info.mAlbumId == albumId && info.mAudioId == audioId) {
                String url = FILE.read(assetPath);
                // A missing url file leaves mUrl null.
                info.mUrl = url == null ? null : Util.encrypt(url);
            } else {
                info = null;
            }
        } catch (Exception e) {
            LOG.e(e);
            // Fall back to the unencrypted token and url files
            if (!TextUtils.isEmpty(tokenPath)) {
                if (FILE.isExist(tokenPath)) {
                    try {
                        info = new AlbumAssetBean();
                        info.mToken = FILE.read(tokenPath);
                        info.mAlbumId = albumId;
                        info.mAudioId = audioId;
                        info.mTokenType = "3";
                        if (!TextUtils.isEmpty(assetPath) && FILE.isExist(assetPath)) {
                            info.mUrl = FILE.read(assetPath);
                        }
                    } catch (Exception ex) {
                        LOG.e(e);
                    }
                }
            }
        }
        return info;
    }

    @Override
    public void saveAlbumAsset(AlbumAssetBean info) {
        if (info == null) {
            return;
        }
        // The token and url files sit beside the .abk file in the same album directory, so
        // deleteAlbumFiles removes them too.
        String assetPath = pathProvider.getResourcePath(String.valueOf(info.mAlbumId), info.mAudioId);
        String tokenPath = pathProvider.getTokenPath(String.valueOf(info.mAlbumId), info.mAudioId);
        FILE.createDirWithFile(assetPath);
        FILE.createDirWithFile(tokenPath);
        // The whole bean goes into the token file as JSON. The url is also written separately to
        // the .online file.
        String tokenInfo = Util.encrypt(JsonUtil.toJsonString(info));
        FILE.writeFile(tokenInfo.getBytes(), tokenPath);
        // An empty url writes nothing, so any .online file from an earlier save stays.
        if (!StringUtil.isEmpty(info.mUrl)) {
            FILE.writeFile(Util.encrypt(info.mUrl).getBytes(), assetPath);
        }
    }

    @Override
    public boolean isChapterDownloaded(int albumId, int audioId) throws Exception {
        // Only the finished .abk counts. A .tmp file from an unfinished download does not.
        String bookFilePath = pathProvider.getBookFilePath(String.valueOf(albumId), audioId);
        return FILE.isExist(bookFilePath);
    }

    @Override
    public void deleteAlbumFiles(String id) {
        pathProvider.getBasePath();
        // Removes files/<id> with all audio, token and url files, then the <id>_playtasker.i info
        // file.
        String path = pathProvider.getBasePath() + "files/" + id;
        FILE.deleteDirectorySafe(new File(path));
        FILE.delete(pathProvider.getBookDirPath(id));
        // A blank id skips playlist clearing. A non-numeric id throws NumberFormatException here,
        // after the files are already deleted.
        if (!StringUtil.isBlank(id)) {
            VoicePlayManager.getInstance().clearPlaylistForBook(26, Integer.parseInt(id));
        }
    }

    @Override
    public void markChapterFailed(String albumId, int audioId) {
        // Removing the .abk, .token and .tmp files makes isChapterDownloaded and filterDownloaded
        // treat the audio as not downloaded. The .online file is left.
        String fileName = pathProvider.getBookFilePath(albumId, audioId);
        String tokenFileName = pathProvider.getTokenPath(albumId, audioId);
        String tempFileName = fileName + ".tmp";
        FILE.delete(fileName);
        FILE.delete(tokenFileName);
        FILE.delete(tempFileName);
    }

    private void migrateChapterInfo(int oldAlbumId, String oldAlbumName, List<ClubAudioItem> audioItems) {
        // Each legacy item becomes a ChapterBean with type 26. isFree is stored as 1 or 0, and the
        // size as a string.
        List<ChapterBean> list = new ArrayList<>();
        for (ClubAudioItem item : audioItems) {
            ChapterBean chapterBean = new ChapterBean();
            chapterBean.mBookId = oldAlbumId;
            chapterBean.mChapterId = item.mAudioId;
            chapterBean.mChapterName = item.mAudioName;
            chapterBean.mBookName = oldAlbumName;
            chapterBean.mType = 26;
            chapterBean.mDuration = item.mDuration;
            chapterBean.isFree = item.mIsFree ? 1 : 0;
            chapterBean.mSize = String.valueOf(item.mSize);
            list.add(chapterBean);
        }
        // The list is embedded as body.detail.programList inside a fixed envelope with code 0.
        String chapterStr = "{\"code\":0,\"msg\":\"success\",\"body\":{\"commonHeader\":\"\",\"detail\":{\"pageInfo\":{},\"programList\":" + JSON.toJSONString(list) + "}}}";
        String oldPath = pathProvider.getLegacyChapterPath(oldAlbumId);
        String newPath = pathProvider.getChapterListPath(String.valueOf(oldAlbumId));
        // Writes <id>_cp.a and deletes the legacy <id>_chapters.info.
        writeFileAndTrim(oldPath, newPath, chapterStr);
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(list));
    }

    @Deprecated
    private List<ClubAlbumItem> collectLegacyAlbums() throws Exception {
        List<ClubAlbumItem> albumList = new ArrayList<>();
        String filesPath = pathProvider.getFilesPath();
        if (!FILE.isDirExist(filesPath)) {
            return albumList;
        }
        File filesDir = new File(filesPath);
        // Maps each album directory name to the audio ids found in it. LinkedHashMap keeps the
        // order in which the directories were listed.
        Map<Integer, List<Integer>> legacyData = new LinkedHashMap<>();
        for (File dir : filesDir.listFiles()) {
            if (FILE.isDirExist(dir.getAbsolutePath())) {
                List<Integer> audioIds = new ArrayList<>();
                for (File file : dir.listFiles()) {
                    if (FILE.isExist(file.getAbsolutePath()) && !StringUtil.isBlank(file.getName()) && file.getName().endsWith(".abk")) {
                        // The id is the name before the last dot, so 12.abk gives 12. A
                        // non-numeric name throws, which aborts the whole migration in
                        // migrateLegacyData.
                        audioIds.add(Integer.parseInt(file.getName().substring(0, file.getName().lastIndexOf("."))));
                    }
                }
                if (!StringUtil.isBlank(dir.getName())) {
                    legacyData.put(Integer.parseInt(dir.getName()), audioIds);
                }
            }
        }
        if (legacyData.isEmpty()) {
            return albumList;
        }
        for (Map.Entry<Integer, List<Integer>> entry : legacyData.entrySet()) {
            // The album id written from here on is the one stored in the legacy book file, not the
            // directory name.
            ClubAlbumItem albumItem = readAlbumItem(pathProvider.getLegacyBookPath(entry.getKey()));
            // Albums with no readable book file or chapter list are skipped. After a successful
            // run the legacy book file is gone, so later runs skip the album.
            if (albumItem == null) {
                continue;
            }
            List<ClubAudioItem> audioList = readAudioList(pathProvider.getLegacyChapterPath(albumItem.mAlbumId));
            if (audioList == null) {
                continue;
            }
            migrateChapterInfo(albumItem.mAlbumId, albumItem.mAlbumName, audioList);
            long size = 0;
            for (int audioId : entry.getValue()) {
                String path = pathProvider.getBookFilePath(String.valueOf(albumItem.mAlbumId), audioId);
                // The size is the sum of .abk lengths. File.length gives 0 for a missing file.
                size += new File(path).length();
            }
            albumItem.count = entry.getValue().size();
            albumItem.storageSpace = size;
            albumList.add(albumItem);
        }
        return albumList;
    }

    private List<VoiceAlbumInfo> toVoiceAlbumInfos(List<ClubAlbumItem> list) {
        List<VoiceAlbumInfo> voiceAlbumInfoList = new ArrayList<>();
        for (ClubAlbumItem albumItem : list) {
            VoiceAlbumInfo info = new VoiceAlbumInfo();
            // The author is left blank, and the album type is always the string "27".
            info.mVoiceAlbumId = albumItem.mAlbumId;
            info.mAlbumName = albumItem.mAlbumName;
            info.mTotalPrograms = String.valueOf(albumItem.mAudioMaxCount);
            info.mAuthor = "";
            info.mPicUrl = albumItem.mPicUrl;
            info.mPlayer = albumItem.mPlayer;
            info.mCoverPic = albumItem.mCoverPic;
            info.count = albumItem.count;
            info.storageSpace = albumItem.storageSpace;
            info.mAlbumType = String.valueOf(27);
            voiceAlbumInfoList.add(info);
        }
        return voiceAlbumInfoList;
    }

    @Deprecated
    private static void writeFileAndTrim(String oldPath, String fileName, String chapterStr) {
        // The legacy file is deleted before the new one is written. FileCleaner then runs on the
        // File returned by createDirWithFile.
        FILE.deleteFileSafe(oldPath);
        File dirFile = FILE.createDirWithFile(fileName);
        FILE.writeFile(chapterStr.getBytes(), fileName);
        new FileCleaner(dirFile, ".a", MAX_KEEP_SIZE, MAX_KEEP_COUNT).deleteOldFiles();
    }

    @Deprecated
    private ClubAlbumItem readAlbumItem(String filePath) {
        // Returns null when the file is missing, empty or unparseable. A parse Throwable is
        // logged, not thrown.
        ClubAlbumItem item = null;
        String info = null;
        File file = new File(filePath);
        if (file.exists()) {
            info = FILE.read(filePath);
        }
        if (!TextUtils.isEmpty(info)) {
            try {
                item = PluginRely.jsonToObject(info, ClubAlbumItem.class);
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
        return item;
    }

    @Override
    public void migrateLegacyData() {
        // Any exception is logged and ends the run. Albums written before the failure keep their
        // migrated files.
        try {
            List<ClubAlbumItem> albumList = collectLegacyAlbums();
            if (albumList.isEmpty()) {
                return;
            }
            List<VoiceAlbumInfo> list = toVoiceAlbumInfos(albumList);
            for (VoiceAlbumInfo bookInfo : list) {
                String oldPath = pathProvider.getLegacyBookPath(bookInfo.mVoiceAlbumId);
                String newPath = pathProvider.getBookDirById(String.valueOf(bookInfo.mVoiceAlbumId));
                String newStr = JSON.toJSONString(bookInfo);
                writeFileAndTrim(oldPath, newPath, newStr);
            }
        } catch (Exception e) {
            LOG.e(e);
            LOG.E(TAG, "数据迁移异常 " + e.getMessage());
        }
    }

    @Override
    public void registerCallback(String id, BatchDownloaderManager.DownloadCallback callback) {
        // The path is fixed when this is called, so an account change before the task runs does
        // not redirect the write.
        String filePath = pathProvider.getBookDirById(id);
        File existing = new File(filePath);
        // The callback runs on the pool thread. onSuccess is also reported when the file is
        // missing or empty; onFinish only when parsing or writing throws.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                if (existing.exists()) {
                    String nowTime = FILE.read(filePath);
                    if (!TextUtils.isEmpty(nowTime)) {
                        try {
                            // If parsing yields null, setting timeStamp throws
                            // NullPointerException. The catch below turns that into onFinish.
                            VoiceAlbumInfo info = PluginRely.jsonToObject(nowTime, VoiceAlbumInfo.class);
                            info.timeStamp = System.currentTimeMillis();
                            String newStr = JSON.toJSONString(info);
                            File dirFile = FILE.createDirWithFile(filePath);
                            FILE.writeFile(newStr.getBytes(), filePath);
                            // Applies the same trimming as writeFileAndTrim.
                            new FileCleaner(dirFile, ".a", MAX_KEEP_SIZE, MAX_KEEP_COUNT).deleteOldFiles();
                        } catch (Throwable e) {
                            LOG.e(e);
                            callback.onFinish();
                            return;
                        }
                    }
                }
                callback.onSuccess();
            }
        });
    }
}
