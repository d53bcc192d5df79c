/*
 * Downloads a serialized EPUB book's chapters in packs. Each run asks the server for a chapter
 * list that starts at currentChapterId, then either downloads the first chapter as a standalone
 * front task or queues every listed chapter plus batched DRM token requests on a serial executor.
 * When that queue finishes, the task moves currentChapterId past the pack's last chapter and calls
 * markRunning again, looping until the server reports end or feeInfo.endIndex is passed.
 * Cloud-sync types first put the book on the shelf and start a whole-book download. Progress is
 * reported through a shared ProgressInfo, and pause or markFinished stop both the pending list
 * request and the queue.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.JNI.core;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.bookshelf.manager.CloudSyncManager;
import com.torbedor.iReader.core.download.DownloadTask;
import com.torbedor.iReader.core.serializedEpub.task.SerializedEpubDownloadTask;
import com.torbedor.iReader.core.ebk3.ChapDownloadManager;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubDownloader;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackDownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.protocol.BookDownloadProtocol;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.task.serial.SerialTaskExecutor;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;

import java.util.ArrayList;
import java.util.List;

import app.core.FeeStrings;
import app.core.StringUtil;
import app.core.TaskCallback;

/**
 * Tasks are keyed by book id plus download type, so the same book gets a distinct key for each
 * type.
 */
public final class ChapPackDownloadTask extends EpubTask {
    /** 连载章节包下载方式1：打开章节时下载 */
    public static final int TYPE_ONE = 1;
    /** 连载章节包下载方式2：预下载 */
    public static final int TYPE_TWO = 2;
    /** 连载章节包下载方式3：书城点击 */
    public static final int TYPE_THREE = 3;
    /** 云同步书籍（开书架） */
    public static final int TYPE_FOUR = 4;
    /** 云同步书籍（立刻阅读） */
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    /**
     * Prefix of the key built by getKey.
     */
    public static final String KEY_PREFIX = "ChapPackDownloadTask_";
    /**
     * 是否完成标记：true 表示服务端返回的end == true或当前章节已超出ChapPackFeeInfo.endIndex，即目录章节已经下载完毕
     * */
    private boolean isEnd = false;
    /** 首章下载任务已回调 */
    private boolean callbackDone = false;
    /** 云同步书籍 */
    private boolean cloudBook = false;
    /**
     * The constructor rewrites this object: startChapID is stripped from downloadURL, and
     * startIndex and endIndex may be overwritten from the URL.
     */
    private final ChapPackFeeInfo feeInfo;
    private final int downloadType;
    /**
     * The pending chapter-list request. markRunning finishes any previous one before it creates a
     * new one, and pause and markFinished finish it too.
     */
    private FeeTask chapPackRequest;
    /**
     * Chapter id of the last entry in the most recently queued list; the next pack starts at
     * lastChapterId + 1.
     */
    private int lastChapterId;
    /**
     * Start chapter sent as startChapID on each list request. It begins at feeInfo.startIndex and
     * only moves after a first-chapter callback or a finished queue.
     */
    private int currentChapterId;
    private final BookCatalog bookCatalog;
    private ProgressListener progressListener;
    /**
     * Created only for TYPE_ONE and TYPE_TWO, so the other types never reach the progress
     * listener.
     */
    private ProgressInfo progressInfo;
    /**
     * Created on the first multi-chapter pack and reused for later packs.
     */
    private SerialTaskExecutor serialTaskQueue;

    /**
     * isFinish is true once no chapters remain. Each queued chapter that succeeds reports false,
     * the end of the book reports true, and the first-chapter callback passes the current isEnd.
     */
    public interface ProgressListener {
        void onEventProgress(ProgressInfo progressInfo, boolean isFinish);
    }

    public static class ProgressInfo {
        /** 整本最小章节id */
        public int startIndex;
        /** 整本最大章节id */
        public int endIndex;
        /** 回调进度章节id */
        public int nextChapterId;
    }

    // 连载epub章节包下载
    public ChapPackDownloadTask(BookCatalog catalog, ChapPackFeeInfo feeInfo, int downloadType) {
        // A null feeInfo is rejected at once, because every later step reads it.
        if (feeInfo == null)
            throw new IllegalArgumentException("chapPackInfo can not be null");
        this.bookCatalog = catalog;
        this.downloadType = downloadType;
        this.feeInfo = feeInfo;
        // An endIndex of -1 is treated by the queue's finish handler as "no upper bound".
        if (feeInfo.endIndex <= 0) {
            feeInfo.endIndex = -1;// 容错
        }
        // 截取url中startChapID的值初始化 当前章节id  在拼凑接口时使用
        try {
            // Example: a URL ending in "&startChapID=5&endChapID=20" loses "&startChapID=5" and
            // gets startIndex 5 and endIndex 20. The endChapID parameter stays in the URL.
            Uri uri = Uri.parse(feeInfo.downloadURL);
            String startIndex = uri.getQueryParameter("startChapID");
            String endIndex = uri.getQueryParameter("endChapID");
            if (!StringUtil.isEmpty(startIndex)) {
                int index = Integer.parseInt(startIndex);
                // Values below 1 are ignored, so startIndex keeps its earlier value.
                if (index >= 1) {
                    // 根据url组装标识内容
                    String tag = null;
                    // The tag is rebuilt from the parsed int plus its separator, so it only
                    // matches text written exactly that way. Without a match, neither the URL nor
                    // startIndex changes.
                    if (feeInfo.downloadURL.contains("&startChapID=")) {
                        tag = "&startChapID=" + index;
                    } else if (feeInfo.downloadURL.contains("?startChapID=")) {
                        tag = "?startChapID=" + index;
                    }
                    // 对startChapID在url中去除，在接口处拼接
                    if (!StringUtil.isEmpty(tag)) {
                        feeInfo.downloadURL = feeInfo.downloadURL.replace(tag, "");
                        feeInfo.startIndex = index;
                    }
                }
            }
            if (!StringUtil.isEmpty(endIndex)) {
                int index = Integer.parseInt(endIndex);
                if (index >= 1) {
                    feeInfo.endIndex = index;
                }
            }
        } catch (Exception e) {
            // A non-numeric parameter lands here. It is reported and logged, and construction goes
            // on with whatever fields were already set.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
        }
        // This is the value the first list request sends.
        currentChapterId = feeInfo.startIndex;
    }

    @Override
    public int getBookId() {
        return feeInfo.bookId;
    }

    /**
     * Example: bookId 123 with TYPE_TWO gives "ChapPackDownloadTask_123_2".
     */
    @Override
    public String getKey() {
        // ChapPackDownloadTask_bookId_chapPackType
        return KEY_PREFIX + feeInfo.bookId + "_" + downloadType;
    }

    @Override
    public void markFinished() {
        // After the base state changes, the pending list request is finished and every queued
        // chapter and DRM task is cancelled.
        super.markFinished();
        if (chapPackRequest != null) {
            chapPackRequest.markFinished();
        }
        if(serialTaskQueue != null){
            serialTaskQueue.cancel();
        }
    }

    @Override
    public void markRunning() {
        // This runs once for every pack: at start, on resume, and from the queue's finish handler
        // to fetch the next pack.
        super.markRunning();
        if (chapPackRequest != null) {
            // Finishing the earlier request first keeps a stale observer from handling a second
            // response.
            chapPackRequest.markFinished();
        }
        // A net type of -1 is taken to mean no network. The task is restarted and a failed result
        // is reported instead of sending a request.
        boolean netWorkAvailable = Device.getNetType() != -1;
        if (!netWorkAvailable) {// 无网络
            restartTask();
            BookDownloadProtocol.sendDownloadResult(feeInfo.bookId, false);
            return;
        }

        if (downloadType == TYPE_ONE || downloadType == TYPE_TWO) {
            // Created once only, so later packs keep its start and end and move only
            // nextChapterId.
            if (progressInfo == null) {
                progressInfo = new ProgressInfo();
                progressInfo.endIndex = feeInfo.endIndex;
                progressInfo.startIndex = feeInfo.startIndex;
                progressInfo.nextChapterId = currentChapterId;
            }
        }

        cloudBook = downloadType == TYPE_FOUR || downloadType == TYPE_FIVE;

        // Shelf adding happens only before the first-chapter callback. Once callbackDone is set,
        // later runs of a cloud book skip it.
        if (cloudBook && !callbackDone){
            // 云同步书籍先加入书架
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.bookId = feeInfo.bookId;
            downloadInfo.chapterId = feeInfo.startIndex;
            downloadInfo.bookName = feeInfo.bookName;
            addBookToShelf(downloadInfo, bookCatalog.relBookId, downloadType == TYPE_FOUR);
        }
        // startChapID was removed from the URL in the constructor and is appended here. Example:
        // currentChapterId 11 gives "...&startChapID=11".
        String bookUrl = URL.appendURLParam(feeInfo.downloadURL) + "&startChapID=" + currentChapterId;
        chapPackRequest = new FeeTask(bookUrl);
        chapPackRequest.appendObserver(new TaskCallback() {
            @Override
            public void onResult(SerialTask task, boolean success, Object data) {
                if (success) {
                    String result = (String) data;
                    // An empty body, a rejected response or a parse failure all cancel the cloud
                    // whole-book download (when there is one) and restart the task.
                    if (StringUtil.isEmpty(result)) {
                        cancelDownloadFile();
                        restartTask();
                        return;
                    }
                    try {
                        ChapPackDownloadInfo chapsInfo = JSON.parseObject(result,
                                ChapPackDownloadInfo.class);
                        // A response is accepted when code is 0 or when it has a non-empty chapter
                        // list.
                        if (chapsInfo.code == 0 || (chapsInfo.downloadInfos != null &&
                                chapsInfo.downloadInfos.chapDownInfoList != null&&
                                !chapsInfo.downloadInfos.chapDownInfoList.isEmpty())) {
                            // The server's end flag decides whether the queue's finish handler
                            // requests another pack.
                            isEnd = chapsInfo.downloadInfos.end;
                            handleChapterList(chapsInfo.downloadInfos.chapDownInfoList, chapsInfo.downloadInfos.bookId);
                        } else {
                            cancelDownloadFile();
                            restartTask();
                        }
                    } catch (Exception e) {
                        cancelDownloadFile();
                        LOG.e(e);
                        restartTask();
                    }
                } else {
                    cancelDownloadFile();
                    restartTask();
                }
            }

        });
        chapPackRequest.markRunning();
    }

    private void handleChapterList(List<ChapPackDownloadInfo.ChapDownloadInfo> list, int relBookId) {
        // An empty list throws here. Because the caller wraps this call in try, that becomes
        // cancelDownloadFile plus restartTask.
        ChapPackDownloadInfo.ChapDownloadInfo chapInfo = list.get(0);
        if (chapInfo == null) {
            restartTask();
            return;
        }
        // 根据类型创建下载任务
        if ((downloadType == TYPE_THREE || downloadType == TYPE_TWO || downloadType == TYPE_FOUR || downloadType == TYPE_FIVE) && currentChapterId == feeInfo.startIndex && chapInfo.chapterId == feeInfo.startIndex && !callbackDone) {
            // 书城点击下载、预下载以及云同步点击下载 下载第一话 下载完成后下载其他章节
            DownloadInfo downloadInfo = new DownloadInfo();
            downloadInfo.bookName = feeInfo.bookName;
            downloadInfo.bookId = relBookId;
            downloadInfo.chapterId = chapInfo.chapterId;
            downloadInfo.downloadUrl = chapInfo.url;
            final ChapDownloadTask downloadTask;
            if (cloudBook){
                downloadTask = new ChapDownloadTask(true, bookCatalog, downloadInfo);
            }else {
                downloadTask = new ChapDownloadTask(bookCatalog, downloadInfo);
            }
            downloadTask.appendObserver(new TaskCallback() {
                @Override
                public void onResult(SerialTask task, boolean success, Object data) {
                    // The progress dialog stays up only for a cloud book while the TXT reader
                    // activity is current.
                    if (!cloudBook || APP.getCurrActivity() == null || !(APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)){
                        APP.hideProgressDialog();
                    }
                    // Set on success and on failure, so neither the first-chapter branch nor the
                    // shelf add runs again for this task.
                    callbackDone = true;
                    if (success) {
                        // Example: a first chapter of 5 makes the next list request start at 6.
                        currentChapterId = chapInfo.chapterId + 1;
                        if (progressInfo != null) {
                            progressInfo.nextChapterId = chapInfo.chapterId + 1;
                            // 调用onEventProgress()，章节包头部下载章节进度
                            if (progressListener != null) {
                                progressListener.onEventProgress(progressInfo, isEnd);
                            }
                        }
                        if (cloudBook){
                            // A cloud book resets to the first chapter itself and is re-queued as
                            // a background task. With callbackDone now set, that run takes the
                            // queue branch from the same chapter.
                            currentChapterId = chapInfo.chapterId;
                            pause();
                            SerializedEpubTaskManager.getInstance().addAndStartBackgroundTask(ChapPackDownloadTask.this);
                        }
                        // Nothing is left to download when the book is cloud-synced or when this
                        // single-chapter pack was the last one, so the task is finished through the
                        // base class.
                        if (cloudBook || (isEnd && list.size() == 1)) {
                            resetTask();
                        }
                        // For store clicks, the downloaded file path and chapter are handed to
                        // ChapDownloadManager so the chapter can be read.
                        if (downloadType == TYPE_THREE) {
                            ChapDownloadManager.sendReadChapter(downloadTask.getBookFullPathName(), relBookId, chapInfo.chapterId, true);
                        }
                    } else {
                        // On failure the task leaves the manager and is restarted.
                        SerializedEpubTaskManager.getInstance().removeTask(ChapPackDownloadTask.this);
                        restartTask();
                    }
                    // Sent on both outcomes. arg1 is 1 or 0 for success, and obj is the book
                    // directory joined with the book name.
                    Message message = Message.obtain();
                    message.what = 920001;
                    message.obj = PATH.getSerializedEpubBookDir(downloadInfo.bookId) + downloadInfo.bookName;
                    message.arg1 = success ? 1 : 0;
                    APP.sendMessage(message);
                }
            });
            // The task is kept as a background task unless the server said end and this pack held
            // only the one chapter, since nothing would then be left. Cloud books are always kept.
            if(cloudBook || !isEnd || (isEnd && list.size() > 1)){
                SerializedEpubTaskManager.getInstance().addBackgroundTask(ChapPackDownloadTask.this);
            }
            // Cloud books run the chapter directly. TYPE_THREE shows a cancelable dialog whose
            // cancel stops the front task. TYPE_TWO sends a message first; both then run the
            // chapter as the front task.
            if (cloudBook){
                downloadTask.markRunning();
            } else if (downloadType == TYPE_THREE) {
                APP.showProgressDialog(FeeStrings.PROGRESS_TEXT, new APP.ProgressDialogListener() {
                    @Override
                    public void onCancel(Object obj) {
                        APP.hideProgressDialog();
                        SerializedEpubTaskManager.getInstance().cancelFrontTask();
                    }
                }, null);
                SerializedEpubTaskManager.getInstance().startFrontTask(downloadTask);
            } else if (downloadType == TYPE_TWO) {
                APP.sendEmptyMessage(920003);
                SerializedEpubTaskManager.getInstance().startFrontTask(downloadTask);
            }
        } else { // 打开章节时下载以及其他章节下载
            // This branch queues the whole pack: one download task per chapter, followed by the
            // DRM token tasks.
            StringBuilder sDrmIds = new StringBuilder();
            List<String> sDrmIdsList = new ArrayList<String>();
            if(serialTaskQueue == null)
                serialTaskQueue = new SerialTaskExecutor();
            // 创建队列方式下载章节
            for (int i = 0; i < list.size(); i++) {
                final ChapPackDownloadInfo.ChapDownloadInfo chapDownInfo = list.get(i);
                // Remembered so the finish handler knows where the next pack starts.
                if (i == list.size() - 1) {
                    lastChapterId = chapDownInfo.chapterId;
                }
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.bookName = feeInfo.bookName;
                downloadInfo.bookId = relBookId;
                downloadInfo.chapterId = chapDownInfo.chapterId;
                downloadInfo.downloadUrl = chapDownInfo.url;
                // DRM is skipped per chapter because tokens are fetched in batches further down.
                downloadInfo.skipDrm = true;
                final ChapDownloadTask task = new ChapDownloadTask(bookCatalog, downloadInfo);
                task.appendObserver(new TaskCallback() {
                    @Override
                    public void onResult(SerialTask task, boolean success, Object data) {
                        if (progressInfo != null) {
                            // nextChapterId moves even when a chapter fails, but the listener
                            // hears only about successes.
                            progressInfo.nextChapterId = chapDownInfo.chapterId + 1;
                            // 调用onEventProgress()，章节包头部下载章节进度
                            if (progressListener != null && success) {
                                progressListener.onEventProgress(progressInfo, false);
                            }
                        }
                    }

                });
                serialTaskQueue.addTask(task);
                // 下载drm（每10话或最后一话）
                if (i == 0) {
                    sDrmIds.append(chapDownInfo.chapterId);
                } else {
                    if (i % 10 == 0) {
                        sDrmIdsList.add(sDrmIds.toString());
                        sDrmIds = new StringBuilder();
                        sDrmIds.append(chapDownInfo.chapterId);
                    } else {
                        sDrmIds.append(",");
                        sDrmIds.append(chapDownInfo.chapterId);
                    }
                }
                if (i == list.size() - 1) {
                    sDrmIdsList.add(sDrmIds.toString());
                }
            }
            int dIds = sDrmIdsList.size();
            // DRM tasks are added after every chapter task of the pack.
            for (int i = 0; i < dIds; i++) {
                DrmPackTokenTask drmTask = new DrmPackTokenTask(relBookId, sDrmIdsList.get(i));
                serialTaskQueue.addTask(drmTask);
            }
            serialTaskQueue.start(false);
            serialTaskQueue.setTaskExecutorFinishListener(new SerialTaskExecutor.FinishListener(){
                @Override
                public void onFinish() {
                    // 下载完章节包，判断是否有后续章节，是否超出阅读尾话
                    if(!isEnd){
                        currentChapterId = lastChapterId + 1;
                        if (feeInfo.endIndex != -1 && currentChapterId > feeInfo.endIndex) { // 章节超过定义的整本尾话
                            isEnd = true;
                            resetTask();
                        }else {
                            // Starts the request for the next pack, which continues the loop.
                            markRunning();
                        }
                    }else{
                        // 已经没有后续章节，把isEnd=true回调给客户端
                        if (progressInfo != null) {
                            // Final progress: nextChapterId points one past the last chapter, and
                            // isFinish is true.
                            progressInfo.nextChapterId = lastChapterId + 1;
                            // 调用onEventProgress()，获取连载目录结束章节进度回调
                            if (progressListener != null) {
                                progressListener.onEventProgress(progressInfo, true);
                            }
                        }
                        resetTask();
                    }
                }

                @Override
                public void onCancel() {}
            });
        }
    }

    private void cancelDownloadFile() {
        // Only cloud books have a whole-book download to cancel. The path is built the same way as
        // in addBookToShelf, so the manager lookup finds that task.
        if (cloudBook && feeInfo != null) {
            String sBookName = PATH.getRealSerializedepubBookName(feeInfo.bookName);
            String bookFile = PATH.getSerializedEpubBookDir(feeInfo.bookId) + sBookName;
            if (SerializedEpubTaskManager.getInstance().getDownloadManager().hasTask(bookFile)){
                SerializedEpubTaskManager.getInstance().getDownloadManager().removeTask(bookFile);
                APP.sendMessage(124, bookFile);
                APP.sendMessage(120, bookFile);
            }
        }
    }

    @Override
    public void restartTask() {
        super.restartTask();
    }

    @Override
    public void pause() {
        // Stops the pending request and the queue, like markFinished. currentChapterId is not
        // advanced, so a later resume asks again for the whole current pack.
        super.pause();
        if (chapPackRequest != null) {
            chapPackRequest.markFinished();
        }
        if(serialTaskQueue != null){
            serialTaskQueue.cancel();
        }
    }

    @Override
    public void resume() {
        // Restarting through markRunning re-requests the list from currentChapterId.
        super.resume();
        markRunning();
    }

    /**
     * isPlay is true for TYPE_FOUR. Every path that gets past the null check reports success or
     * failure to BookDownloadProtocol.
     */
    private void addBookToShelf(DownloadInfo downloadInfo, int relBookId, boolean isPlay) {
        if (isPlay) {
            APP.hideProgressDialog();
        }
        if (downloadInfo == null)
            return;
        String sBookName = PATH.getRealSerializedepubBookName(downloadInfo.bookName);
        String bookId = PATH.getSerializedEpubBookDir(downloadInfo.bookId);
        String bookFile = bookId + sBookName;
        BookItem item = DBAdapter.getInstance().queryBook(bookFile);
        String sBookTitle = FILE.getNameNoPostfix(bookFile);
        // A book already on the shelf that is not a cloud sync only gets a toast and a success
        // report; nothing is downloaded.
        if (item != null && !bookCatalog.isCloudSync) {
            APP.showToast(sBookTitle + FeeStrings.SHELF_TOAST_SUFFIX);
            BookDownloadProtocol.sendDownloadResult(feeInfo.bookId, true);
            return;
        }
        // Status 0 is used when the book file already exists on disk, otherwise 3. Status 0 later
        // skips the whole-book download.
        int status = 3;
        if (FILE.isExist(bookFile)) {
            status = 0;
        }
        // A new record is built only when none exists or the existing one lacks a download URL;
        // otherwise the stored record is reused.
        if (item == null || TextUtils.isEmpty(item.mDownUrl)) {
            item = new BookItem();
            item.mFile = bookFile;
            item.mName = sBookTitle;
            item.mName =  PATH.getBookNameNoQuotation(item.mName);
            item.mBookID = downloadInfo.bookId;
            item.mDownUrl = URL.appendURLParam(URL.URL_EPUB_HEADER_DOWNLOAD + downloadInfo.bookId);
            item.mReadTime = System.currentTimeMillis();
            item.mType = 24;
            item.mDownStatus = status;
            item.mDownTotalSize = 0;
            // The read position is set one chapter before the start chapter, with a floor of 0.
            // Example: chapterId 5 gives 4, and chapterId 1 gives 0.
            int id = downloadInfo.chapterId - 1 > 0 ? downloadInfo.chapterId - 1 : 0;
            String position = core.createPosition(id, 0, false);
            item.mReadPosition = position;
            item.mClass = ConfigMgr.getInstance().getGeneralConfig().mBookShlefCurrClass;
        }
        // insertUpdateBook runs while mID is still -2 after cover setup. A negative id from it
        // counts as a failed shelf add.
        item.mID = -2L;
        if(bookCatalog != null && bookCatalog.isCloudSync){
            // Cloud books use the local cover when that file exists, otherwise the cached path of
            // their cloud cover URL.
            if (FILE.isExist(bookCatalog.curCoverPath)) {
                item.mCoverPath = bookCatalog.curCoverPath;
            } else {
                item.mCoverPath = FileDownloadConfig.getDownloadFullIconPathHashCode(CloudSyncManager.buildCoverUrl(item.mType, item.mBookID));
            }
        } else {
            item.mCoverPath = PATH.getCoverPathName(bookFile);
            SerializedEpubHelper.prepareBookFromDownload(bookCatalog, downloadInfo, item);
        }
        if (item.mID == -2L) {
            item.mID = DBAdapter.getInstance().insertUpdateBook(item, bookCatalog.relBookId);
        }
        if (item.mID < 0) { // 加入书架失败
            BookDownloadProtocol.sendDownloadResult(feeInfo.bookId, false);
            return;
        }
        if (isPlay && !bookCatalog.isCloudSync) {
            APP.showToast(sBookTitle + FeeStrings.SHELF_TOAST_SUFFIX);
        }
        BookDownloadProtocol.sendDownloadResult(feeInfo.bookId, true);
        if (!bookCatalog.isCloudSync) {
            APP.sendEmptyMessage(10110);
        }
        // 如果书籍文件已存在 就不需要再次下载
        if (status == 0 || status == 4) {
            // When the file already exists, a cloud book only refreshes its sync info and sends
            // the file path, with the temporary cloud path in a bundle.
            if (bookCatalog.isCloudSync) {
                CloudSyncManager.getInstance().updateBookInfo(item);
                Bundle bundle = new Bundle();
                bundle.putString("cloudBookPathTmp", bookCatalog.cloudBookPathTmp);
                APP.sendMessage(122, item.mFile, bundle);
                APP.sendMessage(123, item.mFile);
            }
            return;
        }
        // 开始下载书籍
        DownloadTask task = new SerializedEpubDownloader(isPlay || bookCatalog.isCloudSync);
        task.mIsDownloadSyncBook = bookCatalog.isCloudSync;
        task.mCloudTmpPath = bookCatalog.cloudBookPathTmp;
        task.init(URL.appendURLParam(item.mDownUrl), item.mFile, 0, true);
        if (task.mIsDownloadSyncBook) {
            task.mDownloadInfo.taskType = 1;
            SerializedEpubTaskManager.getInstance().getDownloadManager().putTask(task);
            SerializedEpubTaskManager.getInstance().getDownloadManager().startTask(task.mDownloadInfo.filePathName);
        } else {
            task.mDownloadInfo.taskType = 2;
            SerializedEpubTaskManager.getInstance().getDownloadManager().putTask(task);
        }
    }

    /**
     * May be null; every call site checks the listener before using it.
     */
    public void setChapPackDownloadProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }
}
