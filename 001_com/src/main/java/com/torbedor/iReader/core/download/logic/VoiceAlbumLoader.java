/*
 * Adapts one voice album, identified by the bookType and bookId held by AdDownloadTask, to the
 * batch-download task interface. Info, chapter-list and download requests go to VoiceFetcher and
 * VoiceFeeManager. File and path work goes to the DownloadOperations and PathProvider that
 * VoiceDownloadManager picks for the book type. Results from background threads and HTTP callbacks
 * are posted through a Handler before listeners see them, so listener code runs on that handler's
 * thread.
 */
package com.torbedor.iReader.core.download.logic;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.AssetsAudio;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.core.ActionCancelListener;
import app.core.AdDownloadTask;
import app.core.DownloadResult;
import app.core.HttpEventListener;
import app.core.PathProvider;
import app.core.StringUtil;

/**
 * Loads and manages a voice album, using chapters as tracks.
 */
public class VoiceAlbumLoader extends AdDownloadTask {

    public VoiceAlbumLoader(int bookType, int bookId) {
        super(bookType, bookId);
    }

    @Override
    public void loadBookInfo(int audioId, PluginRely.OnLoadBookInfoListener listener) {
        com.torbedor.iReader.voice.fetcher.VoiceFetcher.loadAlbumInfo(this.bookType, this.bookId, audioId, listener);
    }

    @Override
    public void loadChapter(int pageNo, final PluginRely.OnChapterLoadListener listener) {
        com.torbedor.iReader.voice.fetcher.VoiceFetcher.loadChapterList(this.bookType, this.bookId, -1, 0, listener, pageNo);
    }

    @Override
    public void loadChapterAt(final int pageNo, final int chapterIndex, final String json,
                              final PluginRely.OnChapterLoadListener listener) {
        // An empty payload fails at once on the caller's thread; otherwise parsing runs on a new
        // thread.
        if (StringUtil.isEmpty(json)) {
            listener.onError(null);
            return;
        }
        new Thread(new ChapterLoadTask(this, json, listener, chapterIndex)).start();
    }

    /**
     * Parses a chapter JSON array off the calling thread, tags each chapter with the loader's type
     * and id, and marks already downloaded chapters FINISH. It then reports through the
     * application handler.
     */
    static class ChapterLoadTask implements Runnable {
        final VoiceAlbumLoader loader;
        final String json;
        final PluginRely.OnChapterLoadListener listener;
        final int chapterIndex;

        ChapterLoadTask(VoiceAlbumLoader loader, String json, PluginRely.OnChapterLoadListener listener, int chapterIndex) {
            this.loader = loader;
            this.json = json;
            this.listener = listener;
            this.chapterIndex = chapterIndex;
        }

        @Override
        public void run() {
            List<ChapterBean> chapters = null;
            try {
                // A parse exception is logged and leaves chapters null, which leads to
                // ErrorNotifier.
                chapters = JSON.parseArray(json, ChapterBean.class);
            } catch (Exception e) {
                LOG.e(e);
            }
            if (chapters != null) {
                for (ChapterBean chapter : chapters) {
                    chapter.mType = loader.bookType;
                    chapter.mBookId = loader.bookId;
                    // Type and id are set first because the downloaded check reads them from the
                    // chapter.
                    if (BatchDownloaderManager.instance().isDownloaded(chapter.mBookId, chapter.mChapterId, chapter.mType)) {
                        chapter.mStatus = DownloadStatus.FINISH;
                    }
                }
                IreaderApplication.getInstance().getHandler().post(new FinishNotifier(this, chapters));
            } else {
                IreaderApplication.getInstance().getHandler().post(new ErrorNotifier(this));
            }
            // Runs whether or not parsing worked. It requests the list again at chapterIndex with
            // the cache-else-network request type and no listener, so its result reaches no caller
            // here.
            com.torbedor.iReader.voice.fetcher.VoiceFetcher.loadChapterList(loader.bookType, loader.bookId,
                    chapterIndex, 0, null, CacheHttpClient.CacheStrategy.CACHE_ELSE_NET.getRequstType());
        }

        /**
         * Reports failure to the listener with a null argument on the handler thread.
         */
        static class ErrorNotifier implements Runnable {
            final ChapterLoadTask task;

            ErrorNotifier(ChapterLoadTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                task.listener.onError(null);
            }
        }

        static class FinishNotifier implements Runnable {
            /**
             * The tagged chapter list, handed to onFinish together with the original JSON.
             */
            final List chapters;
            final ChapterLoadTask task;

            FinishNotifier(ChapterLoadTask task, List list) {
                this.task = task;
                this.chapters = list;
            }

            @Override
            public void run() {
                task.listener.onFinish(task.loader.bookId, task.loader.bookType, task.json, chapters);
            }
        }
    }

    @Override
    public void downloadBook(int audioId, String audioName, int bookType, String coverUrl) {
        // Builds the album record with albumId as a string, albumName, and coverUrl stored under
        // the player key.
        HashMap hashMap = new HashMap();
        hashMap.put("albumId", String.valueOf(audioId));
        hashMap.put("albumName", audioName);
        hashMap.put("player", coverUrl);
        com.torbedor.iReader.voice.fetcher.VoiceFetcher.saveBookInfoDefault(bookType, hashMap);
    }

    @Override
    public void onStart() {
        // Clears VoiceFeeManager state before the task runs; onStop hands state back for this
        // book.
        com.torbedor.iReader.voice.fee.VoiceFeeManager.getInstance().reset();
    }

    @Override
    public void getBookIds(final ActionCancelListener<List<Integer>> listener) {
        // The asset URL carries this task's type as reqType and its book id as id.
        String str = URL.appendURLParam(URL.URL_VOICE_ASSET) + "&reqType=" + bookType
                + "&id=" + bookId;
        CacheHttpClient cacheHttpClient = new CacheHttpClient();
        cacheHttpClient.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel channel, int i, Object obj) {
                // Event 0 is reported as failure and event 5 carries the response body. Every
                // other event code is ignored here, so the listener hears nothing for it.
                if (i == 0) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.onActionFailed(null);
                        }
                    });
                } else if (i == 5) {
                    try {
                        // A null parse result and a parse exception both end in
                        // onActionFailed(null); success hands over assetList.
                        final AssetsAudio assetsAudio = JsonUtil.parseObject((String) obj, AssetsAudio.class);
                        handler.post(new Runnable() {

                            public void run() {
                                if (assetsAudio != null) {
                                    listener.onActionSuccess(assetsAudio.assetList);
                                } else {
                                    listener.onActionFailed(null);
                                }
                            }
                        });
                    } catch (Exception e) {
                        LOG.e(e);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onActionFailed(null);
                            }
                        });
                    }
                }
            }
        });
        cacheHttpClient.getWithCacheFlags(str, CacheHttpClient.CacheStrategy.NET_ONLY.ordinal(), 1);
    }

    @Override
    public boolean isDownloaded(int streamType, int itemId) {
        // The arguments pass through in the same type, id order to VoiceFetcher.hasBook.
        return com.torbedor.iReader.voice.fetcher.VoiceFetcher.hasBook(streamType, itemId);
    }

    /**
     * Hands the fee state for this book back to VoiceFeeManager. onStart resets it.
     */
    @Override
    public void onStop() {
        com.torbedor.iReader.voice.fee.VoiceFeeManager.getInstance().resumeFromBundle(bookId, -1, bookType, false);
    }

    @Override
    public DownloadOperations getFileManager() {
        // Both lookups key on the book type, so album files and paths come from whichever
        // implementation VoiceDownloadManager holds for that type.
        return VoiceDownloadManager.getInstance().getOperations(bookType);
    }

    @Override
    public PathProvider getStroageManager() {
        return VoiceDownloadManager.getInstance().getPaths(bookType);
    }

    @Override
    public void downloadChapterList(boolean isVip, ArrayList<Integer> idList, String orderId,
                                 int tokenType, ActionCancelListener<DownloadResult> listener, int requestType) {
        // Queues the id list with this task's type and id and a fixed 0 before the listener; the
        // request type passes through unchanged.
        com.torbedor.iReader.voice.fee.VoiceFeeManager.getInstance().enqueueWithCount(
                bookType, bookId, idList, orderId, tokenType,
                isVip, 0, listener, requestType);
    }

    /**
     * Wraps the single id in a one-element list, so single and batch downloads take the same
     * VoiceFeeManager path.
     */
    @Override
    public void downloadChapter(boolean isVip, int itemId, String orderId,
                                int tokenType, ActionCancelListener<DownloadResult> listener, int requestType) {
        ArrayList<Integer> idList = new ArrayList<>(1);
        idList.add(Integer.valueOf(itemId));
        downloadChapterList(isVip, idList, orderId, tokenType, listener, requestType);
    }
}
