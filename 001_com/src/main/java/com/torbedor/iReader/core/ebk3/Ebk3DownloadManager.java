/*
 * Runs the app-wide queue of whole-book and chapter downloads, letting one task run at a time and
 * parking the rest as waiting. Books are wrapped in BookDownloadTask objects keyed by local path.
 * downloadBook and downloadChapterWithCache add, save and start these tasks, and initTaskMap
 * rebuilds unfinished ones from book rows. Serialized epub books (type 24) go to
 * SerializedEpubTaskManager's download manager instead. toggleTaskStatus and getDownloadInfo also
 * consult that manager, so callers see both queues through this one.
 */
package com.torbedor.iReader.core.ebk3;

import android.database.Cursor;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownloader;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;

import java.util.HashMap;

import app.core.AutoOrderFeeManager;
import app.core.FileDownloadInfo;
import app.core.DownloadTaskManager;
import app.core.FeeStrings;

public class Ebk3DownloadManager extends DownloadTaskManager {
    public static final int STATE_NONE = 0;
    private static final int STATE_ACTIVE = 1;
    private static Ebk3DownloadManager instance;
    /**
     * Only stored and returned by this class.
     */
    private boolean orderPack;

    private Ebk3DownloadManager() {
    }

    public static void showCancelableProgress(String title, String path) {
        APP.showProgressDialog(FeeStrings.progressTitle, new APP.ProgressDialogListener() {
            @Override
            public void onCancel(Object param) {
                // Cancelling the dialog cancels the task whose key was passed as path.
                Ebk3DownloadManager.getInstance().cancelTask((String) param);
            }
        }, path);
    }

    public static Ebk3DownloadManager getInstance() {
        Ebk3DownloadManager ebk3DownloadManager;
        // Created lazily under the class lock, so concurrent first calls share one instance.
        synchronized (Ebk3DownloadManager.class) {
            if (instance != null) {
                ebk3DownloadManager = instance;
            } else {
                instance = new Ebk3DownloadManager();
                ebk3DownloadManager = instance;
            }
        }
        return ebk3DownloadManager;
    }

    private String addTask(int bookId, String url, String localPath, int fileType, int downloadState, HashMap<String, Object> params) {
        return addTaskInternal(bookId, url, localPath, fileType, downloadState, params, false, null);
    }

    private String addTaskInternal(int bookId, String url, String localPath, int fileType, int downloadState, HashMap<String, Object> params, boolean isDownloadSyncBook, String picBookPathCache) {
        // Sync flag and cloud temp path are set before setup, then the initial downloadStatus; the
        // task is queued but not started, and localPath is returned.
        BookDownloadTask task = new BookDownloadTask();
        task.mIsDownloadSyncBook = isDownloadSyncBook;
        task.mCloudTmpPath = picBookPathCache;
        task.setup(bookId, url, localPath, fileType, params);
        task.mDownloadInfo.downloadStatus = downloadState;
        addDownloadTask(task);
        return localPath;
    }

    private String addTaskAsync(int bookId, String url, String localPath, int fileType, HashMap<String, Object> params) {
        return addTask(bookId, url, localPath, fileType, 0, params);
    }

    public String downloadBook(int bookId, String url, int fileType, String chapFeeUrl, String localPath, HashMap<String, Object> params) {
        // The url argument is the queue key: it reaches addTaskAsync in the local-path slot and
        // localPath in the URL slot. hasTask, saveTask, startTask and the return value therefore
        // all use the same key, and an existing task makes the call a no-op.
        if (hasTask(url)) {
            return url;
        }
        addTaskAsync(bookId, localPath, url, fileType, params);
        // Without a fee URL the task is saved and started. With one, the fee URL goes to
        // AutoOrderFeeManager with the key, and the task stays queued with status 0.
        if (chapFeeUrl == null || chapFeeUrl.length() <= 0) {
            saveTask(url);
            startTask(url);
        } else {
            AutoOrderFeeManager.getInstance().addFee(URL.appendURLParam(chapFeeUrl), url, 1);
        }
        return url;
    }

    public String downloadChapter(int bookId, String url, int chapFileSize, String localPath, boolean isRead, HashMap<String, Object> params) {
        return downloadChapterWithCache(bookId, url, chapFileSize, localPath, isRead, params, false, null);
    }

    public String downloadChapterWithCache(int bookId, String url, int chapFileSize, String localPath, boolean isRead, HashMap<String, Object> params, boolean isDownloadSyncBook, String cloudTmpPath) {
        if (hasTask(url)) {
            return url;
        }
        // As in downloadBook, url is the key and localPath the download URL. chapFileSize goes
        // into the slot setup forwards to init, and tasks start in status 2.
        addTaskInternal(bookId, localPath, url, chapFileSize, 2, params, isDownloadSyncBook, cloudTmpPath);
        saveTask(url);
        // Sync downloads call the base startTask directly rather than the override below, read
        // requests go through the override, and other chapters are only saved.
        if (isDownloadSyncBook) {
            super.startTask(url);
        } else if (isRead) {
            startTask(url);
        }
        return url;
    }

    @Override
    public void toggleTaskStatus(String localPath) {
        super.toggleTaskStatus(localPath);
        // The same key is toggled in the serialized epub queue too.
        SerializedEpubTaskManager.getInstance().getDownloadManager().toggleTaskStatus(localPath);
    }

    @Override
    public FileDownloadInfo getDownloadInfo(String localPath) {
        FileDownloadInfo info = super.getDownloadInfo(localPath);
        DownloadTask serialTask = SerializedEpubTaskManager.getInstance().getDownloadManager().getTask(localPath);
        // The serialized epub queue's info wins when this queue has none or when its task there is
        // in status 1.
        if (info == null || (serialTask != null && serialTask.mDownloadInfo.downloadStatus == 1)) {
            return SerializedEpubTaskManager.getInstance().getDownloadManager().getDownloadInfo(localPath);
        }
        return info;
    }

    @Override
    public void initTaskMap() {
        super.initTaskMap();
        DBAdapter db = DBAdapter.getInstance();
        // Only rows whose downstatus is not 0 are read, most recently read first.
        Cursor cursor = db.queryBooks("downstatus <> 0", "readlasttime desc", null);
        int size = cursor != null ? cursor.getCount() : 0;
        if (size <= 0) {
            Util.close(cursor);
            return;
        }
        cursor.moveToFirst();
        for (int i = 0; i < size; i++) {
            int bookId = cursor.getInt(cursor.getColumnIndex("bookid"));
            int fileType = cursor.getInt(cursor.getColumnIndex("type"));
            String url = cursor.getString(cursor.getColumnIndex("downurl"));
            String localBookPath = cursor.getString(cursor.getColumnIndex("path"));
            int chapFileSize = cursor.getInt(cursor.getColumnIndex("downtotalsize"));
            HashMap<String, Object> params = new HashMap<>();
            // With getDRMAuth false, setup never adds the DRM step, so restored tasks complete on
            // the file download alone.
            params.put("getDRMAuth", false);
            Cursor catalogCursor = null;
            // Resource fields come from the first catalog row; a lookup failure is logged and the
            // book is restored without them.
            try {
                catalogCursor = DBAdapter.getInstance().queryCatalogItemById(cursor.getLong(cursor.getColumnIndex("_id")));
                if (catalogCursor != null && catalogCursor.moveToFirst()) {
                    params.put("resourceName", catalogCursor.getString(catalogCursor.getColumnIndex("resource_name")));
                    params.put("resourceId", Integer.valueOf(catalogCursor.getInt(catalogCursor.getColumnIndex("resource_id"))));
                    params.put("resourceType", Integer.valueOf(catalogCursor.getInt(catalogCursor.getColumnIndex("resource_type"))));
                    params.put("resourceVersion", Integer.valueOf(catalogCursor.getInt(catalogCursor.getColumnIndex("resource_version"))));
                }
            } catch (Exception e) {
                LOG.e(e);
            } finally {
                Util.close(catalogCursor);
            }
            // Serialized epub books are resumed by their own download manager
            if (fileType == 24) {
                SerializedEpubDownloader task = new SerializedEpubDownloader(false);
                task.init(URL.appendURLParam(url), localBookPath, chapFileSize, true);
                task.mDownloadInfo.downloadStatus = 2;
                SerializedEpubTaskManager.getInstance().getDownloadManager().putTask(task);
            } else {
                // Arguments here are in signature order: the row's downurl becomes the URL and its
                // path the key, and the task is restored in status 2.
                addTask(bookId, url, localBookPath, chapFileSize, 2, params);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    @Override
    public void startTask(String url) {
        startTaskWithUrl(url, null);
    }

    @Override
    public void startTaskWithUrl(String url, String cdnUrl) {
        // Example: with one task running, 1 >= 1, so a second start stores its CDN URL if one is
        // given and waits until a waiting task is started, as BookDownloadTask does after pause or
        // completion.
        if (getRunTaskCount() >= getMAXExecNum()) {
            if (cdnUrl != null && cdnUrl.length() > 0) {
                setTaskUrl(url, cdnUrl);
            }
            waitTask(url);
            return;
        }
        super.startTaskWithUrl(url, cdnUrl);
    }

    @Override
    public int getMAXExecNum() {
        return 1;
    }

    public void setOrderPack(boolean orderPack) {
        this.orderPack = orderPack;
    }

    public void addTaskWithCallback(String localBookPath, String url, DownloadTask task) {
        // Any task under localBookPath is removed before the given task is put, so the new task
        // replaces it.
        removeTask(localBookPath);
        addDownloadTask(task);
    }

    public String getChapFeeUrl(int bookId) {
        // Example: bookId 42 gives URL_CHAP_FEE + "42&rt=3", and appendURLParam is applied to
        // that.
        return URL.appendURLParam(URL.URL_CHAP_FEE + bookId + "&rt=3");
    }

    public boolean isOrderPack() {
        return this.orderPack;
    }

    public void addDownloadTask(DownloadTask task) {
        putTask(task);
    }

    public DownloadTask getDownloadTask(String localPath) {
        return getTask(localPath);
    }

    public boolean isDownloading(String localPath) {
        return isTaskRunning(localPath);
    }

    public boolean isWaiting(String localPath) {
        return isTaskWaiting(localPath);
    }

    /** True when the task under this key is gone from the queue or has finished. */
    public boolean isDownloadComplete(String localPath) {
        FileDownloadInfo info = getDownloadInfo(localPath);
        return info == null || info.downloadStatus == DownloadTask.STATUS_FINISH;
    }

    public boolean isDownloadError(String localPath) {
        FileDownloadInfo info = getDownloadInfo(localPath);
        // False when no info exists for the key.
        return info != null && info.downloadStatus == DownloadTask.STATUS_ERROR;
    }

    /** On app exit: pauses every download and drops the tasks; initTaskMap restores them from the db. */
    public void release() {
        pauseAllTasks();
        clearTaskMap();
    }
}
