/*
 * Singleton that schedules single-chapter downloads on top of DownloadTaskManager, with
 * getMAXExecNum capping execution at one task. Reader requests go through requestChap. Each one
 * either starts at once or is queued in waitingTasks, an insertion-ordered map keyed by chapter
 * file path. startNextWaiting takes the oldest queued entry whenever the running count is below
 * the cap. Every chapter started from the reader path or the queue registers a fee URL from
 * buildChapFeeUrl with AutoOrderFeeManager. downloadChap and downloadChapWithUrl bypass the queue
 * and first cancel any ChapterCacheManager download of the same path. bookChapLimit caps per-book
 * chapter ids, and queued chapters at or past the cap are dropped. The public methods that touch
 * the queue are synchronized on the instance.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;
import android.util.SparseIntArray;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.AutoOrderFeeManager;
import app.core.ChapterCacheManager;
import app.core.DownloadTaskManager;

public class ChapDownloadManager extends DownloadTaskManager {

    /**
     * A deferred request. mode is kept so removeWaitingTasksByBook can drop only entries of one
     * mode.
     */
    public class WaitingTask {
        public int bookId;
        public int chapId;
        public int mode;
    }

    public static final int MODE_IMMEDIATE = 0;
    public static final int MODE_QUEUED = 1;

    private static ChapDownloadManager instance;

    /**
     * Set true by requestChap and false by downloadChap and downloadChapWithUrl, so it tells which
     * entry point ran last.
     */
    private boolean fromReaderBrowser = false;
    /**
     * A LinkedHashMap keeps insertion order, so keySet().iterator().next() in startNextWaiting
     * yields the oldest queued request (FIFO).
     */
    private Map<String, WaitingTask> waitingTasks = new LinkedHashMap<String, WaitingTask>();
    /**
     * Per-book chapter cap. A missing entry or a stored 0 both read as no limit through
     * getChapLimit.
     */
    private SparseIntArray bookChapLimit = new SparseIntArray();
    private static final int DEFAULT_TASK_COUNT = 1;

    private ChapDownloadManager() {
        initTaskMap();
    }

    /**
     * True only when a new task was handed to putTask and accepted. False when the file exists or
     * a download for the path is already running.
     */
    private boolean startChapDownload(int bookId, int chapId, String feeUrl, String postData) {
        String filePath = PATH.getChapPathName(bookId, chapId);
        if (FILE.isExist(filePath)) {
            return false;
        } else {
            // The task is prepared before the hasTask check. If the path is already being
            // downloaded, the prepared task is dropped and false is returned.
            ChapReadDownloadTask task = new ChapReadDownloadTask();
            task.prepare(bookId, chapId, feeUrl, postData, filePath);
            if (!hasTask(filePath)) {
                return putTask(task);
            } else {
                return false;
            }
        }
    }

    /**
     * Both helpers post message what=110 through APP. This one sets ChapID to -1, while
     * sendReadChapter passes a real chapter id plus the OnlineRead and FromWeb flags.
     */
    public static void sendOpenBookMessage(String bookPathName, int bookId) {
        Message msg = Message.obtain();
        msg.what = 110;
        Bundle bundle = new Bundle();
        bundle.putString("BookPathName", bookPathName);
        bundle.putInt("ChapID", -1);
        bundle.putInt("BookId", bookId);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    public static void sendReadChapter(String bookPathName, int bookID, int chapID, boolean webRead) {
        Message msg = Message.obtain();
        msg.what = 110;
        Bundle bundle = new Bundle();
        bundle.putString("BookPathName", bookPathName);
        bundle.putInt("ChapID", chapID);
        bundle.putBoolean("OnlineRead", webRead);
        bundle.putBoolean("FromWeb", true);
        bundle.putInt("BookId", bookID);
        msg.setData(bundle);
        APP.sendMessage(msg);
    }

    /**
     * Starts one queued request at once and skips the running-count check that startNextWaiting
     * makes. requestChap uses it when a MODE_IMMEDIATE request finds its path already queued. The
     * fee type is 4, as for other immediate starts.
     */
    private void startWaitingTask(String filePath) {
        WaitingTask task = waitingTasks.get(filePath);
        if (task == null)
            return;
        // The entry is removed before the start attempt, so a start that returns false does not
        // leave it queued.
        waitingTasks.remove(filePath);
        int bookId = task.bookId;
        int chapId = task.chapId;
        boolean ret = startChapDownload(bookId, chapId, "", null);
        if (ret) {
            AutoOrderFeeManager.getInstance().addFee(buildChapFeeUrl(bookId, chapId), filePath, 4);
        }
    }

    public static ChapDownloadManager getInstance() {
        synchronized (ChapDownloadManager.class) {
            if (instance == null) {
                instance = new ChapDownloadManager();
            }
            return instance;
        }
    }

    /**
     * Keeps the smallest count seen. With a limit of 50, an update to 80 keeps 50 and an update to
     * 30 stores 30. When no limit is set (0), the first value is stored.
     */
    public void updateChapLimit(int bookId, int chapCount) {
        int oldChapCount = getChapLimit(bookId);
        if (oldChapCount == 0 || chapCount < oldChapCount)
            bookChapLimit.put(bookId, chapCount);
    }

    /**
     * Starts at most one queued chapter per call, and only when the running count is below
     * getMAXExecNum. The oldest entry is removed before its checks. If its file exists or a task
     * for it is running, it is discarded and nothing else starts in this call.
     */
    public synchronized void startNextWaiting() {
        LOG.I("chap", "waiting count:" + waitingTasks.size());
        if (waitingTasks.isEmpty())
            return;

        if (getTaskCount() >= getMAXExecNum()) {
            LOG.I("chap", "runing count:" + getTaskCount());
            return;
        }

        LOG.I("chap", "waiting start");
        String filePath = waitingTasks.keySet().iterator().next();
        WaitingTask task = waitingTasks.get(filePath);
        waitingTasks.remove(filePath);

        if (FILE.isExist(filePath))
            return;

        if (hasTask(filePath)) {
            LOG.E("chap", "startNextWaitingTask:" + getTask(filePath));
            return;
        }

        int bookId = task.bookId;
        int chapId = task.chapId;

        int chapCountLimit = getChapLimit(bookId);
        // With a limit of 20, chapIds 0..19 pass. chapId 20 drops every MODE_QUEUED entry of that
        // book, not just this one.
        if (chapCountLimit > 0 && chapId >= chapCountLimit) { // 超出上限
            removeWaitingTasksByBook(bookId, MODE_QUEUED); // all queued
            // tasks
            return;
        }
        boolean ret = startChapDownload(bookId, chapId, "", null);
        if (ret) {
            // Queued starts register fee type 3, while immediate starts use 4.
            AutoOrderFeeManager.getInstance().addFee(buildChapFeeUrl(bookId, chapId), filePath, 3);
        }
    }

    /**
     * Always returns the chapter file path, whether the file exists, is downloading, is queued or
     * was just started, so callers must check the file themselves. MODE_IMMEDIATE first cancels
     * any ChapterCacheManager download of the path so this manager can take it over.
     */
    public synchronized String requestChap(int bookId, int chapId, int mode) {
        String ret;
        fromReaderBrowser = true;
        String filePath = PATH.getChapPathName(bookId, chapId);
        if (mode == MODE_IMMEDIATE) {
            ChapterCacheManager.getInstance().cancelTask(filePath);
        }

        if (FILE.isExist(filePath) || hasTask(filePath)) {
            ret = filePath;
        } else {
            if (waitingTasks.containsKey(filePath)) {
                ret = filePath;
                if (mode == MODE_IMMEDIATE) {
                    startWaitingTask(filePath); // waiting start
                }
                LOG.I("chap", "isHaveTask:" + filePath);
            } else {
                // Any mode other than MODE_IMMEDIATE is queued rather than started.
                if (mode != MODE_IMMEDIATE) {
                    WaitingTask task = new WaitingTask();
                    task.bookId = bookId;
                    task.chapId = chapId;
                    task.mode = mode;
                    waitingTasks.put(filePath, task);
                    ret = filePath;
                } else {
                    boolean starRet = startChapDownload(bookId, chapId, "", null);
                    if (starRet) {
                        AutoOrderFeeManager.getInstance().addFee(buildChapFeeUrl(bookId, chapId), filePath, 4);
                    }
                    ret = filePath;
                }

                // Runs after both queuing and an immediate start, so a newly queued request starts
                // at once when nothing is running.
                startNextWaiting();
            }
        }

        return ret;
    }

    /**
     * Direct download with no queue and no fee registration. The task is deactivated, put in the
     * manager, then started explicitly by startTask on its path. It returns the path even when the
     * file already exists or a task is running.
     */
    public synchronized String downloadChap(int bookId, int chapId, String feeUrl, String postData) {
        fromReaderBrowser = false;
        String filePath = PATH.getChapPathName(bookId, chapId);
        if (FILE.isExist(filePath)) {
            return filePath;
        }

        if (hasTask(filePath)) {
            LOG.E("chap", "startTask:" + getTask(filePath));
            return filePath;
        }

        // The cache manager's download of the same path is cancelled before this manager adds its
        // own task.
        ChapterCacheManager.getInstance().cancelTask(filePath);

        ChapReadDownloadTask task = new ChapReadDownloadTask();
        task.prepare(bookId, chapId, feeUrl, postData, filePath);
        task.deactivate();
        putTask(task);
        startTask(filePath);
        return filePath;
    }

    /**
     * Parameter order differs from downloadChap: postData comes before feeUrl. With a non-empty
     * fee URL, the new task is handed to AutoOrderFeeManager with type 2 and is not started here.
     * Without one, startTask starts it at once.
     */
    public synchronized String downloadChapWithUrl(int bookId, int chapId, String postData, String feeUrl, String downloadUrl) {
        fromReaderBrowser = false;
        String filePath = PATH.getChapPathName(bookId, chapId);
        if (FILE.isExist(filePath)) {
            return filePath;
        }

        if (hasTask(filePath)) {
            LOG.E("chap", "startTask:" + getTask(filePath));
            return filePath;
        }

        ChapterCacheManager.getInstance().cancelTask(filePath);

        String ret = PATH.getChapPathName(bookId, chapId);
        boolean startResult = startChapDownload(bookId, chapId, downloadUrl, postData);
        if (startResult) {
            if (feeUrl != null && feeUrl.length() > 0) {
                AutoOrderFeeManager.getInstance().addFee(URL.appendURLParam(feeUrl), ret, 2);
            } else {
                startTask(ret);
            }
        }
        return ret;
    }

    public boolean getFromReaderBrowser() {
        return fromReaderBrowser;
    }

    /**
     * Removes the first entry whose key equals filePath. A null filePath matches nothing, since
     * equals(null) is false.
     */
    public synchronized void removeWaitingTask(String filePath) {
        Iterator<Map.Entry<String, WaitingTask>> iterator = waitingTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WaitingTask> entry = iterator.next();
            String path = entry.getKey();
            if (path != null && path.equals(filePath)) {
                iterator.remove();
                return;
            }
        }
    }

    /**
     * The book id is parsed back from each queued path by PATH.getBookIDByChapPathName. Removal
     * goes through the iterator, which avoids ConcurrentModificationException while traversing.
     */
    public synchronized void removeWaitingTasksByBook(int bookId, int mode) {
        int id;
        Iterator<Map.Entry<String, WaitingTask>> iterator = waitingTasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, WaitingTask> entry = iterator.next();
            String path = entry.getKey();
            id = PATH.getBookIDByChapPathName(path);
            if (id == bookId && waitingTasks.get(path).mode == mode) {
                iterator.remove();
            }
        }
    }

    /**
     * indexOfKey separates an absent book from a stored value, but both an absent book and a
     * stored 0 return 0.
     */
    public int getChapLimit(int bookId) {
        if (bookChapLimit.indexOfKey(bookId) >= 0) {
            return bookChapLimit.get(bookId);
        } else {
            return 0;
        }
    }

    /**
     * cp is sent one-based: chapId 0 becomes cp=1. save_assets is 1 only when
     * AutoOrderFeeManager.isAutoOrder is true for the book.
     */
    public String buildChapFeeUrl(int bookId, int chapId) {
        String url = URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&cp=" + (chapId + 1) + "&rt=3" + AutoOrderFeeManager.getInstance().getPk());
        if (AutoOrderFeeManager.isAutoOrder(bookId)) {
            return url + "&save_assets=1";
        } else {
            return url + "&save_assets=0";
        }
    }

    /**
     * When the dialog is cancelled, its Param is cast to String and passed to cancelTask as the
     * task key.
     */
    public static void showDownloadProgress(String message, String feeUrl) {
        APP.showProgressDialog(message, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object Param) {
                getInstance().cancelTask((String) Param);
            }
        }, feeUrl);
    }

    /**
     * Only one task runs at a time, so startNextWaiting starts a queued chapter only when nothing
     * is running.
     */
    @Override
    public int getMAXExecNum() {
        return DEFAULT_TASK_COUNT;
    }
}
