/*
 * Tracks download tasks in a concurrent map keyed by each task's file path and drives them by the
 * numeric downloadStatus in their info. Status 1 is what getRunTaskCount counts, 2 is what
 * isTaskPaused reports, and 3 is the waiting state that startNextWaitingTask starts. initTaskMap
 * must run first; until then lookups return null, 0 or false, and putTask fails. toggleTaskStatus
 * and startNextWaitingTask start a task only while fewer than getMAXExecNum() tasks are in status
 * 1. Some methods lock the manager, while others read the ConcurrentHashMap without the lock.
 */
package app.core;

import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.tools.LOG;

import java.util.concurrent.ConcurrentHashMap;

public class DownloadTaskManager {
    /**
     * Null until initTaskMap runs. Keys are the filePathName values used by putTask, and every
     * taskIndex or taskName argument is looked up against them.
     */
    private ConcurrentHashMap<String, DownloadTask> taskMap;
    /**
     * True only for the length of a pauseAllTasks pass. startNextWaitingTask returns early while
     * it is set, so no waiting task is started during that pass.
     */
    private boolean pausingAll;

    public void toggleTaskStatus(String taskIndex) {
        DownloadTask task = getTask(taskIndex);
        if (task == null)
            return;

        // Status 1 or 3 is paused. Status 2 is started, or set waiting once the running count has
        // reached the limit: with one task in status 1 and a limit of 1, 1 >= 1 means waiting. Any
        // other status is left alone.
        int status = task.mDownloadInfo.downloadStatus;
        if (status == 1 || status == 3) {
            task.pause();
        } else if (status == 2) {
            if (getRunTaskCount() >= getMAXExecNum()) {
                task.waiting();
            } else {
                task.start();
            }
        }
        LOG.I("ireader2", "changeTaskStatus end");
    }

    public synchronized DownloadTask getTask(String taskIndex) {
        DownloadTask task = taskMap != null ? taskMap.get(taskIndex) : null;
        return task;
    }

    public FileDownloadInfo getDownloadInfo(String taskIndex) {
        DownloadTask task = getTask(taskIndex);
        if (task != null)
            return task.mDownloadInfo;
        return null;
    }

    public void cancelTask(String taskIndex) {
        DownloadTask task = null;
        // Fee disposal, lookup and removal happen together under the lock; cancel() runs only
        // after the lock is released.
        synchronized (this) {
            AutoOrderFeeManager.getInstance().disposeFee(taskIndex);

            if (taskMap != null) {
                task = taskMap.get(taskIndex);
                taskMap.remove(taskIndex);
            }
        }
        if (task != null) {
            task.cancel();
        }
    }

    public synchronized int countTasksByResource(int resourceId) {
        if (taskMap == null)
            return 0;

        int count = 0;
        for(String key : taskMap.keySet()) {
            DownloadTask task = taskMap.get(key);
            if(task != null) {
                Object obj = task.getParamByKey("resourceId");
                // Only tasks whose "resourceId" param is an Integer and whose status is 1 or 3 are
                // counted.
                if(obj != null && obj instanceof Integer && task.mDownloadInfo != null) {
                    int status = task.mDownloadInfo.downloadStatus;
                    if( (status == 1) || (status == 3) ) {
                        if( ((Integer) obj).intValue() == resourceId)
                            count++;
                    }
                }
            }
        }
        return count;
    }

    public void initTaskMap() {
        // Creates the map once; later calls keep the existing tasks and leave pausingAll
        // untouched.
        if (taskMap == null) {
            taskMap = new ConcurrentHashMap<String, DownloadTask>();
            pausingAll = false;
        }
    }

    public synchronized boolean hasTask(String taskIndex) {
        return taskMap != null && taskMap.get(taskIndex) != null;
    }

    public boolean isTaskPaused(String taskIndex) {
        DownloadTask task = getTask(taskIndex);
        return task != null && task.mDownloadInfo.downloadStatus == 2;
    }

    public DownloadTask getRunTask() {
        if (taskMap == null)
            return null;

        // Returns the first status-1 task in the map's iteration order, which ConcurrentHashMap
        // does not define.
        for (String key : taskMap.keySet()) {
            DownloadTask task = getTask(key);
            if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.downloadStatus == 1) {
                return task;
            }
        }
        return null;
    }

    public int getRunTaskCount() {
        if (taskMap == null)
            return 0;

        int count = 0;
        for (String key : taskMap.keySet()) {
            DownloadTask task = getTask(key);
            if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.downloadStatus == 1) {
                count++;
            }
        }
        return count;
    }

    public synchronized int getTaskCount() {
        if (taskMap == null)
            return 0;

        return taskMap.size();
    }

    public boolean isTaskRunning(String taskName) {
        DownloadTask task = getTask(taskName);
        return task != null && task.mDownloadInfo.downloadStatus == 1;
    }

    public boolean isTaskWaiting(String taskName) {
        DownloadTask task = getTask(taskName);
        return task != null && task.mDownloadInfo.downloadStatus == 3;
    }

    public void pauseAllTasks() {
        pausingAll = true;
        if (taskMap != null) {
            // Every task except those in status 2 or 4 is paused, waiting ones in status 3
            // included.
            for (String key : taskMap.keySet()) {
                DownloadTask task = getTask(key);

                if (task != null && task.mDownloadInfo != null) {
                    int status = task.mDownloadInfo.downloadStatus;
                    if (status != 2 && status != 4) {
                        task.pause();
                    }
                }

            }
        }
        pausingAll = false;
    }

    public synchronized void cancelAllTasks() {
        if (taskMap == null) {
            return;
        }
        for (String key : taskMap.keySet()) {
            DownloadTask task = taskMap.get(key);
            if (task != null)
                task.cancel();
        }
        // Tasks are cancelled one by one before the map is emptied.
        taskMap.clear();
    }

    /**
     * Waiting tasks (3) are cancelled and dropped; running and paused ones stay.
     */
    public synchronized void resetWaitingTasks() {
        if (taskMap == null) {
            return;
        }
        for (String key : taskMap.keySet()) {
            DownloadTask task = taskMap.get(key);
            if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.downloadStatus == 3) {
                task.cancel();
                // Removing while iterating keySet is allowed here: ConcurrentHashMap iterators are
                // weakly consistent and throw no ConcurrentModificationException.
                taskMap.remove(key);
            }
        }
    }

    public void pauseTask(String taskIndex) {
        DownloadTask task = getTask(taskIndex);
        if (task != null)
            task.pause();
    }

    /**
     * Empties the map without cancelling any task, unlike cancelAllTasks.
     */
    public synchronized void clearTaskMap() {
        if (taskMap != null) {
            taskMap.clear();
        }
    }

    public synchronized void removeTask(String taskIndex) {
        // Drops the entry without cancelling the task, unlike cancelTask.
        if (taskMap != null)
            taskMap.remove(taskIndex);
    }

    public void saveTask(String taskIndex) {
        DownloadTask task = getTask(taskIndex);
        if (task != null)
            task.save();
    }

    public synchronized void saveTasks() {
        if (taskMap != null) {
            for (DownloadTask task : taskMap.values())
                task.save();
        }
    }

    public void saveTaskUrl(String taskIndex, String URL) {
        DownloadTask task = getTask(taskIndex);
        if (task != null) {
            // A null or empty URL keeps the old one, but the task is saved either way.
            if (URL != null && !URL.equals(""))
                task.setURL(URL);
            task.save();
        }
    }

    public void setTaskUrl(String taskIndex, String URL) {
        DownloadTask task = getTask(taskIndex);
        if (task != null)
            task.setURL(URL);
    }

    public void startTask(String taskIndex) {
        DownloadTask task = getTask(taskIndex);
        if (task != null)
            task.start();
    }

    public void startTaskWithUrl(String taskIndex, String URL) {
        DownloadTask task = getTask(taskIndex);
        if (task != null) {
            // Only null keeps the old URL here; an empty string is set.
            if(URL != null)
                task.setURL(URL);
            task.start();
        }
    }

    public void startNextWaitingTask() {
        // Returns early while a pauseAllTasks pass is running, when the running count is at the
        // limit, or when the map has not been initialised.
        if(pausingAll)
            return;

        if (getRunTaskCount() >= getMAXExecNum())
            return;

        if (taskMap == null)
            return;

        for(String key : taskMap.keySet()) {
            DownloadTask task = getTask(key);
            if(task == null)
                continue;

            FileDownloadInfo downloadInfo = task.mDownloadInfo;
            if(downloadInfo != null && downloadInfo.downloadStatus == 3) {  //等待状态
                task.start();
                // Starts at most one waiting task per call.
                break;
            }
        }
    }

    /**
     * @return succ
     */
    public synchronized boolean putTask(DownloadTask task) {
        // Rejects tasks without download info or a file path, and any task added before
        // initTaskMap. A second task with the same path replaces the first.
        if (task != null && task.mDownloadInfo != null && task.mDownloadInfo.filePathName != null && taskMap != null) {
            taskMap.put(task.mDownloadInfo.filePathName, task);
            return true;
        }
        return false;
    }

    public void waitTask(String taskIndex) {
        DownloadTask task = getTask(taskIndex);
        if (task != null) {
            task.waiting();
        }
    }

    public int getMAXExecNum() {
        // Fixed limit of one task in status 1, checked by toggleTaskStatus and
        // startNextWaitingTask.
        return 1;
    }
}
