/*
 * Singleton that hands out one DownloadOperations and one PathProvider per download type: types
 * 26, 27 and 28 each have their own pair, and every other type falls back to
 * EmptyDownloadOperations and DownloadStoragePaths. Its other job is a one-way migration of legacy
 * downloads. migrateLegacyDownloads reads each type's XML download list. For each entry,
 * loadLegacyTask builds a stopped DownloadTask, either from the new album and chapter files or by
 * converting the legacy JSON files and rewriting them at the new paths. The merged tasks are then
 * saved through BatchDownloadDao and the legacy lists are deleted. Album and chapter data read
 * along the way stay in two path-keyed in-memory caches for the singleton's lifetime.
 */
package com.torbedor.iReader.core.download.logic;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.batch.model.ClubAlbumItem;
import com.torbedor.iReader.batch.model.ClubAudioItem;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.entity.MediaBookItem;
import com.torbedor.iReader.voice.entity.MediaChapterItem;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import app.core.BatchDownloadDao;
import app.core.CartoonPathProvider;
import app.core.DownloadTask;
import app.core.PathProvider;
import app.core.StringUtil;

/**
 * 下载数据管理器
 * 
 * 该类主要功能：
 * 1. 按下载类型提供对应的DownloadOperations实现
 * 2. 按下载类型提供对应的PathProvider实现
 * 3. 负责从旧版数据结构（XML下载列表）迁移到新版数据结构
 * 4. 管理专辑信息和章节信息的缓存
 * 
 * @see DownloadOperations
 * @see PathProvider
 */
public class VoiceDownloadManager {

    // TAG标签，用于日志输出
    public static final String TAG = "b";
    // 单例实例，使用volatile保证可见性
    private static volatile VoiceDownloadManager instance;
    // 目录整理参数
    private static final int MAX_SPLIT_COUNT = 10;
    // 目录整理参数
    private static final int MAX_SPLIT_SIZE = 1000;

    // 专辑数据缓存：缓存已加载的专辑信息，避免重复IO读取
    private Map<String, VoiceAlbumInfo> albumInfoCache = new LinkedHashMap<>();
    // 章节数据缓存：缓存已加载的章节列表，避免重复IO读取
    private Map<String, List<ChapterBean>> chapterCache = new LinkedHashMap<>();
    // 类型27对应的下载操作
    private DownloadOperations cartoonOperations = new AlbumStorage();
    // 类型27对应的路径提供者
    private PathProvider voicePaths = new DefaultPathProvider();

    // 类型26对应的下载操作
    private DownloadOperations voiceOperations = new LegacyDataMigrator();
    // 类型26对应的路径提供者
    private PathProvider cartoonPaths = new PathManager();
    // 类型28对应的下载操作
    private DownloadOperations cartoonOperationsImpl = new com.torbedor.iReader.cartoon.download.CartoonDownloadOperations();
    // 类型28对应的路径提供者
    private PathProvider voiceDownloadPaths = new CartoonPathProvider();
    // 其他类型的默认下载操作（空实现）
    private DownloadOperations emptyOperations = new EmptyDownloadOperations();
    // 其他类型的默认路径提供者
    private PathProvider defaultPaths = new DownloadStoragePaths();

    /**
     * 私有构造函数
     */
    private VoiceDownloadManager() {
    }

    /**
     * 获取VoiceDownloadManager实例，单例模式
     * 
     * @return VoiceDownloadManager实例
     */
    public static VoiceDownloadManager getInstance() {
        // Double-checked locking: once the instance exists, this unsynchronized check skips the
        // lock, and the volatile field makes the fully built object visible to other threads.
        if (instance == null) {
            synchronized (VoiceDownloadManager.class) {
                // Checked again under the lock, so two threads that both saw null still create
                // only one instance.
                if (instance == null) {
                    instance = new VoiceDownloadManager();
                }
            }
        }
        return instance;
    }

    // ====== 数据迁移相关方法 ======

    /**
     * 删除旧文件，将内容写入新文件并整理新文件所在目录
     * 
     * @param oldPath 旧路径
     * @param newPath 新路径
     * @param chapterJson 写入的JSON内容
     */
    @Deprecated
    private static void writeChapterFile(String oldPath, String newPath, String chapterJson) {
        // The legacy file is removed first. The new content comes only from the chapterJson
        // argument already held in memory, so the old file is not needed after this point.
        FILE.deleteFileSafe(oldPath);

        // The File returned for newPath is kept only so that it can be handed to FileCleaner after
        // the write.
        File file = FILE.createDirWithFile(newPath);

        // getBytes() uses the platform default charset, so the file's encoding follows the device
        // default.
        FILE.writeFile(chapterJson.getBytes(), newPath);

        // 按后缀整理新文件所在目录
        new com.torbedor.iReader.voice.util.FileCleaner(file, ".a", MAX_SPLIT_SIZE, MAX_SPLIT_COUNT).deleteOldFiles();
    }

    /**
     * 将旧版MediaBookItem转换为VoiceAlbumInfo
     *
     * @param item 旧版MediaBookItem对象
     * @return 转换后的VoiceAlbumInfo对象
     */
    @Deprecated
    private VoiceAlbumInfo toAlbumInfo(MediaBookItem item) {
        // The one legacy picture URL fills both mPicUrl and mCoverPic. The chapter count is stored
        // as text, so an mChapterCount of 12 becomes "12".
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = item.mBookId; // 专辑ID
        info.mAlbumName = item.mBookName;   // 专辑名称
        info.mTotalPrograms = String.valueOf(item.mChapterCount); // 章节总数
        info.mAuthor = item.mAuthor;        // 作者
        info.mPicUrl = item.mPicUrl;        // 封面URL
        info.mPlayer = item.mPlayer;        // 播放器
        info.mCoverPic = item.mPicUrl;      // 封面（使用同一URL）
        info.count = item.count;
        info.storageSpace = item.storageSpace; // 存储空间
        // The type is stored as the string "26". buildLegacyTask later turns it back into the task
        // type with Integer.parseInt.
        info.mAlbumType = String.valueOf(26); // 专辑类型
        return info;
    }

    /**
     * 迁移旧版MediaChapterItem列表为ChapterBean列表，并写入新路径
     *
     * @param bookId 专辑ID
     * @param bookName 专辑名称
     * @param chapterItems 章节列表
     * @param chapterPath 旧版章节信息路径
     * @param destinationPath 目标路径
     * @return List<ChapterBean> 转换后的ChapterBean列表
     */
    @Deprecated
    private List<ChapterBean> migrateChapters(int bookId, String bookName, List<MediaChapterItem> chapterItems, String chapterPath, String destinationPath) {
        final List<ChapterBean> chapterList = new ArrayList<>();

        // Every legacy chapter is copied field by field in its original order. An empty input list
        // still writes a file, containing [].
        for (MediaChapterItem chapter : chapterItems) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = bookId;                 // 专辑ID
            bean.mChapterId = chapter.mChapterId; // 章节ID
            bean.mChapterName = chapter.mChapterName; // 章节名称
            bean.mBookName = bookName;            // 专辑名称
            bean.mType = 26; // 章节类型
            bean.mDuration = chapter.getDuration(); // 章节时长
            // The boolean flag is turned into 1 for free and 0 otherwise.
            bean.isFree = chapter.mIsFree ? 1 : 0 ; // 是否免费
            bean.mSize = String.valueOf(chapter.mSize); // 章节大小
            chapterList.add(bean);
        }
        // 将章节列表转换为JSON，删除旧文件后写入新路径
        writeChapterFile(chapterPath, destinationPath, JSON.toJSONString(chapterList));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(chapterList));
        return chapterList;
    }

    /**
     * 迁移旧版ClubAudioItem列表为ChapterBean列表，并写入新路径
     * 
     * @param bookId 专辑ID
     * @param bookName 专辑名称
     * @param clubChapterItems 旧版ClubAudioItem列表
     * @param chapterPath 旧版章节信息路径
     * @param destinationPath 目标路径
     * @return List<ChapterBean> 转换后的ChapterBean列表
     */
    @Deprecated
    private List<ChapterBean> migrateAudioChapters(int bookId, String bookName, List<ClubAudioItem> clubChapterItems, String chapterPath, String destinationPath) {
        List<ChapterBean> chapterList = new ArrayList<>();
        // Same mapping as migrateChapters, except that chapter IDs and names come from the audio
        // fields mAudioId and mAudioName.
        for (ClubAudioItem chapter : clubChapterItems) {
            ChapterBean bean = new ChapterBean();
            bean.mBookId = bookId;                 // 专辑ID
            bean.mChapterId = chapter.mAudioId;    // 章节ID（音频ID）
            bean.mChapterName = chapter.mAudioName; // 章节名称（音频名称）
            bean.mBookName = bookName;            // 专辑名称
            bean.mType = 26; // 章节类型
            bean.mDuration = chapter.mDuration;   // 章节时长
            bean.isFree = chapter.mIsFree ? 1 : 0 ; // 是否免费
            bean.mSize = String.valueOf(chapter.mSize); // 章节大小
            chapterList.add(bean);
        }
        // 将章节列表转换为JSON，写入新路径
        writeChapterFile(chapterPath, destinationPath, JSON.toJSONString(chapterList));
        LOG.D(TAG, "迁移节目信息 " + JSON.toJSONString(chapterList));
        return chapterList;
    }


    /**
     * 将旧版ClubAlbumItem转换为VoiceAlbumInfo
     * 
     * @param item 旧版ClubAlbumItem对象
     * @return VoiceAlbumInfo对象，如果输入为null返回null
     */
    @Deprecated
    private VoiceAlbumInfo toClubAlbumInfo(ClubAlbumItem item) {
        // A null item gives a null album, so buildLegacyTask skips migration for this book and
        // returns null.
        if (item == null) {
            return null;
        }
        VoiceAlbumInfo info = new VoiceAlbumInfo();
        info.mVoiceAlbumId = item.mAlbumId; // 专辑ID
        info.mAlbumName = item.mAlbumName;   // 专辑名称
        info.mTotalPrograms = String.valueOf(item.mAudioMaxCount); // 最大章节数量
        // Club albums carry no author, so an empty string is stored here rather than leaving the
        // field unset.
        info.mAuthor = ""; // 作者为空
        info.mPicUrl = item.mPicUrl; // 封面URL
        info.mPlayer = item.mPlayer; // 播放器
        info.mCoverPic = item.mCoverPic; // 封面图片
        info.count = item.count;
        info.storageSpace = item.storageSpace; // 存储空间
        // "27" marks a club album. buildLegacyTask parses it back into the task type.
        info.mAlbumType = String.valueOf(27); // 专辑类型
        return info;
    }

    /**
     * 从遗留文件中读取专辑信息对象
     * 
     * @param type 专辑类型（26 或 27）
     * @param bookPath 遗留专辑信息路径
     * @return VoiceAlbumInfo对象，如果读取失败返回null
     */
    @Deprecated
    private VoiceAlbumInfo readLegacyAlbum(int type, String bookPath) {
        // Returns null when the file is missing or empty, when type is neither 26 nor 27, or when
        // parsing or conversion throws. Any exception is logged, not rethrown.
        if (FILE.isExist(bookPath)) {
            // 读取遗留文件中的JSON字符串
            String json = FILE.read(bookPath);
            if (!TextUtils.isEmpty(json)) {
                try {
                    if (27 == type) {
                        return toClubAlbumInfo(PluginRely.jsonToObject(json, ClubAlbumItem.class));
                    } else if (26 == type) {
                        return toAlbumInfo(PluginRely.jsonToObject(json, MediaBookItem.class));
                    }
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    /**
     * 从遗留文件中读取章节列表，并迁移到新路径
     * 
     * @param bookId 专辑ID
     * @param bookName 专辑名称
     * @param type 专辑类型（26 或 27）
     * @param chapterPath 遗留章节信息路径
     * @return List<ChapterBean> 转换后的ChapterBean列表，如果读取失败返回null
     * @throws Exception 解析错误
     */
    @Deprecated
    private List<ChapterBean> readLegacyChapters(int bookId, String bookName, int type, String chapterPath) throws Exception {
        // A missing or empty file returns null. Type 27 content is read as a JSON array of
        // ClubAudioItem, and type 26 content goes through ChapterXmlParser. Each successful
        // conversion writes the new chapter file and deletes the legacy one; any other type
        // returns null.
        if (FILE.isExist(chapterPath)) {
            // 读取遗留文件中的JSON字符串
            String json = FILE.read(chapterPath);
            if (!TextUtils.isEmpty(json)) {
                try {
                    // 新版章节信息文件路径
                    String path = getPaths(type).getCpInfoPath(String.valueOf(bookId));
                    if (27 == type) {
                        return migrateAudioChapters(bookId, bookName, PluginRely.jsonToArray(json, ClubAudioItem.class), chapterPath, path);
                    } else if (26 == type) {
                        return migrateChapters(bookId, bookName, com.torbedor.iReader.voice.ChapterXmlParser.parseChapters(json, 0), chapterPath, path);
                    }
                } catch (Throwable e) {
                    // 迁移失败时按ChapterBean列表直接解析
                    try {
                        // When conversion or writing throws, the legacy content is tried as a
                        // plain ChapterBean array. That path writes no new chapter file, and if
                        // this parse also fails the method returns null.
                        return JSON.parseArray(json, ChapterBean.class);
                    } catch (Throwable e1) {
                        LOG.e(e);
                    }
                }
            }
        }
        return null;
    }

    /**
     * 从遗留文件中建立DownloadTask对象
     * 将遗留专辑信息和章节信息迁移到新路径，并组合为DownloadTask对象
     * 
     * @param bookId 专辑ID
     * @param chapterId 章节ID
     * @param type 专辑类型（26 或 27）
     * @param bookPath 遗留专辑信息路径
     * @param chapterPath 遗留章节信息路径
     * @return DownloadTask对象，如果创建失败返回null
     * @throws Exception 解析错误
     */
    @Deprecated
    private DownloadTask buildLegacyTask(int bookId, int chapterId, int type, String bookPath, String chapterPath) throws Exception {
        // Chapters are read only when an album was found, because the album's name is copied into
        // every migrated chapter.
        VoiceAlbumInfo album = readLegacyAlbum(type, bookPath);
        List<ChapterBean> chapters = null;
        if (album != null) {
            // 缓存专辑信息到内存Map，避免重复读取
            albumInfoCache.put(bookPath, album);
            String pathJson = getPaths(type).getLegacyBookPath(bookId);
            // 删除旧版专辑信息文件，并在新路径写入专辑信息
            writeChapterFile(pathJson, getPaths(type).getBookDirById(String.valueOf(bookId)), JSON.toJSONString(album));
            chapters = readLegacyChapters(bookId, album.mAlbumName, type, chapterPath);
            if (chapters != null) {
                // 缓存章节列表到内存Map，避免重复读取
                chapterCache.put(chapterPath, chapters);
            }
        }
        // No task is built when any of these is missing. mAlbumType must be non-empty because it
        // is parsed as the task type below.
        if (album == null || StringUtil.isEmpty(album.mAlbumType) || chapters == null) {
            return null;
        }
        // 查找章节的信息
        ChapterBean chapter = null;
        // Linear scan: the first chapter with a matching ID wins, and an ID absent from the list
        // yields null.
        for (ChapterBean chapterBean : chapters) {
            if (chapterBean.mChapterId == chapterId) {
                chapter = chapterBean;
                break;
            }
        }
        if (chapter != null) {
            // 创建DownloadTask对象，设置为停止状态
            DownloadTask task = new DownloadTask(bookId, album.mAlbumName, chapterId, chapter.mChapterName, Integer.parseInt(album.mAlbumType));
            // Migrated tasks always start stopped with progress 0 instead of resuming a running
            // state.
            task.downloadStatus = DownloadStatus.STOP;
            task.mDownloadInfo.progress = 0;
            return task;
        }
        return null;
    }

    /**
     * 从新版文件中建立DownloadTask对象，优先使用缓存
     * 
     * @param bookId 专辑ID
     * @param chapterId 章节ID
     * @param bookPath 专辑信息路径
     * @param chapterPath 章节信息路径
     * @return DownloadTask对象，如果创建失败返回null
     * @throws Exception 解析错误
     */
    private DownloadTask buildTask(int bookId, int chapterId, String bookPath, String chapterPath) throws Exception {
        // Both caches are checked first, keyed by the exact path strings. A file is read only on a
        // miss, and a null result is not cached, so a missing or unparsable file is read again on
        // every call.
        VoiceAlbumInfo album = albumInfoCache.get(bookPath);
        List<ChapterBean> chapters = chapterCache.get(chapterPath);
        if (album == null) {
            album = readAlbumInfo(bookPath);
            if (album != null) {
                albumInfoCache.put(bookPath, album);
            }
        }
        if (chapters == null) {
            chapters = readChapters(chapterPath);
            if (chapters != null) {
                chapterCache.put(chapterPath, chapters);
            }
        }
        DownloadTask task = null;
        // Same conditions as buildLegacyTask: a task needs an album with a type and a chapter list
        // that contains chapterId. Otherwise null comes back.
        if (album != null && !StringUtil.isEmpty(album.mAlbumType) && chapters != null) {
            ChapterBean chapter = null;
            for (ChapterBean chapterBean : chapters) {
                if (chapterBean.mChapterId == chapterId) {
                    chapter = chapterBean;
                    break;
                }
            }
            if (chapter != null) {
                task = new DownloadTask(bookId, album.mAlbumName, chapterId, chapter.mChapterName, Integer.parseInt(album.mAlbumType));
                task.downloadStatus = DownloadStatus.STOP;
                task.mDownloadInfo.progress = 0;
            }
            return task;
        }
        return task;
    }


    /**
     * 加载指定章节的下载任务
     * 
     * <p>新版专辑信息和章节信息文件都存在时直接读取；
     * 两者都不存在时尝试从旧版文件迁移；其余情况返回null。</p>
     *
     * @param bookId        专辑ID
     * @param chapterId     章节ID
     * @param type          专辑类型（26 或 27）
     * @return DownloadTask对象，如果加载失败返回null
     * @throws Exception 解析错误
     * @see #buildLegacyTask(int, int, int, String, String)
     */
    @Deprecated
    private DownloadTask loadLegacyTask(int bookId, int chapterId, int type) throws Exception {
        // 新版路径
        String bookPathNew = getPaths(type).getBookDirById(String.valueOf(bookId));
        // Routing example for type 26, book 7: if both new files exist, the task is built from
        // them; if neither exists, the legacy pair is migrated; if exactly one exists, null is
        // returned and no legacy file is touched.
        String chapterPathNew = getPaths(type).getCpInfoPath(String.valueOf(bookId));

        // 新版文件都存在，直接读取
        if (FILE.isExist(bookPathNew) && FILE.isExist(chapterPathNew)) {
            return buildTask(bookId, chapterId, bookPathNew, chapterPathNew);
        }

        // 新版文件都不存在时，尝试从旧版文件迁移
        if (!FILE.isExist(bookPathNew) && !FILE.isExist(chapterPathNew) && !FILE.isExist(bookPathNew) && !FILE.isExist(chapterPathNew)) {
            String bookPath = getPaths(type).getLegacyBookPath(bookId);
            String chapterPath = getPaths(type).getLegacyChapterPath(bookId);
            // Migration is attempted when at least one legacy file exists. buildLegacyTask still
            // returns null unless the album file yields an album and the chapter file yields a
            // list.
            if (!FILE.isExist(bookPath) && !FILE.isExist(chapterPath)) {
                return null;
            }
            return buildLegacyTask(bookId, chapterId, type, bookPath, chapterPath);
        }
        return null;
    }


    // ====== 新版路径数据读取方法 ======

    /**
     * 从文件中读取专辑信息
     *
     * @param path 文件路径
     * @return VoiceAlbumInfo对象，读取失败返回null
     */
    private VoiceAlbumInfo readAlbumInfo(String path) {
        // A missing file, empty content and a parse failure all give null. Parse errors are logged
        // and swallowed.
        if (FILE.isExist(path)) {
            String albumStr = FILE.read(path);
            if (!TextUtils.isEmpty(albumStr)) {
                try {
                    return PluginRely.jsonToObject(albumStr, VoiceAlbumInfo.class);
                } catch (Throwable e) {
                    LOG.e(e);
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * 从文件中读取章节列表
     * 先按 body.detail.programList 结构解析，失败时按ChapterBean列表直接解析
     *
     * @param path 文件路径
     * @return ChapterBean列表，文件不存在或为空时返回null
     */
    private List<ChapterBean> readChapters(String path) throws Exception {
        if (FILE.isExist(path)) {
            String chapterJson = FILE.read(path);
            if (!TextUtils.isEmpty(chapterJson)) {
                try {
                    // The wrapped form {body:{detail:{programList:[...]}}} is tried first. Content
                    // that is not a JSON object, such as the bare array written by migration,
                    // throws JSONException and is parsed as a plain ChapterBean array instead.
                    JSONObject root = new JSONObject(chapterJson);
                    JSONArray programList = root.optJSONObject("body").optJSONObject("detail").optJSONArray("programList");
                    return JSON.parseArray(programList.toString(), ChapterBean.class);
                } catch (JSONException e) {
                    // Errors from this fallback parse are not caught here; they travel up through
                    // buildTask and loadLegacyTask to the caller.
                    return JSON.parseArray(chapterJson, ChapterBean.class);
                }
            }
        }
        return null;
    }

    // ====== 路径提供方法 ======

    /**
     * 根据下载类型获取相应的PathProvider
     * 
     * @param downloadType 下载类型
     *   - 26、27、28：各自对应的路径提供者
     *   - 其他：默认路径提供者（DownloadStoragePaths）
     * @return 对应的PathProvider接口实现
     * @see PathProvider
     */
    public PathProvider getPaths(int downloadType) {
        // Type 26 maps to cartoonPaths and type 27 to voicePaths. The same numbers choose where
        // legacy files are looked for during migration, so changing a case also moves that lookup.
        switch (downloadType) {
            case 26:
                return cartoonPaths;
            case 27:
                return voicePaths;
            case 28:
                return voiceDownloadPaths;
            default:
                return defaultPaths;

        }

    }

    /**
     * 根据下载类型获取相应的DownloadOperations
     * 
     * @param downloadType 下载类型
     *   - 26、27、28：各自对应的下载操作
     *   - 其他：空操作
     * @return 对应的DownloadOperations接口实现
     */
    public DownloadOperations getOperations(int downloadType) {
        // Any type other than 26, 27 or 28, including 0 and negative numbers, gets
        // EmptyDownloadOperations, whose lookups return empty or null results.
        switch (downloadType) {
            case 26:
                return voiceOperations;
            case 27:
                return cartoonOperations;
            case 28:
                return cartoonOperationsImpl;
            default:
                return emptyOperations;

        }
    }

    // ====== 遗留数据迁移方法 ======

    /**
     * 从旧版下载列表XML中读取下载任务
     * 
     * @param downloadType 专辑类型：26 或 27
     * @throws Exception XML解析失败
     * @return Map<下载任务键, DownloadTask> 下载任务映射表，旧版文件不存在时为空
     */
    @Deprecated
    public Map<String, DownloadTask> loadLegacyDownloadList(int downloadType) throws Exception {
        // The LinkedHashMap keeps XML order. Tasks are keyed by filePath, so a later entry with
        // the same filePath replaces the earlier value but keeps its position.
        Map<String, DownloadTask> result = new LinkedHashMap<>();
        String downlistPath = getPaths(downloadType).getLegacyDownloadListPath();
        if (!FILE.isExist(downlistPath)) {
            // 遗留文件不存在，返回空表
            return result;
        }

        // 旧版使用XML结构，包含每个下载的书籍、章节、文件大小信息
        DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
        // Turning off external general and parameter entities stops the parser from loading
        // outside resources named in the file. If the factory rejects either feature, parsing
        // continues with the defaults.
        try {
            // 不解析外部实体
            dbFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch (ParserConfigurationException e) {
            // 解析器不支持这些特性时保持默认设置
        }
        DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
        Document doc = dBuilder.parse(new File(downlistPath));
        Element root = doc.getDocumentElement();
        // Matches every DownTasker element at any depth under the root, in document order.
        NodeList downTaskList = root.getElementsByTagName("DownTasker");

        // 逐个处理每个下载任务结点
        for (int i = 0; i < downTaskList.getLength(); i++) {
            Element item = (Element) downTaskList.item(i);
            // 读取旧版XML属性
            int bookId = Integer.parseInt(item.getAttribute("book_id"));
            int chapterId = Integer.parseInt(item.getAttribute("chapter_id"));
            long fileSize = Long.parseLong(item.getAttribute("file_size"));
            // Entries whose chapter cannot be built from either new or legacy data come back null
            // and are dropped.
            DownloadTask task = loadLegacyTask(bookId, chapterId, downloadType);
            if (task != null) {
                // The size comes from the XML attribute, not from the album or chapter data.
                task.fileSize = fileSize;
                result.put(task.filePath, task);
            }
        }
        return result;
    }

    /**
     * 静默迁移旧版下载任务
     * 
     * <p>读取类型26和27的旧版下载列表，把其中尚未存在的任务加入当前任务列表，
     * 删除旧版下载列表文件并保存合并后的任务列表。出错时只记录日志。</p>
     */
    @Deprecated
    public void migrateLegacyDownloads() {
        try {
            // Type 26 is loaded before type 27. An exception in either stops the migration before
            // anything is saved or any legacy list is deleted.
            Map<String, DownloadTask> albumDownloads = loadLegacyDownloadList(26);

            Map<String, DownloadTask> cartoonDownloads = loadLegacyDownloadList(27);

            // 合并两类下载数据
            cartoonDownloads.putAll(albumDownloads);

            // After putAll, a type 26 task replaces a type 27 task with the same filePath key.
            // When nothing was loaded the method returns early, leaving any legacy list files on
            // disk.
            if (cartoonDownloads.isEmpty()) {
                return;
            }
            List<DownloadTask> list = new ArrayList<>(cartoonDownloads.values());
            List<DownloadTask> currList = BatchDownloadDao.getInstance().queryAll();

            // 只加入当前任务列表中不存在的章节，不更新现有数据
            for (DownloadTask old : list) {
                // Duplicates are matched on bookId and chapterId, not filePath. Because each added
                // task joins currList, a later legacy task with the same pair is skipped as well,
                // and existing tasks are never changed.
                boolean bool = false;
                for (DownloadTask task : currList) {
                    if (task.bookId == old.bookId && task.chapterId == old.chapterId) {
                        bool = true;
                        break;
                    }
                }
                if (!bool) {
                    currList.add(old);
                }
            }
            // Both legacy lists are deleted, type 26 through cartoonPaths and type 27 through
            // voicePaths. The full list of existing tasks plus new ones is saved.
            replaceTasks(cartoonPaths.getLegacyDownloadListPath(), voicePaths.getLegacyDownloadListPath(), currList);
        } catch (Exception e) {
            // Every failure is only logged. When it happens before replaceTasks, the legacy files
            // are still present, so a later call can retry the migration.
            LOG.E(TAG, "migrateDownloadTaskSilently出错 " + e.getMessage());
        }
    }

    /**
     * 删除旧版下载列表文件并保存新的任务列表（用于遗留数据迁移）
     * 
     * @param oldPath 旧版下载列表路径
     * @param newPath 另一个旧版下载列表路径
     * @param taskList 新的下载任务列表
     */
    private void replaceTasks(String oldPath, String newPath, List<DownloadTask> taskList) {
        // The legacy lists are deleted before saving, so after this method the saved task list is
        // the only copy of the migrated data.
        FILE.deleteFileSafe(oldPath);
        FILE.deleteFileSafe(newPath);
        BatchDownloadDao.getInstance().saveTasks((ArrayList<DownloadTask>) taskList);
    }



}
