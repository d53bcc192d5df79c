/*
 * Keeps the bookshelf in step with a cloud copy: it backs up the local shelf, downloads and
 * restores the cloud shelf, and merges the two. loadShelfData fills shelfItems and folderBooks
 * from BookshelfStore under lock, and every other method reads those two fields. Backups turn the
 * shelf into gzipped JSON and post it with OkHttp. Downloads go through CacheHttpClient and either
 * open a restore dialog or park the reply in cloudCache, on disk, until enableSync runs. Restores
 * merge the cloud list with the local one, save the result to the store and reload it.
 * markDataChanged and an idle handler trigger a later reload.
 */
package com.torbedor.iReader.bookshelf.manager;

import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.SparseArray;

import androidx.collection.ArrayMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.account.LoginEntrySource;
import com.torbedor.iReader.account.LoginLauncher;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.tools.DATE;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.MD5;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.tools.Zip;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.ShelfBookHolder;
import app.core.HttpEventListener;
import app.core.ShelfItem;

/**
 * 书架（书册）云同步管理类
 * 负责下载云端数据、合并本地书架、恢复、备份等逻辑
 */
public class CloudSyncManager {

    public static final String SHOW_SYNC_TIP_KEY = "KEY_SHOW_SYNC_TIP";

    public static final String SHOW_SYNC_RESTORE_TIP_KEY = "KEY_SHOW_SYNC_RESTORE_TIP";

    /**
     * Stored in SPHelperTemp under the user name plus "_" as a prefix, so each account keeps its
     * own last auto-backup day.
     */
    public static final String AUTO_SYNC_BOOK_DATE_KEY = "KEY_AUTO_SYNC_BOOK_DATE";

    /**
     * Has the same value as RESTORE_MODE_KEEP. mergeShelfItems only checks for RESTORE_MODE_EMPTY,
     * so any other mode merges local items into the cloud list.
     */
    private static final int RESTORE_MODE_CLOUD = 0;

    /**
     * When downloadFromCloud gets this response code, it treats the cloud shelf as empty and shows
     * a toast instead of a restore dialog.
     */
    private static final int BOOKSHELF_EMPTY_CODE = 20711;

    /**
     * Values of ShelfItem.itemType. They decide whether a SyncShelfItem uses its book field or its
     * folder field.
     */
    private static final int TYPE_BOOK = 1;
    private static final int TYPE_FOLDER = 2;

    private static final int RESTORE_MODE_KEEP = 0;
    /**
     * mergeShelfItems returns the cloud list untouched in this mode, so the restore replaces the
     * local shelf entirely.
     */
    private static final int RESTORE_MODE_EMPTY = 1;

    /**
     * Appended after URL.appendURLParam to both the upload URL and the download URL.
     */
    private static final String SYNC_URL_SUFFIX = "&enableSync=1";

    private static CloudSyncManager sInstance;

    /**
     * Set to true only by the progress-dialog cancel in downloadFromCloud. autoBackupIfNeeded,
     * restoreFromCloud and downloadFromCloud reset it at their start. While it is true, both HTTP
     * listeners ignore every event.
     */
    private volatile boolean cancelled;

    /**
     * Guards loadShelfData and loadFolderBooks, so a folder query never overlaps a reload of the
     * store.
     */
    private Object lock = new Object();

    /**
     * The client of the most recent download or restore. Each request replaces it, and the
     * progress-dialog cancel acts on whatever instance it holds at that moment.
     */
    private CacheHttpClient httpTask;

    /**
     * When false, a download started with fromPersonal is parked in cloudCache instead of opening
     * a dialog. A successful restore posts message 10111 only when this is true.
     */
    private boolean syncEnabled;

    /**
     * The parked download reply. Its body is the URL that the restore fetches, and its msg is the
     * text of the dialog.
     */
    private CloudCache cloudCache;

    /**
     * Set just before a restore dialog opens and cleared by that dialog's footer listener after
     * any button; canShowDialog returns its negation.
     */
    private boolean dialogShowing;

    /**
     * 图书是否变了
     */
    private volatile boolean dataChanged = true;

    private BookshelfStore bookshelfStore = new BookshelfStore();

    /**
     * Keyed by folder itemClass: mergeShelfItems and buildUploadJson look folders up by
     * item.item.itemClass. Null until loadShelfData has run.
     */
    private ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBookHolder>> folderBooks;

    /**
     * loadShelfData replaces the whole list, so readers should fetch the field once per use.
     */
    private volatile CopyOnWriteArrayList<SyncShelfItem> shelfItems;

    private CloudSyncManager() {
    }

    /**
     * Creates the single instance lazily, using double-checked locking on the class.
     */
    public static CloudSyncManager getInstance() {
        if (sInstance == null) {
            synchronized (CloudSyncManager.class) {
                if (sInstance == null) {
                    sInstance = new CloudSyncManager();
                }
            }
        }
        return sInstance;
    }


    //在队列空闲时执行（异步操作）
    private MessageQueue.IdleHandler idleHandler = new MessageQueue.IdleHandler() {
        // Reloads the shelf once the queue has nothing else to do. Because returning false
        // unregisters it, markDataChanged must register it again through idleRegistrar each time.
        @Override
        public boolean queueIdle() {
            LOG.e("onDataChanged queueIdle mIsDataChanged:" + dataChanged + " this:" + CloudSyncManager.this);
            reloadIfChanged();
            return false;//返回false，执行一次后即从mIdleHandlers中移除
        }
    };
    private Runnable idleRegistrar = new Runnable() {
        @Override
        public void run() {
            //下面写法，先移除然后再添加的原因是:希望添加的顺序在mIdleHandlers的最后面
            Looper.myQueue().removeIdleHandler(idleHandler);
            // Removing first also stops the handler from being registered twice when
            // markDataChanged is called several times before the queue goes idle, which would
            // reload more than once. Looper.myQueue() is the queue of whatever thread runs this
            // Runnable.
            Looper.myQueue().addIdleHandler(idleHandler);
        }
    };

    /**
     * 数据发生变化时重新加载书架数据
     *
     * @return 是否重新加载了数据
     */
    public boolean reloadIfChanged() {
        // Several markDataChanged calls in a row lead to a single reload, because loadShelfData
        // clears dataChanged.
        if (dataChanged) {
            LOG.e("onDataChanged notifyDataSetChanged initData this:" + this);
            //同步数据
            loadShelfData();
            return true;
        }
        return false;
    }

    /**
     * 获取云端缓存
     */
    public void loadCloudCache() {
        try {
            // The file content goes through Util.encrypt before parsing, matching how
            // saveCloudCache writes it.
            cloudCache = JSON.parseObject(Util.encrypt(FILE.read(PATH.getCloudCachePath())), CloudCache.class);
            if (cloudCache != null) {
                // enableSync later passes this flag as syncOnExit, so a restore offered from the
                // disk copy is followed by an auto backup.
                cloudCache.loadedFromCache = true;
            }
            // Deleting the file after a successful read means a parked reply is offered only once.
            // If parsing throws, this line is skipped and the file stays.
            FILE.delete(PATH.getCloudCachePath());
        } catch (Exception e) {
            LOG.e(e);
        }

        // With no parked reply to offer, the daily auto backup is attempted instead.
        if (cloudCache == null) {
            autoBackupIfNeeded(true);
        }
    }

    /**
     * 保存云端缓存
     */
    public void saveCloudCache() {
        // Does nothing when no reply is parked. loadedFromCache is excluded from the JSON by its
        // annotation, so it is never stored.
        if (cloudCache != null) {
            new File(PATH.getCloudCachePath()).getParentFile().mkdirs();
            FILE.writeFile(Util.encrypt(JSON.toJSONString(cloudCache)).getBytes(), PATH.getCloudCachePath());
        }
    }

    /**
     * 账号登录后调用；非云同步入口登录时自动下载云端数据
     *
     * @param le 登录入口
     */
    public void onAccountLogin(LoginEntrySource le) {
        // Drops any reply parked for the previous account. requestDownload and the manual backup
        // path hand LoginEntrySource.CloudSync to LoginLauncher along with their own follow-up
        // runnable, so only other entry sources download here.
        clearCloudCache();
        if (le != LoginEntrySource.CloudSync) {
            requestDownload(true);
        }
    }

    /**
     * 禁止云同步
     */
    public void disableSync() {
        syncEnabled = false;
    }

    /**
     * 启用云同步
     */
    public void enableSync() {
        // Shows the parked reply as a bookshelf-initiated dialog (fromPersonal true) and then
        // discards it. showRestoreDialog also clears the cache when it finishes.
        syncEnabled = true;
        if (cloudCache != null) {
            showRestoreDialog(cloudCache.msg, cloudCache.body, cloudCache.loadedFromCache, true);
            clearCloudCache();
        }
    }

    /**
     * 同步数据发生变化时标记
     */
    public void markDataChanged() {
        dataChanged = true;
        LOG.e("onDataChanged mIsDataChanged:" + dataChanged + " this:" + this);
        // Reloads later on the idle queue instead of now, so a burst of changes costs one reload.
        IreaderApplication.getInstance().post(idleRegistrar);
    }

    /**
     * 重置云端缓存
     */
    public void resetCloudCache() {
        clearCloudCache();
    }

    /**
     * 获取文件夹下的所有书籍
     *
     * @param folderKey 文件夹id（folderPath）
     * @return 文件夹下所有书籍列表
     */
    public CopyOnWriteArrayList<ShelfBookHolder> loadFolderBooks(String folderKey) {
        synchronized (lock) {
            // The fresh list is cached into folderBooks only when a shelf load has already created
            // the map. The query result is returned either way.
            CopyOnWriteArrayList<ShelfBookHolder> folderBooks = bookshelfStore.queryFolderBooks(folderKey);
            if (this.folderBooks != null) {
                this.folderBooks.put(folderKey, folderBooks);
            }
            return folderBooks;
        }
    }

    /**
     * 用BookItem的文件路径和封面路径更新书架上对应的书籍
     *
     * @param bookItem 书籍
     */
    public void updateBookInfo(BookItem bookItem) {
        // Top-level books are searched before folder contents, and the first holder whose id
        // matches is updated. bookDesc receives the cover path. shelfItems and folderBooks must
        // already be loaded.
        for (SyncShelfItem item : shelfItems) {
            if (item.item.itemType == TYPE_BOOK && bookItem.mBookID == item.book.bookId) {
                item.book.bookPath = bookItem.mFile;
                item.book.bookDesc = bookItem.mCoverPath;
                return;
            }
        }

        for (CopyOnWriteArrayList<ShelfBookHolder> folderBooks : folderBooks.values()) {
            for (ShelfBookHolder book : folderBooks) {
                if (book.bookId == bookItem.mBookID) {
                    book.bookPath = bookItem.mFile;
                    book.bookDesc = bookItem.mCoverPath;
                    return;
                }
            }
        }
    }

    /**
     * 将bookId对应的语音书籍标记为isExist，其余语音书籍置为false
     *
     * @param bookId  书籍id
     * @param isExist 标记值
     */
    public void updateVoiceSelection(int bookId, boolean isExist) {
        CopyOnWriteArrayList<ShelfBookHolder> voiceBooks = bookshelfStore.getVoiceList();
        if (voiceBooks == null) {
            return;
        }

        for (int i = 0; i < voiceBooks.size(); ++i) {
            ShelfBookHolder book = voiceBooks.get(i);
            // After the loop, only the holder whose id matches and with isExist true is local;
            // every other voice book is false. For example, bookId 5 with isExist false clears
            // them all.
            book.isLocal = (bookId == book.bookId && isExist) ? true : false;
        }
    }

    /**
     * Holds a download reply parked while sync is disabled. It is written to disk by
     * saveCloudCache and read back by loadCloudCache.
     */
    public static class CloudCache {
        public String body;
        public String msg;

        @JSONField(serialize = false)
        public boolean loadedFromCache;
    }

    /**
     * 自动备份
     *
     * @param isAuto 是否自动
     */
    public void autoBackupIfNeeded(final boolean isAuto) {
        // For an auto run, backs up at most once per day per user, and only when the online book
        // count reaches the configured threshold. A manual run always proceeds, logging in first
        // if needed. The shelf is loaded first because the count and the upload JSON both read it.
        cancelled = false;
        if (shelfItems == null || shelfItems.size() == 0) {
            loadShelfData();
        }

        boolean shouldBackup = !isAuto;
        if (isAuto) {
            String today = DATE.getDateYMD();
            String username = Account.getInstance().getUserName();
            String lastBackupDate = SPHelperTemp.getInstance().getString(username + "_" + AUTO_SYNC_BOOK_DATE_KEY, "");
            // A missing setting defaults to Integer.MAX_VALUE, so auto backup stays off until the
            // setting is positive.
            int backupSyncBookNum = SPHelper.getInstance().getInt("KEY_BOOKSYNC_AUTO_UPLOAD_NUM", Integer.MAX_VALUE);
            if (backupSyncBookNum == 0) {
                backupSyncBookNum = Integer.MAX_VALUE;
            }

            // Example: a threshold of 3, 5 online books and a last backup date other than today
            // give true. The same values with today's date already stored give false.
            shouldBackup = !today.equals(lastBackupDate) && bookshelfStore.getOnlineBookNum() >= backupSyncBookNum;
        }

        if (shouldBackup) {
            if (isAuto) {
                // An auto run never prompts for login; it goes ahead only if a session already
                // exists.
                if (Account.getInstance().hasSession()) {
                    backupToCloud(isAuto);
                }
            } else {
                // A manual run goes through LoginLauncher, and the backup runs in the runnable
                // once the user is logged in.
                LoginLauncher.runAfterLoginOrLaunch(APP.getCurrActivity(), new Runnable() {
                    @Override
                    public void run() {
                        backupToCloud(isAuto);
                    }
                }, 0, 500, false, LoginEntrySource.CloudSync);
            }
        }
    }

    /**
     * 上传本地书籍到云端
     *
     * @param isAuto 是否自动
     */
    private void backupToCloud(final boolean isAuto) {
        // With no online books there is nothing to upload. Only a manual run tells the user.
        if (bookshelfStore.getOnlineBookNum() == 0) {
            if (!isAuto) {
                APP.showToast(R.string.bookshelf_sync_book_empty);
            }
            return;
        }

        byte[] data = null;
        if (!isAuto) {
            ArrayMap<String, String> stringStringArrayMap = new ArrayMap<>();
            stringStringArrayMap.put("page_type", "backup");
            stringStringArrayMap.put("cli_res_type", "backup");
            stringStringArrayMap.put("status", "begin");
            BEvent.clickEvent(stringStringArrayMap, true, null);
        }

        // buildUploadJson returns null when no top-level book or folder book has a nonzero id; in
        // that case nothing is sent.
        String jsonStr = buildUploadJson();
        if (jsonStr != null) {
            try {
                // The encoded JSON is gzipped as UTF-8 bytes and uploaded as the file part
                // "a.gzip".
                data = Zip.gZip(jsonStr.getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                LOG.e(e);
            }

            String url = URL.appendURLParam(URL.URL_BOOKSHELF_UPLOAD) + SYNC_URL_SUFFIX;
            RequestBody fileBody = RequestBody.create(MediaType.parse("application/octet-stream"), data);
            MultipartBody.Builder bodyBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
                    .addFormDataPart("file", "a.gzip", fileBody);

            // fileSign is the MD5 of the gzipped bytes. Every entry left in params after
            // AccountLoginBase.signParamsWithHash is sent as a form field. If the sign or the user
            // name is empty, nothing is sent and no toast appears.
            String fileSign = MD5.fileMD5(new ByteArrayInputStream(data));
            ArrayMap<String, String> params = new ArrayMap<String, String>();
            String userName = Account.getInstance().getUserName();
            if (!TextUtils.isEmpty(fileSign) && !TextUtils.isEmpty(userName)) {
                params.put("fileSign", fileSign);
                params.put("usr", userName);

                AccountLoginBase.signParamsWithHash(params);

                for (String key : params.keySet()) {
                    bodyBuilder.addFormDataPart(key, params.get(key));
                }

                Request request = new Request.Builder().url(url).post(bodyBuilder.build()).build();


                // Each backup builds its own client with 30-second connect and write timeouts.
                // enqueue returns at once, and the callbacks run on an OkHttp thread.
                OkHttpClient.Builder builder = new OkHttpClient.Builder();
                builder.connectTimeout(30, TimeUnit.SECONDS)
                        .writeTimeout(30, TimeUnit.SECONDS);
                OkHttpClient client = builder.build();
                client.newCall(request).enqueue(new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        // Only manual backups report a failure; auto failures are silent, and no
                        // date is stored, so a later auto run can try again the same day.
                        if (!isAuto) {
                            APP.hideProgressDialog();
                            APP.showToast(R.string.backup_error_try);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!isAuto) {
                            try {
                                APP.hideProgressDialog();

                                // Code 0 shows the success toast; any other code shows the
                                // server's msg.
                                JSONObject json = new JSONObject(response.body().string());
                                if (json.optInt("code") == 0) {
                                    APP.showToast(R.string.bookshelf_sync_backup_success);
                                } else {
                                    APP.showToast(json.optString("msg"));
                                }
                            } catch (JSONException e) {
                                LOG.e(e);
                            }
                            ArrayMap<String, String> stringStringArrayMap = new ArrayMap<>();
                            stringStringArrayMap.put("page_type", "backup");
                            stringStringArrayMap.put("cli_res_type", "backup");
                            stringStringArrayMap.put("status", "finish");
                            BEvent.clickEvent(stringStringArrayMap, true, null);
                        } else {
                            // The auto path stores today's date whenever a response arrives,
                            // whatever its code, so the next auto attempt waits until the date
                            // changes.
                            SPHelperTemp.getInstance().setString(Account.getInstance().getUserName() + "_" + AUTO_SYNC_BOOK_DATE_KEY, DATE.getDateYMD());
                            response.close();
                        }
                    }
                });

                // Shown right after the request is queued, before any response.
                if (!isAuto) {
                    APP.showToast(APP.getString(R.string.bookshelf_sync_backuping));
                }
            }
        }
    }

    /**
     * 获取书架栏目数量
     */
    public int getCount() {
        return shelfItems == null ? 0 : shelfItems.size();
    }

    public boolean canShowDialog() {
        return !dialogShowing;
    }

    /**
     * 移除缓存数据
     */
    public void clearCloudCache() {
        // Clears both the in-memory copy and the file, so loadCloudCache cannot bring back a reply
        // that was already handled.
        cloudCache = null;
        FILE.delete(PATH.getCloudCachePath());
    }

    /**
     * 获取指定位置的书架栏目
     *
     * @param position 位置
     * @return 越界时返回null
     */
    public SyncShelfItem getShelfItem(int position) {
        // Returns null for a negative index, an index past the end, or a shelf that has not been
        // loaded.
        if (shelfItems != null && position >= 0 && position < shelfItems.size()) {
            return shelfItems.get(position);
        }
        return null;
    }

    /**
     * 获取已加载的书册下的书籍
     *
     * @param folderKey 书册key
     * @return 未加载时返回null
     */
    public CopyOnWriteArrayList<ShelfBookHolder> getFolderBooks(String folderKey) {
        // Reads the field once, so a concurrent reload that swaps the map cannot slip in between
        // the null check and the get.
        ConcurrentHashMap<String, CopyOnWriteArrayList<ShelfBookHolder>> books = folderBooks;
        return books == null ? null : books.get(folderKey);
    }

    /**
     * Shallow copy into the ArrayList type that SyncShelfItem.folder needs. The holders themselves
     * are shared with the source list.
     */
    private ArrayList<ShelfBookHolder> copyFolderBooks(CopyOnWriteArrayList<ShelfBookHolder> srcBooks) {
        if (srcBooks == null) {
            return null;
        }

        ArrayList<ShelfBookHolder> books = new ArrayList<>();
        for (ShelfBookHolder bookInfo3 : srcBooks) {
            books.add(bookInfo3);
        }

        return books;
    }

    /**
     * 恢复云端书籍
     *
     * @param mode         RESTORE_MODE_CLOUD,RESTORE_MODE_EMPTY
     * @param syncOnExit   恢复成功后触发自动备份
     * @param fromPersonal 是否从书架发起
     */
    private void restoreFromCloud(final String url, final int mode, final boolean syncOnExit, final boolean fromPersonal) {
        // Sends a begin event and a toast, then fetches the bytes at url. Success and failure are
        // handled only in the listener below.
        ArrayMap<String, String> stringStringArrayMap = new ArrayMap<>();
        stringStringArrayMap.put("page_type", "recovery");
        stringStringArrayMap.put("cli_res_type", "recovery");
        stringStringArrayMap.put("status", "begin");
        BEvent.clickEvent(stringStringArrayMap, true, null);
        APP.showToast(R.string.bookshelf_sync_restoring);
        cancelled = false;
        httpTask = new CacheHttpClient();
        httpTask.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel task, int eventType, Object param) {
                // restoreFromCloud resets this flag before the request starts.
                if (cancelled) {
                    return;
                }

                // Event 0 shows the failure toast. Event 6 carries the body as bytes: they are
                // un-gzipped, decoded as UTF-8, passed through Util.encrypt, parsed, merged
                // according to mode, saved and reloaded.
                switch (eventType) {
                    case 0:
                        APP.showToast(fromPersonal ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        break;
                    case 6:
                        try {
                            byte[] ungZip = Zip.unGZip((byte[]) param);
                            String s = new String(ungZip, "UTF-8");
                            // The merge must run before loadShelfData, because it reads and edits
                            // the current shelfItems and folderBooks.
                            List<SyncShelfItem> items = mergeShelfItems(JSON.parseArray(Util.encrypt(s), SyncShelfItem.class), mode);
                            bookshelfStore.saveShelfList(items);
                            // Reload so that shelfItems and folderBooks reflect the list just
                            // saved to the store.
                            loadShelfData();
                            APP.hideProgressDialog();
                            APP.showToast(fromPersonal ? R.string.bookshelf_sync_restore_success_tip2 : R.string.bookshelf_sync_restore_success);

                            if (syncEnabled) {
                                APP.sendEmptyMessage(10111);
                            }

                            ArrayMap<String, String> stringStringArrayMap = new ArrayMap<>();
                            stringStringArrayMap.put("page_type", "recovery");
                            stringStringArrayMap.put("cli_res_type", "recovery");
                            stringStringArrayMap.put("status", "finish");
                            BEvent.clickEvent(stringStringArrayMap, true, null);
                            // Optional auto backup after a successful restore; it still depends on
                            // the daily and threshold checks.
                            if (syncOnExit) {
                                autoBackupIfNeeded(true);
                            }
                        } catch (Exception e) {
                            // An exception raised before saveShelfList leaves the store as it was,
                            // and only the failure toast appears.
                            LOG.e(e);
                            APP.showToast(fromPersonal ? R.string.bookshelf_sync_restore_bookshelf_fail : R.string.bookshelf_sync_restore_fail);
                        }
                        break;
                }
            }
        });
        httpTask.getBytes(url);
    }

    /**
     * If the local shelf is empty and fromPersonal is false, restores immediately in replace mode.
     * If it is empty and fromPersonal is true, it asks first. With a non-empty shelf it offers
     * buttons 11 (merge), 13 (replace) and 12 (logged as cancel).
     */
    private void showRestoreDialog(final String showMsg, final String url, final boolean syncOnExit, final boolean fromPersonal) {
        if (shelfItems == null || shelfItems.size() == 0) {
            loadShelfData();
        }

        // Worked out after the possible reload above, so an unloaded shelf is not mistaken for an
        // empty one.
        final boolean isBookshelfEmpty = shelfItems == null || shelfItems.size() == 0;
        String titleStr = APP.getString(R.string.bookshelf_sync_restore_tip_title);
        String bookshelfPageType = "bookshelf-书架";
        ArrayMap<String, String> stringStringArrayMap1;
        if (isBookshelfEmpty) {
            if (!fromPersonal) {
                restoreFromCloud(url, RESTORE_MODE_EMPTY, syncOnExit, fromPersonal);
            } else {
                dialogShowing = true;
                APP.showDialog(titleStr, showMsg, R.array.cloud_restore_localEmpty, new IDefaultFooterListener() {
                    @Override
                    public void onEvent(int which, Object data) {
                        boolean isClick = false;
                        ArrayMap<String, String> stringStringArrayMap3 = new ArrayMap<>();
                        if (which == 11) {
                            isClick = true;
                            restoreFromCloud(url, RESTORE_MODE_EMPTY, syncOnExit, fromPersonal);
                            stringStringArrayMap3.put("cli_res_type", "recovery");
                        } else if (which == 12) {
                            stringStringArrayMap3.put("cli_res_type", "cancel");
                        }
                        // When no restore was started, restoreFromCloud cannot run the deferred
                        // backup, so it runs here.
                        if (!isClick && syncOnExit) {
                            autoBackupIfNeeded(true);
                        }
                        stringStringArrayMap3.put("page_type", fromPersonal ? bookshelfPageType : "backup_set-书籍备份设置页面");
                        stringStringArrayMap3.put("page_name", fromPersonal ? "书架" : "书籍备份设置页面");
                        stringStringArrayMap3.put("block_type", "window");
                        stringStringArrayMap3.put("block_name", "同步书籍备份弹窗2");
                        BEvent.clickEvent(stringStringArrayMap3, true, null);
                        dialogShowing = false;
                    }
                }, null);
                stringStringArrayMap1 = new ArrayMap<>();
                stringStringArrayMap1.put("page_type", fromPersonal ? bookshelfPageType : "backup_set-书籍备份设置页面");
                stringStringArrayMap1.put("page_name", fromPersonal ? "书架" : "书籍备份设置页面");
                stringStringArrayMap1.put("cli_res_type", "expose");
                stringStringArrayMap1.put("block_type", "window");
                stringStringArrayMap1.put("block_name", "同步书籍备份弹窗2");
                BEvent.showEvent(stringStringArrayMap1, true, null);
            }
        } else {
            dialogShowing = true;
            APP.showDialog(titleStr, showMsg, R.array.cloud_restore, new IDefaultFooterListener() {
                @Override
                public void onEvent(int which, Object data) {
                    boolean isClick = false;
                    ArrayMap<String, String> stringStringArrayMap3 = new ArrayMap<>();
                    if (which == 11) {
                        isClick = true;
                        restoreFromCloud(url, RESTORE_MODE_CLOUD, syncOnExit, fromPersonal);
                        stringStringArrayMap3.put("cli_res_type", "hold");
                    } else if (which == 13) {
                        isClick = true;
                        restoreFromCloud(url, RESTORE_MODE_EMPTY, syncOnExit, fromPersonal);
                        stringStringArrayMap3.put("cli_res_type", "empty");
                    } else if (which == 12) {
                        stringStringArrayMap3.put("cli_res_type", "cancel");
                    }
                    if (!isClick && syncOnExit) {
                        autoBackupIfNeeded(true);
                    }
                    stringStringArrayMap3.put("page_type", fromPersonal ? bookshelfPageType : "backup_set-书籍备份设置页面");
                    stringStringArrayMap3.put("page_name", fromPersonal ? "书架" : "书籍备份设置页面");
                    stringStringArrayMap3.put("block_type", "window");
                    stringStringArrayMap3.put("block_name", "同步书籍备份弹窗1");
                    BEvent.clickEvent(stringStringArrayMap3, true, null);
                    dialogShowing = false;
                }
            }, null);

            stringStringArrayMap1 = new ArrayMap<>();
            stringStringArrayMap1.put("page_type", fromPersonal ? bookshelfPageType : "backup_set-书籍备份设置页面");
            stringStringArrayMap1.put("page_name", fromPersonal ? "书架" : "书籍备份设置页面");
            stringStringArrayMap1.put("cli_res_type", "expose");
            stringStringArrayMap1.put("block_type", "window");
            stringStringArrayMap1.put("block_name", "同步书籍备份弹窗1");
            BEvent.showEvent(stringStringArrayMap1, true, null);
        }

        // Runs right after the dialog is shown, not after the user's choice. The listeners
        // captured url, so clearing the cache here does not affect a restore still pending.
        clearCloudCache();
    }

    /**
     * Merges the cloud list with the local shelf and returns the list to save. Matching books keep
     * the local holder, local-only books and folders are appended, and local folders with the same
     * itemClass as a cloud folder are folded into it. This edits shelfItems and folderBooks in
     * place; the caller reloads afterwards.
     */
    private List<SyncShelfItem> mergeShelfItems(List<SyncShelfItem> items, int restoreMode) {
        if (restoreMode == RESTORE_MODE_EMPTY) {
            return items;
        }

        if (items == null || items.size() == 0 || shelfItems == null) {
            // With an empty cloud list, or a local shelf that was never loaded, the local list
            // itself is returned and saved back.
            return shelfItems;
        }

        HashMap<String, ArrayList<ShelfBookHolder>> contentBooks = new HashMap<>();

        // Walks backwards so that removing entries does not shift the indices still to be visited.
        // Folders left empty by the filter are dropped, and contentBooks keeps each surviving
        // cloud folder's book list by itemClass.
        for (int i = items.size() - 1; i >= 0; --i) {
            SyncShelfItem item = items.get(i);
            if (item.item.itemType == TYPE_FOLDER) {
                ArrayList<ShelfBookHolder> books = item.folder;
                for (int t = books.size() - 1; t >= 0; --t) {
                    // 剔除类型值大于29的书籍
                    if (books.get(t).bookType > 29) {
                        books.remove(t);
                    }
                }

                if (books.size() > 0) {
                    contentBooks.put(item.item.itemClass, books);
                } else {
                    items.remove(i);
                }
            } else {
                // 剔除类型值大于29的书籍
                if (item.book.bookType > 29) {
                    items.remove(i);
                }
            }
        }

        // 按书籍id索引本地书架上的书籍和书册内的书籍
        SparseArray<SyncShelfItem> onlineBookArray = new SparseArray<>(shelfItems.size());
        // Local top-level books with a nonzero id, and local folder books with a positive id, are
        // indexed by book id so that cloud entries can be matched.
        SparseArray<PendingFolderBook> onlineFolderBookArray = new SparseArray<>(folderBooks.size() * 2);
        for (SyncShelfItem item : shelfItems) {
            if (item.item.itemType == TYPE_BOOK && item.book.bookId != 0) {
                onlineBookArray.put(item.book.bookId, item);
            }
        }

        for (String key : folderBooks.keySet()) {
            CopyOnWriteArrayList<ShelfBookHolder> books = folderBooks.get(key);
            for (ShelfBookHolder book : books) {
                if (book.bookId > 0) {
                    PendingFolderBook pb = new PendingFolderBook();
                    pb.folderName = key;
                    pb.book = book;

                    onlineFolderBookArray.put(book.bookId, pb);
                }
            }
        }

        // Stops early once every local book has been matched, since nothing further can change.
        for (int i = 0, size = items.size(); i < size && (onlineBookArray.size() > 0 || onlineFolderBookArray.size() > 0); ++i) {
            SyncShelfItem item = items.get(i);
            if (item.item.itemType == TYPE_FOLDER) {
                ArrayList<ShelfBookHolder> books = items.get(i).folder;
                for (int t = 0; t < books.size(); ++t) {
                    ShelfBookHolder book = books.get(t);
                    int index = onlineBookArray.indexOfKey(book.bookId);
                    if (index >= 0) {
                        // The matched local entry comes out of shelfItems and the index, so the
                        // append step at the end does not add it a second time.
                        item = onlineBookArray.valueAt(index);

                        onlineBookArray.remove(book.bookId);
                        shelfItems.remove(item);

                        books.add(t, item.book);//add后，book的size变了，所以下面 remove(t + 1)
                        books.remove(t + 1);
                    } else {
                        index = onlineFolderBookArray.indexOfKey(book.bookId);
                        if (index >= 0) {
                            PendingFolderBook pb = onlineFolderBookArray.valueAt(index);

                            onlineFolderBookArray.remove(book.bookId);
                            // Removed from its local folder so the folder copy made later does not
                            // include it again.
                            folderBooks.get(pb.folderName).remove(pb.book);

                            books.add(t, pb.book);
                            books.remove(t + 1);
                        }
                    }
                }
            } else {
                int index = onlineBookArray.indexOfKey(item.book.bookId);
                if (index >= 0) {
                    item = onlineBookArray.valueAt(index);

                    onlineBookArray.remove(item.book.bookId);
                    shelfItems.remove(item);

                    items.add(i, item);
                    items.remove(i + 1);
                } else {
                    index = onlineFolderBookArray.indexOfKey(item.book.bookId);
                    if (index >= 0) {
                        PendingFolderBook pb = onlineFolderBookArray.valueAt(index);

                        onlineFolderBookArray.remove(item.book.bookId);
                        folderBooks.get(pb.folderName).remove(pb.book);

                        // A cloud top-level book that matches a book inside a local folder is
                        // wrapped in a new book entry, which takes the cloud entry's position.
                        item = new SyncShelfItem();
                        item.book = pb.book;
                        item.item = new ShelfItem();
                        item.item.itemType = TYPE_BOOK;

                        items.add(i, item);
                        items.remove(i + 1);
                    }
                }
            }
        }

        // Appends the local entries still left. Example: cloud [book 7, folder A{8}] and local
        // [book 7, book 9, folder A{10}] give [local book 7, folder A{8,10}, book 9].
        for (int i = 0; i < shelfItems.size(); ++i) {
            SyncShelfItem item = shelfItems.get(i);

            if (item.item.itemType == TYPE_BOOK) {
                items.add(item);
            } else if (item.item.itemType == TYPE_FOLDER) {
                item.folder = copyFolderBooks(folderBooks.get(item.item.itemClass));

                if (contentBooks.containsKey(item.item.itemClass)) {
                    // 云端已有同名书册时，把本地书册的书籍并入云端书册
                    ArrayList<ShelfBookHolder> books = contentBooks.get(item.item.itemClass);
                    books.addAll(item.folder);
                } else if (item.folder.size() > 0) {
                    // 云端没有该书册且书籍数量大于0时，添加到列表中
                    items.add(item);
                }
            }
        }

        return items;
    }

    /**
     * Builds the upload list from the loaded shelf. Top-level books with id 0 are skipped, and
     * folders are sent with only their nonzero-id books. Example: folder A{0,12} is sent as {12},
     * and folder B{0} is dropped.
     */
    private String buildUploadJson() {
        ArrayList<SyncShelfItem> items = new ArrayList<>();
        for (int i = 0; i < shelfItems.size(); ++i) {
            SyncShelfItem item = shelfItems.get(i);

            if (item.item.itemType == TYPE_FOLDER) {
                CopyOnWriteArrayList<ShelfBookHolder> books = folderBooks.get(item.item.itemClass);
                if (books != null) {
                    // 将书册下id不为0的书籍复制到新列表中
                    ArrayList<ShelfBookHolder> copy = new ArrayList<>();
                    for (int t = 0; t < books.size(); ++t) {
                        if (books.get(t).bookId != 0) {
                            copy.add(books.get(t));
                        }
                    }

                    if (copy.size() > 0) {
                        // This sets folder on the shared shelf item itself, not on a copy.
                        item.folder = copy;
                        items.add(item);
                    }
                }
            } else if (item.book.bookId != 0) {
                items.add(item);
            }
        }

        if (items.size() != 0) {
            // Serialized and then passed through Util.encrypt. The upload path gzips this string.
            return Util.encrypt(JSON.toJSONString(items));
        }

        return null;
    }

    /**
     * 登录后从云端下载书架数据
     *
     * @param fromMine 是否从书架发起
     */
    public void requestDownload(final boolean fromMine) {
        // Logs in first if needed, then downloads. Callers pass true for a bookshelf-initiated
        // download.
        LoginLauncher.runAfterLoginOrLaunch(APP.getCurrActivity(), new Runnable() {
            @Override
            public void run() {
                downloadFromCloud(fromMine);
            }
        }, 0, 500, false, LoginEntrySource.CloudSync);
    }

    /**
     * 从云端下载同步数据
     *
     * @param fromPersonal 是否从书架发起
     */
    private void downloadFromCloud(final boolean fromPersonal) {
        // A manual download shows a cancellable progress dialog. A bookshelf download has no
        // dialog and stays silent when it fails.
        cancelled = false;
        if (!fromPersonal) {
            APP.showProgressDialog("", new APP.ProgressDialogListener() {

                @Override
                public void onCancel(Object tag) {
                    cancelled = true;
                    httpTask.cancel();
                }
            });
        }

        httpTask = new CacheHttpClient();
        httpTask.setOnHttpEventListener(new HttpEventListener() {

            @Override
            public void onHttpEvent(HttpChannel task, int eventType, Object param) {
                if (cancelled) {
                    return;
                }

                switch (eventType) {
                    case 0:
                        APP.hideProgressDialog();
                        if (!fromPersonal) {
                            APP.showToast(R.string.online_net_error_tip);
                        }
                        break;
                    // Event 5 carries the reply as a String. If the JSON cannot be parsed, code
                    // stays -1 and the generic failure branch runs.
                    case 5:
                        APP.hideProgressDialog();
                        String body = null;
                        String msg = null;
                        int code = -1;
                        try {
                            JSONObject json = new JSONObject((String) param);
                            code = json.optInt("code");
                            body = json.optString("body");
                            msg = json.optString("msg");
                        } catch (JSONException e) {
                            LOG.e(e);
                        }

                        if (code == BOOKSHELF_EMPTY_CODE) {
                            if (!fromPersonal) {
                                APP.showToast(R.string.bookshelf_sync_restore_book_empty);
                            }
                        } else if (code == 0) {
                            // A bookshelf download while sync is disabled is parked in memory and
                            // on disk until enableSync runs. Otherwise the dialog opens now, with
                            // syncOnExit false.
                            if (fromPersonal && !syncEnabled) {
                                cloudCache = new CloudCache();
                                cloudCache.body = body;
                                cloudCache.msg = msg;
                                saveCloudCache();
                            } else {
                                showRestoreDialog(msg, body, false, fromPersonal);
                            }
                        } else {
                            if (!fromPersonal) {
                                APP.showToast(APP.getString(R.string.bookshelf_sync_restore_fail));
                            }
                        }
                        break;
                }
            }
        });

        String url = URL.appendURLParam(URL.URL_BOOKSHELF_DOWNLOAD) + SYNC_URL_SUFFIX;
        httpTask.get2(url);
    }

    /**
     * 通过图书id获取图书封面地址
     *
     * @param type   图书类型
     * @param bookId 图书id
     * @return String
     */
    public static String buildCoverUrl(int type, int bookId) {
        // Cover URL by book type: types 29, 27 and 26 use their own bases. Any other type uses the
        // general cover URL, or "" when bookId is 0. Any non-empty result gets "&p5=19" appended.
        // Example: type 27 with id 100 gives URL_VOICE_COVER + "100&type=1&p5=19".
        String coverUrl;
        switch (type) {
            case 29:
                coverUrl = URL.URL_VIDEO_COVER + bookId;
                break;
            case 27:
                coverUrl = URL.URL_VOICE_COVER + bookId + "&type=1";
                break;
            case 26:
                coverUrl = URL.URL_VOICE_COVER + bookId + "&type=2";
                break;
            default:
                coverUrl = bookId == 0 ? "" : URL.URL_COVER_DOWNLOAD + bookId;
                break;
        }

        return TextUtils.isEmpty(coverUrl) ? "" : coverUrl + "&p5=" + 19;
    }

    /**
     * 数据初始化、本地数据同步
     */
    private void loadShelfData() {
        // Reloads the store and takes its shelf list and folder map as the new shared state, all
        // under lock. It then clears dataChanged so reloadIfChanged skips until the next
        // markDataChanged.
        synchronized (lock) {
            bookshelfStore.reload();
            shelfItems = bookshelfStore.getShelfList();
            folderBooks = bookshelfStore.getFoldBooks();
            //数据加载完成后，重置dataChanged标志
            dataChanged = false;
            Util.notifyAppWidgetDataChangedIfNeed(true);
            LOG.e("onDataChanged initData last mIsDataChanged:" + dataChanged + " this:" + this);
        }
    }

    /**
     * Pairs a local folder book with the folderBooks key of its folder, so mergeShelfItems can
     * remove it from the right list once matched.
     */
    public static class PendingFolderBook {
        public ShelfBookHolder book;
        public String folderName;

        private PendingFolderBook() {
        }
    }

    /**
     * One shelf entry in the JSON that is uploaded and downloaded. item.itemType decides whether
     * book (TYPE_BOOK) or folder (TYPE_FOLDER) is used.
     */
    public static class SyncShelfItem {
        @JSONField(name = "item")
        public ShelfItem item;

        // 栏目为书籍时使用
        @JSONField(name = "book")
        public ShelfBookHolder book;

        // 栏目为书册时使用
        @JSONField(name = "folder")
        public ArrayList<ShelfBookHolder> folder;
    }

}
