/*
 * Runs the download of one serialized book as a DownloadTask and keeps that book's database
 * record, looked up by the download's file path, in step with the download. `cancel` and
 * `notifyError` both go through `pause`, which posts a call that starts the next waiting task in
 * the serialized-epub download manager. `notifyFinish` removes this task from that manager, resets
 * the record's download status, tells listeners and posts app messages. It then either finishes a
 * linked Ebk3 task or starts the next waiting task. `start` asks for login when needed and sends
 * an immediate update.
 */
package com.torbedor.iReader.core.serializedEpub;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.read.Book.BookItem;

import java.util.Iterator;

/**
 * 连载书下载器
 */
public final class SerializedEpubDownloader extends DownloadTask {

    /**
     * When true, `notifyFinish` sends message 123 with the file path after message 122.
     */
    private boolean openOnFinish = false;

    public SerializedEpubDownloader(boolean openOnFinish) {
        this.openOnFinish = openOnFinish;
        // Receive buffer of 4 KB (4 * 1024 bytes).
        setRecvBufSize(4 * 1024);
    }

    private void sendDownloadedMessage() {
        // Nothing is sent when the database has no record for this file path. The bundle carries
        // the whole download info plus the flag `fromSerializedEpub` = 1.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 121;
        Bundle b = new Bundle();
        b.putSerializable("downloadInfo", mDownloadInfo);
        b.putInt("fromSerializedEpub", 1);
        msg.setData(b);
        APP.sendMessage(msg);
    }

    @Override
    public void cancel() {
        // Cancelling only pauses, so the task stays registered here, and the pause still hands
        // over to the next waiting task.
        pause();
    }

    @Override
    public void notifyError() {
        // Pausing first schedules the next waiting task. The path is then sent with messages 124
        // and 120 before the base error handling runs.
        pause();
        APP.sendMessage(124, mDownloadInfo.filePathName);
        APP.sendMessage(120, mDownloadInfo.filePathName);
        super.notifyError();
    }

    @Override
    public void onResume() {
        // Copies the known total size into the stored record. With no record, nothing is written.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        if (book == null) {
            return;
        }
        book.mDownTotalSize = mDownloadInfo.fileTotalSize;
        DBAdapter.getInstance().updateBook(book);
    }

    @Override
    public void notifyFinish() {
        mDownloadInfo.downloadStatus = 4;
        // The task leaves the manager before the record lookup, so it is removed even when the
        // lookup below fails.
        SerializedEpubTaskManager.getInstance().getDownloadManager().removeTask(mDownloadInfo.filePathName);

        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePathName);
        // Without a record, only message 120 goes out. Listeners are not told, and no next waiting
        // task is started from here.
        if (book == null) {
            APP.sendMessage(120, mDownloadInfo.filePathName);
            return;
        }
        book.mDownStatus = 0;
        DBAdapter.getInstance().updateBook(book);

        if (listeners != null) {
            for (Iterator<DownloadListener> i = listeners.iterator(); i.hasNext(); ) {
                DownloadListener listener = i.next();
                listener.onFinish();
            }
        }
        APP.sendMessage(122, mDownloadInfo.filePathName);
        if (openOnFinish) {
            APP.sendMessage(123, mDownloadInfo.filePathName);
        }
        // For a sync book with a matching Ebk3 task at `mCloudTmpPath`, that task is finished
        // instead of starting the next serialized download.
        if (mIsDownloadSyncBook && Ebk3DownloadManager.getInstance().getTask(mCloudTmpPath) != null) {
            Ebk3DownloadManager.getInstance().getTask(mCloudTmpPath).finish();
        } else {
            // Posting defers the start of the next task until after this callback has returned.
            IreaderApplication.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    SerializedEpubTaskManager.getInstance().getDownloadManager().startNextWaitingTask();
                }
            });
        }
    }

    @Override
    public void notifyUpdate() {
        super.notifyUpdate();
        // The base update runs first, then message 121 is sent if a record exists.
        sendDownloadedMessage();
    }

    @Override
    public void pause() {
        super.pause();
        // Posted, so another waiting task is started only after this task's own pause has
        // completed.
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                SerializedEpubTaskManager.getInstance().getDownloadManager().startNextWaitingTask();
            }
        });
    }

    @Override
    public void start() {
        super.start();
        // The login prompt appears before the first update. That update sends message 121 only
        // when the book already has a record.
        AccountLoginBase.showLoginIfNeeded();
        notifyUpdate();
    }

}
