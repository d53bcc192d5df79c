package com.torbedor.iReader.core.ebk3;

import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.bookshelf.manager.BookshelfFileManager;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.FILE;

import app.core.ChapterCacheManager;

/**
 * Downloads a single chapter file with CDN switching on and file type "cap".
 */
public class ChapDownloadTask extends DownloadTask {
    private int bookId;
    private int chapId;

    public ChapDownloadTask() {
        enableSwitchCdn(true);
        setFileType("cap");
    }

    @Override
    public boolean isFileValid(String filePath) {
        return core.checkEbk3ChapCRC(filePath);
    }

    public int getBookId() {
        return bookId;
    }

    public int getChapId() {
        return chapId;
    }

    @Override
    public void notifyError() {
        super.notifyError();
        // On error, pending chapters are cleared as well, so queued chapter downloads do not
        // continue. Both managers run on the main handler.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapterCacheManager.getInstance().cancelTask(mDownloadInfo.filePath);
                ChapterCacheManager.getInstance().clearPending();
            }
        });
    }

    @Override
    public void notifyFinish() {
        super.notifyFinish();
        // On success the next queued chapter starts.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                ChapterCacheManager.getInstance().removeTask(mDownloadInfo.filePath);
                ChapterCacheManager.getInstance().startNextDownload();
            }
        });
    }

    public void initChapTask(int bookId, int chapId, String url, String fullPath) {
        // Any leftover file at fullPath is deleted so the download starts empty.
        super.init(url, fullPath, 0, true);
        this.bookId = bookId;
        this.chapId = chapId;

        FILE.delete(fullPath);
    }

    @Override
    public void setURL(String url) {
        url = BookshelfFileManager.getInstance().resolveUrl(url, bookId);
        super.setURL(url);
    }

}
