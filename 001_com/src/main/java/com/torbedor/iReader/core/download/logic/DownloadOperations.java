package com.torbedor.iReader.core.download.logic;

import com.torbedor.iReader.voice.entity.AlbumAssetBean;

import java.util.List;

/**
 * 各种内容类型的下载操作接口定义。
 * 
 * <p>该接口定义了下载流程中的操作，包括：</p>
 * <ul>
 *   <li>检查章节是否已下载</li>
 *   <li>标记章节下载失败</li>
 *   <li>删除专辑文件</li>
 *   <li>过滤章节ID列表</li>
 *   <li>读取和保存专辑资产</li>
 * </ul>
 * 
 * <p>由 {@link VoiceDownloadManager#getOperations(int)} 按下载类型选取实现，例如：</p>
 * <ul>
 *   <li>{@link AlbumStorage}</li>
 *   <li>EmptyDownloadOperations - 空实现</li>
 * </ul>
 * 
 * @see AlbumStorage
 * @see EmptyDownloadOperations
 */
public interface DownloadOperations {

    /**
     * 检查章节是否已下载。
     * 
     * @param albumId 专辑ID
     * @param chapterId 章节ID
     * @return true 表示已下载，false 表示未下载
     * @throws Exception 文件检查异常
     */
    boolean isChapterDownloaded(int albumId, int chapterId) throws Exception;

    /**
     * 标记章节下载失败。
     * 
     * @param albumId 专辑ID
     * @param chapterId 章节ID
     */
    void markChapterFailed(String albumId, int chapterId);

    /**
     * 删除专辑的本地文件。
     * 
     * @param albumId 专辑ID
     */
    void deleteAlbumFiles(String albumId);

    /**
     * 读取专辑资产信息。
     * 
     * @param albumId 专辑ID
     * @param downloadType 下载类型
     * @return 专辑资产信息，可能为 null
     */
    AlbumAssetBean getAlbumAsset(int albumId, int downloadType);

    /**
     * 读取专辑资产信息，同 {@link #getAlbumAsset(int, int)}。
     */
    default AlbumAssetBean queryAsset(int albumId, int downloadType) {
        return getAlbumAsset(albumId, downloadType);
    }

    /**
     * 按下载状态过滤章节ID列表。
     * 
     * @param bookId 专辑ID
     * @param chapterIds 待检查的章节ID列表
     * @return 过滤后的章节ID列表
     */
    List<Integer> filterDownloaded(int bookId, List<Integer> chapterIds);

    /**
     * 保存专辑资产信息。
     * 
     * @param bean 专辑资产信息
     */
    void saveAlbumAsset(AlbumAssetBean bean);

    /**
     * 保存专辑资产信息，同 {@link #saveAlbumAsset(AlbumAssetBean)}。
     */
    default void saveAsset(AlbumAssetBean bean) {
        saveAlbumAsset(bean);
    }

    /**
     * 释放该操作实现持有的资源。
     */
    @Deprecated
    default void release() {
    }

    /**
     * 注册下载回调。
     * 
     * @param albumId 专辑ID
     * @param callback 下载回调
     * @see BatchDownloaderManager.DownloadCallback
     */
    void registerCallback(String albumId, final BatchDownloaderManager.DownloadCallback callback);

    /**
     * 将旧版数据迁移到新版结构；没有旧版结构的类型无需迁移。
     */
    default void migrateLegacyData() {
    }

    /**
     * 下载前的准备：迁移旧版数据，同 {@link #migrateLegacyData()}。
     */
    default void prepare() {
        migrateLegacyData();
    }
}
