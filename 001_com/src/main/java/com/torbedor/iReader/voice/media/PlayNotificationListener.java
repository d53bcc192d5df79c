/*
 * Maps playback events onto the playback notification held by PlayNotificationManager, handing
 * each piece of work to IreaderApplication.search as a runnable. Cancel, completion and media
 * errors send status 0, loading a fee task sends 5, and a finished play task shows a notification
 * with status 0. A player state change updates the notification if it already belongs to the
 * chapter's book and type; otherwise states 1 and 3 show a new one and other states are dropped.
 */
package com.torbedor.iReader.voice.media;

import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.voice.entity.ChapterBean;

import app.core.StringUtil;
import app.core.PlayerListenerAdapter;

public class PlayNotificationListener extends PlayerListenerAdapter {

    private void notifyStateChanged(final ChapterBean chapter, final String name, final int state) {
        IreaderApplication.getInstance().search(new Runnable() {
            @Override
            public void run() {
                PlayNotificationManager inst = PlayNotificationManager.getInstance();
                if (inst == null || chapter == null) {
                    return;
                }
                // isCurrent compares both book id and type, so the same id with another type
                // counts as a different book.
                if (inst.isCurrent(chapter.mBookId, chapter.mType)) {
                    inst.updateNotification(state);
                } else if (state == 1 || state == 3) {
                    int bookId = chapter.mBookId;
                    String coverurl = CloudSyncManager.buildCoverUrl(chapter.mType, bookId);
                    // Here the passed name wins and the book name is the fallback;
                    // showNotification below uses the opposite order.
                    String title = StringUtil.isEmpty(name) ? chapter.mBookName : name;
                    inst.showNotification(bookId, coverurl, title, chapter.mChapterName, state, chapter.mType);
                }
            }
        });
    }

    private void notifyStatus(final int status) {
        IreaderApplication.getInstance().search(new Runnable() {
            @Override
            public void run() {
                // Unlike notifyStateChanged, this neither checks which book is current nor guards
                // against a null manager.
                PlayNotificationManager.getInstance().updateNotification(status);
            }
        });
    }

    private void showNotification(final ChapterBean chapter, final String name, final int status) {
        IreaderApplication.getInstance().search(new Runnable() {
            @Override
            public void run() {
                int bookId = chapter.mBookId;
                String coverurl = CloudSyncManager.buildCoverUrl(chapter.mType, bookId);
                String title = StringUtil.isEmpty(chapter.mBookName) ? name : chapter.mBookName;
                PlayNotificationManager.getInstance()
                        .showNotification(bookId, coverurl, title, chapter.mChapterName, status,
                                chapter.mType);
            }
        });
    }

    @Override
    public void cancel(int bookId, int chapterId) {
        notifyStatus(0);
    }

    @Override
    public void loadFeeTasker(ChapterBean chapter) {
        notifyStatus(5);
    }

    @Override
    public void loadPlayTaskerFinish(ChapterBean chapter, String url) {
        // The play URL is passed as the name, so it only becomes the title when chapter.mBookName
        // is empty.
        showNotification(chapter, url, 0);
    }

    @Override
    public void onCompletion(ChapterBean chapter) {
        notifyStatus(0);
    }

    @Override
    public void onMediaError(int code, int msg, Exception exception) {
        notifyStatus(0);
    }

    @Override
    public void onPlayerStateChanged(ChapterBean chapter, String filePath, int state) {
        // filePath is passed as the name, which notifyStateChanged prefers over the book name as
        // the title.
        notifyStateChanged(chapter, filePath, state);
    }

}
