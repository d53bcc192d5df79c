/*
 * Keeps one foreground EPUB task and a keyed set of background tasks, and gives the foreground
 * task priority over the background ones. Public methods check their input and then post the real
 * work through the application object, so the private Internal methods run later, in the order
 * they were posted. Setting a foreground task removes or finishes any background task with the
 * same key. Starting it pauses running background tasks, and when it reports a result its observer
 * empties the slot and posts a resume of the background tasks. Background tasks move from the
 * waiting map into the executed map when started, and removal paths clear a key from both maps
 * together.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import android.os.Handler;
import android.os.Looper;

import androidx.collection.ArrayMap;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;

import app.core.SerializedEpubDownloadManager;
import app.core.StringUtil;
import app.core.TaskCallback;

public final class SerializedEpubTaskManager {
    /**
     * Upper bound for cacheChapNum; setNextCacheChapMaxNum clamps larger requests to this value.
     */
    private static final int maxCacheChapNum = 5;

    /**
     * Value returned by getCacheChapNum; it stays between 1 and maxCacheChapNum because
     * setNextCacheChapMaxNum ignores values of zero or below and clamps the rest.
     */
    private int cacheChapNum = 1;

    /**
     * Background tasks by key, whether still waiting or already started; a task leaves this map
     * when it finishes, is canceled, is removed or is taken into the front slot.
     */
    private ArrayMap<String, EpubTask> backgroundTasks = new ArrayMap<>();
    /**
     * Background tasks that startBackgroundTaskInternal has already started; a key here makes
     * later start requests for that key return at once.
     */
    private ArrayMap<String, EpubTask> executedBackgroundTasks = new ArrayMap<>();

    /**
     * The single foreground task, or null; replaced by setFrontTaskInner and cleared by its own
     * result observer, or when it is found canceled at start.
     */
    private EpubTask frontTask = null;

    /**
     * Built on the first getDownloadManager call and reused afterwards.
     */
    private SerializedEpubDownloadManager downloadManager = null;

    private SerializedEpubTaskManager() {
    }

    /**
     * Holder idiom: the instance is built when this nested class is first loaded, which the JVM
     * does lazily under its class-initialization lock.
     */
    public static class SingletonHolder {
        private static final SerializedEpubTaskManager instance = new SerializedEpubTaskManager();

        private SingletonHolder() {
        }

        public static SerializedEpubTaskManager getInstance() {
            return instance;
        }
    }

    public static SerializedEpubTaskManager getInstance() {
        return SingletonHolder.getInstance();
    }

    // Task status codes: 0 idle, 1 running, 2 paused, 3 canceled
    private void resumeAllBackgroundTasksInternal() {
        // Canceled tasks are gathered here and removed after the loop, because removing entries
        // from backgroundTasks while iterating its values view would disturb the iteration.
        ArrayList<EpubTask> nulls = null;
        for (final EpubTask task : backgroundTasks.values()) {
            LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTask" + "Internal");
            if (task != null) {
                int status = task.getStatus();
                // A paused task is resumed on the main looper; the observer attached just before
                // resume drops the task's observers and removes it from both maps once it reports
                // a result.
                if (status == 2) {
                    LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTask" + "Internal PAUSED::" + task.getKey());
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            task.appendObserver(new TaskCallback() {
                                @Override
                                public void onResult(final com.torbedor.iReader.task.serial.SerialTask finishedTask, final boolean succeed,
                                                   final Object extra) {
                                    EpubTask task = (EpubTask) finishedTask;
                                    task.clearObservers();
                                    executedBackgroundTasks.remove(task.getKey());
                                    backgroundTasks.remove(task.getKey());
                                }
                            });
                            task.resume();
                        }
                    });
                } else if (status == 0) {
                    LOG.D("SERIALIZEDEPUB", "resumeAllBackgroundTask" + "Internal IDLE::" + task.getKey());
                    (new Handler(Looper.getMainLooper())).post(new Runnable() {
                        @Override
                        public void run() {
                            task.appendObserver(new TaskCallback() {
                                @Override
                                public void onResult(final com.torbedor.iReader.task.serial.SerialTask finishedTask, final boolean succeed,
                                                   final Object extra) {
                                    EpubTask task = (EpubTask) finishedTask;
                                    task.clearObservers();
                                    executedBackgroundTasks.remove(task.getKey());
                                    backgroundTasks.remove(task.getKey());
                                }
                            });
                            task.markRunning();
                        }
                    });
                } else if (status == 3) {
                    if (nulls == null) {
                        nulls = new ArrayList<>();
                    }
                    nulls.add(task);
                }
            }
        }

        // Canceled tasks get no observer; they only lose their observers and are dropped from both
        // maps.
        if (nulls != null) {
            for (EpubTask task : nulls) {
                LOG.E("SERIALIZEDEPUB", "resumeAllBackgroundTask" + "Internal CANCELED::" + task.getKey());
                task.clearObservers();
                executedBackgroundTasks.remove(task.getKey());
                backgroundTasks.remove(task.getKey());
            }
        }
    }

    /**
     * Empty keys are dropped before posting; from addAndStartBackgroundTask this start is posted
     * right after the add request.
     */
    private void postStartBackgroundTask(final String taskKey) {
        if (StringUtil.isEmpty(taskKey))
            return;

        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                startBackgroundTaskInternal(taskKey);
            }
        });
    }

    private void startBackgroundTaskInternal(final String taskKey) {
        // No background task starts while the front task is running; && binds tighter than ||, so
        // an empty key fails whatever the front task's state.
        if (frontTask != null && frontTask.getStatus() == 1 || StringUtil.isEmpty(taskKey)) {
            LOG.E("SERIALIZEDEPUB", "startBackgroundTask" + "Internal fail");
            return;
        }

        // The key was already started once, so a repeated start request is ignored.
        if (executedBackgroundTasks.containsKey(taskKey)) {
            return;
        }

        final EpubTask task = backgroundTasks.get(taskKey);


        if (task == null || task.getStatus() == 1) {
            LOG.E("SERIALIZEDEPUB", "startBackgroundTask" + "Internal fail");
            return;
        }

        // Recorded as executed before markRunning, so a second request for the same key stops at
        // the executed check above.
        executedBackgroundTasks.put(taskKey, task);

        task.appendObserver(new TaskCallback() {
            @Override
            public void onResult(final com.torbedor.iReader.task.serial.SerialTask finishedTask, final boolean succeed, final Object extra) {
                // Reacts only to the result of this same task; on any result, success or not, the
                // task is forgotten from both maps.
                if (task != null && task == finishedTask) {
                    task.clearObservers();
                    executedBackgroundTasks.remove(taskKey);
                    backgroundTasks.remove(taskKey);
                }
            }
        });

        LOG.D("SERIALIZEDEPUB", "startBackgroundTask" + "Internal");
        task.markRunning();
    }

    /**
     * Acts on the front slot by status: paused is resumed and idle is started, each after
     * attaching the caller's observer; canceled empties the slot and hides the progress dialog;
     * running only logs. The background pause is posted, so it runs after the front task has been
     * resumed or started.
     */
    private void startFrontTaskInternal(TaskCallback ob) {
        if (frontTask != null) {
            if (frontTask.getStatus() == 2) {
                LOG.E("SERIALIZEDEPUB", "startFrontTask" + "Internal PAUSED ");
                pauseAllBackgroundTasks();
                if (ob != null) {
                    frontTask.appendObserver(ob);
                }
                frontTask.resume();
            } else if (frontTask.getStatus() == 0) {
                LOG.D("SERIALIZEDEPUB", "startFrontTask" + "Internal IDLE ");
                pauseAllBackgroundTasks();
                if (ob != null) {
                    frontTask.appendObserver(ob);
                }
                frontTask.markRunning();
            } else if (frontTask.getStatus() == 3) {
                LOG.E("SERIALIZEDEPUB", "startFrontTask" + "Internal CANCELED ");
                APP.hideProgressDialog();
                frontTask.clearObservers();
                frontTask = null;
            } else if (frontTask.getStatus() == 1) {
                LOG.E("SERIALIZEDEPUB", "startFrontTask" + "Internal RUNNING:: " + frontTask.getKey());
            }
        } else {
            LOG.E("SERIALIZEDEPUB", "startFrontTask" + "Internal mfrontReadOrderTask == null ");
        }
    }

    /**
     * A null task or key is ignored. If the front task has the same key, the incoming task is
     * paused and the front slot is emptied without finishing the old front task or detaching its
     * observers.
     */
    private void addBackgroundTaskInternal(final EpubTask task) {
        if (task == null || task.getKey() == null) {
            return;
        }
        if (frontTask != null && frontTask.getKey().equals(task.getKey())) {
            LOG.E("SERIALIZEDEPUB", "addBackgroundTask" + "Internal equals frontReadOrderTask");
            task.pause();
            frontTask = null;
        }
        // Duplicates are ignored: a key that is already waiting or already started keeps its
        // existing task.
        if (!backgroundTasks.containsKey(task.getKey()) && !executedBackgroundTasks.containsKey(task.getKey())) {
            LOG.D("SERIALIZEDEPUB", "addBackgroundTask" + "Internal");
            backgroundTasks.put(task.getKey(), task);
        }
    }

    private void cancelFrontTaskInternal() {
        // Only a front task that is not already canceled is finished; the slot itself is not
        // cleared in this method.
        if (frontTask != null && frontTask.getStatus() != 3) {
            LOG.D("SERIALIZEDEPUB", "cancelFrontTask" + "Internal");
            frontTask.markFinished();
            if (frontTask != null) {
                frontTask.setPending();
                frontTask.notifyObserversDefault();
            }
            APP.sendEmptyMessage(920004);
        } else {
            LOG.E("SERIALIZEDEPUB", "cancelFrontTask" + "Internal  fail");
        }
    }

    /**
     * A front key is canceled through the posted cancelFrontTask, so it takes effect one post
     * later; a background key is finished at once, with its observers cleared before markFinished.
     */
    private void cancelTaskInternal(final String taskKey) {
        if (StringUtil.isEmpty(taskKey))
            return;

        if (frontTask != null && frontTask.getKey().equals(taskKey)) {
            LOG.D("SERIALIZEDEPUB", "cancelTask" + "Internal " + "cancelFrontTask");
            cancelFrontTask();
        } else if (backgroundTasks != null && backgroundTasks.containsKey(taskKey)) {
            EpubTask task = backgroundTasks.get(taskKey);
            if (task != null && task.getStatus() != 3) {
                LOG.D("SERIALIZEDEPUB", "cancelTask" + "Internal " + "cancelBackgroundTask");
                task.clearObservers();
                task.markFinished();
                backgroundTasks.remove(taskKey);
                executedBackgroundTasks.remove(taskKey);
            }
        }
    }

    private void setFrontTaskInner(EpubTask task) {
        // A task already started in the background is canceled here, before the front slot takes
        // its key. A task still waiting is just taken out of the waiting map.
        if (executedBackgroundTasks.containsKey(task.getKey())) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mHasExcuteBackgroundReadOrderTasks containsKey::" + task.getKey());
            EpubTask bgTask = executedBackgroundTasks.get(task.getKey());
            if (bgTask != null && bgTask.getStatus() != 3) {
                bgTask.clearObservers();
                bgTask.markFinished();
                backgroundTasks.remove(task.getKey());
                executedBackgroundTasks.remove(task.getKey());
            }
        } else if (backgroundTasks.containsKey(task.getKey())) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mBackgroundReadOrderTasks containsKey::" + task.getKey());
            backgroundTasks.remove(task.getKey());
        }
        // Any previous front task is finished with its observers detached first, so its result
        // observer, which would empty the slot and resume background tasks, is gone before
        // markFinished.
        if (frontTask != null) {
            LOG.E("SERIALIZEDEPUB", "setFrontTaskInner mfrontReadOrderTask != null ");
            frontTask.clearObservers();
            frontTask.markFinished();
            frontTask = null;
        }


        frontTask = task;

        // When the front task finishes, background tasks are resumed
        frontTask.appendObserver(new TaskCallback() {
            @Override
            public void onResult(final com.torbedor.iReader.task.serial.SerialTask finishedTask, final boolean succeed, final Object extra) {
                // The identity check ignores results from a task that has since left the front
                // slot.
                if (frontTask != null && frontTask == finishedTask) {
                    frontTask.clearObservers();
                    frontTask = null;
                    resumeAllBackgroundTasks();
                }
            }
        });
    }

    /**
     * Looks only at backgroundTasks; a started task is still in this map, so it is found as well.
     * Throws on null input, so callers check before calling.
     */
    private boolean hasBackgroundTask(EpubTask task) {
        if (task == null || task.getKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }

        String key = task.getKey();

        return backgroundTasks.containsKey(key);
    }

    private boolean isFrontTask(EpubTask task) {
        if (task == null || task.getKey() == null) {
            throw new RuntimeException("ReadOrderTask or key can not be null");
        }

        String key = task.getKey();

        // Compares keys, not objects, so a different task object with the front task's key counts
        // as front.
        return frontTask != null && key.equals(frontTask.getKey());
    }

    /**
     * Posted, so the pause runs after work that was already queued.
     */
    private void pauseAllBackgroundTasks() {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                pauseAllBackgroundTasksInternal();
            }
        });
    }

    /**
     * Running tasks are collected first and paused after the loop, keeping pause calls out of the
     * values iteration; idle, paused and canceled tasks are untouched.
     */
    private void pauseAllBackgroundTasksInternal() {
        if (backgroundTasks != null) {
            LOG.D("SERIALIZEDEPUB", "pauseAllBackgroundTask" + "Internal");
            ArrayList<EpubTask> nulls = null;
            for (EpubTask task : backgroundTasks.values()) {
                if (task != null && task.getStatus() == 1) {
                    if (nulls == null) {
                        nulls = new ArrayList<>();
                    }
                    nulls.add(task);
                }
            }

            if (nulls != null) {
                for (EpubTask task : nulls) {
                    task.pause();
                }
            }
        }
    }

    private void resumeAllBackgroundTasks() {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                resumeAllBackgroundTasksInternal();
            }
        });
    }

    /**
     * setFrontTask and the start are posted in that order. If the key is already in front,
     * setFrontTask returns early and the existing front task is the one started.
     */
    public void startFrontTask(EpubTask task) {
        if (task != null && !StringUtil.isEmpty(task.getKey())) {
            this.setFrontTask(task);
            postStartFrontTask(null);
        }
    }

    public void startFrontTaskWithCallback(EpubTask task, final TaskCallback ob) {
        if (task != null && !StringUtil.isEmpty(task.getKey())) {
            this.setFrontTask(task);
            postStartFrontTask(ob);
        }
    }

    /**
     * Public, so a caller can restart the current front slot with an observer; if the slot is
     * empty when the post runs, it only logs.
     */
    public void postStartFrontTask(final TaskCallback ob) {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                startFrontTaskInternal(ob);
            }
        });
    }

    /**
     * Adds the task, then requests its start; the start is refused while the front task is
     * running.
     */
    public void addAndStartBackgroundTask(EpubTask task) {
        if (task != null && !StringUtil.isEmpty(task.getKey())) {
            this.addBackgroundTask(task);
            postStartBackgroundTask(task.getKey());
        }
    }

    public int getCacheChapNum() {
        return cacheChapNum;
    }


    public SerializedEpubDownloadManager getDownloadManager() {
        if (downloadManager == null)
            downloadManager = new SerializedEpubDownloadManager();
        return downloadManager;
    }

    public void addBackgroundTask(final EpubTask task) {
        if (task == null || StringUtil.isEmpty(task.getKey())) {
            return;
        }

        // Quick check before posting; addBackgroundTaskInternal checks both maps again when the
        // post runs.
        if (hasBackgroundTask(task)) {
            return;
        }

        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                addBackgroundTaskInternal(task);
            }
        });
    }

    /**
     * Finishes every waiting or started background task for the given book id; the front task is
     * not touched. Matches are collected first so the map is not changed during iteration.
     */
    public void cancelBackgroundTasksByBookId(final int bookId) {

        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                if (backgroundTasks != null && backgroundTasks.size() > 0) {
                    ArrayList<EpubTask> nulls = null;
                    for (EpubTask task : backgroundTasks.values()) {
                        if (task.getBookId() == (bookId)) {
                            if (nulls == null) {
                                nulls = new ArrayList<>();
                            }
                            nulls.add(task);
                        }
                    }

                    if (nulls != null) {
                        for (EpubTask task : nulls) {
                            LOG.D("SERIALIZEDEPUB", "cancelAllBackgroundTask CANCELED::" + task.getKey());
                            task.clearObservers();
                            task.markFinished();
                            executedBackgroundTasks.remove(task.getKey());
                            backgroundTasks.remove(task.getKey());
                        }
                    }
                }
            }
        });
    }

    public void cancelFrontTask() {
        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                cancelFrontTaskInternal();
            }
        });
    }

    /**
     * Empty keys are ignored here, before anything is posted.
     */
    public void cancelTask(final String taskKey) {
        if (StringUtil.isEmpty(taskKey))
            return;

        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                cancelTaskInternal(taskKey);
            }
        });
    }


    /**
     * Checks the front slot before the background map. Reads happen without posting, so a task
     * whose add or set request is still queued is not found yet.
     */
    public EpubTask getTask(String taskKey) {
        if (StringUtil.isEmpty(taskKey))
            return null;

        if (frontTask != null && frontTask.getKey().equals(taskKey)) {
            return frontTask;
        }

        if (backgroundTasks != null) {
            return backgroundTasks.get(taskKey);
        }
        return null;
    }

    public int getTaskStatus(String taskKey) {
        EpubTask task = getTask(taskKey);
        if (task != null) {
            return task.getStatus();
        }
        // -1 means no task has this key, which lies outside the status codes 0 to 3.
        return -1;
    }

    public void setFrontTask(final EpubTask task) {
        if (task == null || StringUtil.isEmpty(task.getKey()))
            return;

        // When the key is already in front, nothing is replaced, so the existing task keeps its
        // observers and state.
        if (isFrontTask(task)) {
            LOG.D("SERIALIZEDEPUB", "setFrontTask  hasFrontTask::" + task.getKey());
            return;
        }

        IreaderApplication.getInstance().post(new Runnable() {
            @Override
            public void run() {
                setFrontTaskInner(task);
            }
        });
    }

    /**
     * Example: 3 sets 3, 8 is clamped to 5, and 0 or -2 leave the previous value in place.
     */
    public void setNextCacheChapMaxNum(int num) {
        if (num <= 0)
            return;

        cacheChapNum = num;

        if (num > maxCacheChapNum) {
            cacheChapNum = maxCacheChapNum;
        }
    }

    /**
     * Reports whether the key is known at all, not whether its status is running; a paused or idle
     * task also gives true.
     */
    public boolean isTaskRunning(String taskKey) {
        return hasTask(taskKey);
    }

    public boolean hasTask(String taskKey) {
        if (StringUtil.isEmpty(taskKey))
            return false;

        if (frontTask != null && frontTask.getKey().equals(taskKey)) {
            return true;
        }

        if (backgroundTasks != null && backgroundTasks.containsKey(taskKey)) {
            return true;
        }

        return false;
    }

    /**
     * Removes the task at once without posting and without changing its status; the front slot is
     * left as it is.
     */
    public void removeTask(EpubTask task) {
        if (task == null || StringUtil.isEmpty(task.getKey()))
            return;

        task.clearObservers();

        executedBackgroundTasks.remove(task.getKey());
        backgroundTasks.remove(task.getKey());
    }
}
