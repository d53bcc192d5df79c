/*
 * Handles the HTTP result of a chapter-list request started by VoiceFetcher.loadChapterList. On
 * event 5 it requires code 0 and a non-empty programList, fills each chapter with the book id,
 * type and download path, saves the raw response through VoiceFetcher.saveChapterListAsync, and
 * posts a ChapterListNotifier. On event 0, or when any check or parse step throws, the listener
 * instead receives onError on the application handler. Only responses that pass every check reach
 * the cache.
 */
package com.torbedor.iReader.voice.fetcher;

import android.accounts.NetworkErrorException;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.exception.JSONCodeException;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.HttpChannel;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.HttpEventListener;

/**
 * 章节列表的回调
 */
class ChapterListCallback implements HttpEventListener {
    public final int bookId;
    public final int type;
    /**
     * Chapter-list cache file; CachedChapterLoader reads the same path.
     */
    public final String filePath;
    public final PluginRely.OnChapterLoadListener listener;

    public ChapterListCallback(int bookId, int type, String filePath,
                                PluginRely.OnChapterLoadListener listener) {
        this.bookId = bookId;
        this.type = type;
        this.filePath = filePath;
        this.listener = listener;
    }

    @Override
    public void onHttpEvent(HttpChannel netRequest, int eventType, final Object data) {
        if (eventType == 0) {

            IreaderApplication.getInstance().getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {

                        // A getNetType result of -1 becomes a NetworkErrorException; anything else
                        // becomes a plain Exception with an empty message.
                        if (PluginRely.getNetType() == -1) {
                            listener.onError(new NetworkErrorException(""));
                        } else {
                            listener.onError(new Exception(""));
                        }
                    }
                }
            });

        } else if (eventType == 5) {

            try {
                String finalResult = (String) data;
                JSONObject jsonObject = new JSONObject(finalResult);
                int code = jsonObject.optInt("code");
                if (code != 0) {
                    // Any nonzero code is carried, with the response's msg, into a
                    // JSONCodeException, which the catch below forwards to onError; a missing code
                    // reads as 0 and passes.
                    throw new JSONCodeException(code, jsonObject.optString("msg"));
                }
                List<ChapterBean> list = VoiceFetcher.parseChapterList(finalResult);
                if (list != null && list.size() != 0) {
                    for (ChapterBean chapterBean : list) {
                        if (chapterBean != null) {
                            chapterBean.mBookId = this.bookId;
                            chapterBean.mType = this.type;
                            chapterBean.mFilePath =
                                    VoiceDownloadManager.getInstance().getPaths(type)
                                            .getChapterPath(String.valueOf(this.bookId),
                                                    chapterBean.mChapterId);
                        }
                    }
                } else {
                    // A null list (a parse failure) or an empty one is treated as an error, so
                    // nothing is cached or delivered.
                    throw new JSONException("");
                }

                // The unmodified response string is cached, not the enriched beans.
                VoiceFetcher.saveChapterListAsync(filePath, finalResult);

                IreaderApplication.getInstance().getHandler().post(
                        new ChapterListNotifier(this, finalResult, list));
            } catch (final Exception e) {
                LOG.e(e);
                IreaderApplication.getInstance().getHandler().post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onError(e);
                        }
                    }
                });
            }
        }
    }
}
