/*
 * Keeps download tasks in a ConcurrentHashMap keyed by downloadInfo.filePathName, fills it from
 * FileDownloadDatabase when the singleton is first built, and writes adds, removals and status
 * reports back to that database. Callers add a ThemeItem and then start, pause, toggle or cancel
 * the task by its path. start sends type-6 tasks through a limit of three running at once, and
 * startAPKWaitingTask later starts the ones left at status 3. notifyTaskStarted, notifyTaskRunning
 * and onChangeStatus pass the task's ThemeItem on to the FileDownloadStatusCallback.
 * checkBookAndDeleteRecord copies type-9 tasks whose files exist on disk into the bookshelf
 * database.
 */
package com.torbedor.iReader.fileDownload;

import android.content.Context;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.core.ShelfBookHolder;
import app.core.DefaultDownloadListener;
import app.core.FileDownloadStatusCallback;
import app.core.StringUtil;
import app.core.ThemeItem;

/**
 * Singleton that holds every download task in memory, keyed by downloadInfo.key, and mirrors each
 * add or removal into FileDownloadDatabase.
 */
public class FileDownloadManager {
    public static final String BOOK_ID = "bookId";
    /**
     * Set once by getInstance under double-checked locking, and volatile so other threads see a
     * fully built manager.
     */
    private static volatile FileDownloadManager instance;
    /**
     * Shared by shouldWaitApkTask and startAPKWaitingTask, which both stop once a count of
     * status-1 type-6 tasks reaches it.
     */
    private static final int MAX_APK_TASKS = 3;
    /**
     * listener is assigned only in setDefaultDownloadListener, and every method that reports to it
     * checks it for null first.
     */
    private FileDownloadStatusCallback listener;
    private FileDownloadDatabase downloadDb = new FileDownloadDatabase();
    /**
     * Concurrent so the unsynchronized readers can iterate while synchronized methods add or
     * remove entries.
     */
    private Map<String, FileDownload> downloadTasks = new ConcurrentHashMap<>();

    private FileDownloadManager() {
        // The map is filled before getInstance can return the manager, so tasks saved in earlier
        // sessions are found by the first lookup.
        this.downloadDb.loadAll(this.downloadTasks);
        setDefaultDownloadListener();
    }

    // At most three APK downloads run at once; any further one is put into waiting.
    private synchronized boolean shouldWaitApkTask(FileDownload fileDownload) {
        ThemeItem themeItem = fileDownload.mFileProperty;
        // Only type-6 tasks are limited; any other type returns false without scanning the map.
        if (themeItem != null && themeItem.type == 6) {
            int i = 0;
            for (Map.Entry<String, FileDownload> entry : this.downloadTasks.entrySet()) {
                ThemeItem themeItem2 = entry.getValue().mFileProperty;
                // The count includes the task itself if it already has status 1. With two matches
                // the loop ends at 2 and returns false; a third match raises i2 to 3, and the task
                // is set waiting.
                if (themeItem2.type == 6 && themeItem2.downloadInfo.downloadStatus == 1) {
                    int i2 = i + 1;
                    if (i2 >= MAX_APK_TASKS) {
                        fileDownload.waiting();
                        return true;
                    }
                    i = i2;
                }
            }
            return false;
        }
        return false;
    }

    private void notifyListenerStatus(ThemeItem themeItem) {
        FileDownloadStatusCallback resultCallback5 = this.listener;
        if (resultCallback5 != null && themeItem != null) {
            // Sends two reports back to back, 5 and then 4, for the same item; this pair is the
            // only notification cancel sends.
            resultCallback5.onResult(themeItem, 5);
            this.listener.onResult(themeItem, 4);
        }
    }

    private boolean removeTaskRecord(String filePath) {
        // The database row is deleted only when the map held the path, so an unknown path leaves
        // the database alone and returns false.
        if (this.downloadTasks.remove(filePath) == null) {
            return false;
        }
        this.downloadDb.deleteByPath(filePath);
        return true;
    }

    public static FileDownloadManager getInstance() {
        if (instance == null) {
            synchronized (FileDownloadManager.class) {
                if (instance == null) {
                    instance = new FileDownloadManager();
                }
            }
        }
        return instance;
    }

    private void saveBookToShelf(ThemeItem themeItem) {
        if (themeItem == null) {
            return;
        }
        try {
            String filePath = themeItem.downloadInfo.filePathName;
            // The cover path is derived from the book's file path; an old-style cover file, if
            // present, is renamed to it before the book row points there.
            String coverPathName = PATH.getCoverPathName(filePath);
            // Type 24 only when the extension is zyepub, ignoring case; any other extension, ebk3
            // included, gives 9. So book.ZYEPUB gives 24 and book.epub gives 9.
            int bookType = ("ebk3".equalsIgnoreCase(FILE.getExt(filePath)) || !"zyepub".equalsIgnoreCase(FILE.getExt(filePath))) ? 9 : 24;
            BookItem bookItem = new BookItem(filePath);
            File file = new File(PATH.getCoverPathByOld(filePath));
            File file2 = new File(coverPathName);
            if (file.exists()) {
                file.renameTo(file2);
            }
            bookItem.mCoverPath = coverPathName;
            bookItem.mType = bookType;
            InstallParams installParams = themeItem.extra;
            if (installParams != null) {
                try {
                    // A missing or non-numeric bookId leaves mBookID at the BookItem default,
                    // because the parse error is swallowed.
                    bookItem.mBookID = Integer.parseInt(installParams.get(BOOK_ID));
                } catch (Exception unused) {
                }
            }
            bookItem.mReadTime = System.currentTimeMillis();
            bookItem.mClass = "书架";
            // Items of type 9 get source 2, all others 0.
            bookItem.mBookSrc = themeItem.type == 9 ? 2 : 0;
            // Any exception from the path handling or the insert is logged, and the book is then
            // not shelved.
            DBAdapter.getInstance().insertBook(bookItem);
        } catch (Exception e) {
            LOG.e(e);
        }
    }

    private ArrayList<FileDownload> getTasksByStatus(int downloadStatus) {
        // Returns null when the map is empty, but an empty list when tasks exist and none match,
        // so callers such as hasRunTask must check both.
        if (!this.downloadTasks.isEmpty()) {
            ArrayList<FileDownload> arrayList = new ArrayList<>();
            for (FileDownload fileDownload : this.downloadTasks.values()) {
                if (fileDownload.mDownloadInfo.downloadStatus == downloadStatus) {
                    arrayList.add(fileDownload);
                }
            }
            return arrayList;
        }
        return null;
    }

    public void notifyTaskStarted(String filePath) {
        FileDownload fileDownload;
        FileDownloadStatusCallback resultCallback5 = this.listener;
        // Nothing is sent when no listener is set or the path has no task.
        if (resultCallback5 == null || (fileDownload = this.downloadTasks.get(filePath)) == null) {
            return;
        }
        resultCallback5.onResult(fileDownload.mFileProperty, 3);
    }

    public synchronized FileDownload add(ThemeItem themeItem) {
        FileDownload task;
        if (themeItem == null) {
            return null;
        }
        // An existing task keeps its FileDownload object and only has its ThemeItem updated
        // through copyFrom, so any state held by that object survives a repeated add.
        task = this.downloadTasks.get(themeItem.getFilePath());
        if (task != null) {
            task.mFileProperty.copyFrom(themeItem);
        } else {
            task = new FileDownload(themeItem);
        }
        // Every call writes the task to the database, whether it is new or updated.
        this.downloadTasks.put(themeItem.downloadInfo.filePathName, task);
        this.downloadDb.save(task);
        return task;
    }

    public void persistTask(String filePath) {
        FileDownload fileDownload = this.downloadTasks.get(filePath);
        if (fileDownload != null && this.downloadDb != null) {
            this.downloadDb.save(fileDownload);
        }
    }

    public FileDownload cancel(String filePath) {
        return cancel(true, filePath);
    }

    public synchronized void changeStatus(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return;
        }
        if (!this.downloadTasks.isEmpty() && this.downloadTasks.get(filePath) != null) {
            // The switch itself is left to the task's toggleDownload; an empty or unknown path
            // does nothing, and nothing is saved here.
            this.downloadTasks.get(filePath).toggleDownload();
        }
    }

    public void checkBookAndDeleteRecord() {
        ArrayList<ThemeItem> arrayList = new ArrayList<>();
        // Between them, the enabled and not-enabled lists hold every type-9 task. Either can be
        // null when the map is empty, hence the checks.
        ArrayList<ThemeItem> fileAutoDownloadPropertys = getFileAutoDownloadPropertys(9);
        ArrayList<ThemeItem> fileNoneAutoDownloadPropertys = getFileNoneAutoDownloadPropertys(9);
        if (fileAutoDownloadPropertys != null && !fileAutoDownloadPropertys.isEmpty()) {
            arrayList.addAll(fileAutoDownloadPropertys);
        }
        if (fileNoneAutoDownloadPropertys != null && !fileNoneAutoDownloadPropertys.isEmpty()) {
            arrayList.addAll(fileNoneAutoDownloadPropertys);
        }
        int size = arrayList.size();
        // Without an application context, no book is saved.
        if (APP.getAppContext() == null) {
            return;
        }
        for (int i = 0; i < size; i++) {
            ThemeItem themeItem = arrayList.get(i);
            // Only items whose file is on disk go to the shelf, each through saveBookToShelf,
            // which logs its own failures.
            if (FILE.isExist(themeItem.getFilePath())) {
                saveBookToShelf(themeItem);
            }
        }
    }

    public void notifyTaskRunning(String filePath) {
        FileDownload fileDownload = this.downloadTasks.get(filePath);
        if (fileDownload == null) {
            return;
        }
        // The task is written only if the database reports a change, and status 1 is then reported
        // to the listener.
        this.downloadDb.saveIfChanged(fileDownload);
        FileDownloadStatusCallback resultCallback5 = this.listener;
        if (resultCallback5 != null) {
            resultCallback5.onResult(fileDownload.mFileProperty, 1);
        }
    }

    public ThemeItem getCurrentFontInfo(int type) {
        if (this.downloadTasks.isEmpty()) {
            return null;
        }
        for (Map.Entry<String, FileDownload> entry : this.downloadTasks.entrySet()) {
            FileDownload value = entry.getValue();
            // Returns a task of the given type whose name matches the reading font family in the
            // current config. ConcurrentHashMap keeps no fixed order, so with several matches any
            // one of them may come back.
            if (value.mFileProperty.type == type && value.mFileProperty.name.equals(ConfigMgr.getInstance().getReadConfig().mFontFamily)) {
                return value.mFileProperty;
            }
        }
        return null;
    }

    /**
     * Returns tasks of the given type whose enabled flag is set. The counterpart below returns
     * those with it cleared. Both return null on an empty map.
     */
    public ArrayList<ThemeItem> getFileAutoDownloadPropertys(int type) {
        if (this.downloadTasks.isEmpty()) {
            return null;
        }
        Iterator<Map.Entry<String, FileDownload>> it = this.downloadTasks.entrySet().iterator();
        ArrayList<ThemeItem> arrayList = new ArrayList<>();
        while (it.hasNext()) {
            ThemeItem themeItem = it.next().getValue().mFileProperty;
            if (themeItem.type == type && themeItem.enabled) {
                arrayList.add(themeItem);
            }
        }
        return arrayList;
    }

    public ArrayList<ThemeItem> getFileNoneAutoDownloadPropertys(int type) {
        if (this.downloadTasks.isEmpty()) {
            return null;
        }
        Iterator<Map.Entry<String, FileDownload>> it = this.downloadTasks.entrySet().iterator();
        ArrayList<ThemeItem> arrayList = new ArrayList<>();
        while (it.hasNext()) {
            ThemeItem themeItem = it.next().getValue().mFileProperty;
            if (themeItem.type == type && !themeItem.enabled) {
                arrayList.add(themeItem);
            }
        }
        return arrayList;
    }

    /**
     * Filters by type alone, whatever the enabled flag is; null on an empty map, otherwise a list
     * that may be empty.
     */
    public ArrayList<ThemeItem> getFilePropertys(int type) {
        if (this.downloadTasks.isEmpty()) {
            return null;
        }
        Iterator<Map.Entry<String, FileDownload>> it = this.downloadTasks.entrySet().iterator();
        ArrayList<ThemeItem> arrayList = new ArrayList<>();
        while (it.hasNext()) {
            ThemeItem themeItem = it.next().getValue().mFileProperty;
            if (themeItem.type == type) {
                arrayList.add(themeItem);
            }
        }
        return arrayList;
    }

    public synchronized ThemeItem getProperty(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return null;
        }
        if (!this.downloadTasks.isEmpty() && this.downloadTasks.get(filePath) != null) {
            return this.downloadTasks.get(filePath).mFileProperty;
        }
        return null;
    }

    /**
     * Skips entries whose task, download info or properties are null; startAPKWaitingTask uses
     * this count as its starting point.
     */
    public synchronized int getRunAPKTaskCount() {
        int i = 0;
        if (this.downloadTasks == null) {
            return 0;
        }
        for (String filePath : this.downloadTasks.keySet()) {
            FileDownload task = getTask(filePath);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null && task.mFileProperty.type == 6 && task.mDownloadInfo.downloadStatus == 1) {
                i++;
            }
        }
        return i;
    }

    public synchronized FileDownload getTask(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return null;
        }
        if (!this.downloadTasks.isEmpty() && this.downloadTasks.get(filePath) != null) {
            return this.downloadTasks.get(filePath);
        }
        return null;
    }

    public ArrayList<FileDownload> getTasks(int downloadStatus) {
        return getTasksByStatus(downloadStatus);
    }

    public boolean hasRunTask() {
        ArrayList<FileDownload> tasks = getTasks(1);
        // True only when at least one task has status 1; the null list from an empty map counts as
        // none.
        return (tasks == null || tasks.isEmpty()) ? false : true;
    }

    public boolean isContainBook(String filePath) {
        if (TextUtils.isEmpty(filePath)) {
            return false;
        }
        try {
            // TextUtils.isEmpty already rejects null, which ConcurrentHashMap.containsKey would
            // refuse with an exception; any exception still yields false.
            return this.downloadTasks.containsKey(filePath);
        } catch (Exception unused) {
            return false;
        }
    }

    public void onChangeStatus(String filePath) {
        FileDownload fileDownload = this.downloadTasks.get(filePath);
        if (fileDownload == null || this.listener == null) {
            return;
        }
        // Both the save and the status-4 report need a listener, so without one this call changes
        // nothing.
        this.downloadDb.saveIfChanged(fileDownload);
        this.listener.onResult(fileDownload.mFileProperty, 4);
    }

    public void onQuit(Context context) {
        try {
            // The database is closed before the service is stopped. A failure while closing is
            // swallowed and skips the stopService call.
            this.downloadDb.closeDb();
            context.stopService(DefaultDownloadListener.getServiceIntent(context));
        } catch (Exception unused) {
        }
    }

    public synchronized void pause(String filePath) {
        if (StringUtil.isBlank(filePath) || this.downloadTasks.isEmpty()) {
            return;
        }
        FileDownload fileDownload = this.downloadTasks.get(filePath);
        // Only a task at status 1 is paused; tasks in other states and unknown paths are left as
        // they are.
        if (fileDownload != null && fileDownload.mFileProperty.downloadInfo.downloadStatus == 1) {
            fileDownload.pause();
        }
    }

    public synchronized void removeRecommedData(ShelfBookHolder bookInfo3) {
        if (bookInfo3 != null) {
            // Acts only once per ShelfBookHolder: the flag is cleared before the record and task are
            // dropped.
            if (bookInfo3.hasBookmark) {
                bookInfo3.hasBookmark = false;
                this.downloadDb.deleteByPath(bookInfo3.bookPath);
                this.downloadTasks.remove(bookInfo3.bookPath);
            }
        }
    }

    public synchronized void removeRecommedDb(String filePath) {
        // The database row is removed only if the map held the path.
        if (this.downloadTasks.remove(filePath) != null) {
            this.downloadDb.deleteByPath(filePath);
        }
    }

    public synchronized void removeTask(String filePath) {
        removeTaskRecord(filePath);
    }

    public void saveTask(String filePath) {
        FileDownload fileDownload = this.downloadTasks.get(filePath);
        if (fileDownload != null && this.downloadDb != null) {
            this.downloadDb.save(fileDownload);
        }
    }

    public void setDefaultDownloadListener() {
        // Replaces whatever listener was set; the constructor calls this, so the listener is not
        // null once the manager exists.
        this.listener = new DefaultDownloadListener();
    }

    public synchronized FileDownload start(String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return null;
        }
        if (!this.downloadTasks.isEmpty() && this.downloadTasks.get(filePath) != null) {
            FileDownload fileDownload = this.downloadTasks.get(filePath);
            // An over-limit type-6 task has already been put into waiting by shouldWaitApkTask,
            // and null is returned as if there were no task.
            if (shouldWaitApkTask(fileDownload)) {
                return null;
            }
            // A task already at status 1 is returned without being restarted.
            if (fileDownload.mDownloadInfo.downloadStatus != 1) {
                fileDownload.start();
            }
            return fileDownload;
        }
        return null;
    }

    public synchronized void startAPKWaitingTask() {
        // Starts from the current running count. With one running and two at status 3, the first
        // start brings the count to 2 and the second to 3, which returns even if more tasks are
        // waiting.
        int runAPKTaskCount = getRunAPKTaskCount();
        if (runAPKTaskCount >= MAX_APK_TASKS) {
            return;
        }
        if (this.downloadTasks == null) {
            return;
        }
        for (String filePath : this.downloadTasks.keySet()) {
            FileDownload task = getTask(filePath);
            if (task != null && task.mDownloadInfo != null && task.mFileProperty != null && task.mFileProperty.type == 6 && task.mDownloadInfo.downloadStatus == 3) {
                task.start();
                int i = runAPKTaskCount + 1;
                if (i >= MAX_APK_TASKS) {
                    return;
                }
                runAPKTaskCount = i;
            }
        }
    }

    public void startAutoApk() {
        if (this.downloadTasks.isEmpty()) {
            return;
        }
        for (Map.Entry<String, FileDownload> entry : this.downloadTasks.entrySet()) {
            FileDownload value = entry.getValue();
            // Picks enabled type-6 tasks whose file is not yet on disk. Each goes through start,
            // so the three-task limit still applies and extra tasks end up waiting.
            if (value.mFileProperty.type == 6 && !FILE.isExist(value.mFileProperty.getFilePath()) && value.mFileProperty.enabled) {
                start(value.mFileProperty.downloadInfo.filePathName);
            }
        }
    }

    /**
     * notify only controls the listener notification. The task stays in the map and DB after
     * cancelling, and only its partial file is deleted.
     */
    public synchronized FileDownload cancel(boolean notify, String filePath) {
        if (StringUtil.isEmpty(filePath)) {
            return null;
        }
        if (!this.downloadTasks.isEmpty() && this.downloadTasks.get(filePath) != null) {
            FileDownload fileDownload = this.downloadTasks.get(filePath);
            fileDownload.cancel();
            // After the task is told to cancel, the partly written file at its target path is
            // deleted.
            FILE.delete(fileDownload.mFileProperty.downloadInfo.filePathName);
            if (notify) {
                notifyListenerStatus(fileDownload.mFileProperty);
            }
            return fileDownload;
        }
        return null;
    }

    public ArrayList<FileDownload> getTasks() {
        if (this.downloadTasks.isEmpty()) {
            return null;
        }
        ArrayList<FileDownload> arrayList = new ArrayList<>();
        for (FileDownload fileDownload : this.downloadTasks.values()) {
            arrayList.add(fileDownload);
        }
        return arrayList;
    }

    /**
     * Filters on both type and status and returns ThemeItems rather than tasks; null on an empty
     * map.
     */
    public ArrayList<ThemeItem> getTasks(int downloadStatus, int type) {
        if (this.downloadTasks.isEmpty()) {
            return null;
        }
        Iterator<Map.Entry<String, FileDownload>> it = this.downloadTasks.entrySet().iterator();
        ArrayList<ThemeItem> arrayList = new ArrayList<>();
        while (it.hasNext()) {
            ThemeItem themeItem = it.next().getValue().mFileProperty;
            if (themeItem.type == type && themeItem.downloadInfo.downloadStatus == downloadStatus) {
                arrayList.add(themeItem);
            }
        }
        return arrayList;
    }

    public synchronized FileDownload add(ThemeItem themeItem, int downloadStatus) {
        FileDownload task;
        if (themeItem == null) {
            return null;
        }
        task = this.downloadTasks.get(themeItem.getFilePath());
        if (task != null) {
            task.mFileProperty.copyFrom(themeItem);
        } else {
            task = new FileDownload(themeItem);
        }
        // The status is set before the task is stored and saved, so the database row holds it.
        task.setDownloadStatus(downloadStatus);
        this.downloadTasks.put(themeItem.downloadInfo.filePathName, task);
        this.downloadDb.save(task);
        return task;
    }

    public synchronized FileDownload cancel(String filePath, boolean removeRecord) {
        FileDownload fileDownload;
        // Always notifies the listener; removeRecord decides whether the task also leaves the map
        // and the database.
        fileDownload = cancel(filePath, removeRecord, true);
        return fileDownload;
    }

    public synchronized FileDownload cancel(String filePath, boolean removeRecord, boolean notify) {
        FileDownload fileDownload;
        if (StringUtil.isEmpty(filePath)) {
            return null;
        }
        try {
            // notify controls notification and removeRecord removes the task from DB and map. A
            // NullPointerException returns null and skips that removal.
            fileDownload = cancel(notify, filePath);
            // Runs even when no task exists for the path, so a database row for it is still
            // deleted.
            if (removeRecord) {
                this.downloadDb.deleteByPath(filePath);
                this.downloadTasks.remove(filePath);
            }
        } catch (NullPointerException unused) {
            fileDownload = null;
        }
        return fileDownload;
    }
}
