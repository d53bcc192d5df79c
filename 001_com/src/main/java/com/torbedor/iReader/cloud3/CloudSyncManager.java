package com.torbedor.iReader.cloud3;

import com.torbedor.iReader.JNI.runtime.LayoutCore;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Config.ConfigMgr;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import app.core.Annotation;
import app.core.DeleteCallback;
import app.core.ListCallback;
import app.core.NetworkThread;
import app.core.NoteBook;
import app.core.StringUtil;

/**
 * Singleton that builds and starts cloud network tasks using the current account's user name and
 * type. It also keeps an in-memory map from book id to uniquecheck strings.
 */
public class CloudSyncManager {
    /**
     * Keeps insertion order. All reads and writes go through synchronized methods.
     */
    private LinkedHashMap<String, ArrayList<String>> cache = new LinkedHashMap<String, ArrayList<String>>();
    private static CloudSyncManager instance = null;

    private CloudSyncManager() {
    }

    public static CloudSyncManager getInstance() {
        if (instance == null) {
            synchronized (CloudSyncManager.class) {
                instance = new CloudSyncManager();
            }
        }
        return instance;
    }

    public synchronized ArrayList<String> getCache(String bookId) {
        // A blank id returns null, the same as an unknown id, so callers must handle null.
        if (StringUtil.isBlank(bookId)) return null;
        return cache.get(bookId);
    }

    public CloudAlbumLoader fetchAlbumList(ListCallback callback, long timestamp) {
        CloudAlbumLoader loader = new CloudAlbumLoader(callback, 1,
                Account.getInstance().getUserName(), Account.getInstance().getUserType(),
                URL.appendURLParam(URL.URL_CLOUD_ALBUM_LIST_ALL
                        + "updateTime=" + timestamp));
        loader.load();
        return loader;
    }

    public NetworkThread fetchNotebookList(DeleteCallback callback) {
        String url = URL.appendURLParam(URL.URL_CLOUD_MY_NOTEBOOK);
        url += "&queryType=2";
        NetworkThread noteListRequest = new NoteListRequest(url,
                Account.getInstance().getUserName(),
                Account.getInstance().getUserType());
        noteListRequest.setListener(callback);
        noteListRequest.start();
        return noteListRequest;
    }

    public synchronized void removeCache(String bookId) {
        if (StringUtil.isBlank(bookId)) return;
        cache.remove(bookId);
    }

    public NetworkThread fetchBookList(ListCallback callback, long timestamp) {
        NetworkThread task = new CloudBookListRequest(callback, 1,
                Account.getInstance().getUserName(), Account.getInstance().getUserType(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST_ALL
                        + "?cloudType=1&updateTime=" + timestamp));
        task.start();
        return task;
    }

    public void fetchBookListPage(ListCallback callback, int page) {
        CloudBookListTask task = new CloudBookListTask(callback, 1,
                Account.getInstance().getUserName(), Account.getInstance().getUserType(),
                URL.appendURLParam(URL.URL_CLOUDBOOKLIST
                        + "?cloudType=1&pageIndex=" + page));
        task.start();
    }

    public void backupBook(long bookId, String deviceName) {
        // When auto cloud sync is off or the id is 0, nothing runs and no callback is made.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        if (bookId == 0) return;
        ArrayList<Long> bookIds = new ArrayList<Long>();
        bookIds.add(bookId);
        CloudBackupTask task = new CloudBackupTask(bookIds,
                URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(), Account.getInstance().getUserType(), deviceName);
        task.start();
    }

    public void restoreBook(LayoutCore layoutCore, long bookId, DeleteCallback callback) {
        // Returning here means the caller's callback is never invoked.
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        if (bookId == 0) return;
        NetworkThread task = new RestoreTask(layoutCore, bookId,
                URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(),
                Account.getInstance().getUserType());
        task.setListener(callback);
        task.start();
    }

    /**
     * Unlike restoreBook, this runs without checking the auto-cloud setting.
     */
    public NetworkThread restoreByUrl(String url, DeleteCallback callback) {
        NetworkThread task = new BookFetchRequest(url,
                URL.appendURLParam(URL.URL_RESTORE),
                Account.getInstance().getUserName(),
                Account.getInstance().getUserType());
        task.setListener(callback);
        task.start();
        return task;
    }

    /**
     * Runs whatever the auto-cloud setting is, and reports to the given callback.
     */
    public NetworkThread deleteNotes(int type, String bookId, ArrayList<String> uniqueChecks,
                              DeleteCallback callback) {
        NetworkThread task = new CloudDeleteRequest(type, bookId, uniqueChecks,
                Account.getInstance().getUserName(),
                Account.getInstance().getUserType(),
                URL.appendURLParam(URL.URL_CLOUD_DEL));
        task.setListener(callback);
        task.start();
        return task;
    }

    public void delete(int type, String bookId, ArrayList<String> uniqueChecks) {
        deleteNotesLocal(type, bookId, uniqueChecks);
    }

    public void clearAll(String bookId, int type, ArrayList<String> uniqueChecks) {
        deleteNotesLocal(type, bookId, uniqueChecks);
    }

    public void deleteNotesLocal(int type, String bookId, ArrayList<String> uniqueChecks) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        // The server delete is started with no listener. The ids are cached right away, without
        // waiting for its result.
        CloudDeleteRequest task = new CloudDeleteRequest(type, bookId, uniqueChecks,
                Account.getInstance().getUserName(), Account.getInstance().getUserType(),
                URL.appendURLParam(URL.URL_CLOUD_DEL));
        task.start();
        addToCache(bookId, uniqueChecks);
    }

    /**
     * Appends without removing duplicates. For example, adding ["a","b"] and then ["b"] leaves
     * ["a","b","b"]. A null or empty list is ignored.
     */
    public synchronized void addToCache(String bookId, ArrayList<String> uniqueChecks) {
        if (StringUtil.isBlank(bookId)) return;
        if (uniqueChecks == null || uniqueChecks.isEmpty()) {
            return;
        }
        if (cache == null) {
            return;
        }
        ArrayList<String> list = cache.get(bookId);
        if (list == null) {
            list = new ArrayList<String>();
        }
        list.addAll(uniqueChecks);
        // The put is required for a new list. For an existing key it stores the same list again,
        // which keeps the key's place in the map's insertion order.
        cache.put(bookId, list);
    }

    public void addToCacheIfEnabled(String bookId, int type, ArrayList<String> uniqueChecks) {
        if (!ConfigMgr.getInstance().getReadConfig().mEnableAutoCloud) {
            return;
        }
        addToCache(bookId, uniqueChecks);
    }

    /**
     * Starts an upload whatever the auto-cloud setting is.
     */
    public void backupNote(NoteBook bookRecord, Annotation note, String deviceName) {
        NoteBackupTask task = new NoteBackupTask(bookRecord, note,
                URL.appendURLParam(URL.URL_BACKUP),
                Account.getInstance().getUserName(),
                Account.getInstance().getUserType(), deviceName);
        task.start();
    }

    /**
     * Skips blank values and values already in the list. Unlike the other cache methods, the key
     * is not checked for blank.
     */
    public synchronized void addCacheItem(String key, String value) {
        if (StringUtil.isBlank(value)) return;
        if (cache == null) {
            return;
        }
        ArrayList<String> list = cache.get(key);
        if (list == null) {
            list = new ArrayList<String>();
        }
        if (list.contains(value)) {
            return;
        }
        list.add(value);
        cache.put(key, list);
    }
}
