/*
 * Downloads one file of a serialized EPUB book to a given path through the shared
 * SerializedEpubDownloadManager and turns the download's events into this task's outcome. The
 * constructor checks its inputs and creates the book and resource directories. markRunning finds
 * or creates a DownloadTask for the path, attaches a listener, and starts or queues the download.
 * The listener maps finish to resetTask, maps cancel and error to fail, and forwards progress to
 * the app. pause, resume and markFinished pass through to the underlying DownloadTask.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import app.core.FileDownloadInfo;
import app.core.SerializedEpubDownloadManager;
import app.core.StringUtil;

public final class SerializedEpubDownloadTask extends EpubTask {

    private String downloadUrl;
    private String filePath;
    private int bookId;
    private String fileType;
    private boolean switchCdn;

    private SerializedEpubDownloadManager downloadManager;
    private DownloadTask downloadTask;
    private DownloadTask.DownloadListener downloadListener;

    public SerializedEpubDownloadTask(int bookId, String downloadUrl, String filePath) throws Exception {
        this(bookId, downloadUrl, filePath, false, null);
    }

    /**
     * Throws when bookId <= 0 or either string is empty. The URL is stored after
     * URL.appendURLParam, and getKey uses that stored form.
     */
    public SerializedEpubDownloadTask(int bookId, String downloadUrl, String filePathName, boolean switchCdn, String fileType) throws Exception {
        if (bookId <= 0 || StringUtil.isEmptyNull(downloadUrl)
                || StringUtil.isEmptyNull(filePathName)) {
            throw new Exception("bookId or downloadUrl or filePathName can not be null");
        }

        AccountLoginBase.showLoginIfNeeded();
        this.switchCdn = switchCdn;
        this.fileType = fileType;
        this.bookId = bookId;
        this.downloadUrl = URL.appendURLParam(downloadUrl);
        this.filePath = filePathName;

        downloadManager = SerializedEpubTaskManager.getInstance().getDownloadManager();

        FILE.createDir(PATH.getSerializedEpubBookDir(this.bookId));
        FILE.createDir(PATH.getSerializedEpubBookResDir(this.bookId));
    }

    @Override
    public int getBookId() {
        return bookId;
    }

    @Override
    public String getKey() {
        // Both the path and the URL are in the key, so the same path fetched from two URLs gives
        // two keys.
        return "DownloadTask_" + bookId + "_" + filePath + "_" + downloadUrl;
    }

    @Override
    public void markFinished() {
        super.markFinished();
        if (downloadTask != null) {
            downloadTask.cancel();
        }
    }

    @Override
    public void markRunning() {
        super.markRunning();

        // A rerun first detaches the old listener, so events from the cancelled download cannot
        // reach this task.
        if (downloadTask != null) {
            if (downloadListener != null) {
                downloadTask.removeDownloadListener(downloadListener);
            }
            downloadTask.cancel();
        }

        if (Device.getNetType() == -1) {
            fail("HTTP.NET_TYPE_INVALID");
            return;
        }

        // A task the manager already holds for this path is reused, looked up with getTask and
        // then getTask2. Only when both miss is a new DownloadTask built with the stored URL, CDN
        // switching and file type.
        downloadTask = downloadManager.getTask(filePath);
        if (downloadTask == null) {
            downloadTask = downloadManager.getTask2(filePath);
            if (downloadTask == null) {
                downloadTask = new DownloadTask();
                downloadTask.init(downloadUrl, filePath, 0, true, false);
                downloadTask.enableSwitchCdn(switchCdn);
                downloadTask.setFileType(fileType);
            }
        }

        downloadListener = new DownloadTask.DownloadListener() {
            @Override
            public void onCancel() {
                // Cancel, error and finish each call removeTask2 for this path and detach this
                // listener before ending the task.
                downloadManager.removeTask2(filePath);
                downloadTask.removeDownloadListener(downloadListener);

                fail("DownloadListener.onCancel");
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onCancel :" + ":" + filePath);
            }

            @Override
            public void onError(String statusmsg) {
                downloadManager.removeTask2(filePath);
                downloadTask.removeDownloadListener(downloadListener);

                fail("DownloadListener.onError," + statusmsg);
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onError :" + ":" + filePath);
            }

            @Override
            public void onFinish() {
                downloadManager.removeTask2(filePath);
                downloadTask.removeDownloadListener(downloadListener);

                resetTask();
                LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager onFinish :" + ":" + filePath);
            }

            @Override
            public void onPause() {
                // A pause fails the task only when the manager still holds this path and the task
                // manager has this book's chapter-pack task; otherwise the pause is only logged.
                if (downloadManager.hasTask(filePath)
                        && SerializedEpubTaskManager.getInstance().hasTask(SerializedEpubHelper.chapPackTask4Key(String.valueOf(bookId)))) {
                    fail("DownloadListener.onPause");
                }
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager onPause :" + ":" + filePath);
            }

            @Override
            public void onUpdate(FileDownloadInfo downloadInfo) {
                // Progress goes to the app as message 121, with the FileDownloadInfo under
                // "downloadInfo".
                Message message = Message.obtain();
                message.what = 121;
                Bundle bundle = new Bundle();
                bundle.putSerializable("downloadInfo", downloadInfo);
                message.setData(bundle);
                APP.sendMessage(message);
            }
        };

        downloadTask.addDownloadListener(downloadListener);

        // When the manager already holds the path and its running count has reached its maximum,
        // the task is set waiting unless it is the one getRunTask returns; with a free slot it
        // starts directly. A path the manager does not hold is handed to startTask.
        if (downloadManager.hasTask(filePath)) {
            if (downloadManager.getRunTaskCount() >= downloadManager.getMAXExecNum()) {
                DownloadTask runTask = downloadManager.getRunTask();
                if (runTask != downloadTask) {
                    downloadTask.waiting();
                }
            } else {
                downloadTask.start();
            }
        } else {
            downloadManager.startTask(filePath, downloadTask);
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (downloadTask != null) {
            downloadTask.pause();
        }
    }

    @Override
    public void resume() {
        super.resume();
        if (downloadTask != null) {
            // Resuming calls reStart on the underlying download.
            downloadTask.reStart();
        }
    }
}
