/*
 * Builds and maintains the list of fully downloaded voice albums shown to an IDownloadListener.
 * loadBookList scans two album types on disk: each album is a subdirectory named by its numeric id
 * that holds <chapterId>.abk files, and its details come from an info JSON read by readAlbumInfo.
 * For each album it sums the chapter file sizes, then sorts the albums, caches them in albums and
 * posts them to the application's main handler. The three-argument loadBookList then updates that
 * cache in place as single chapters finish. The delete methods remove album files on
 * SharedThreadPool and report back through the same handler.
 */
package com.torbedor.iReader.batch.model;

import android.os.Bundle;
import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.core.StringUtil;

public class VoiceDownloadedModel extends DownloadedModel<VoiceAlbumInfo> {
    public static final String TAG = "VoiceDownloadedModel";

    /**
     * Cache from the last scan or update, and the same list object handed to the listener, so
     * in-place updates change what the listener already holds; null until the first scan or
     * update.
     */
    private List<VoiceAlbumInfo> albums;
    private IDownloadListener<VoiceAlbumInfo> listener;


    public VoiceDownloadedModel(IDownloadListener<VoiceAlbumInfo> listener) {
        this.listener = listener;
    }

    @Override
    public void loadBookList() {
        try {
            // Type 27 albums come first and type 26 albums are appended. An exception from either
            // scan, such as a non-numeric file or directory name, lands in the catch below, so no
            // partial list is published.
            List<VoiceAlbumInfo> list = scanDownloadedAlbums(27);
            list.addAll(scanDownloadedAlbums(26));
            long totalSize = 0;
            //排序
            Collections.sort(list);
            // Every album's check status is reset to 0 and its storageSpace summed, e.g. albums of
            // 3 MB and 5 MB give 8 MB, which fastFileSizeToM turns into the size text.
            for (VoiceAlbumInfo info : list) {
                info.setCheckStatus(0);
                totalSize += info.storageSpace;
            }

            // Cached before posting so onSaveInstanceState and the incremental loadBookList work
            // on the same list the listener receives.
            albums = list;
            final String sizeText = Util.fastFileSizeToM(totalSize);

            // On success the callback is posted to the application handler, so it runs there
            // rather than on the thread that called loadBookList.
            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    listener.onLoadBookList(list, sizeText);
                }
            });

        } catch (Exception e) {
            LOG.e(e);
            listener.onLoadBookListFailed(e);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (albums != null) {
            // Stored under the same "data" key that restoreData reads; the cast holds because
            // every list assigned to albums here is an ArrayList.
            outState.putSerializable("data", (ArrayList<VoiceAlbumInfo>) albums);
        }
    }

    @Override
    public List<VoiceAlbumInfo> restoreData(Bundle savedInstanceState) {
        // Returns the saved list without assigning it to albums, so the cache is left unchanged;
        // returns null when there is no bundle.
        if (savedInstanceState == null) {
            return null;
        }
        List<VoiceAlbumInfo> infos = (List<VoiceAlbumInfo>) savedInstanceState.getSerializable("data");
        return infos;
    }

    @Override
    public void deleteBook(final VoiceAlbumInfo book) {
        // Deletion runs on the shared pool and ends in exactly one posted deleteSuccessful or
        // deleteFailed; the album is not removed from albums here.
        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                // mAlbumType holds the numeric type set when the album was scanned or added; with
                // an empty type no operations object can be chosen, so failure is reported.
                if (!TextUtils.isEmpty(book.mAlbumType)) {
                    try {
                        // Any exception, including a NumberFormatException from the type string,
                        // is caught and reported as deleteFailed.
                        VoiceDownloadManager.getInstance().getOperations(Integer.parseInt(book.mAlbumType)).deleteAlbumFiles(String.valueOf(book.mVoiceAlbumId));
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.deleteSuccessful();
                            }
                        });
                    } catch (Exception e) {
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                listener.deleteFailed();
                            }
                        });
                    }
                } else {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            listener.deleteFailed();
                        }
                    });
                }

            }
        });
    }

    @Override
    public void deleteBookList(final List<VoiceAlbumInfo> books) {
        // Null or empty input returns without any listener callback.
        if (books == null || books.isEmpty()) {
            return;
        }

        SharedThreadPool.execute3(new Runnable() {
            @Override
            public void run() {
                // Deletion continues past failures; error only records that at least one album had
                // no type or threw.
                boolean error = false;
                for (VoiceAlbumInfo info : books) {
                    if (!TextUtils.isEmpty(info.mAlbumType)) {
                        try {
                            VoiceDownloadManager.getInstance().getOperations(Integer.parseInt(info.mAlbumType))
                                    .deleteAlbumFiles(String.valueOf(info.mVoiceAlbumId));
                        } catch (Exception e) {
                            error = true;
                            continue;
                        }
                    } else {
                        error = true;
                    }

                }
                // Copied to a final local because the anonymous Runnable cannot capture the
                // reassigned error variable.
                final boolean hasError = error;
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        // One callback for the whole batch, e.g. three albums with one failure
                        // still delete the other two but report deleteFailed.
                        if (!hasError) {
                            listener.deleteSuccessful();
                        } else {
                            listener.deleteFailed();
                        }
                    }
                });
            }
        });

    }

    /**
     * 扫描某一个类型下的所有已经下载完毕的专辑
     */
    private List<VoiceAlbumInfo> scanDownloadedAlbums(int albumType) throws Exception {
        // Returns an empty list when this type's files directory is absent or holds no album with
        // .abk files; otherwise it returns one info per album that also has readable JSON, with
        // count, storageSpace and mAlbumType filled in.
        final List<VoiceAlbumInfo> list = new ArrayList<VoiceAlbumInfo>();
        final String filesPath = VoiceDownloadManager.getInstance().getPaths(albumType).getFilesPath();
        if (!FILE.isDirExist(filesPath)) {// 没有下载过
            return list;
        }

        File file = new File(filesPath);
        // LinkedHashMap keeps albums in listFiles order until the caller sorts them.
        Map<Integer, List<Integer>> albumChapters = new LinkedHashMap<Integer, List<Integer>>();
        // 扫描目录，专辑目录下面有多个abk文件，拿出专辑ID以及专辑对应的章节
        for (File albumDir : file.listFiles()) {
            // Plain files at this level are skipped; only subdirectories are treated as albums.
            if (!FILE.isDirExist(albumDir.getAbsolutePath())) {
                continue;
            }

            List<Integer> chapters = new ArrayList<Integer>();
            for (File abk : albumDir.listFiles()) {
                if (!FILE.isExist(abk.getAbsolutePath())) {
                    continue;
                }
                // 拿出chapterId
                if (StringUtil.isEmpty(abk.getName())) {
                    continue;
                }
                // Only names ending in .abk count, and the part before the last dot must parse as
                // an int, e.g. "105.abk" gives index 3 and chapter 105; a non-numeric name throws
                // and aborts the whole scan.
                if (abk.getName().endsWith(".abk")) {
                    int ind = abk.getName().lastIndexOf(".");
                    int chapId = Integer.parseInt(abk.getName().substring(0, ind));
                    chapters.add(chapId);
                }
            }

            if (StringUtil.isEmpty(albumDir.getName())) {
                continue;
            }

            // Albums without .abk files are left out; the directory name must also parse as an
            // int, or the scan throws.
            if (!chapters.isEmpty()) {
                // 目录名就是专辑ID
                albumChapters.put(Integer.parseInt(albumDir.getName()), chapters);
            }
        }

        if (albumChapters.isEmpty()) {
            return list;
        }

        // 拿到每个专辑的大小以及章节数
        for (Map.Entry<Integer, List<Integer>> entry : albumChapters.entrySet()) {
            final VoiceAlbumInfo info = readAlbumInfo(entry.getKey(), albumType);
            // An album whose info JSON is missing, empty or unparsable is skipped even though its
            // chapter files exist.
            if (info == null) {
                continue;
            }

            long totalSize = 0;
            for (int chapterId : entry.getValue()) {
                // The size is read from the path built for this id and chapter, not from the File
                // found while scanning; File.length() gives 0 for a missing file.
                final String abkPath = VoiceDownloadManager.getInstance().getPaths(albumType).getChapterPath(String.valueOf(info.mVoiceAlbumId), chapterId);

                final File abkFile = new File(abkPath);
                final long abkFileSize = abkFile.length();

                totalSize += abkFileSize;
            }

            // count is the number of .abk files found, e.g. 4 chapters of 2 MB each give count 4
            // and storageSpace 8 MB.
            info.count = entry.getValue().size();
            info.storageSpace = totalSize;
            info.mAlbumType = String.valueOf(albumType);

            list.add(info);
        }

        return list;
    }

    /**
     * 读取专辑信息
     */
    private VoiceAlbumInfo readAlbumInfo(int albumId, int albumType) {
        // Returns null when the JSON file is absent, empty or fails to parse; parse errors are
        // logged rather than thrown, so callers only need a null check.
        String jsonPath = VoiceDownloadManager.getInstance().getPaths(albumType).getAlbumInfoPath(String.valueOf(albumId));
        if (new File(jsonPath).exists()) {
            String json = FILE.read(jsonPath);
            if (!TextUtils.isEmpty(json)) {
                VoiceAlbumInfo albumInfo = null;
                try {
                    albumInfo = PluginRely.jsonToObject(json, VoiceAlbumInfo.class);
                    return albumInfo;
                } catch (Throwable e) {
                    LOG.e(e);
                }
            }
        }
        return null;
    }

    /**
     * 将数据同步到列表中
     */
    public void loadBookList(String bookId, int chapterId, int type) {
        // An empty bookId is ignored with no callback.
        if (StringUtil.isEmpty(bookId)) {
            return;
        }

        //新增一本听书
        if (albums != null) {
            // With a cached list, the album is found by getBookId equality in a linear scan, and
            // the first match wins.
            VoiceAlbumInfo info = null;
            for (int i = 0; i < albums.size(); i++) {
                if (albums.get(i).getBookId().equals(bookId)) {
                    info = albums.get(i);
                    break;
                }
            }
            // For an album not yet in the cache, its info is read from disk for the given type; a
            // non-numeric bookId or missing JSON ends the call without posting anything.
            if (info == null) {
                VoiceAlbumInfo album = null;
                try {
                    album = readAlbumInfo(Integer.parseInt(bookId), type);
                } catch (Exception e) {
                }
                if (album == null) {
                    return;
                }
                album.mAlbumType = String.valueOf(type);
                albums.add(album);
                info = album;
            }
            final String abkPath = VoiceDownloadManager.getInstance().getPaths(type).getChapterPath(String.valueOf(bookId), chapterId);
            final File abkFile = new File(abkPath);
            // Each call counts one more chapter and adds its file size, e.g. count 3 and 6 MB plus
            // a 2 MB chapter give 4 and 8 MB; nothing here checks whether this chapter was already
            // counted.
            info.count += 1;
            info.storageSpace += abkFile.length();
        } else {
            // 开始加载书籍
            loadBookList();
        }
        // Reached after both branches. With no cache, the full loadBookList above has already
        // posted once, and this posts the same list again; if that scan failed, albums becomes an
        // empty list and an empty result is posted.
        long totalSize = 0;
        if (albums == null) {
            albums = new ArrayList<VoiceAlbumInfo>();
        }
        //排序
        Collections.sort(albums);
        for (VoiceAlbumInfo info : albums) {
            info.setCheckStatus(0);
            totalSize += info.storageSpace;
        }
        final String sizeText = Util.fastFileSizeToM(totalSize);
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                // The Runnable reads the albums field when it runs, not when it is posted.
                listener.onLoadBookList(albums, sizeText);
            }
        });
    }

}
