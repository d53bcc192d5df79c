/*
 * Keeps its own key-to-task map of downloads beside the one set up by initTaskMap, and starts each
 * key's task at most once. The map's methods are synchronized and ignore blank keys.
 */
package app.core;

import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;

public class SerializedEpubDownloadManager extends DownloadTaskManager {

    private ConcurrentHashMap<String, DownloadTask> downloadTasks;


    public SerializedEpubDownloadManager() {
        super();
        super.initTaskMap();
        if (downloadTasks == null) {
            downloadTasks = new ConcurrentHashMap<>();
        }
    }

    public synchronized DownloadTask getTask2(String url) {
        if (downloadTasks == null || StringUtil.isBlank(url)) return null;
        return downloadTasks.get(url);
    }

    public synchronized void removeTask2(String url) {
        if (downloadTasks == null || StringUtil.isBlank(url)) return;
        downloadTasks.remove(url);
    }


    public synchronized void startTask(String key, DownloadTask task) {
        if (downloadTasks == null || StringUtil.isBlank(key) || task == null) return;
        // For a known key, the passed task is ignored and the stored one is reused. A paused task
        // (2) is restarted, a running or waiting one (1, 3) is only logged, and any other status
        // does nothing. A task in another status must be removed with removeTask2 before a new
        // task for that key can start.
        if (downloadTasks.containsKey(key)) {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask  containsKey::" + key);
            DownloadTask dtask = downloadTasks.get(key);
            int status = dtask.mDownloadInfo.downloadStatus;
            // 1、3：运行或等待中；2：暂停
            if (status == 1 || status == 3) {
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask  STATUS_RUN STATUS_WAIT::" + status);
            } else if (status == 2) {
                LOG.E("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask  STATUS_PAUSE::");
                dtask.start();
            }
        } else {
            LOG.D("SERIALIZEDEPUB", "SerializedEpubDownloadManager startCommonTask ::" + key);
            downloadTasks.put(key, task);
            task.start();
        }
    }


}
