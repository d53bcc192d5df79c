/*
 * Download task for one ThemeItem. After each DownloadTask state change, it reports the item's
 * file path to FileDownloadManager. Tasks sort by priority, highest first, and then by creation
 * order taken from a shared counter. For items of type 6, finishing, failing, pausing or
 * cancelling asks the manager to start the next waiting APK task.
 */
package com.torbedor.iReader.fileDownload;

import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.FILE;

import app.core.ThemeItem;

public class FileDownload extends DownloadTask implements Comparable<FileDownload> {
    
    public static enum Priority {
        LOW, NORMAL, HIGH, IMMEDIATE
    }
    
    /**
     * Supplies the downloadInfo used by init, and its file path is the key passed to the manager.
     */
    public final ThemeItem mFileProperty;
    
    /**
     * Taken from the global counter at construction, so among equal priorities earlier tasks sort
     * first.
     */
    private final int mSequenceNumber = nextSequenceNumber();
    
    public FileDownload(ThemeItem fd) {
        super();
        mFileProperty = fd;
        init(fd.downloadInfo);//设置一下下载信息
    }
    
    /**
     * 状态为1时暂停；为4时仅在文件丢失时重新下载；其余状态开始下载
     */
    public void toggleDownload() {
        // The default branch sits before case 4 in the source, but a switch still sends 4 to its
        // own case. The manager is notified afterwards in every branch, even when case 4 does
        // nothing.
        switch (mDownloadInfo.downloadStatus) {
        case 1:
            pause();
            break;
        default:
            if (!FILE.isExist(mDownloadInfo.filePathName)) {
                mDownloadInfo.reset();
            }
            start();
            break;
        case 4:
            if (!FILE.isExist(mDownloadInfo.filePathName)) {
                mDownloadInfo.reset();
                start();
            }
            break;
        }
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.downloadInfo.filePathName);
    }
    
    @Override
    public int compareTo(FileDownload fd) {
        // A higher ordinal sorts first: HIGH against NORMAL gives 1 - 2 = -1, so the HIGH task
        // comes first. Equal priorities compare sequence numbers in ascending order.
        Priority left = getPriority();
        Priority right = fd.getPriority();
        return left == right ? Integer.compare(mSequenceNumber,
                fd.mSequenceNumber) : right.ordinal()
                - left.ordinal();
    }
    
    public int nextSequenceNumber() {
        return FileDownloadConfig.SequenceGenerator.incrementAndGet();
    }
    
    public Priority getPriority() {
        // This class always answers NORMAL, so without an override the order falls to the sequence
        // number.
        return Priority.NORMAL;
    }
    
    @Override
    public void waiting() {
        super.waiting();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.downloadInfo.filePathName);
    }
    
    @Override
    public void start() {
    	// Runs on every start, restarts included, so the stored URL is passed through
    	// appendURLParam again each time.
    	mDownloadInfo.url=URL.appendURLParam(mDownloadInfo.url);
    	super.start();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.downloadInfo.filePathName);
    }
    
    @Override
    public void notifyUpdate() {
        super.notifyUpdate();
        // Progress goes through notifyTaskRunning rather than onChangeStatus.
        FileDownloadManager.getInstance().notifyTaskRunning(mFileProperty.downloadInfo.filePathName);
    }
    
    @Override
    public void notifyFinish() {
        super.notifyFinish();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.downloadInfo.filePathName);
        if (mFileProperty.type == 6) { // 下载完成，触发一下等待中APK的开始下载操作……
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }
    
    @Override
    public void notifyError() {
        super.notifyError();
        // An error persists the task through persistTask instead of sending a status change.
        FileDownloadManager.getInstance().persistTask(mFileProperty.downloadInfo.filePathName);
        if (mFileProperty.type == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }
    
    // 等待状态的APK也通知APK那边有任务已经到尾了
    @Override
    public void pause() {
        super.pause();
        FileDownloadManager.getInstance().onChangeStatus(mFileProperty.downloadInfo.filePathName);
        if (mFileProperty.type == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }
    
    @Override
    public void cancel() {
        // Cancel sends no status notification; only APK items trigger the waiting-task start.
        super.cancel();
        if (mFileProperty.type == 6) {
            FileDownloadManager.getInstance().startAPKWaitingTask();
        }
    }
    
    @Override
    public void onResume() {
        // Reports the resume through notifyTaskStarted only; no DownloadTask behavior is invoked
        // here.
        FileDownloadManager.getInstance().notifyTaskStarted(mFileProperty.downloadInfo.filePathName);
    }
    
}
