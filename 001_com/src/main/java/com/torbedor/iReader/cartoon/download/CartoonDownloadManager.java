/*
 * Routes each cartoon download request to a per-cartoon PaintDownloadTasker in taskMap, which is
 * keyed by cartoon id and keeps insertion order. The public methods build a TaskEvent and pass it
 * to dispatch. dispatch may hold a starting command behind a non-WiFi warning dialog; otherwise it
 * creates the tasker on first use and appends the command. Query and bulk methods walk taskMap
 * under its lock and delegate to each tasker. Tasks report back through the notify methods, which
 * post app messages. The taskMap lock is reentrant, so bulk loops can call single-cartoon methods
 * that dispatch again.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import app.core.CartoonDownloadEvent;
import app.core.FileDownloadInfo;
import app.core.IcuCache;
import app.core.StringUtil;

/**
 * Singleton that keeps one PaintDownloadTasker per cartoon id. Task-changing calls become a
 * PaintDownloadTasker.TaskEvent passed through dispatch. taskMap itself is the lock for every read or
 * change of the map.
 */
public class CartoonDownloadManager {
    /**
     * With double-checked locking, volatile makes the fully built instance visible to threads that
     * skip the synchronized block.
     */
    private static volatile CartoonDownloadManager instance;
    /**
     * Process-wide flag set to true when the user taps continue in the non-WiFi dialog; while it
     * is true, dispatch and startAllChecked no longer ask.
     */
    public static boolean wifiConfirmed = false;
    private final LinkedHashMap<String, PaintDownloadTasker> taskMap = new LinkedHashMap<String, PaintDownloadTasker>();

    private CartoonDownloadManager() {
    }

    public static CartoonDownloadManager getInstance() {
        if (instance == null) {
            synchronized (CartoonDownloadManager.class) {
                if (instance == null) {
                    instance = new CartoonDownloadManager();
                }
            }
        }
        return instance;
    }

    // region 调度入口

    private void dispatch(String cartoonId, PaintDownloadTasker.TaskEvent command) {
        // A null command is ignored and creates no tasker.
        if (command == null) return;

        // 这几类命令在非 WiFi（3）且用户未确认时，需先弹窗确认
        int cmd = command.type;
        // EVENT_SCHEDULE, EVENT_UPDATE_TASK and EVENT_START_WAITING come from startDownload,
        // startTask and queueTask/queueTaskFromMessage. Only these are held back when the network
        // type is not 3.
        if (cmd == PaintDownloadTasker.TaskEvent.EVENT_SCHEDULE || cmd == PaintDownloadTasker.TaskEvent.EVENT_UPDATE_TASK
                || cmd == PaintDownloadTasker.TaskEvent.EVENT_START_WAITING) {
            // Network type -1 shows the toast but, since -1 is not 3, the command is still
            // deferred behind the dialog. The deferred Runnable re-enters dispatch, which passes
            // this check only once wifiConfirmed is true or the network has become type 3.
            if (!wifiConfirmed) {
                int netType = Device.getNetType();
                if (netType == -1) {
                    APP.showToast(R.string.reminder_update_fail);
                }
                if (netType != 3) {
                    Runnable task = () -> dispatch(cartoonId, command);
                    runWithWifiWarning(task);
                    return;
                }
            }
        }

        // ── dispatch 核心 ──
        synchronized (taskMap) {
            // Any command that reaches this point creates a tasker for an unknown id, including
            // pause or cancel commands, so the map can gain entries from those calls too.
            if (!taskMap.containsKey(cartoonId)) {
                PaintDownloadTasker newList = new PaintDownloadTasker(cartoonId);
                taskMap.put(cartoonId, newList);
            }
            PaintDownloadTasker list = taskMap.get(cartoonId);
            if (list != null) {
                list.addCommand(command);
            }
        }
    }

    /** 弹出 WiFi 警告对话框，用户确认后执行 onConfirm */
    public void runWithWifiWarning(Runnable onConfirm) {
        // This one-element array is a mutable flag shared by the dialog's footer and dismiss
        // listeners: the footer sets it on continue, and the dismiss listener pauses everything if
        // it is still false.
        boolean[] confirmed = {false};
        // Posting to the application's handler lets the caller return at once; onConfirm runs
        // later, and only if the user continues.
        IreaderApplication.getInstance().getHandler().post(
                new NetworkWarnTask(this, confirmed, onConfirm));
    }
    // endregion

    // region 查询方法

    /** 获取所有未完成的下载任务 */
    public synchronized ArrayList<PaintDownloadTask> getNoneFinishTaskers() {
        // Gathers every tasker's unfinished tasks into one new list, skipping null taskers and
        // null lists, then sorts it outside the map lock.
        ArrayList<PaintDownloadTask> taskArrayList = new ArrayList<PaintDownloadTask>();
        synchronized (taskMap) {
            Iterator<Map.Entry<String, PaintDownloadTasker>> iterator = taskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PaintDownloadTasker> entry = iterator.next();
                PaintDownloadTasker taskList = entry.getValue();
                if (taskList == null || taskList.getStatusNoFinishTasks() == null) {
                    continue;
                }
                taskArrayList.addAll(taskList.getStatusNoFinishTasks());
            }
        }
        CartoonUtil.sortDownloads(taskArrayList);
        return taskArrayList;
    }

    /** 获取正在运行+等待的任务总数 */
    public synchronized int getRunningTaskersCount() {
        int count = 0;
        synchronized (taskMap) {
            Iterator<Map.Entry<String, PaintDownloadTasker>> iterator = taskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PaintDownloadTasker> entry = iterator.next();
                PaintDownloadTasker taskList = entry.getValue();
                if (taskList == null || taskList.getStatusNoFinishTasks() == null) {
                    continue;
                }
                // Adds running plus waiting per tasker; for example, a tasker with 2 running and 3
                // waiting adds 5. Taskers with a null unfinished list are skipped.
                count += (taskList.getRunningTask() + taskList.getWaitingTask());
            }
        }
        return count;
    }

    /** 获取特定下载信息 */
    public synchronized FileDownloadInfo getDownloadInfo(String cartoonId, int paintId) {
        // A null or empty id returns null, as does an id with no tasker; otherwise the tasker's
        // getDownload2 result for paintId is returned.
        if (cartoonId == null || cartoonId.equals("")) return null;
        synchronized (taskMap) {
            if (taskMap.containsKey(cartoonId)) {
                return taskMap.get(cartoonId).getDownload2(paintId);
            }
        }
        return null;
    }

    /** 获取某个任务表的未完成任务列表 */
    public synchronized ArrayList<PaintDownloadTask> getUnfinishedTasks(String cartoonId) {
        synchronized (taskMap) {
            if (!taskMap.containsKey(cartoonId)) {
                // An unknown id gives null, not an empty list, so callers must check for null.
                return null;
            }
            PaintDownloadTasker taskList = taskMap.get(cartoonId);
            return taskList != null ? taskList.getStatusNoFinishTasks() : null;
        }
    }

    /** 获取未完成任务数量 */
    public synchronized int getUnfinishedCount(String cartoonId) {
        synchronized (taskMap) {
            if (taskMap.containsKey(cartoonId)) {
                return taskMap.get(cartoonId).getNoFinishTaskSize();
            }
        }
        // An unknown id counts as 0.
        return 0;
    }

    /**
     * True only if a tasker exists for the id and its containsTask reports taskType.
     */
    public synchronized boolean isTaskInState(String cartoonId, int taskType) {
        synchronized (taskMap) {
            if (!taskMap.containsKey(cartoonId)) {
                return false;
            }
            PaintDownloadTasker taskList = taskMap.get(cartoonId);
            return taskList != null && taskList.containsTask(taskType);
        }
    }
    // endregion

    // region 公开API

    public void notifyComplete(PaintDownloadTask task) {
        // Each notify method posts one message code with an event carrying the task's cartoon id,
        // paint id and current FileDownloadInfo; this one posts 910004.
        APP.sendMessage(910004,
                new CartoonDownloadEvent(task.cartoonId, task.paintId, task.getDownload()));
    }

    public void notifyError(PaintDownloadTask task) {
        // Posts message 910003.
        APP.sendMessage(910003,
                new CartoonDownloadEvent(task.cartoonId, task.paintId, task.getDownload()));
    }

    public void notifyWaiting(PaintDownloadTask task) {
        // Posts message 910005.
        APP.sendMessage(910005,
                new CartoonDownloadEvent(task.cartoonId, task.paintId, task.getDownload()));
    }

    public void notifyCancel(PaintDownloadTask task) {
        // Posts message 910006.
        APP.sendMessage(910006,
                new CartoonDownloadEvent(task.cartoonId, task.paintId, task.getDownload()));
    }

    public synchronized void removeTask(String cartoonId) {
        synchronized (taskMap) {
            // The removed tasker is marked released; a later dispatch for the same id creates a
            // new, empty tasker.
            PaintDownloadTasker task = taskMap.remove(cartoonId);
            if (task != null) {
                task.markReleased();
            }
        }
    }

    public synchronized void enqueueTasks(String cartoonId, ArrayList<PaintDownloadTask> tasks, int taskType) {
        addTasks(cartoonId, tasks, taskType);
    }

    private void addTasks(String cartoonId, ArrayList<PaintDownloadTask> tasks, int taskType) {
        // A null or empty id and a null or empty list are dropped before dispatch, so no tasker is
        // created for them; mode carries taskType to the tasker.
        if (cartoonId == null || cartoonId.equals("")) return;

        int taskCount = tasks == null ? 0 : tasks.size();
        if (taskCount == 0) return;

        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_ADD_TASKS;
        command.payload = tasks;
        command.mode = taskType;

        // 添加下载任务
        dispatch(cartoonId, command);
    }

    /** A batch's chapters (the order page's download): added waiting, and the first waiting one starts (EVENT_ADD_AND_WAIT). */
    public synchronized void addTasks(String cartoonId, ArrayList<PaintDownloadTask> tasks) {
        // Unlike the three-argument form, this one checks neither the id nor the list, so a null
        // list still reaches the tasker as the payload.
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_ADD_AND_WAIT;
        command.payload = tasks;

        dispatch(cartoonId, command);
    }

    public synchronized void startTask(String cartoonId, int paintId) {
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_UPDATE_TASK;
        command.taskId = paintId;

        dispatch(cartoonId, command);
    }

    public void startAllChecked() {
        // The network is checked once for all cartoons. Type -1 shows the toast and stops; type 3
        // or an earlier confirmation starts everything; any other type asks first.
        int netType = Device.getNetType();
        if (netType == -1) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netType == 3) {
            startAll();
        } else {
            if (wifiConfirmed) {
                startAll();
            } else {
                runWithWifiWarning(new Runnable() {
                    @Override
                    public void run() {
                        startAll();
                    }
                });
            }
        }
    }

    /**
     * Sends EVENT_SCHEDULE for each tasker with a non-null unfinished list. Each call goes through
     * dispatch, so with wifiConfirmed false and a network type other than 3, each cartoon posts
     * its own warning.
     */
    public synchronized void startAll() {
        synchronized (taskMap) {
            Iterator<Map.Entry<String, PaintDownloadTasker>> iterator = taskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PaintDownloadTasker> entry = iterator.next();
                PaintDownloadTasker task = entry.getValue();
                if (task == null || task.getStatusNoFinishTasks() == null) {
                    continue;
                }

                // dispatch takes the taskMap lock again on this thread; the id already exists, so
                // no entry is added while the iterator is open.
                startDownload(task.getCartoonId());
            }
        }
    }

    public synchronized void startDownload(String cartoonId) {
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_SCHEDULE;

        dispatch(cartoonId, command);
    }

    public synchronized void queueTask(String titleId) {
        if (StringUtil.isEmpty(titleId)) return;

        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_START_WAITING;

        dispatch(titleId, command);
    }

    public synchronized void queueTaskFromMessage(CartoonDownloadEvent request) {
        if (request == null) return;
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_START_WAITING;

        dispatch(request.cartoonId, command);
    }

    public synchronized void updateTaskFromMessage(CartoonDownloadEvent request) {
        if (request == null) return;
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        // EVENT_REMOVE_AND_WAIT is not in dispatch's gated set, so it is never deferred behind the
        // dialog.
        command.type = PaintDownloadTasker.TaskEvent.EVENT_REMOVE_AND_WAIT;
        command.taskId = request.paintId;

        dispatch(request.cartoonId, command);
    }

    public synchronized void cancelTask(String cartoonId) {
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_CLEAR_ALL;
        dispatch(cartoonId, command);
    }

    /**
     * Acts only if some tasker's getCartoonId equals cartoonId. It then sends EVENT_REMOVE_TASK
     * for the paint and, on the shared pool, removes that paint from IcuCache and persists the
     * cartoon's cache.
     */
    public synchronized void stopTask(final String cartoonId, final int paintId) {
        synchronized (taskMap) {
            Iterator<Map.Entry<String, PaintDownloadTasker>> iterator = taskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PaintDownloadTasker> entry = iterator.next();
                PaintDownloadTasker task = entry.getValue();
                if (task == null || task.getCartoonId() == null
                        || !task.getCartoonId().equals(cartoonId)) {
                    continue;
                }
                pauseTask(cartoonId, paintId);
                SharedThreadPool.execute3(new Runnable() {
                    @Override
                    public void run() {
                        IcuCache.getInstance().removeValue(cartoonId, paintId);
                        IcuCache.getInstance().persist(cartoonId);
                    }
                });
            }
        }
    }

    public synchronized void pauseTask(String cartoonId, int paintId) {
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_REMOVE_TASK;
        command.taskId = paintId;

        dispatch(cartoonId, command);
    }

    /**
     * EVENT_STOP_ALL for one cartoon; pauseAll sends it to each tasker with a non-null unfinished
     * list.
     */
    public synchronized void pause(String cartoonId) {
        PaintDownloadTasker.TaskEvent command = new PaintDownloadTasker.TaskEvent();
        command.type = PaintDownloadTasker.TaskEvent.EVENT_STOP_ALL;

        dispatch(cartoonId, command);
    }

    public synchronized void pauseAll() {
        synchronized (taskMap) {
            Iterator<Map.Entry<String, PaintDownloadTasker>> iterator = taskMap.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, PaintDownloadTasker> entry = iterator.next();
                PaintDownloadTasker task = entry.getValue();
                if (task == null || task.getStatusNoFinishTasks() == null) {
                    continue;
                }
                pause(task.getCartoonId());
            }
        }
    }

    public synchronized void resumeTask(String cid) {
        synchronized (taskMap) {
            if (taskMap.containsKey(cid)) {
                PaintDownloadTasker tasks = taskMap.get(cid);
                if (tasks == null || tasks.getStatusNoFinishTasks() == null) {
                    return;
                }
                // Calls startNextWaiting directly under the lock instead of dispatching a command,
                // so the non-WiFi check does not apply here.
                tasks.startNextWaiting();
            }
        }
    }

    public synchronized PaintDownloadTask createTask(String cartoonId, int paintId, String downloadBatch) {
        // The third argument becomes the file URL of PaintDownloadTask's three-argument
        // constructor, so the task can download without a head request.
        return new PaintDownloadTask(cartoonId, paintId, downloadBatch);
    }

    public synchronized PaintDownloadTask createTaskWithUrl(String cartoonId, int paintId, String headMode, String extra) {
        // headMode and extra become the head and download-head URLs; the file URL starts empty and
        // a head request fills it in when the task starts.
        return new PaintDownloadTask(cartoonId, paintId, headMode, extra);
    }

    /**
     * Empties the whole map; entries with a null tasker or a null unfinished list are removed
     * without being cancelled.
     */
    public synchronized void clearAll() {
        synchronized (taskMap) {
            Iterator<Map.Entry<String, PaintDownloadTasker>> it = taskMap.entrySet().iterator();
            while (it.hasNext()) {
                PaintDownloadTasker taskList = it.next().getValue();
                if (taskList != null && taskList.getStatusNoFinishTasks() != null) {
                    final String cartoonId = taskList.getCartoonId();
                    // cancelTask must run before it.remove(). While the key is present, dispatch
                    // only appends the command; a missing key would make dispatch put a new tasker
                    // into the map during iteration.
                    cancelTask(cartoonId);
                    taskList.markReleased();
                    SharedThreadPool.execute3(new Runnable() {
                        @Override
                        public void run() {
                            // Cache clearing runs on the shared pool, so it may finish after
                            // clearAll returns.
                            IcuCache.getInstance().clear(cartoonId);
                        }
                    });
                }
                it.remove();
            }
        }
    }
    // endregion
}
