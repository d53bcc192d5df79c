/*
 * Keeps a queue of chapter download tasks keyed by each chapter's book file path, starts them one
 * by one through a current-task pointer, and tells registered listeners about each state change.
 * Requests come in through the WithCheckNetwork methods. With no network they show a toast. On
 * Wi-Fi they run at once. On other networks they run only after the user has allowed it, and until
 * then they wait behind a warning dialog. Single-chapter requests first go through a fee step, and
 * its callback fills in the download URL and queues the task; list requests queue tasks directly.
 * Finished, failed, fee-cancelled and stopped tasks lead back to startNextTask, and task state is
 * written to BatchDownloadDao so init can reload the queue.
 */
package com.torbedor.iReader.core.download.logic;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Pair;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.read.edu.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;

import app.core.ActionCancelListener;
import app.core.AdDownloadTask;
import app.core.AutoOrderFeeManager;
import app.core.BatchDownloadDao;
import app.core.BatchDownloadListener;
import app.core.DownloadResult;
import app.core.DownloadTask;

public final class BatchDownloaderManager {
    /**
     * Volatile so that the double-checked locking in instance() sees a fully built object; exit()
     * sets it back to null, and the next instance() call then builds a new manager.
     */
    private static volatile BatchDownloaderManager instance;
    /**
     * Many methods also lock on this map itself, so that check-then-act steps such as containsKey
     * followed by put happen as one step. The key is the path that getBookFilePath gives for the
     * book, chapter and type.
     */
    private final Map<String, DownloadTask> taskMap = new ConcurrentHashMap<>();
    /**
     * The task that startNextTask last chose; startNextTask keeps it for as long as its status is
     * 1 (RUN in getDownloadStatus).
     */
    private DownloadTask currentTask;
    /**
     * Copy-on-write sets let listeners be added or removed while a notify loop is iterating over
     * them.
     */
    private Set<PluginRely.OnDownloadStateChangedListener> downloadObservers = new CopyOnWriteArraySet<>();
    private Set<TaskEnqueueObserver> enqueueObservers = new CopyOnWriteArraySet<>();
    /**
     * Holds the book name and chapter name per task key, written by feeWithCheckNetwork, so that
     * feeCallback can rebuild a task that is not yet in taskMap when its fee result arrives.
     */
    private Map<String, Pair<String, String>> pendingPairs = new ConcurrentHashMap<>();

    private static final String TAG = "BatchDownloaderManager";

    /**
     * Compared with Device.getNetType(); any value other than these two is treated as a non-Wi-Fi
     * connection that needs confirmation.
     */
    public static final int NET_TYPE_INVALID = -1;
    public static final int NET_TYPE_WIFI = 3;

    /**
     * Static, so it is shared by every instance. NetworkWarnRunnable$FooterListener sets it to
     * true when the user confirms, and after that non-Wi-Fi requests skip the dialog.
     */
    private static boolean wifiAllowed = false;

    /**
     * Beans passed to multiFeeWithCheckNetwork wait here until multiFeeCallback matches them
     * against the chapters returned by the fee step.
     */
    private List<ChapterBean> chapterBeans = new ArrayList<>();

    /**
     * Receives the outcome of the single-chapter fee step that feeWithCheckNetwork and
     * startNextTask start.
     */
    private ActionCancelListener<DownloadResult> feeCallback = new ActionCancelListener<DownloadResult>() {
        @Override
        public void onActionSuccess(DownloadResult downloadResult) {
            try {
                // When chapterIds is null, chapter 0 is used for the key; buildTaskKey returns an
                // empty string if the path lookup throws.
                String taskKey = buildTaskKey(downloadResult.bookId, downloadResult.chapterIds != null ? downloadResult.chapterIds.get(0) : 0, downloadResult.fileType);
                synchronized (taskMap) {
                    DownloadTask task = taskMap.get(taskKey);
                    // Without chapterIds there is no chapter to rebuild a task from, so a result
                    // for an unknown task is dropped.
                    if (task == null && downloadResult.chapterIds == null) {
                        return;
                    }

                    // This handles a chapter that was requested through feeWithCheckNetwork and
                    // never queued: the task is rebuilt from the names saved in pendingPairs and
                    // added with includeRunning false.
                    if (task == null && pendingPairs.get(taskKey) != null) {
                        task = new DownloadTask(downloadResult.bookId, pendingPairs.get(taskKey).first, downloadResult.chapterIds.get(0), pendingPairs.get(taskKey).second,
                                downloadResult.fileType);
                        task.mDownloadInfo.downloadStatus = 3;
                        task.downloadStatus = DownloadStatus.WAIT;
                        task.downloadUrl = downloadResult.downloadUrl;
                        task.feeExtra = downloadResult.feeExtra;
                        addToRunning(task, false);
                    }

                    if (task == null) {
                        return;
                    }

                    // Status 3 is WAIT in getDownloadStatus. The URL from the fee result is what
                    // later lets startNextTask call start instead of asking for the fee again.
                    task.mDownloadInfo.downloadStatus = 3;
                    task.downloadStatus = DownloadStatus.WAIT;
                    task.downloadUrl = downloadResult.downloadUrl;
                    task.feeExtra = downloadResult.feeExtra;
                    notifyWait(task);

                    BatchDownloadDao.getInstance().update(task);

                    // The current task starts downloading here. Any other task is left to
                    // startNextTask, which keeps a running current task or else picks the first
                    // waiting one, and that may be this task.
                    if (task == currentTask) {
                        task.start(downloadCallback);
                    } else {
                        startNextTask();
                    }
                }
            } catch (Exception e) {
                // Any exception is logged and swallowed; this includes an empty chapterIds list
                // failing on get(0).
                LOG.E(TAG, "onActionSuccess " + e.getMessage());
            }
        }

        @Override
        public void onActionFailed(DownloadResult downloadResult) {
            // Listeners get onError even when no task matches the key, for example when chapterIds
            // is null and chapter 0 is used.
            notifyError(downloadResult.bookId, downloadResult.chapterIds != null ? downloadResult.chapterIds.get(0) : 0, downloadResult.fileType, downloadResult.exception);
        }

        @Override
        public void onActionCancel(DownloadResult downloadResult) {
            notifyFeeCancel(downloadResult.bookId, downloadResult.chapterIds != null ? downloadResult.chapterIds.get(0) : 0, downloadResult.fileType);
        }
    };

    /**
     * Receives the outcome of the list fee step that multiFeeWithCheckNetwork starts.
     */
    private ActionCancelListener<DownloadResult> multiFeeCallback = new ActionCancelListener<DownloadResult>() {
        @Override
        public void onActionSuccess(DownloadResult result) {
            // Both broadcasts go out before the empty and null checks, so each success sends them.
            sendQueryAssetBroadcast();

            sendAddBookshelfBroadcast();

            if (chapterBeans.isEmpty())
                return;

            if (result == null) {
                return;
            }

            List<DownloadTask> downloadTaskList = new ArrayList<>();

            // A bean becomes a task when it has canDownload set and mCheckStatus 1. Its chapter id
            // appearing in result.chapterIds sets canDownload, and a bean already flagged also
            // qualifies. Example: checked beans 10, 11 and 12 with result ids [10, 12] give tasks
            // for 10 and 12.
            for (ChapterBean bean : chapterBeans) {
                for (int chapterId : result.chapterIds) {
                    if (bean.mChapterId == chapterId) {
                        bean.canDownload = true;
                        break;
                    }
                }

                if (bean.canDownload && bean.mCheckStatus == 1) {
                    DownloadTask task = new DownloadTask(bean.mBookId, bean.mBookName, bean.mChapterId, bean.mChapterName, result.fileType);
                    task.fileType = result.fileType;
                    downloadTaskList.add(task);
                }
            }

            // The toast text depends on whether auto-order is on for the book, and no toast is
            // shown when no task was built.
            if (!downloadTaskList.isEmpty()) {
                if (AutoOrderFeeManager.isAutoOrder(result.bookId)) {
                    PluginRely.showToast(R.string.response_download_fee_sync_added);
                } else {
                    PluginRely.showToast(R.string.response_download_task_added);
                }
            }
            chapterBeans.clear();
            // An empty list still goes through the network check; startDownloadList then reports
            // it to enqueue observers as onTasksExist.
            startDownloadListWithCheckNetwork(downloadTaskList);
        }

        @Override
        public void onActionFailed(DownloadResult result) {
            LOG.E(TAG, "onActionFailed");
            notifyError(result.bookId, result.chapterIds != null ? result.chapterIds.get(0) : 0, 27, result.exception);
            chapterBeans.clear();
        }

        @Override
        public void onActionCancel(DownloadResult result) {
            notifyFeeCancelList(result.bookId, result.chapterIds, result.fileType);
            chapterBeans.clear();
        }
    };

    /**
     * Passed to DownloadTask.start; it routes a running task's events to the manager's handlers.
     */
    private BatchDownloadListener downloadCallback = new BatchDownloadListener() {
        @Override
        public void onError(int id, int chapterIndex, int type, Exception e) {
            notifyError(id, chapterIndex, type, e);
        }

        @Override
        public void onFileSize(DownloadTask task) {
            updateFileSize(task);
        }

        @Override
        public void onProgress(DownloadTask task) {
            updateProgress(task);
        }

        @Override
        public void onComplete(DownloadTask task) {
            completeTask(task);
        }
    };

    private BatchDownloaderManager() {
    }

    public static BatchDownloaderManager instance() {
        if (instance == null) {
            synchronized (BatchDownloaderManager.class) {
                if (instance == null) {
                    instance = new BatchDownloaderManager();
                }
            }
        }
        return instance;
    }

    /**
     * Returns the value it has just stored.
     */
    public static boolean setWifiAllowed(boolean allow) {
        wifiAllowed = allow;
        return wifiAllowed;
    }

    /**
     * The same key is built inline by isTaskExist, getDownloadStatus and stopDownload, but those
     * let exceptions propagate, while this method turns any exception into an empty string.
     */
    private String buildTaskKey(int id, int chapterIndex, int type) {
        try {
            return VoiceDownloadManager.getInstance().getPaths(type)
                    .getBookFilePath(String.valueOf(id), chapterIndex);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Prepares storage for file types 26 and 27 and then migrates older downloads; init runs this
     * before it reads the DAO.
     */
    private void initDownloadTables() {
        VoiceDownloadManager.getInstance().getOperations(26).prepare();
        VoiceDownloadManager.getInstance().getOperations(27).prepare();
        VoiceDownloadManager.getInstance().migrateLegacyDownloads();
    }

    /**
     * Reloads the persisted tasks into taskMap. A task saved with status 1 becomes currentTask and
     * is restarted if it has a URL, and when several have status 1 the last one in the list ends
     * up as currentTask. Any exception aborts the rest of init and is logged.
     */
    public void init() {
        try {
            initDownloadTables();

            List<DownloadTask> list = BatchDownloadDao.getInstance().queryAll();

            if (list != null) {
                for (DownloadTask task : list) {
                    synchronized (taskMap) {
                        taskMap.put(task.filePath, task);
                    }

                    if (task.mDownloadInfo.downloadStatus == 1) {
                        currentTask = task;

                        if (!task.isRunning() && !TextUtils.isEmpty(currentTask.downloadUrl)) {
                            currentTask.start(downloadCallback);
                        }
                    }
                }
            }

            // After 5 seconds, if a task is still running, waiting or at status -2, the whole
            // queue is resumed with includeRunning true, which leaves existing statuses as they
            // are.
            if (!taskMap.isEmpty() && !isNoRunningTasks()) {
                IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        restartDownloadListWithCheckNetwork(true);
                    }
                }, 5000);
            }
        } catch (Exception e) {
            LOG.E(TAG, "init Exception " + e.getMessage());
            LOG.e(e);
        }
    }

    /**
     * Only drops the singleton reference; tasks held by this manager are not paused here.
     */
    public void exit() {
        instance = null;
    }

    /**
     * Statuses 1, 3 and -2 are RUN, WAIT and DEFAULT in getDownloadStatus. An empty map counts as
     * having no running task.
     */
    public boolean isNoRunningTasks() {
        synchronized (taskMap) {
            if (taskMap.isEmpty())
                return true;

            for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                int state = task.mDownloadInfo.downloadStatus;
                if (state == 1 || state == 3 || state == -2) {
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Asks the storage layer for the given type instead of looking in taskMap; any exception is
     * logged and gives false.
     */
    public boolean isDownloaded(int id, int chapterIndex, int type) {
        try {
            return VoiceDownloadManager.getInstance().getOperations(type)
                    .isChapterDownloaded(id, chapterIndex);
        } catch (Exception e) {
            LOG.e(e);
            return false;
        }
    }

    /**
     * Synchronized on the manager, not on taskMap.
     */
    public synchronized boolean isTaskExist(int id, int chapterIndex, int type) {
        String taskKey = VoiceDownloadManager.getInstance().getPaths(type)
                .getBookFilePath(String.valueOf(id), chapterIndex);
        return taskMap.containsKey(taskKey);
    }

    /**
     * The task is not put in taskMap here; it enters the queue only through feeCallback once the
     * fee step succeeds.
     */
    public void startDownloadWithCheckNetwork(int id, String chapterId, int chapterIndex, String downloadState, int type) {
        DownloadTask task = new DownloadTask(id, chapterId, chapterIndex, downloadState, type);
        task.isSubscribe = false;
        feeWithCheckNetwork(task);
    }

    /**
     * Skips the fee step and queues the task directly through the list path.
     */
    public void restartDownloadWithCheckNetwork(int id, String chapterId, int chapterIndex, String downloadState, int type) {
        DownloadTask task = new DownloadTask(id, chapterId, chapterIndex, downloadState, type);
        task.isSubscribe = false;
        List<DownloadTask> list = new ArrayList<>(1);
        list.add(task);
        startDownloadListWithCheckNetwork(list);
    }

    /**
     * With no network it returns before storing the beans. Otherwise the beans are stored before
     * the network branch so multiFeeCallback can match them. Beans are appended, so calls made
     * before a callback arrives add up.
     */
    public void multiFeeWithCheckNetwork(AdDownloadTask task, ArrayList<Integer> chapterIdList, List<ChapterBean> beanList, int type) {
        int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        chapterBeans.addAll(beanList);
        switch (netType) {
            case NET_TYPE_WIFI:
                task.downloadChapterList(true, chapterIdList, "", 5, multiFeeCallback, type);
                break;
            default:
                if (!wifiAllowed) {
                    Runnable continueTask = new Runnable() {
                        @Override
                        public void run() {
                            task.downloadChapterList(true, chapterIdList, "", 5,
                                    multiFeeCallback, type);
                        }
                    };
                    runWithWifiCheck(continueTask);
                } else {
                    task.downloadChapterList(true, chapterIdList, "", 5, multiFeeCallback, type);
                }
                break;
        }
    }

    /**
     * The pendingPairs entry is written before the network check, so it is stored even when there
     * is no connection.
     */
    public void feeWithCheckNetwork(DownloadTask task) {
        pendingPairs.put(task.filePath, new Pair<>(task.bookName, task.chapterName));
        int netType = Device.getNetType();
        switch (netType) {
            case NET_TYPE_INVALID:
                APP.showToast(R.string.reminder_update_fail);
                break;
            case NET_TYPE_WIFI:
                // The result of the fee step arrives on feeCallback.
                task.getProcessor().downloadChapter(false, task.chapterId, "down", 5, feeCallback, 0);
                break;
            default:
                if (!wifiAllowed) {
                    Runnable continueTask = new Runnable() {
                        @Override
                        public void run() {
                            task.getProcessor().downloadChapter(false, task.chapterId, "down",
                                    5, feeCallback, 0);
                        }
                    };
                    runWithWifiCheck(continueTask);
                } else {
                    task.getProcessor().downloadChapter(false, task.chapterId, "down",
                            5, feeCallback, 0);
                }
                break;
        }
    }

    /**
     * Picks the first entry with status 3 in the map's iteration order, which ConcurrentHashMap
     * does not tie to insertion order. A task with a URL starts downloading. A task without one
     * gets a fee request, and because it is now currentTask, feeCallback starts it when the fee
     * succeeds.
     */
    private void startNextTask() {
        // a task that is still running keeps its place
        if (currentTask != null && currentTask.mDownloadInfo.downloadStatus == 1) {
            return;
        }
        // Cleared before the scan, so when nothing is waiting currentTask ends as null.
        currentTask = null;

        synchronized (taskMap) {
            for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                if (task != null && task.mDownloadInfo.downloadStatus == 3) {
                    currentTask = task;
                    break;
                }
            }
        }

        if (currentTask != null) {
            if (!TextUtils.isEmpty(currentTask.downloadUrl)) {
                currentTask.start(downloadCallback);
            } else {
                // isSubscribe selects 6 instead of 5 for this argument.
                currentTask.getProcessor().downloadChapter(false, currentTask.chapterId, "down",
                        currentTask.isSubscribe ? 6 : 5, feeCallback, 0);
            }
            notifyStart(currentTask);
        }
    }

    /**
     * Only the first size report is stored; while fileSize is nonzero, later reports leave it as
     * it is. The size is written to the map's copy of the task, which can be a different object
     * from newTask.
     */
    private void updateFileSize(DownloadTask newTask) {
        synchronized (taskMap) {
            DownloadTask task = taskMap.get(newTask.filePath);
            if (task != null && task.fileSize == 0) {
                task.fileSize = newTask.mDownloadInfo.fileTotalSize;
                BatchDownloadDao.getInstance().update(task);
            }
        }
    }

    /**
     * The task leaves taskMap first, so the startNextTask call at the end cannot pick it again.
     * The callback registered for the book notifies listeners from both onSuccess and onFinish, so
     * a listener gets onCompleted once for each of the two hooks that fires.
     */
    private void completeTask(DownloadTask task) {
        synchronized (taskMap) {
            taskMap.remove(task.filePath);
        }

        VoiceDownloadManager.getInstance().getOperations(task.fileType)
                .registerCallback(String.valueOf(task.bookId), new DownloadCallback() {
                    @Override
                    public void onSuccess() {
                        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
                            listener.onCompleted(task.bookId, task.chapterId);
                        }
                    }

                    @Override
                    public void onFinish() {
                        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
                            listener.onCompleted(task.bookId, task.chapterId);
                        }
                    }
                });

        BatchDownloadDao.getInstance().delete(task);
        // If the processor reports the book as not yet downloaded, the book-level download is also
        // started.
        if (task.getProcessor() != null && !task.getProcessor().isDownloaded(task.bookId, task.fileType)) {
            task.getProcessor().downloadBook(task.bookId, task.bookName, task.fileType, "");
        }
        BatchDownloadDao.getInstance().delete(task);

        startNextTask();
    }

    /**
     * Progress is sent as a whole percent: a getDownloadProgress() of 0.456 becomes (int) 45.6,
     * which is 45.
     */
    private void updateProgress(DownloadTask task) {
        BatchDownloadDao.getInstance().update(task);
        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
            if (task.mDownloadInfo != null) {
                listener.onProgressChanged(task.bookId,
                        task.chapterId, (int) (task.mDownloadInfo.getDownloadProgress() * 100));
            }
        }
    }

    /**
     * A file already present at the key path counts as FINISH before taskMap is looked at.
     * Statuses 0 and 2 both map to STOP, and an absent task or an unlisted code gives DEFAULT.
     */
    public DownloadStatus getDownloadStatus(int id, int chapterIndex, int type) {
        synchronized (this) {
            String taskKey = VoiceDownloadManager.getInstance().getPaths(type)
                    .getBookFilePath(String.valueOf(id), chapterIndex);

            if (FILE.isExist(taskKey)) {
                return DownloadStatus.FINISH;
            }

            synchronized (taskMap) {
                DownloadTask task = taskMap.get(taskKey);
                if (task != null) {
                    switch (task.mDownloadInfo.downloadStatus) {
                        case 1:
                            return DownloadStatus.RUN;
                        case 0:
                        case 2:
                            return DownloadStatus.STOP;
                        case -1:
                            return DownloadStatus.ERROR;
                        case 3:
                            return DownloadStatus.WAIT;
                        case 4:
                            return DownloadStatus.FINISH;
                        case -2:
                            return DownloadStatus.DEFAULT;
                        case 8:
                            return DownloadStatus.LOADING;
                    }
                }
            }
            return DownloadStatus.DEFAULT;
        }
    }

    /**
     * completeTask removes finished tasks from the map, so the size counts every other task,
     * including stopped and failed ones.
     */
    public synchronized int getNoneFinishTaskCount() {
        return taskMap.size();
    }

    /**
     * The network rule here is shared with the other WithCheckNetwork methods. No network shows a
     * toast, and Wi-Fi runs the work at once. Other networks also run it at once when wifiAllowed
     * is set; otherwise the work is handed to runWithWifiCheck to run after the user confirms.
     */
    public void startDownloadListWithCheckNetwork(final List<DownloadTask> tasks) {
        int netType = Device.getNetType();
        switch (netType) {
            case NET_TYPE_INVALID:
                APP.showToast(R.string.reminder_update_fail);
                break;
            case NET_TYPE_WIFI:
                startDownloadList(tasks);
                break;
            default:
                if (!wifiAllowed) {
                    Runnable continueTask = new Runnable() {
                        @Override
                        public void run() {
                            startDownloadList(tasks);
                        }
                    };
                    runWithWifiCheck(continueTask);
                } else {
                    startDownloadList(tasks);
                }
                break;

        }
    }

    /**
     * Returns at once when taskMap is empty, so no toast or dialog appears for an empty queue.
     */
    public void restartDownloadListWithCheckNetwork(final boolean resume) {
        if (getNoneFinishTaskCount() == 0) {
            return;
        }
        int netType = Device.getNetType();
        switch (netType) {
            case NET_TYPE_INVALID:
                APP.showToast(R.string.reminder_update_fail);
                break;
            case NET_TYPE_WIFI:
                resumeAllTasks(resume);
                break;
            default:
                if (!wifiAllowed) {
                    Runnable continueTask = new Runnable() {
                        @Override
                        public void run() {
                            resumeAllTasks(resume);
                        }
                    };
                    runWithWifiCheck(continueTask);
                } else {
                    resumeAllTasks(resume);
                }
                break;
        }
    }

    private void notifyWait(DownloadTask task) {
        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
            listener.onWait(task.bookId, task.chapterId);
        }
    }

    /**
     * When silent is true, startNextTask is skipped; stopAllDownloads uses this to stop everything
     * without choosing a new task.
     */
    private void notifyStop(DownloadTask task, boolean silent) {
        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
            listener.onStop(task.bookId, task.chapterId);
        }
        if (silent)
            return;
        startNextTask();
    }

    private void notifyStart(DownloadTask task) {
        if (task == null)
            return;
        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
            listener.onStart(task.bookId, task.chapterId);
        }
    }

    /**
     * Marks the task with status -1 (ERROR) and persists it, tells listeners, then moves the queue
     * on.
     */
    private void notifyError(int id, int chapterIndex, int type, Exception e) {
        synchronized (taskMap) {
            String taskKey = buildTaskKey(id, chapterIndex, type);
            DownloadTask task = taskMap.get(taskKey);
            if (task != null) {
                task.mDownloadInfo.downloadStatus = -1;
                BatchDownloadDao.getInstance().update(task);
            }
        }
        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
            listener.onError(id, chapterIndex, e);
        }

        startNextTask();
    }

    /**
     * Status 8 is LOADING in getDownloadStatus. addToRunning with includeRunning false does not
     * reset 8 to 3, and startNextTask only picks status 3, so a fee-cancelled task stays out of
     * the queue when the queue is resumed.
     */
    private void notifyFeeCancel(int id, int chapterIndex, int type) {
        try {
            synchronized (taskMap) {
                String taskKey = buildTaskKey(id, chapterIndex, type);

                DownloadTask task = taskMap.get(taskKey);
                if (task != null) {
                    task.mDownloadInfo.downloadStatus = 8;
                    BatchDownloadDao.getInstance().update(task);
                }
            }

            for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
                listener.onCancelFee(id, chapterIndex);
            }

            startNextTask();
        } catch (Exception e) {
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }
    }

    /**
     * A null list returns without calling startNextTask. An exception partway through skips the
     * remaining chapters, but startNextTask still runs.
     */
    private void notifyFeeCancelList(int id, List<Integer> chapterIndexList, int type) {
        if (chapterIndexList == null)
            return;
        try {
            for (int chapterIndex : chapterIndexList) {
                String taskKey = buildTaskKey(id, chapterIndex, type);

                synchronized (taskMap) {
                    DownloadTask task = taskMap.get(taskKey);
                    if (task != null) {
                        task.mDownloadInfo.downloadStatus = 8;
                        BatchDownloadDao.getInstance().update(task);
                    }
                }
                for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
                    listener.onCancelFee(id, chapterIndex);
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "onFeeCancel " + e.getMessage());
        }
        startNextTask();
    }

    private void notifyLoadTasker(int id, int chapterIndex, int type) {
        for (PluginRely.OnDownloadStateChangedListener listener : downloadObservers) {
            listener.onLoadTasker(id, chapterIndex);
        }
    }

    /**
     * Queues the task as waiting; returns whether it was already known.
     */
    private boolean addToRunning(DownloadTask task, boolean includeRunning) {
        // A new key enters with status 3. For a key already present, includeRunning false resets
        // its status to 3 unless it is 8, and includeRunning true leaves the status alone. The
        // argument is not stored when the key exists, but notifyWait is sent in both cases.
        boolean exist = false;
        synchronized (taskMap) {
            if (!taskMap.containsKey(task.filePath)) {
                task.mDownloadInfo.downloadStatus = 3;
                taskMap.put(task.filePath, task);
            } else {
                if (!includeRunning) {
                    if (taskMap.get(task.filePath).mDownloadInfo.downloadStatus != 8)
                        taskMap.get(task.filePath).mDownloadInfo.downloadStatus = 3;
                }
                exist = true;
            }
        }
        notifyWait(task);
        return exist;
    }

    /**
     * Reloads from the DAO only when the map is empty. It returns the live map, so changes made by
     * the caller change the queue.
     */
    public synchronized Map<String, DownloadTask> getDownloadTask() {
        try {
            if (taskMap.isEmpty()) {
                List<DownloadTask> taskList = BatchDownloadDao.getInstance().queryAll();

                if (taskList != null) {
                    synchronized (taskMap) {
                        for (DownloadTask task : taskList) {
                            taskMap.put(task.filePath, task);
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOG.E(TAG, "加载下载列表失败 " + e.getMessage());
        }
        return taskMap;
    }

    /**
     * Returns the type of the first match in iteration order, or -1 when no task matches.
     */
    private int findTaskType(int id, int chapterIndex) {
        synchronized (taskMap) {
            for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                if (task.bookId == id && task.chapterId == chapterIndex) {
                    return task.fileType;
                }
            }
        }
        return -1;
    }

    /**
     * Compares the length of the .tmp file with the stored fileSize. For example, 300 of 1200
     * bytes gives 25. The int cast means only whole percents are returned, and the result is 0
     * when the task is missing or its size is not known yet.
     */
    @Deprecated
    public float getDownloadPercent(int id, int chapterIndex) {
        int type = findTaskType(id, chapterIndex);
        if (type == -1) {
            return 0f;
        }
        String taskKey = VoiceDownloadManager.getInstance().getPaths(type)
                .getBookFilePath(String.valueOf(id), chapterIndex);
        synchronized (taskMap) {
            if (taskMap.get(taskKey) == null) {
                return 0f;
            }
            long l = taskMap.get(taskKey).fileSize;
            long localLength = new File(taskKey + ".tmp").length();
            if (l == 0) {
                return 0f;
            }
            return (int) (localLength * 100L / l);
        }
    }

    private void sendQueryAssetBroadcast() {
        Intent intent = new Intent("action_batch_download_query_asset");
        ActionManager.sendBroadcast(intent);
    }

    private void sendAddBookshelfBroadcast() {
        Intent intent = new Intent("action_batch_download_add_bookshelf");
        ActionManager.sendBroadcast(intent);
    }

    /**
     * Uses the same inputs as getDownloadPercent, formatted by Util.fileSizeToM as
     * downloaded/total, and gives an empty string in the same cases.
     */
    @Deprecated
    public String getDownloadProgress(int id, int chapterIndex) {
        int type = findTaskType(id, chapterIndex);
        if (type == -1) {
            return "";
        }
        String taskKey = VoiceDownloadManager.getInstance().getPaths(type)
                .getBookFilePath(String.valueOf(id), chapterIndex);

        synchronized (taskMap) {
            if (taskMap.get(taskKey) == null) {
                return "";
            }
            long l = taskMap.get(taskKey).fileSize;
            long localLength = new File(taskKey + ".tmp").length();
            if (l == 0) {
                return "";
            }
            return Util.fileSizeToM(localLength) + "/" + Util.fileSizeToM(l);
        }
    }

    /**
     * A linear scan that must match book, chapter and file type; it returns null when nothing
     * matches.
     */
    public DownloadTask getDownloadTask(int id, int chapterIndex, int fileType) {
        synchronized (taskMap) {
            for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
                if (entry.getValue().bookId == id
                        && entry.getValue().chapterId == chapterIndex
                        && entry.getValue().fileType == fileType) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /**
     * Free space is checked before each task. When space runs out the method returns at once,
     * which skips the DAO insert and startNextTask for tasks already queued by this loop.
     */
    private void startDownloadList(List<DownloadTask> tasks) {
        if (tasks == null) {
            return;
        }
        boolean hasNewTask = false;
        for (DownloadTask task : tasks) {
            long availableMemory = SDCARD.calcFreeCapacity(SDCARD.getCacheSDCardDir());
            if (availableMemory <= 0) {
                APP.showToast(R.string.no_storage);
                return;
            }

            notifyLoadTasker(task.bookId, task.chapterId, task.fileType);

            if (!addToRunning(task, false)) {
                hasNewTask = true;
            }
        }
        // The cast requires the caller's list to be an ArrayList, otherwise it throws
        // ClassCastException.
        BatchDownloadDao.getInstance().insert((ArrayList<DownloadTask>) tasks);
        startNextTask();

        // hasNewTask is set if at least one key was new. The default toast is shown only when no
        // enqueue observer is registered.
        if (!tasks.isEmpty() && hasNewTask) {
            if (enqueueObservers.isEmpty()) {
                PluginRely.showToast(R.string.response_download_task_added);
            } else {
                for (TaskEnqueueObserver observer : enqueueObservers) {
                    observer.onTasksAdded(tasks);
                }
            }
        } else {
            for (TaskEnqueueObserver observer : enqueueObservers) {
                observer.onTasksExist(tasks);
            }
        }
    }

    /**
     * The network is checked again here because this also runs later, from the dialog. Returning
     * inside the loop when space runs out skips startNextTask.
     */
    private void resumeAllTasks(boolean includeRunning) {
        int netType = Device.getNetType();
        if (netType == NET_TYPE_INVALID) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        synchronized (taskMap) {
            for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                long l = SDCARD.calcFreeCapacity(SDCARD.getCacheSDCardDir());
                if (l <= 0) {
                    APP.showToast(R.string.no_storage);
                    return;
                }
                notifyLoadTasker(task.bookId, task.chapterId, task.fileType);
                addToRunning(task, includeRunning);
            }
        }
        startNextTask();
    }

    /**
     * notifyStop(task, false) already runs startNextTask, and it runs once more after the lock is
     * released.
     */
    public void stopDownload(int id, int chapterIndex, int type) {
        String taskKey = VoiceDownloadManager.getInstance().getPaths(type)
                .getBookFilePath(String.valueOf(id), chapterIndex);
        synchronized (taskMap) {
            DownloadTask task = taskMap.get(taskKey);
            if (task == null)
                return;
            task.pause();
            BatchDownloadDao.getInstance().update(task);
            notifyStop(task, false);
        }
        startNextTask();
    }

    public void addDownloadObserver(PluginRely.OnDownloadStateChangedListener observer) {
        downloadObservers.add(observer);
    }

    public void removeDownloadObserver(PluginRely.OnDownloadStateChangedListener observer) {
        downloadObservers.remove(observer);
    }

    public void addTaskEnqueuObserver(TaskEnqueueObserver observer) {
        enqueueObservers.add(observer);
    }

    public void removeTaskEnqueuObserver(TaskEnqueueObserver observer) {
        enqueueObservers.remove(observer);
    }

    /**
     * Observers get a copy of the tasks taken before the map is cleared. Each task is paused and
     * marked failed, and then the DAO is emptied.
     */
    public void clearAllRunningTasks() {
        for (TaskEnqueueObserver observer : enqueueObservers) {
            observer.onTasksCleared(new ArrayList<>(taskMap.values()));
        }
        synchronized (taskMap) {
            for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                task.pause();
                VoiceDownloadManager
                        .getInstance().getOperations(task.fileType)
                        .markChapterFailed(String.valueOf(task.bookId), task.chapterId);
            }
            taskMap.clear();
        }
        BatchDownloadDao.getInstance().deleteAll();
    }

    /**
     * The chapter is marked failed and its DAO row is deleted even when the task is not in the
     * map.
     */
    public void clearRunningTask(DownloadTask task) {
        synchronized (taskMap) {
            if (taskMap.containsKey(task.filePath)) {
                taskMap.get(task.filePath).pause();
                taskMap.remove(task.filePath);
            }
        }
        VoiceDownloadManager
                .getInstance().getOperations(task.fileType)
                .markChapterFailed(String.valueOf(task.bookId), task.chapterId);
        BatchDownloadDao.getInstance().delete(task);
        startNextTask();
        for (TaskEnqueueObserver observer : enqueueObservers) {
            observer.onTaskRemoved(task.bookId, task.chapterId);
        }
    }

    /**
     * currentTask is cleared first and notifyStop is called silently, so no new task is chosen.
     * Only the DAO statuses are set to 2 (STOP).
     */
    public void stopAllDownloads() {
        currentTask = null;
        synchronized (taskMap) {
            for (Map.Entry<String, DownloadTask> entry : taskMap.entrySet()) {
                DownloadTask task = entry.getValue();
                task.pause();
                notifyStop(task, true);
            }
        }
        BatchDownloadDao.getInstance().updateAllStatus(2);
    }

    /**
     * The one-element array is the confirmed flag shared by the dialog's footer and dismiss
     * listeners, so a tap on continue is visible when the dialog closes.
     */
    private void runWithWifiCheck(Runnable continueTask) {
        boolean[] confirmed = new boolean[]{false};
        IreaderApplication.getInstance().getHandler().post(new NetworkWarnRunnable(this, confirmed, continueTask));
    }


    /**
     * Receives queue-level events from startDownloadList, clearAllRunningTasks and
     * clearRunningTask.
     */
    public interface TaskEnqueueObserver {
        void onTasksAdded(List<DownloadTask> tasks);

        void onTasksExist(List<DownloadTask> tasks);

        void onTasksCleared(ArrayList<DownloadTask> tasks);

        void onTaskRemoved(int id, int chapterIndex);
    }

    /**
     * Completion hooks for registerCallback. Observers get onCompleted from either one.
     */
    public interface DownloadCallback {
        void onSuccess();

        void onFinish();
    }
}
