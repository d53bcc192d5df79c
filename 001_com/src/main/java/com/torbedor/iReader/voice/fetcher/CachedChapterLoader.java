/*
 * Reads a cached chapter-list response from disk on a pool thread and parses it with
 * VoiceFetcher.parseChapterList. It fills each chapter with its book id, type and download path,
 * then posts onFinish to the application handler. VoiceFetcher.loadChapterList starts it alongside
 * the network request, so a listener can receive both a cached and a fresh result. Failures are
 * only logged, and the listener never gets onError from here.
 */
package com.torbedor.iReader.voice.fetcher;

import android.text.TextUtils;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.CacheHttpClient;

import java.util.List;

/**
 * 从自缓存中读取章节列表
 */
class CachedChapterLoader implements Runnable {

    public final String filePath;
    public final int requestType;
    /**
     * Smallest cached list accepted under the NET_ONLY strategy; with -1 no list size falls below
     * it, so the check never rejects.
     */
    public final int minCount;
    public final int bookId;
    public final int type;
    public final PluginRely.OnChapterLoadListener listener;

    public CachedChapterLoader(String filePath, int requestType, int minCount, int bookId, int type,
                                PluginRely.OnChapterLoadListener listener) {
        this.filePath = filePath;
        this.requestType = requestType;
        this.minCount = minCount;
        this.bookId = bookId;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        String content = FILE.read(filePath);
        if (!TextUtils.isEmpty(content)) {
            try {
                List<ChapterBean> list = VoiceFetcher.parseChapterList(content);
                if (list != null) {
                    // 缓存中的数量不够
                    if (requestType == CacheHttpClient.CacheStrategy.NET_ONLY.getRequstType()
                            && list.size() < minCount) {
                        // Returns without any callback, leaving delivery to the network response.
                        // Example: NET_ONLY with minCount 50 and 30 cached chapters stops here.
                        return;
                    }

                    for (ChapterBean chapterBean : list) {
                        if (chapterBean != null) {
                            chapterBean.mBookId = bookId;
                            chapterBean.mType = type;
                            // The file holds the raw server JSON, so these fields are recomputed
                            // on every load.
                            chapterBean.mFilePath =
                                    VoiceDownloadManager.getInstance()
                                            .getPaths(type)
                                            .getChapterPath(String.valueOf(bookId),
                                                    chapterBean.mChapterId);
                        }
                    }

                    IreaderApplication.getInstance().getHandler().post(new Runnable() {
                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onFinish(bookId, type, content, list);
                            }
                        }
                    });
                }
            } catch (Exception e) {
                LOG.e(e);
            }
        }
    }
}
