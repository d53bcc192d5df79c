/*
 * Keeps a per-book play record of the current chapter as a JSON file, driven by PlaybackListener
 * callbacks. The record is written when a play task finishes loading, at most once per 30 seconds
 * of position updates, and on player states 0 and 4, the last two posted to a dedicated background
 * HandlerThread. When a task for another chapter of the same book starts loading, the old record
 * is deleted first. Errors raised as MediaException are shown to the user as a toast.
 */
package com.torbedor.iReader.voice.media;

import android.accounts.NetworkErrorException;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.JsonUtil;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.iReader.voice.exception.MediaException;
import com.torbedor.iReader.voice.fee.VoiceFeeManager;
import com.torbedor.read.edu.R;

import app.core.PlaybackListener;

/**
 * 用于保存和删除播放信息
 */
public class ChapterSaveListener implements PlaybackListener {

    /**
     * Backed by saveThread's looper, so posted saves run one at a time, in post order, off the
     * calling thread.
     */
    private Handler     saveHandler;
    private HandlerThread saveThread;
    /**
     * Starts at 0, so the first position update always saves.
     */
    private long lastSaveTime;

    public ChapterSaveListener() {
        saveThread = new HandlerThread("进度保存线程");
        saveThread.start();
        saveHandler = new Handler(saveThread.getLooper());
    }

    /**
     * The target path comes from the download manager's paths for chapter.mType, keyed by book id,
     * so a book has one record path per type; a null chapter or empty JSON writes nothing.
     */
    public static void saveChapter(ChapterBean chapter) {
        if (chapter != null) {
            String json = JsonUtil.toJsonString(chapter);
            if (!TextUtils.isEmpty(json)) {
                String file = VoiceDownloadManager.getInstance().getPaths(chapter.mType)
                        .getPlayRecordPath(String.valueOf(chapter.mBookId));
                FILE.writeFile(json.getBytes(), file);
            }
        }
    }

    /** Records the chapter as the book's play record: the same as saveChapter. */
    public static void recordChapter(ChapterBean chapter) {
        saveChapter(chapter);
    }

    @Override
    public void cancel(int bookId, int chapterId) {

    }

    @Override
    public void loadFeeTasker(ChapterBean chapter) {

    }

    /**
     * 新任务到来，删除旧章节信息
     */
    @Override
    public void loadPlayTasker(int bookId, int chapterId) {
        // A saved record for the same chapter is kept so its progress survives a reload; with no
        // saved record there is nothing to delete.
        ChapterBean chapter = VoicePlayManager.getInstance().getSavedChapter(bookId);
        if (chapter != null && chapter.mChapterId != chapterId) {
            FILE.delete(VoiceDownloadManager.getInstance().getPaths(chapter.mType)
                    .getPlayRecordPath(String.valueOf(bookId)));
        }
    }

    @Override
    public void loadFeeTaskerFinish(ChapterBean chapter) {

    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapter, String playUrl) {
        // Sets the fee manager's playing key, then saves synchronously on the calling thread,
        // unlike the throttled and state-driven saves.
        VoiceFeeManager.getInstance().setPlayingKey(chapter.mBookId, chapter.mChapterId);
        saveChapter(chapter);
    }

    @Override
    public void onBufferingProgressChanged(ChapterBean chapter, int percent) {

    }

    @Override
    public void onCompletion(ChapterBean chapter) {

    }

    @Override
    public void onMediaError(int code, int msg, Exception e) {
        String message;
        boolean isMediaError;
        // Only a MediaException leads to a toast; network and other errors pick a message but show
        // nothing.
        if (e instanceof MediaException) {
            isMediaError = true;
            message = e.getMessage();
        } else if (e instanceof NetworkErrorException) {
            isMediaError = false;
            message = APP.getString(R.string.reminder_update_fail);
        } else {
            isMediaError = false;
            message = e.getMessage();
        }
        if (isMediaError) {
            APP.showToast(message);
        }
    }

    @Override
    public void onMediaParepared(ChapterBean chapter, int percent) {

    }

    /**
     * 保存进度，保存间隔不少于 30s
     */
    @Override
    public void onPlayPositionChanged(ChapterBean chapter, int percent) {
        long t = System.currentTimeMillis();
        // Example: a save at 0 s, an update at 20 s is skipped, one at 31 s is posted and
        // lastSaveTime becomes 31 s.
        if (t - lastSaveTime > 30 * 1000) {
            saveHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveChapter(chapter);
                }
            });
            lastSaveTime = t;
        }
    }

    @Override
    public void onPlayerStateChanged(final ChapterBean chapter, String filePath, int state) {
        if (chapter == null) {
            return;
        }
        // States 0 and 4 save regardless of the 30-second throttle and do not move lastSaveTime.
        if (state == 0 || state == 4) {
            saveHandler.post(new Runnable() {
                @Override
                public void run() {
                    saveChapter(chapter);
                }


            });
        }
    }

    @Override
    public int getWeight() {
        return 0;
    }

    @Override
    public void setWeight(int weight) {

    }

}
