/*
 * Loads the downloaded chapters of one audio album and deletes them on request, reporting each
 * outcome to an IDownloadDetailListener by posting to the application's handler.
 * loadChapterListById reads the album's chapter-info JSON, keeps only chapters whose ids are in
 * the downloaded list, totals their file sizes, and then registers downloadStateListener with
 * BatchDownloaderManager. That observer only asks the listener to refresh when a download
 * completes, and recycle unregisters it. Deletion runs on a new thread and reports back through
 * deleteSuccessful.
 */
package com.torbedor.iReader.batch.model;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.entity.ChapterBean;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.StringUtil;

public class VoiceDetailModel extends DownloadDetailModel<ChapterBean> {
    public static final String TAG = VoiceDetailModel.class.getSimpleName();
    /**
     * May be null; each posted callback checks it when the callback runs, not when it is posted.
     */
    private IDownloadDetailListener listener;
    private BatchDownloaderManager downloaderManager;
    /**
     * Only onCompleted does anything; every other state is ignored.
     */
    private PluginRely.OnDownloadStateChangedListener downloadStateListener = new PluginRely.OnDownloadStateChangedListener() {

        @Override
        public void onWait(int bookId, int chapterId) {
        }

        @Override
        public void onStart(int bookId, int chapterId) {

        }

        @Override
        public void onStop(int bookId, int chapterId) {

        }

        @Override
        public void onError(int bookId, int chapterId, Exception exception) {

        }

        @Override
        public void onCompleted(int bookId, int chapterId) {
            if (listener != null) listener.refreshView();
        }


        @Override
        public void onProgressChanged(int bookId, int chapterId, int progress) {

        }

        @Override
        public void onCancelFee(int bookId, int chapterId) {
        }

        @Override
        public void onLoadTasker(int bookId, int chapterId) {

        }
    };

    public VoiceDetailModel(IDownloadDetailListener listener) {
        this.listener = listener;
        // Holds the shared instance so that recycle unregisters from the same manager that
        // loadChapterListById registered with.
        downloaderManager = BatchDownloaderManager.instance();
    }

    /**
     * Marks the chapter failed through the operations for its mType on a new thread, then posts
     * deleteSuccessful through the application's handler.
     */
    @Override
    public void deleteChapter(ChapterBean chapter) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                VoiceDownloadManager.getInstance().getOperations(chapter.mType).markChapterFailed(String.valueOf(chapter.mBookId), chapter.mChapterId);
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) listener.deleteSuccessful();
                    }
                });
            }
        }).start();
    }

    @Override
    public void deleteChapterList(final List<ChapterBean> chapters) {
        // Null or empty input returns without any callback.
        if (chapters == null || chapters.isEmpty()) return;
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Every chapter is marked before the single deleteSuccessful is posted.
                for (ChapterBean bean : chapters) {
                    VoiceDownloadManager.getInstance().getOperations(bean.mType).markChapterFailed(String.valueOf(bean.mBookId), bean.mChapterId);
                }
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) listener.deleteSuccessful();
                    }
                });
            }
        }).start();
    }

    /**
     * Runs on the calling thread, and each outcome, success or failure, is delivered by posting
     * one callback to the application's handler.
     */
    @Override
    public void loadChapterListById(final String bookId, final int bookType) {
        try {
            String chapterInfoPath = VoiceDownloadManager.getInstance().getPaths(bookType).getChapterInfoPath(bookId);
            // A missing chapter-info file is reported as a failure.
            if (!FILE.isExist(chapterInfoPath)) {
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(String.format("专辑%s的chaptersInfo路径不存在", bookId)));
                        }
                    }
                });
                return;
            }
            String json = FILE.read(chapterInfoPath);
            if (!TextUtils.isEmpty(json)) {
                List<ChapterBean> list = null;
                try {
                    JSONObject object = new JSONObject(json);
                    // The expected layout nests the chapter array under body.detail.programList.
                    String data = object.optJSONObject("body").optJSONObject("detail").optJSONArray("programList").toString();
                    list = JSON.parseArray(data, ChapterBean.class);
                } catch (JSONException e) {
                    // Text that is not a JSON object is parsed again as a bare array of chapters;
                    // if that also fails, the error goes to the listener.
                    LOG.e(e);
                    try {
                        list = JSON.parseArray(json, ChapterBean.class);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        IreaderApplication.getInstance().getHandler().post(new Runnable() {

                            @Override
                            public void run() {
                                if (listener != null) listener.onLoadChapterListFailed(e1);
                            }
                        });
                        return;
                    }
                }
                if (list == null) {
                    IreaderApplication.getInstance().getHandler().post(new Runnable() {

                        @Override
                        public void run() {
                            if (listener != null) {
                                listener.onLoadChapterListFailed(new Exception(String.format("专辑%s的章节信息不存在", bookId)));
                            }
                        }
                    });
                    return;
                }
                // getDownloadedChapterIds lists the ids present on disk. A parsed chapter is kept
                // only if its id is among them, and the first match ends the inner scan.
                List<Integer> chapterIds = VoiceDownloadManager.getInstance().getPaths(bookType).getDownloadedChapterIds(bookId);
                long bookSize = 0;
                final List<ChapterBean> result = new ArrayList<>();
                for (ChapterBean chapterBean : list) {
                    for (Integer chapterId : chapterIds) {
                        // The Integer is unboxed here, so ids are compared by value.
                        if (chapterId == chapterBean.mChapterId) {
                            String zipFilePath = VoiceDownloadManager.getInstance().getPaths(bookType).getChapterFilePath(bookId, chapterId);
                            File zipFile = new File(zipFilePath);
                            // mSize becomes the zip's byte length as text, and File.length gives 0
                            // when the file is absent. Each kept chapter also starts unticked with
                            // status 0.
                            chapterBean.mSize = String.valueOf(zipFile.length());
                            chapterBean.mCheckStatus = 0;
                            chapterBean.mType = bookType;
                            // The book id is parsed only when non-empty; a non-numeric id throws
                            // and is reported by the outer catch.
                            if (!StringUtil.isNullOrEmpty(bookId)) {
                                chapterBean.mBookId = Integer.parseInt(bookId);
                            }
                            bookSize += zipFile.length();
                            result.add(chapterBean);
                            break;
                        }
                    }
                }
                final int chapterCount = result.size();
                final long bookFinalSize = bookSize;
                //添加下载监听
                this.downloaderManager.addDownloadObserver(downloadStateListener);
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            // Example: two kept chapters of 1000 and 3000 bytes give chapterCount
                            // 2 and a total of 4000 bytes before conversion by
                            // Util.fastFileSizeToM.
                            listener.onLoadChapterList(result, chapterCount, Util.fastFileSizeToM(bookFinalSize));
                        }
                    }
                });
            } else {
                // An empty chapter-info file is reported as a failure.
                IreaderApplication.getInstance().getHandler().post(new Runnable() {

                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onLoadChapterListFailed(new Exception(String.format("专辑%s的chaptersInfo为空", bookId)));
                        }
                    }
                });
            }
        } catch (final Exception e) {
            // Any other exception, such as a missing nested key or a bad book id, is logged and
            // reported with its message.
            LOG.E(TAG, "加载专辑详情列表失败 " + e.getMessage());
            IreaderApplication.getInstance().getHandler().post(new Runnable() {

                @Override
                public void run() {
                    if (listener != null) {
                        listener.onLoadChapterListFailed(new Exception("加载专辑详情列表失败" + e.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * Unregisters the observer added by loadChapterListById.
     */
    @Override
    public void recycle() {
        if (downloaderManager != null) {
            downloaderManager.removeDownloadObserver(downloadStateListener);
        }
    }
}
