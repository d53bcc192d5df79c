/*
 * Singleton that tracks chapter-pack downloads in its inherited task map, keyed by pack file path,
 * together with currentTask, the most recently created PackDownloadTask. requestPackDownload
 * starts a run from one-based chapter ids and hands the fee step to AutoOrderFeeManager. Each
 * finished task calls startPackDownload to chain the next pack, and onChapDownloaded delivers the
 * opened chapter to the reader. getStartOffset and getEndOffset give the current pack's range
 * relative to the opened chapter.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.FILE;

import app.core.AutoOrderFeeManager;
import app.core.DownloadTaskManager;
import app.core.StringUtil;

public final class PackRangeDownloadManager extends DownloadTaskManager {

    /**
     * Read from ChapDownloadManager on each request; it picks how onChapDownloaded delivers the
     * chapter.
     */
    private boolean fromReaderBrowser;
    public static final int RETRY_LIMIT = 3;
    private PackDownloadTask currentTask;

    private static volatile PackRangeDownloadManager INSTANCE;
    private boolean feeSuccess = false;
    /**
     * When false, new requests create disabled tasks, whose chapter-ready callbacks are dropped.
     */
    private boolean switchCdn = true;

    private PackRangeDownloadManager() {
        initTaskMap();
    }

    public static PackRangeDownloadManager getInstance() {
        // Double-checked locking; the volatile field makes the instance visible to other threads
        // once it is set.
        if (INSTANCE == null) {
            synchronized (PackRangeDownloadManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new PackRangeDownloadManager();
                }
                return INSTANCE;
            }
        }
        return INSTANCE;
    }

    public void onChapDownloaded(String bookFullPath, String chapPath, int bookId, int chapId) {
        // Does nothing while the current task is disabled. Otherwise it delivers only if the book
        // file exists, either as message 111 with the chapter path or through sendReadChapter, and
        // clears currentTask in both cases.
        if ((currentTask != null) && !currentTask.isEnabled()) {
            return;
        }

        if (FILE.isExist(bookFullPath)) {
            if (fromReaderBrowser) {
                Message msg = Message.obtain();
                msg.what = 111;
                msg.obj = chapPath;
                APP.sendMessage(msg);
            } else {
                // 此处读本地
                ChapDownloadManager.sendReadChapter(bookFullPath, bookId, chapId, true);
            }
        }
        currentTask = null;
        return;
    }

    /* 显示进度对话框 */
    public void showDownloadProgress(String message, String bookFullPath) {
        if ((currentTask != null) && !currentTask.isEnabled()) {
            return;
        }
        // On cancel, the dialog's pack path is cancelled, and if the book file already exists the
        // opened chapter is delivered at once.
        APP.showProgressDialog(message, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(final Object packFilePath) {
                PackRangeDownloadManager.getInstance().cancelTask((String) packFilePath);

                if ((currentTask != null) && FILE.isExist(currentTask.getBookFullPath())) {
                    int bookId = currentTask.getBookID();
                    String _chapPath = PATH.getChapPathName(bookId, currentTask.getOpenBookChapID());
                    onChapDownloaded(currentTask.getBookFullPath(), _chapPath, bookId, currentTask.getOpenBookChapID());
                }
            }
        }, bookFullPath);
    }

    public synchronized void startPackDownload(PackDownloadTask oldPdTask) {
        // The follow-up pack starts at the finished task's nextStartChapId and keeps its book,
        // opened chapter, end chapter and site; any single-chapter task for that start chapter is
        // removed first.
        int chapId = oldPdTask.getNextStartChapId();
        // 此处根据章节id取得包的名字
        String packDownloadPage = PATH.getPACKPathName(oldPdTask.getBookID(), chapId);
        String _chapPath = PATH.getChapPathName(oldPdTask.getBookID(), chapId);

        ChapDownloadManager.getInstance().removeTask(_chapPath);

        currentTask = null;
        currentTask = new PackDownloadTask();
        // A disabled task passes that state on to the new one.
        if (!oldPdTask.isEnabled()) {
            currentTask.disable();
        }

        currentTask.initTask(oldPdTask.getBookID(), oldPdTask.getOpenBookChapID(), chapId, oldPdTask.getEndChapID(),
                oldPdTask.getDownURLSite(), oldPdTask.getBookFullPath(), packDownloadPage);
        putTask(currentTask);
        if (currentTask != null) {
            currentTask.start();
        }
    }

    /**
     * 请求下载从 openBookChapID 到 endChapId 的章节包，章节号从1开始。
     *
     * @return 包文件路径，参数无效时返回空串
     */
    public synchronized String requestPackDownload(int bookId, String price, int openBookChapID, int endChapId,
            String downUrlArgs, String downURLSite, String bookFullPath) {
        fromReaderBrowser = ChapDownloadManager.getInstance().getFromReaderBrowser();
        feeSuccess = false;

        // One-based ids become zero-based, so 1 and 10 become 0 and 9. An open id of 0, an end id
        // of 0, or a start past the end returns "".
        int startChapId = openBookChapID -1;
        endChapId = endChapId - 1;

        if (startChapId < 0 || endChapId < 0 || (startChapId > endChapId)) {
            return "";
        }
        String packDownloadPage;
        String chapPath;
        packDownloadPage = PATH.getPACKPathName(bookId, startChapId);
        chapPath = PATH.getChapPathName(bookId, startChapId);

        AutoOrderFeeManager.getInstance().removeFee(chapPath);
        ChapDownloadManager.getInstance().removeTask(chapPath);
        // A pack already in the map for this start chapter is reused, and its path is returned
        // without creating a new task.
        if (hasTask(packDownloadPage)) {
            return packDownloadPage;
        }

        currentTask = new PackDownloadTask();
        currentTask.initTask(bookId, startChapId, startChapId, endChapId, downURLSite, bookFullPath,
                packDownloadPage);
        // A cleared switchCdn makes the new task disabled.
        if (!switchCdn) {
            currentTask.disable();
        }
        putTask(currentTask);

        StringBuffer buf = new StringBuffer();
        buf.append("price=" + price);
        buf.append("&bookId=" + bookId);
        String downUrl;
        // The fee URL gets price and bookId, joined with "&" when downUrlArgs already has a "?"
        // past position 0.
        if (downUrlArgs.indexOf("?") > 0) {
            downUrl = downUrlArgs + "&" + buf.toString();
        } else {
            downUrl = downUrlArgs + "?" + buf.toString();
        }
        if (TextUtils.isEmpty(downUrl)) {
            currentTask.start();
        } else {
            // The pack is handed to AutoOrderFeeManager under its path instead of being started
            // here.
            AutoOrderFeeManager.getInstance().addFee(downUrl, packDownloadPage, 6);
        }

        return packDownloadPage;
    }

    /**
     * 包订阅是否成功
     */
    public boolean getFeeSuccess() {
        return feeSuccess;
    }

    public void setFeeSuccess(boolean feeSuccess) {
        this.feeSuccess = feeSuccess;
    }

    /*
     * 取消当前包的下载任务
     */
    public void cancelCurrentPack() {
        // currentTask is read once, so the null check and the path read use the same task.
        DownloadTask currentDownloadTask = currentTask;
        if (currentDownloadTask != null) {
            String packPath = currentDownloadTask.mDownloadInfo.filePathName;
            if (!StringUtil.isEmpty(packPath)) {
                cancelTask(packPath);
            }
        }
    }

    public synchronized int getStartOffset() {
        if (currentTask == null) {
            return 0;
        }
        // Zero for the first pack; a follow-up starting at 19 with opened chapter 0 gives 19.
        return currentTask.getStartChapID() - currentTask.getOpenBookChapID();
    }

    public int getEndOffset() {
        PackDownloadTask task = currentTask;
        if (task == null) {
            return 0;
        }
        return task.getEndChapID() - task.getOpenBookChapID();
    }

    public void setSwitchCdn(boolean switchCdn) {
        this.switchCdn = switchCdn;
    }

    public synchronized void startCurrentPack() {
        DownloadTask currentDownloadTask = currentTask;
        if (currentDownloadTask != null) {
            // Restarts the current pack by its path through the inherited startTask.
            startTask(currentDownloadTask.mDownloadInfo.filePathName);
        }
    }
}
