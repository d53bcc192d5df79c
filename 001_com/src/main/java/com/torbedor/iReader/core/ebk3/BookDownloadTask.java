/*
 * Downloads one whole book for the bookshelf, keeps its database row in step with the download,
 * and reports each state change both as ProtocolHandler status codes and as APP messages.
 * Ebk3DownloadManager creates each task with setup, then queues and starts it. save writes or
 * updates the book row, and notifyUpdate forwards progress; the first update also starts the DRM
 * token fetch when one is needed. Completion is gated by two bit sets: stateFlags holds the steps
 * that must finish and doneFlags those that have. This lets the file download (bit 1) and, for DRM
 * epubs, the authorization (bit 2) end in either order before the row is marked downloaded and the
 * next waiting task starts.
 */
package com.torbedor.iReader.core.ebk3;

import android.os.Bundle;
import android.os.Message;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.core.serializedEpub.task.DrmTokenTask;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubTaskManager;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.protocol.BookDownloadProtocol;
import com.torbedor.iReader.protocol.ProtocolHandler;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.recommend.RecommendUpdater;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;

import java.util.HashMap;

import app.core.BookFile;
import app.core.DrmPaths;
import app.core.FeeStrings;
import app.core.TaskCallback;

class BookDownloadTask extends DownloadTask {
    private static final int STATE_AUTH = 2;
    private static final int STATE_DOWNLOADED = 1;
    private static final int STATE_PAUSED = 2;
    private int bookId;
    /**
     * Armed by setup together with needsDrmAuth and cleared by the first notifyUpdate, so the DRM
     * fetch is started once per setup.
     */
    private boolean drmAuth;
    /**
     * Bits of finished steps, ORed in by checkComplete and never cleared in this class.
     */
    private int doneFlags = 0;
    /**
     * Set by setup when the resourceType param is 1, and stays true until notifyUpdate finds the
     * book row and marks it.
     */
    private boolean isResourceBook;
    private boolean needsDrmAuth;
    /**
     * Bits of steps that must finish: bit 1 (file download) always, plus bit 2 when setup decides
     * DRM authorization is needed.
     */
    private int stateFlags = 1;

    public BookDownloadTask() {
    }

    // The task completes only once every step required by stateFlags has reported done
    private synchronized void checkComplete(int flag) {
        this.doneFlags |= flag;
        // Example: with stateFlags 3, notifyFinish leaves doneFlags at 1, and 1 & 3 = 1, so
        // nothing happens; the auth callback then makes doneFlags 3 and the task completes. The
        // reverse order gives the same result.
        if ((this.doneFlags & this.stateFlags) == this.stateFlags) {
            // The task leaves the queue before the row check, so it is removed even when the row
            // is missing and message 120 is sent.
            Ebk3DownloadManager.getInstance().removeTask(this.mDownloadInfo.filePathName);
            BookItem book = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName);
            if (book == null) {
                reportError();
                APP.sendMessage(120, this.mDownloadInfo.filePathName);
            } else {
                // Down status 0 marks the row as finished; save left it at 3 while downloading.
                book.mDownStatus = 0;
                DBAdapter.getInstance().updateBook(book);
                reportDone();
                APP.sendMessage(122, this.mDownloadInfo.filePathName);
                Object notShowToast = this.params.get("notShowToast");
                // Message 123 is skipped only when notShowToast is a Boolean true; an absent or
                // non-Boolean value still sends it.
                if (notShowToast == null || !(notShowToast instanceof Boolean) || !((Boolean) notShowToast).booleanValue()) {
                    APP.sendMessage(123, this.mDownloadInfo.filePathName);
                }
                // For a cloud sync download whose temporary-path task is still queued, that task
                // is finished instead of the next waiting task being started.
                if (!this.mIsDownloadSyncBook || Ebk3DownloadManager.getInstance().getTask(this.mCloudTmpPath) == null) {
                    Ebk3DownloadManager.getInstance().startNextWaitingTask();
                } else {
                    Ebk3DownloadManager.getInstance().getTask(this.mCloudTmpPath).finish();
                }
            }
        }
    }

    /**
     * Marks step flag done on task through checkComplete; the DRM callback below reports through
     * it.
     */
    public static void finishStep(BookDownloadTask task, int flag) {
        task.checkComplete(flag);
    }

    private void reportPending() {
        ProtocolHandler.notifyDownloadStatus(this.bookId, 0, (float) this.mDownloadInfo.progress);
    }

    private void reportDownloading(float process) {
        ProtocolHandler.notifyDownloadStatus(this.bookId, 1, (float) this.mDownloadInfo.progress);
    }

    private void reportError() {
        ProtocolHandler.notifyDownloadStatus(this.bookId, -1, (float) this.mDownloadInfo.progress);
    }

    private void reportDone() {
        ProtocolHandler.notifyDownloadStatus(this.bookId, 4, (float) this.mDownloadInfo.progress);
    }

    private void reportPaused() {
        ProtocolHandler.notifyDownloadStatus(this.bookId, 2, (float) this.mDownloadInfo.progress);
    }

    private void reportCancelled() {
        ProtocolHandler.notifyDownloadStatus(this.bookId, -2, (float) this.mDownloadInfo.progress);
    }

    private void reportWaiting() {
        ProtocolHandler.notifyDownloadStatus(this.bookId, 3, (float) this.mDownloadInfo.progress);
    }

    private void fetchDrmAuth() {
        // Does nothing unless setup decided DRM is needed. An existing DRM file for this book
        // marks step 2 done at once, with no token task.
        if (this.needsDrmAuth) {
            if (FILE.isExist(DrmPaths.getDrmFilePath(this.bookId))) {
                checkComplete(2);
                return;
            }
            DrmTokenTask task = new DrmTokenTask(this.bookId, -9527, false);
            SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(task, new TaskCallback() {
                @Override
                public void onResult(SerialTask task, boolean result, Object param) {
                    // Both outcomes mark step 2 done, so the token request's result never holds
                    // the book back from completing.
                    if (result) {
                        BookDownloadTask.finishStep(BookDownloadTask.this, 2);
                    } else {
                        BookDownloadTask.finishStep(BookDownloadTask.this, 2);
                    }
                }
            });
        }
    }

    /**
     * True only for an Integer version of at least 2 with putDrmAuth true: version 3 with true
     * gives true, while version 1 or null gives false. A non-Integer version throws
     * ClassCastException.
     */
    private boolean isAuthReady(Object version, boolean putDrmAuth) {
        return version != null && ((Integer) version).intValue() >= 2 && putDrmAuth;
    }

    /**
     * True only for an Integer equal to 1; null gives false.
     */
    private boolean isResourceType(Object value) {
        return value != null && ((Integer) value).intValue() == 1;
    }

    @Override
    public void cancel() {
        super.cancel();
        // After the base cancel, status 0 is sent and the book row is deleted by file path.
        reportPending();
        DBAdapter.getInstance().deleteBook(this.mDownloadInfo.filePathName);
    }

    @Override
    public void notifyError() {
        // Pausing first also sends status 2 and posts the start of the next waiting task; status
        // -1 then follows. Message 124 carries the cloud temp path, and 120 comes last.
        pause();
        reportError();
        Bundle data = new Bundle();
        data.putString("cloudBookPathTmp", this.mCloudTmpPath);
        APP.sendMessage(124, this.mDownloadInfo.filePathName, data);
        APP.sendMessage(120, this.mDownloadInfo.filePathName);
    }

    @Override
    public void onResume() {
        // Copies the total file size into the book row; a missing row is only logged.
        BookItem book = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName);
        if (book == null) {
            LOG.E("ebk3", "onFileTotalSize db error");
            return;
        }
        book.mDownTotalSize = this.mDownloadInfo.fileTotalSize;
        LOG.E("onFileTotalSize:", "onFileTotalSize:" + book.mDownTotalSize);
        DBAdapter.getInstance().updateBook(book);
    }

    @Override
    public void notifyFinish() {
        checkComplete(1);
    }

    @Override
    public void notifyUpdate() {
        Message msg = Message.obtain();
        msg.what = 121;
        Bundle data = new Bundle();
        data.putSerializable("downloadInfo", this.mDownloadInfo);
        msg.setData(data);
        // Message 121 carries the whole download info; protocol status 1 is sent only while
        // downloadStatus is 1.
        if (this.mDownloadInfo.downloadStatus == 1) {
            reportDownloading((float) this.mDownloadInfo.progress);
        }
        APP.sendMessage(msg);
        if (this.drmAuth) {
            // Cleared before the fetch so that later updates do not start another.
            this.drmAuth = false;
            fetchDrmAuth();
        }
        if (this.isResourceBook) {
            BookItem book = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName, String.valueOf(this.bookId));
            if (book != null) {
                book.mResourceType = 1;
                new RecommendUpdater().update(book, null, 0);
                // Cleared only once the row is found, so later updates retry until the row exists.
                this.isResourceBook = false;
            }
        }
    }

    @Override
    public void pause() {
        super.pause();
        reportPaused();
        // The next waiting task is started by a posted runnable, after pause has returned rather
        // than inside it.
        IreaderApplication.getInstance().getHandler().post(new Runnable() {
            @Override
            public void run() {
                Ebk3DownloadManager.getInstance().startNextWaitingTask();
            }
        });
    }

    @Override
    public void save() {
        int type;
        String path = this.mDownloadInfo.filePathName;
        boolean isExist = false;
        BookItem book = DBAdapter.getInstance().queryBook(this.mDownloadInfo.filePathName, String.valueOf(this.bookId));
        // A book stored outside the storage dir is not reused
        if (!(book == null || book.mFile == null || book.mFile.startsWith(SDCARD.getStorageDir()))) {
            book = null;
        }
        // Existing row that is not type 24: a sync download moves the row to the new path.
        // Otherwise, when the row points at a different file, the task is cancelled and pointed at
        // the row's file if that lies in the storage dir, then re-queued and restarted.
        if (book != null && book.mType != 24) {
            if (this.mIsDownloadSyncBook) {
                book.mFile = this.mDownloadInfo.filePathName;
                CloudSyncManager.getInstance().updateBookInfo(book);
            } else if (!book.mFile.equals(path)) {
                // cancelTask and startTask both take the path as key, so the cancel uses the old
                // path and the start the possibly new one.
                Ebk3DownloadManager.getInstance().cancelTask(this.mDownloadInfo.filePathName);
                if (book.mFile.startsWith(SDCARD.getStorageDir())) {
                    this.mDownloadInfo.filePathName = book.mFile;
                }
                Ebk3DownloadManager.getInstance().addDownloadTask(this);
                Ebk3DownloadManager.getInstance().startTask(this.mDownloadInfo.filePathName);
            }
            isExist = true;
        } else {
            // No usable row, or a type 24 row: a fresh item is built at the download path and
            // inserted below.
            book = new BookItem();
            book.mFile = this.mDownloadInfo.filePathName;
        }
        book.mName = FILE.getNameNoPostfix(this.mDownloadInfo.filePathName);
        book.mBookID = this.bookId;
        book.mDownUrl = this.mDownloadInfo.url;
        book.mReadTime = System.currentTimeMillis();
        String ext = FILE.getExt(book.mFile);
        // Example: "a.EPUB" gives type 5 because case is ignored; "a.txt", or a name with no
        // extension, gives 9.
        if (ext == null || !"epub".equalsIgnoreCase(ext)) {
            type = 9;
        } else {
            type = 5;
        }
        book.mType = type;
        // Status 3 until checkComplete writes 0; the total size is filled in later by onResume.
        book.mDownStatus = 3;
        book.mDownTotalSize = 0;
        if (this.mIsDownloadSyncBook) {
            book.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(type, book.mBookID));
        } else {
            book.mCoverPath = PATH.getCoverPathName(this.mDownloadInfo.filePathName);
        }
        Object resourceId = this.params.get("resourceId");
        // Each resource field falls back to 0 or the empty string when its param is missing or of
        // another type.
        book.mResourceId = (resourceId instanceof Integer) ? ((Integer) resourceId).intValue() : 0;
        Object resourceName = this.params.get("resourceName");
        book.mResourceName = (resourceName instanceof String) ? (String) resourceName : "";
        Object resourceType = this.params.get("resourceType");
        book.mResourceType = (resourceType instanceof Integer) ? ((Integer) resourceType).intValue() : 0;
        Object resourceVersion = this.params.get("resourceVersion");
        book.mResourceVersion = (resourceVersion instanceof Integer) ? ((Integer) resourceVersion).intValue() : 0;
        long ret = -1;
        // Sync downloads use insertUpdateBook and existing rows are updated; only new rows get
        // bookSrc and the current shelf class.
        if (this.mIsDownloadSyncBook) {
            ret = DBAdapter.getInstance().insertUpdateBook(book, 0);
        } else if (isExist) {
            ret = DBAdapter.getInstance().updateBook(book);
        } else {
            Object bookSrc = this.params.get("bookSrc");
            book.mBookSrc = (bookSrc instanceof Integer) ? ((Integer) bookSrc).intValue() : 0;
            book.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
            ret = DBAdapter.getInstance().insertBook(book);
        }
        // Sync downloads always end here with result false and no toast, as does any write that
        // returns a negative value.
        if (ret < 0 || this.mIsDownloadSyncBook) {
            BookDownloadProtocol.sendDownloadResult(this.bookId, false);
            return;
        }
        Object notShowToast = this.params.get("notShowToast");
        // Same rule as in checkComplete: only a Boolean true notShowToast suppresses the save
        // toast.
        if (!(notShowToast instanceof Boolean) || !((Boolean) notShowToast).booleanValue()) {
            APP.showToast(FILE.getNameNoPostfix(this.mDownloadInfo.filePathName) + FeeStrings.saveToastSuffix);
        }
        BookDownloadProtocol.sendDownloadResult(this.bookId, true);
    }

    @Override
    public void start() {
        // Status -2 is sent before the base start. The immediate notifyUpdate then reports
        // progress and, on the first start, begins the DRM fetch.
        reportCancelled();
        super.start();
        notifyUpdate();
    }

    @Override
    public void waiting() {
        LOG.I("ebk3", "waiting");
        super.waiting();
        reportWaiting();
    }

    public void setup(int volumeId, String url, String localPath, int fileType, HashMap<String, Object> params) {
        // params must not be null, since it is read directly below; URL.appendURLParam is applied
        // to the URL before init.
        super.init(URL.appendURLParam(url), localPath, fileType, true);
        setParamsMap(params);
        this.bookId = volumeId;
        this.isResourceBook = isResourceType(params.get("resourceType"));
        // Epub books of a recent version also wait for their DRM authorization
        if (params.get("getDRMAuth") != null && 5 == BookFile.getTypeFromPath(localPath)) {
            // getDRMAuth must be a Boolean here. Example: bookVersion 3, getDRMAuth true and an
            // epub path make stateFlags 3, so completion also waits for step 2; bookVersion 1
            // leaves it at 1.
            boolean needsDrmAuth = isAuthReady(params.get("bookVersion"), ((Boolean) params.get("getDRMAuth")).booleanValue());
            this.needsDrmAuth = needsDrmAuth;
            this.drmAuth = needsDrmAuth;
            if (needsDrmAuth) {
                this.stateFlags |= 2;
            }
        }
    }
}
