/*
 * Keeps one download record per book id in a concurrent map and decides whether a start request
 * adds a new record or acts on the one already stored. The constructor runs the base init first
 * and then creates the map only if it is still null. Every public method is synchronized, so the
 * contains, get and put steps in startTask stay atomic together. Lookups and removals with an
 * empty id do nothing.
 */
package app.download.epub;

import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;

import app.download.base.BaseDownloadManager;
import app.download.base.BookDownloadRecord;
import app.core.StringUtil;

public class EpubDownloadManager extends BaseDownloadManager {

    public ConcurrentHashMap<String, BookDownloadRecord> tasks;

    public EpubDownloadManager() {
        super.init();
        if (tasks == null) {
            tasks = new ConcurrentHashMap<>();
        }
    }

    /**
     * Returns null for an empty id or an unknown book.
     */
    public synchronized BookDownloadRecord getTask(String bookId) {
        if (tasks != null && !StringUtil.isEmpty(bookId)) {
            return tasks.get(bookId);
        }
        return null;
    }

    public synchronized void removeTask(String bookId) {
        if (tasks != null && !StringUtil.isEmpty(bookId)) {
            tasks.remove(bookId);
        }
    }

    /**
     * The first record stored for an id wins: a later call with the same id ignores the passed
     * task and only looks at the stored record's status.
     */
    public synchronized void startTask(String bookId, BookDownloadRecord task) {
        if (tasks == null || StringUtil.isEmpty(bookId) || task == null) {
            return;
        }
        if (tasks.containsKey(bookId)) {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask  containsKey::"
                    + bookId);
            BookDownloadRecord downLoadTask = tasks.get(bookId);
            // Status 1 or 3 (logged as run or wait) only logs, status 2 (logged as pause) restarts
            // the stored record, and any other status does nothing.
            switch (downLoadTask.mDownloadInfo.status) {
                case 1:
                case 3:
                    LOG.E("SERIALIZEDEPUB",
                            "SerializedEpubDownloadManager startCommonTask  STATUS_RUN STATUS_WAIT::"
                                    + downLoadTask.mDownloadInfo.status);
                    break;
                case 2:
                    LOG.E("SERIALIZEDEPUB",
                            "SerializedEpubDownloadManager startCommonTask  STATUS_PAUSE::");
                    downLoadTask.start();
                    break;
                default:
                    break;
            }
        } else {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask ::" + bookId);
            // Stored before start() runs, so a getTask call from inside start already finds the
            // record.
            tasks.put(bookId, task);
            task.start();
        }

    }
}
