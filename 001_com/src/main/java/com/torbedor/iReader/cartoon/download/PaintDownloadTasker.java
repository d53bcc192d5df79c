/*
 * Keeps one cartoon's per-paint download tasks in a map keyed by paintId and schedules them so
 * that at most one task is running at a time. Callers submit a TaskEvent to addCommand, which
 * holds the map lock and dispatches to the private add, remove, clear, stop, update and scheduling
 * steps. The public getters return counts and sorted copies taken under the same lock. Task state
 * is read from each task's FileDownloadInfo.downloadStatus, where 1 is counted as running, 3 as
 * waiting and 4 as finished. Tasks move between states through start2, pause2, setWaiting and
 * stop, and removeTask and clearAll also cancel the paint's head download in CartoonHeadManager.
 */
package com.torbedor.iReader.cartoon.download;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import app.core.FileDownloadInfo;
import app.core.IcuCache;

class PaintDownloadTasker {
    public boolean released;
    private String cartoonId;
    /**
     * TreeMap, so every loop below visits tasks in ascending paintId order. Writers lock on this
     * map. The read-only getters lock on it while they iterate it.
     */
    public final TreeMap<Integer, PaintDownloadTask> tasks = new TreeMap();

    /**
     * Command handed to addCommand: type picks the action, taskId is the paintId for remove and
     * update events, and mode and payload (an ArrayList of PaintDownloadTask) are used by the add
     * events.
     */
    public static class TaskEvent {
        public static final int EVENT_ADD_AND_WAIT = 8;
        public static final int EVENT_ADD_TASKS = 1;
        public static final int EVENT_CLEAR_ALL = 5;
        public static final int EVENT_REMOVE_AND_WAIT = 9;
        public static final int EVENT_REMOVE_TASK = 4;
        public static final int EVENT_SCHEDULE = 2;
        public static final int EVENT_START_WAITING = 17;
        public static final int EVENT_STOP_ALL = 3;
        public static final int EVENT_UPDATE_TASK = 7;
        public Object payload;
        public int mode;
        public int taskId;
        public int type;
    }

    public PaintDownloadTasker(String str) {
        this.cartoonId = str;
    }

    /**
     * Cancels the paint's head download first, even when no task with that paintId is in the map,
     * and only then removes and stops the task if one is present.
     */
    private void removeTask(int i) {
        synchronized (this.tasks) {
            CartoonHeadManager.getInstance().cancelTask(PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(i)));
            if (this.tasks.containsKey(Integer.valueOf(i))) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) this.tasks.remove(Integer.valueOf(i));
                if (paintDownloadTask != null) {
                    paintDownloadTask.stop();
                }
            }
        }
    }

    private void updateTask(int i) {
        synchronized (this.tasks) {
            // Free slots equal 1 minus the running count, and the count is taken once before the
            // switch, e.g. with one task running the result is 1 - 1 = 0, so any task reaching a
            // start branch is held back instead.
            int runningCount = 1 - getRunningTask();
            if (this.tasks.containsKey(Integer.valueOf(i))) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) this.tasks.get(Integer.valueOf(i));
                if (paintDownloadTask == null) {
                    return;
                }
                // A running task (1) is paused and the slot is offered to waiting tasks; status 2
                // starts if a slot is free, else waits; status 3 starts if free, else is paused;
                // finished (4) is left alone; any other status starts or pauses.
                switch (paintDownloadTask.getDownload().downloadStatus) {
                    case 1:
                        paintDownloadTask.pause2();
                        // The nested synchronized on tasks does not block because Java monitors
                        // are reentrant, and the lowest-paintId waiting task can take the slot
                        // this pause frees.
                        startWaiting();
                        break;
                    case 2:
                        if (runningCount > 0) {
                            paintDownloadTask.start2();
                            break;
                        }
                        paintDownloadTask.setWaiting();
                        break;
                    case 3:
                        if (runningCount > 0) {
                            paintDownloadTask.start2();
                            break;
                        }
                        paintDownloadTask.pause2();
                        break;
                    case 4:
                        break;
                    default:
                        if (runningCount > 0) {
                            paintDownloadTask.start2();
                            break;
                        }
                        paintDownloadTask.pause2();
                        break;
                }
            }
        }
    }

    /**
     * Empties the map and cancels every paint's head download; tasks already finished (status 4)
     * are removed without calling stop.
     */
    private void clearAll() {
        synchronized (this.tasks) {
            Iterator it = this.tasks.entrySet().iterator();
            while (it.hasNext()) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) ((Map.Entry) it.next()).getValue();
                // Removing through the iterator keeps the loop valid, whereas tasks.remove here
                // would make the next it.next throw ConcurrentModificationException.
                it.remove();
                CartoonHeadManager.getInstance().cancelTask(PATH.getCartoonPaintHeadPath(cartoonId, String.valueOf(paintDownloadTask.paintId)));
                if (paintDownloadTask.getDownload().downloadStatus != 4) {
                    paintDownloadTask.stop();
                }
            }
        }
    }

    /**
     * Pauses each task that has a download and is not finished; all tasks stay in the map.
     */
    private void stopAll() {
        synchronized (this.tasks) {
            for (Map.Entry value : this.tasks.entrySet()) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) value.getValue();
                FileDownloadInfo download = paintDownloadTask.getDownload();
                if (!(download == null || download.downloadStatus == 4)) {
                    paintDownloadTask.pause2();
                }
            }
        }
    }

    /**
     * Drops the entry only: unlike removeTask it neither stops the task nor cancels its head
     * download.
     */
    private void forgetTask(int i) {
        synchronized (this.tasks) {
            if (this.tasks.containsKey(Integer.valueOf(i))) {
                this.tasks.remove(Integer.valueOf(i));
            }
        }
    }

    /**
     * Visits tasks in ascending paintId and, skipping finished and running ones, starts a task
     * while the single slot is free and marks the rest waiting.
     */
    private void scheduleAll() {
        synchronized (this.tasks) {
            for (Map.Entry value : this.tasks.entrySet()) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) value.getValue();
                int i = paintDownloadTask.getDownload().downloadStatus;
                if (!(i == 4 || i == 1)) {
                    // The running count is taken again on each pass, so once an earlier start2 in
                    // this loop has set its task to status 1, later tasks get setWaiting.
                    if (1 - getRunningTask() <= 0) {
                        paintDownloadTask.setWaiting();
                    } else {
                        paintDownloadTask.start2();
                    }
                }
            }
        }
    }

    /**
     * Starts at most one waiting task when no task is running, scanning in ascending paintId
     * order.
     */
    private void startWaiting() {
        LOG.I("Tasker", "---startWaiting----");
        synchronized (this.tasks) {
            // only one task may be running at a time
            int runningCount = 1 - getRunningTask();
            if (runningCount <= 0) {
                return;
            }
            // i counts tasks started in this call; the loop returns once i reaches the free-slot
            // count, so with one free slot it stops at the entry after the first start.
            int i = 0;
            for (Map.Entry value : this.tasks.entrySet()) {
                if (i >= runningCount) {
                    return;
                }
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) value.getValue();
                // The network type is read again for every task visited.
                int netType = DeviceInfor.getNetType(APP.getAppContext());
                FileDownloadInfo download = paintDownloadTask.getDownload();
                if (download != null) {
                    // When getNetType returns -1, each unfinished task reached is paused instead
                    // of started, and since i does not grow the loop then visits every entry.
                    if (netType == -1 && download.downloadStatus != 4) {
                        paintDownloadTask.pause2();
                    } else if (download.downloadStatus == 3) {
                        i++;
                        paintDownloadTask.start2();
                    }
                }
            }
        }
    }

    /**
     * A null list adds nothing. A task is skipped when its paint file already exists on disk or
     * its paintId is already in the map, so the task already stored is kept. Mode 2 pauses, mode 3
     * sets waiting and any other mode leaves the task's state unchanged. Each accepted task is
     * registered in IcuCache with its head URL before it is stored.
     */
    private void addTasks(ArrayList<PaintDownloadTask> arrayList, int i) {
        synchronized (this.tasks) {
            int i2;
            if (arrayList == null) {
                i2 = 0;
            } else {
                i2 = arrayList.size();
            }
            for (int i3 = 0; i3 < i2; i3++) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) arrayList.get(i3);
                if (!FILE.isExist(PATH.getPaintPath(this.cartoonId, String.valueOf(paintDownloadTask.paintId))) && !this.tasks.containsKey(Integer.valueOf(paintDownloadTask.paintId))) {
                    switch (i) {
                        case 2:
                            paintDownloadTask.pause2();
                            break;
                        case 3:
                            paintDownloadTask.setWaiting();
                            break;
                    }
                    IcuCache.getInstance().putTask(paintDownloadTask.cartoonId, paintDownloadTask.paintId, paintDownloadTask.downloadHeadUrl);
                    this.tasks.put(Integer.valueOf(paintDownloadTask.paintId), paintDownloadTask);
                }
            }
        }
    }

    public void markReleased() {
        this.released = true;
    }

    /**
     * Returns null when no task is stored under this paintId.
     */
    public FileDownloadInfo getDownload2(int i) {
        PaintDownloadTask paintDownloadTask = (PaintDownloadTask) this.tasks.get(Integer.valueOf(i));
        return paintDownloadTask == null ? null : paintDownloadTask.getDownload();
    }

    public boolean containsTask(int i) {
        return this.tasks.containsKey(Integer.valueOf(i));
    }

    public String getCartoonId() {
        return this.cartoonId;
    }

    /**
     * Counts every task whose status is not 4.
     */
    public int getNoFinishTaskSize() {
        int i = 0;
        synchronized (this.tasks) {
            for (Map.Entry value : this.tasks.entrySet()) {
                i = ((PaintDownloadTask) value.getValue()).getDownload().downloadStatus != 4 ? i + 1 : i;
            }
        }
        return i;
    }

    /**
     * Counts status-1 tasks; the scheduling code uses 1 minus this value as the number of free
     * slots.
     */
    public int getRunningTask() {
        int i = 0;
        synchronized (this.tasks) {
            for (Map.Entry value : this.tasks.entrySet()) {
                i = ((PaintDownloadTask) value.getValue()).getDownload().downloadStatus == 1 ? i + 1 : i;
            }
        }
        return i;
    }

    /**
     * Collects the unfinished tasks under the lock and then orders them with
     * CartoonUtil.sortDownloads outside it; lists with fewer than two entries are returned as
     * collected.
     */
    public ArrayList<PaintDownloadTask> getStatusNoFinishTasks() {
        ArrayList<PaintDownloadTask> arrayList = new ArrayList();
        synchronized (this.tasks) {
            for (Map.Entry value : this.tasks.entrySet()) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) value.getValue();
                if (paintDownloadTask.getDownload().downloadStatus != 4) {
                    arrayList.add(paintDownloadTask);
                }
            }
        }
        if (arrayList.size() < 2) {
            return arrayList;
        }
        CartoonUtil.sortDownloads(arrayList);
        return arrayList;
    }

    /**
     * Copies all tasks under the lock, then sorts the copy outside it by ascending paintId.
     */
    public ArrayList<PaintDownloadTask> getTasks() {
        ArrayList<PaintDownloadTask> arrayList;
        synchronized (this.tasks) {
            arrayList = new ArrayList(this.tasks.values());
        }
        if (arrayList.size() < 2) {
            return arrayList;
        }
        Collections.sort(arrayList, new Comparator<PaintDownloadTask>() {
            public int compare(PaintDownloadTask paintDownloadTask, PaintDownloadTask paintDownloadTask2) {
                return paintDownloadTask.paintId > paintDownloadTask2.paintId ? 1 : -1;
            }
        });
        return arrayList;
    }

    /**
     * Counts tasks with status 3.
     */
    public int getWaitingTask() {
        int i = 0;
        synchronized (this.tasks) {
            for (Map.Entry value : this.tasks.entrySet()) {
                i = ((PaintDownloadTask) value.getValue()).getDownload().downloadStatus == 3 ? i + 1 : i;
            }
        }
        return i;
    }

    /**
     * Finds the lowest-paintId waiting task and starts it only if no task is running; in either
     * case the loop ends at that first waiting task.
     */
    public void startNextWaiting() {
        synchronized (this.tasks) {
            for (Map.Entry value : this.tasks.entrySet()) {
                PaintDownloadTask paintDownloadTask = (PaintDownloadTask) value.getValue();
                if (paintDownloadTask.getDownload().downloadStatus == 3) {
                    if (1 - getRunningTask() > 0) {
                        paintDownloadTask.start2();
                    }
                    break;
                }
            }
        }
    }

    /**
     * Holds the lock for the whole event, so compound events like EVENT_ADD_AND_WAIT and
     * EVENT_REMOVE_AND_WAIT run without other changes interleaving. Types with no case here are
     * ignored.
     */
    public void addCommand(TaskEvent event) {
        synchronized (this.tasks) {
            switch (event.type) {
                case TaskEvent.EVENT_ADD_TASKS:
                    // event.mode goes straight to addTasks, where 2 pauses new tasks, 3 sets them
                    // waiting and other values leave them as given.
                    addTasks((ArrayList) event.payload, event.mode);
                    break;
                case TaskEvent.EVENT_SCHEDULE:
                    scheduleAll();
                    break;
                case TaskEvent.EVENT_STOP_ALL:
                    stopAll();
                    break;
                case TaskEvent.EVENT_REMOVE_TASK:
                    removeTask(event.taskId);
                    break;
                case TaskEvent.EVENT_CLEAR_ALL:
                    clearAll();
                    break;
                case TaskEvent.EVENT_UPDATE_TASK:
                    updateTask(event.taskId);
                    break;
                case TaskEvent.EVENT_ADD_AND_WAIT:
                    // Tasks added by this event are always set waiting (mode 3). startWaiting runs
                    // even when the list is null or empty.
                    ArrayList arrayList = (ArrayList) event.payload;
                    if (arrayList != null && arrayList.size() > 0) {
                        addTasks(arrayList, 3);
                    }
                    startWaiting();
                    break;
                case TaskEvent.EVENT_REMOVE_AND_WAIT:
                    // The entry is dropped without stop or head cancel, then startWaiting offers
                    // the slot to the waiting tasks.
                    forgetTask(event.taskId);
                    startWaiting();
                    break;
                case TaskEvent.EVENT_START_WAITING:
                    startWaiting();
                    break;
            }
        }
    }
}
