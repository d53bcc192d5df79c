/*
 * Downloads one book file and reports each lifecycle step to the app as messages keyed by the file
 * path. Starting requires login, then posts a ready message if the database already holds the
 * book. On finish it marks the book done in the database, tells listeners and then either ends the
 * matching cloud sync task or queues the next serialized download. Pausing, and therefore cancel
 * and remove, also queues the next download, posted to run later rather than inline.
 */
package app.download.epub;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.read.Book.BookItem;

import account.login.AccountTask;

import app.cloud.CloudDownloadManager;
import app.download.base.BookDownloadRecord;
import app.normeza.download.DownloadManager;

public final class EpubDownloadTask extends BookDownloadRecord {

    /**
     * When true, a finished download sends message 123 as well.
     */
    public boolean notifyOnComplete = false;

    public EpubDownloadTask(boolean notifyOnComplete) {
        this.notifyOnComplete = notifyOnComplete;
        setRecvBufSize(4096);
    }

    /**
     * Skips the message when the database has no book at this path; otherwise the bundle carries
     * the whole download info plus a flag set to 1.
     */
    private void notifyEpubReady() {
        if (DBAdapter.getInstance().queryBook(mDownloadInfo.filePath) == null) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 121;
        Bundle bundle = new Bundle();
        bundle.putSerializable("downloadInfo", mDownloadInfo);
        bundle.putInt("fromSerializedEpub", 1);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    @Override
    public void cancel() {
        // Cancel is only a pause, so the record stays resumable and the next download is still
        // queued.
        pause();
    }

    @Override
    public void onRemove() {
        pause();
        // Both messages go out after pause and before the base removal.
        APP.sendMessage(124, mDownloadInfo.filePath);
        APP.sendMessage(120, mDownloadInfo.filePath);
        super.onRemove();
    }

    @Override
    public void syncTotalSize() {
        // Copies only the total size into the stored book row; with no row nothing is written.
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePath);
        if (book == null) {
            return;
        }
        book.mDownTotalSize = mDownloadInfo.totalSize;
        DBAdapter.getInstance().updateBook(book);
    }

    @Override
    public void onDownloadFinished() {
        // Status is set before markFinished and the database work, so any code reached from here
        // already sees the record as finished.
        mDownloadInfo.status = 4;

        DownloadManager.getInstance().getSerializedEpubManager().markFinished(mDownloadInfo.filePath);
        BookItem book = DBAdapter.getInstance().queryBook(mDownloadInfo.filePath);
        if (book == null) {
            // With no book row the method returns early: listeners are not told, message 122 is
            // not sent and no next download is queued.
            APP.sendMessage(120, mDownloadInfo.filePath);
            return;
        }
        book.mDownStatus = 0;
        DBAdapter.getInstance().updateBook(book);
        if (listeners != null) {
            for (BookDownloadRecord.DownloadListener listener : listeners) {
                listener.onFinish();
            }
        }
        APP.sendMessage(122, mDownloadInfo.filePath);

        if (notifyOnComplete) {
            APP.sendMessage(123, mDownloadInfo.filePath);
        }

        // A finished sync-book download hands control to its cloud sync task; every other case
        // queues the next serialized download.
        if (mIsDownloadSyncBook && CloudDownloadManager.getInstance().getSyncTask(mCloudTmpPath) != null) {
            CloudDownloadManager.getInstance().getSyncTask(mCloudTmpPath).finish();
        } else {
            IreaderApplication.getInstance().post(new Runnable() {

                @Override
                public void run() {
                    DownloadManager.getInstance().getSerializedEpubManager().scheduleNext();
                }
            });
        }
    }

    @Override
    public void onStarted() {
        super.onStarted();
        notifyEpubReady();
    }

    @Override
    public void pause() {
        super.pause();
        // Posted instead of called directly, so scheduling runs after the base pause has returned.
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                DownloadManager.getInstance().getSerializedEpubManager().scheduleNext();
            }
        });
    }

    @Override
    public void start() {
        super.start();
        // Login is ensured after the base start and before onStarted posts the ready message.
        AccountTask.ensureLoggedIn();
        onStarted();
    }

}
