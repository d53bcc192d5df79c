/*
 * Drives a batch-download screen where the user checks chapters of one book and downloads them.
 * Setup depends on lifecycle order: onCreate reads the arguments, falls back to URL query values,
 * builds the task handler and registers the receivers, and onActivityCreated registers the
 * download observers and then restores saved state or loads the list. For request types 26 and 27
 * the chapter list comes from the task handler, and for type 28 it comes from a PaintListThread.
 * In both cases the list goes into a DownloadDataManager that the fragment shows, followed by an
 * asset query that marks owned chapters. Download, queue, login and handler-message callbacks then
 * update that shared manager and the downloading count, posting view work to the UI thread.
 */
package com.torbedor.iReader.batch.presenter;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.CONSTANT;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.model.DownloadDataManager;
import com.torbedor.iReader.batch.model.VoiceAlbumInfo;
import com.torbedor.iReader.batch.ui.DownloadFragment;
import com.torbedor.iReader.batch.ui.SelectionsFragment;
import com.torbedor.iReader.cartoon.CartoonUtil;
import com.torbedor.iReader.cartoon.PaintListThread;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.ChapterAssetLoader;
import com.torbedor.iReader.cartoon.download.PaintDownloadTask;
import com.torbedor.iReader.core.download.logic.BatchDownloaderManager;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.idea.ActionManager;
import com.torbedor.iReader.idea.ActionObservable;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.threadpool.SharedThreadPool;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.ui.presenter.FragmentPresenter;
import com.torbedor.iReader.voice.down.DownloadStatus;
import com.torbedor.iReader.voice.entity.ChapterBean;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.read.edu.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.core.ActionCancelListener;
import app.core.AdDownloadTask;
import app.core.BookDownloadTask;
import app.core.CartoonDownloadEvent;
import app.core.CartoonDownloadTracker;
import app.core.ChapterDownloadItem;
import app.core.DownloadTask;
import app.core.DownloadTaskFactory;
import app.core.IcuCache;
import app.core.StringUtil;
import app.core.TaskEventListener;

/**
 * @Description: 项目中批量下载页面的presenter
 */
public class DownloadSelectionPresenter<T extends DownloadData> extends FragmentPresenter<SelectionsFragment> implements Serializable {

    /**
     * Log tag used when an asset query fails.
     */
    public static final String TAG = DownloadSelectionPresenter.class.getSimpleName();

    public int selectCount;
    /**
     * Chooses the loading path (26/27 load chapters through the task handler, 28 loads a paint
     * list) and the download path (28 opens the batch page), and is passed to DownloadTaskFactory.
     */
    private int requestType;        //请求类型
    private String author = "";           //作者
    private int type;               //类型
    /**
     * For request type 28 this comes from a String argument that is parsed; for other types it is
     * read as an int.
     */
    private int bookId;             //书ID

    private String bookName;         //书名
    /**
     * When non-empty, loadChapterList calls loadChapterAt with these ids instead of loadChapter.
     */
    private String programList;     //章ID列表
    private int totalCount;         //总章数
    /**
     * Parsed with Integer.parseInt when non-empty, so a non-numeric value throws; an empty value
     * is sent as -1.
     */
    private String realCounts;      //章总数

    /**
     * Set only in onPaintListLoaded, from the first and last list entries; both stay 0 until then
     * and are passed as the range to a ChapterAssetLoader handler.
     */
    private int firstChapterId;
    private int lastChapterId;
    /**
     * Stays null until a list is loaded or restored, which is why every accessor below falls back
     * to 0 or zeros.
     */
    private DownloadDataManager dataManager;
    /**
     * Assigned in onActivityCreated; onDestroy, loadChapterList and the count refreshes use it
     * without a null check, so they must run after that.
     */
    private BatchDownloaderManager downloaderManager;

    /**
     * Built in onCreate from the final requestType and bookId; the code null-checks it before each
     * use.
     */
    private AdDownloadTask taskHandler;

    /**
     * 登录监听
     */
    private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
        // Debounce clock for login broadcasts. Example: broadcasts at 1000 ms and 1300 ms are 300
        // ms apart, so the second is dropped; a third at 1600 ms is 600 ms after the last accepted
        // one and is handled. A dropped broadcast does not move the clock.
        private volatile long lastLoginTime = 0;
        private static final long LOGIN_DEBOUNCE_MS = 500;

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && "action_login".equals(intent.getAction())) {
                long now = System.currentTimeMillis();
                if (now - lastLoginTime < LOGIN_DEBOUNCE_MS) {
                    LOG.w("ACTION_LOGIN: Duplicate broadcast ignored (within 500ms)");
                    return;
                }
                lastLoginTime = now;

                // 判断登录结果
                boolean isLogin = intent.getBooleanExtra("isLogin", false);
                // Only a successful login triggers a new asset query; a failed login leaves the
                // list as it is.
                if (isLogin) {
                    // 登录成功
                    queryAssetStatus();
                }
            }
        }
    };

    private volatile boolean receiverRegistered = false;

    /**
     * Registered in onCreate through ActionManager for the four actions switched on below, and
     * removed in onDestroy.
     */
    private ActionObservable.ActionReceiver actionReceiver = new ActionObservable.ActionReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            switch (action) {
                // Both check actions rerun the manager's check and then let the view redraw its
                // selection state.
                case "action_batch_download_check":
                case "action_cartoon_check":
                    if (dataManager != null) {
                        dataManager.check();
                    }
                    if (isViewAttached()) {
                        getView().onCheckChanged();
                    }
                    break;

                case "action_batch_download_query_asset":
                    queryAssetStatus();
                    break;

                case "action_batch_download_add_bookshelf":
                    // Uses the author, which bookInfoListener may have filled in after the chapter
                    // list loaded.
                    if (taskHandler != null) {
                        taskHandler.downloadBook(bookId, bookName, requestType, author);
                    }
                    break;
            }
        }
    };

    /**
     * loadChapter回调
     */
    private PluginRely.OnChapterLoadListener chapterLoadListener = new PluginRely.OnChapterLoadListener() {

        // Clears the loading indicator and shows the error state.
        @Override
        public void onError(Exception e) {
            if (isViewAttached()) {
                getView().setLoadState(false, true);
            }
        }

        // Every element is cast to ChapterBean, so a list holding any other type throws
        // ClassCastException.
        @Override
        public void onFinish(int bookId, int type, String author, List chapterList) {
            if (!isViewAttached()) {
                return;
            }
            if (chapterList != null) {
                //增加处理所有章节均已下载的情况
                ChapterBean bean;
                for (Object obj : chapterList) {
                    bean = (ChapterBean) obj;
                    bean.mBookName = bookName;
                    // Chapters that are already downloaded are marked FINISH with check status 2
                    // before the list goes to the data manager and the view.
                    if (BatchDownloaderManager.instance().isDownloaded(bean.mBookId, bean.mChapterId, bean.mType)) {
                        bean.mStatus = DownloadStatus.FINISH;
                        bean.mCheckStatus = 2;
                    }
                }
                // Replaces any earlier manager, so older selection counts are discarded.
                dataManager = new DownloadDataManager(chapterList);
                getView().setData(chapterList);
                getView().setLoadState(false, false);
                // Runs after dataManager is assigned so the asset result has a manager to update.
                queryAssetStatus();

                // Book info is requested with the first chapter's id, and only for a non-empty
                // list; its result only fills author.
                if (chapterList.size() > 0 && taskHandler != null) {
                    taskHandler.loadBookInfo(((ChapterBean) chapterList.get(0)).mChapterId, bookInfoListener);
                }
            } else {
                getView().setLoadState(false, true);
            }
        }

    };

    private PluginRely.OnLoadBookInfoListener bookInfoListener = new PluginRely.OnLoadBookInfoListener() {

        @Override
        public void onFinish(int bookId, int errorCode, String json) {
            try {
                // Any failure here, such as bad JSON or a null result, is logged and author keeps
                // its previous value.
                VoiceAlbumInfo albumInfo = PluginRely.jsonToObject(json, VoiceAlbumInfo.class);
                author = albumInfo.mAuthor;
            } catch (Throwable e) {
                LOG.e(e);
            }
        }

        // Errors are ignored, so author keeps its current value.
        @Override
        public void onError(Exception e) {
        }

    };

    /**
     * 下载状态监听
     */
    private PluginRely.OnDownloadStateChangedListener downloadStateListener = new PluginRely.OnDownloadStateChangedListener() {

        // Most download callbacks only refresh the unfinished-task count; updateNoneFinishCount
        // posts the refresh to the UI thread.
        @Override
        public void onLoadTasker(int bookId, int loadTask) {
            updateNoneFinishCount();
        }

        @Override
        public void onWait(int bookId, int chapterId) {
            updateNoneFinishCount();
        }

        @Override
        public void onStart(int bookId, int chapterId) {
            updateNoneFinishCount();
        }

        @Override
        public void onStop(int bookId, int chapterId) {
            updateNoneFinishCount();
        }

        @Override
        public void onError(int bookId, int chapterId, Exception e) {
            updateNoneFinishCount();
        }

        @Override
        public void onCancelFee(int bookId, int errorCode) {
            // Fee-cancel events for other books are ignored.
            if (bookId != DownloadSelectionPresenter.this.bookId) {
                return;
            }
            updateNoneFinishCount();
        }

        // The attachment check runs again inside the runnable because the view can detach between
        // posting and running.
        @Override
        public void onCompleted(final int bookId, final int chapterId) {
            if (!isViewAttached()) {
                return;
            }
            updateNoneFinishCount();
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    if (dataManager != null) {
                        // The manager takes the book id as a String, so the int is converted.
                        dataManager.updateDownloadStatus(String.valueOf(bookId), chapterId);
                        getView().notifyDataChanged();
                    }
                }
            });
        }

        @Override
        public void onProgressChanged(int bookId, int chapterId, int progress) {
            updateNoneFinishCount();
        }

    };

    /**
     * Book任务加入监听
     */
    private BatchDownloaderManager.TaskEnqueueObserver taskEnqueueListener = new BatchDownloaderManager.TaskEnqueueObserver() {

        // Clearing sets the cleared items to not selected and resets the shown count to 0.
        @Override
        public void onTasksCleared(ArrayList<DownloadTask> items) {
            if (!isViewAttached()) {
                return;
            }
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    if (dataManager != null) {
                        dataManager.updateSelectionStatus(items, false);
                        getView().notifyDataChanged();
                    }
                    getView().setDownloadingCount(0);
                }
            });
        }

        // Marks the added tasks as selected in the list.
        @Override
        public void onTasksAdded(List<DownloadTask> items) {
            if (!isViewAttached()) {
                return;
            }
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    if (dataManager != null) {
                        dataManager.updateSelectionStatus(items, true);
                        getView().notifyDataChanged();
                    }
                }
            });
        }

        // When the tasks already exist, only the task list is refreshed, not the selection state.
        @Override
        public void onTasksExist(List<DownloadTask> items) {
            if (!isViewAttached()) {
                return;
            }
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                if (!isViewAttached()) {
                    return;
                }
                    getView().refreshTaskList();
                }
            });
        }

        @Override
        public void onTaskRemoved(final int bookId, final int chapterId) {
            if (!isViewAttached()) {
                return;
            }
            PluginRely.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!isViewAttached()) {
                        return;
                    }
                    if (dataManager != null) {
                        dataManager.updateSelectionStatus(bookId, chapterId);
                        getView().notifyDataChanged();
                    }
                    // Read when the runnable runs, so the count reflects the removed task.
                    getView().setDownloadingCount(downloaderManager.getNoneFinishTaskCount());
                }
            });
        }

    };

    /**
     * States 2, 3 and 4 all show the paint list and cache chapters; any other state is ignored.
     */
    private TaskEventListener paintListListener = new TaskEventListener() {

        @Override
        public void onTaskEvent(int state, final BookDownloadTask task, String msg) {
            switch (state) {
            case 2:
            case 3:
            case 4:
                if (isViewAttached()) {
                    PluginRely.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isViewAttached()) {
                                return;
                            }
                            onPaintListLoaded(task);
                        }
                    });
                    // Runs on the thread pool right after posting the UI work, with no ordering
                    // between the two.
                    cachePaints(task);
                }
                break;
            default:
                break;
            }
        }

    };

    public DownloadSelectionPresenter(SelectionsFragment view) {
        super(view);
    }

    /**
     * Collects the ids of checked chapters that have no CartoonDownloadManager task and no chapter
     * file on disk, joins them with commas, and opens the batch page with them. Example: checked
     * 11, 12, 13 with 12 already on disk gives "11,13". When nothing qualifies, the chapters
     * parameter is empty.
     */
    private void openCartoonBatchPage() {
        List<T> chapterList = dataManager.getChapterList();
        StringBuilder sb = new StringBuilder();
        for (DownloadData data : chapterList) {
            if(data.getCheckedStatus() == 1) {
                int chapterId  = data.getChapterId();
                if (CartoonDownloadManager.getInstance().isTaskInState(data.getBookId(), chapterId)) {
                    continue;
                }
                // Chapter file paths are resolved with the type 28 path set, the same type that
                // leads here.
                if (FILE.isExist(VoiceDownloadManager.getInstance().getPaths(28).getChapterPath(data.getBookId(), chapterId))) {
                    continue;
                }
                data.isAsset();
                sb.append(chapterId).append(",");
            }
        }
        // Removes the trailing comma, turning "11,13," into "11,13"; an empty builder is left
        // alone.
        int len = sb.length();
        if (len > 0) {
            sb.deleteCharAt(len - 1);
        }
        if (isViewAttached() && getView() != null && getView().getActivity() != null) {
            CartoonUtil.openReFee(getView().getActivity(), URL.appendURLParam(URL.URL_CARTOON_BATCH + "&bid=" + bookId + "&chapters=" + sb.toString()));
        }
    }

    /**
     * Stops when there is no chapter list. Net type -1 shows a toast and stops, and type 3 opens
     * the page at once. Any other type goes through the wifi warning unless it was already
     * confirmed, in which case the page opens straight away.
     */
    private void startDownloadWithNetCheck() {

        if (dataManager == null || dataManager.getChapterList() == null) {
            return;
        }
        int netType = Device.getNetType();
        if (netType == -1) {
            APP.showToast(R.string.reminder_update_fail);
            return;
        }
        if (netType == 3) {
            openCartoonBatchPage();
            return;
        }
        // A static flag shared by all screens; once set, later calls skip the warning.
        if (!CartoonDownloadManager.wifiConfirmed) {
            CartoonDownloadManager.getInstance().runWithWifiWarning(new Runnable() {
                @Override
                public void run() {
                    openCartoonBatchPage();
                }
            });
        } else {
            openCartoonBatchPage();
        }
    }

    /**
     * 下载选中项
     * @param selectCount
     * @param needBuyCount
     */
    private void downloadSelectedChapters(int selectCount, int needBuyCount) {
        // Works in two passes. The first marks checked, owned chapters as downloadable and
        // collects the checked chapters that are not owned. If any are not owned and a handler
        // exists, the fee flow takes over and nothing is enqueued here. Example: checked 5, 6, 7
        // with only 6 not owned sends [6] to multiFeeWithCheckNetwork. If all three are owned,
        // three batch tasks are enqueued instead.
        if(dataManager == null) {
            return;
        }

        List<T> chapterList = dataManager.getChapterList();
        if (chapterList == null) {
            return;
        }

        CartoonDownloadTracker.reportBizBatchDownloadClick(requestType, bookId);
        ArrayList<Integer> allBuyChapterId = new ArrayList<Integer>();
        for (DownloadData data : chapterList) {
            if (data.getCheckedStatus() != 1) {
                continue;
            }
            if(data.isAsset()) {
                if(data instanceof ChapterBean){
                    ((ChapterBean)data).canDownload = true;
                }
            } else {
                allBuyChapterId.add(data.getChapterId());
            }
        }

        // The fee flow gets the full chapter list and the selected count along with the ids that
        // are not owned.
        if (!allBuyChapterId.isEmpty() && taskHandler != null) {
            downloaderManager.multiFeeWithCheckNetwork(taskHandler, allBuyChapterId, dataManager.getChapterList(), selectCount);
            return;
        }

        List<DownloadTask> toDownloadList = new ArrayList<DownloadTask>();
        for (DownloadData data : chapterList) {
            if (data.getCheckedStatus() != 1) {
                continue;
            }
            // One task per checked chapter; fromBatch marks it as coming from this batch screen.
            DownloadTask task = new DownloadTask(bookId, bookName, data.getChapterId(), data.getChapterName(), requestType);
            task.fromBatch = true;
            toDownloadList.add(task);

        }

        // The "task added" toast only appears when the net type is 3.
        if (Device.getNetType() == 3) {
            PluginRely.showToast(R.string.response_download_task_added);
        }

        downloaderManager.startDownloadListWithCheckNetwork(toDownloadList);

        // After enqueueing, the handler is asked to download the book entry with the current
        // author.
        if (taskHandler != null) {
            taskHandler.downloadBook(bookId, bookName, requestType, author);
        }

    }

    /**
     * 处理cartoon下载状态通知
     * @param event
     */
    private void handleDownloadEvent(CartoonDownloadEvent event) {
        // Only events for this book are used, matched by comparing its id as a String. State 1
        // events are ignored. State 4 updates the chapter's download status before the refresh and
        // its timestamp after it. All other states only refresh the selection info and the count.
        if (event == null) {
            return;
        }
        if (String.valueOf(bookId).equals(event.bookId)) {
            if(dataManager != null && event.downloadState != null) {
                if(event.downloadState.state == 1) {
                    return;
                }
                if(event.downloadState.state == 4) {
                    dataManager.updateDownloadStatus(event.bookId, event.chapterId);
                }
                if (isViewAttached()) {
                    ((SelectionsFragment) getView()).updateSelectionInfo();
                }

                // Reads the unfinished count from CartoonDownloadManager, not from
                // BatchDownloaderManager.
                updateDownloadCount();
                if(event.downloadState.state == 4) {
                    dataManager.updateTimeStamp(event.bookId);
                }
            }
        }
    }

    /**
     * Returns three values; downloadSelection reads index 0 as the selected count and index 1 as
     * the count to buy. Without data it returns {0, 0, 0}.
     */
    public int[] getHotFixSelectCount() {
        return dataManager != null ? dataManager.getHotFixSelectCount() :new int[]{0, 0, 0};
    }

    /**
     * Calls getView without checking attachment, so it must only run while the view is attached.
     */
    public void setAllChecked(int type, boolean checked) {
        if (dataManager != null) {
            dataManager.checkAll(type, checked);
            getView().updateList(dataManager.getChapterList());
            getView().updateSelectionInfo();
        }
    }

    /**
     * Type 28 uses the cartoon batch page and ignores the counts; every other type downloads the
     * checked chapters directly.
     */
    public void downloadSelection() {
        int[] hotfixArr = getHotFixSelectCount();
        int selectCount = hotfixArr[0];
        int needBuyCount = hotfixArr[1];

        if (28 == requestType) {
            startDownloadWithNetCheck();
        } else {
            downloadSelectedChapters(selectCount, needBuyCount);
        }
    }

    /**
     * Returns 0 for every position until a list exists.
     */
    public int getCheckedStatus(int position) {
        return dataManager != null ? dataManager.getCheckedStatus(position) : 0;
    }

    public void openDownloadFragment() {
        if (!isViewAttached()) {
            return;
        }

        CartoonDownloadTracker.reportBizBatchDownloadingClick(requestType, bookId);

        // The request type is passed on so the download page shows the same kind of tasks.
        DownloadFragment downloadFragment = new DownloadFragment();
        Bundle bd = new Bundle();
        bd.putInt("reqType", requestType);
        downloadFragment.setArguments(bd);
        getView().getCoverFragmentManager().startFragment(downloadFragment);
    }

    /**
     * Shows the loading state first. Types 26 and 27 fetch the chapters from the network only.
     * Type 28 starts a PaintListThread whose result arrives through paintListListener. Any other
     * type leaves the loading state shown.
     */
    public void loadChapterList() {
        getView().setLoadState(true, false);
        switch (requestType) {
            case 26:
            case 27:
                if(!StringUtil.isEmpty(programList)) {
                    if (taskHandler != null) {
                        taskHandler.loadChapterAt(CacheHttpClient.CacheStrategy.NET_ONLY.getRequstType(), StringUtil.isEmpty(realCounts)? -1 : Integer.parseInt(realCounts), programList, chapterLoadListener);
                    }
                } else {
                    if (taskHandler != null) {
                        taskHandler.loadChapter(CacheHttpClient.CacheStrategy.NET_ONLY.getRequstType(), chapterLoadListener);
                    }
                }
                // The count shown here is from before the list arrives; later download callbacks
                // keep it current.
                int noneFinishTaskCount = downloaderManager.getNoneFinishTaskCount();
                getView().setDownloadingCount(noneFinishTaskCount);
                break;

            case 28:
                PaintListThread.Params effect = new PaintListThread.Params(true, false, String.valueOf(bookId));
                PaintListThread thread = new PaintListThread(effect);
                thread.setCaroontPaintListListener(paintListListener);
                thread.start();
                break;
            default:
                break;
        }
    }

    public int getBookId() {
        return bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public int getBuyCount() {
        return dataManager != null ? dataManager.getNeedBuyCount() : 0;
    }

    public int getReqType() {
        return requestType;
    }

    public int getSelectionCount() {
        // Reads the manager's mSelectCount field directly instead of a getter.
        return dataManager != null ? dataManager.mSelectCount : 0;
    }

    public long getSelectionStorage() {
        return dataManager != null ? dataManager.getHotFixSelectStorageSpace() : 0;
    }

    public String getTitle() {
        return APP.getString(R.string.selections_title);
    }

    /**
     * Each cartoon event code is first applied to CartoonDownloadManager (an update for 910003, a
     * queue for 910004, nothing for 910005 to 910007) and then passed to handleDownloadEvent. Code
     * 204 only pauses a task. Any other code goes to the superclass.
     */
    @Override
    public boolean handleMessage(Message msg) {
        boolean handled = false;
        switch (msg.what) {
            case 910003:
                CartoonDownloadEvent downloadProgressMessage = (CartoonDownloadEvent)msg.obj;
                CartoonDownloadManager.getInstance().updateTaskFromMessage(downloadProgressMessage);
                handleDownloadEvent(downloadProgressMessage);
                handled = true;
                break;
            case 910005:
            case 910006:
            case 910007:
                handleDownloadEvent((CartoonDownloadEvent)msg.obj);
                handled = true;
                break;
            case 910004:
                CartoonDownloadEvent downloadQueuedMessage = (CartoonDownloadEvent)msg.obj;
                CartoonDownloadManager.getInstance().queueTaskFromMessage(downloadQueuedMessage);
                handleDownloadEvent(downloadQueuedMessage);
                handled = true;
                break;
            case 204:
                // This local shadows the field. It is the String id carried by the message, so the
                // pause applies to whichever book the message names.
                String bookId = (String)msg.obj;
                int chapterId = msg.arg1;
                CartoonDownloadManager.getInstance().pauseTask(bookId, chapterId);
                handled = true;
                break;
            default:
                break;
        }
        // A message handled here returns true without being passed to the superclass.
        return handled || super.handleMessage(msg);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        downloaderManager = BatchDownloaderManager.instance();
        // Observers are added before the restore or load below, so events fired while the list
        // loads reach this presenter.
        downloaderManager.addDownloadObserver(downloadStateListener);
        downloaderManager.addTaskEnqueuObserver(taskEnqueueListener);

        if (savedInstanceState != null) {
            // A missing "data" entry gives null, which still builds a manager but shows the error
            // state.
            List chapterList = (List) savedInstanceState.getSerializable("data");
            dataManager = new DownloadDataManager(chapterList);
            if (isViewAttached()) {
                if (chapterList == null || chapterList.isEmpty()) {
                    getView().setLoadState(false, true);
                } else {
                    getView().setData(chapterList);
                    getView().notifyDataChanged();
                }
            }
            // The saved counts are set after the manager is built, so these values are the ones
            // kept. Missing keys read as 0.
            dataManager.setSelectCount(savedInstanceState.getInt("SelectCount"));
            dataManager.setNeedBuyCount(savedInstanceState.getInt("NeedBuyCount"));
            dataManager.setSelectStorageSpace(savedInstanceState.getLong("SelectStorageSpace"));
            // Null when the key was not saved.
            author = savedInstanceState.getString("author");
        } else {
            loadChapterList();
        }
    }

    /**
     * Bundle arguments come first, and the URL query only fills fields still at their defaults (0
     * or empty). Example: with no reqType or id argument and a URL ending "?reqType=27&id=42",
     * requestType becomes 27 and bookId 42. The type 28 check below uses the requestType from the
     * arguments, before the URL can change it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        if (getView() != null && getView().getArguments() != null) {
            bookName = getView().getArguments().getString("name");
            requestType = getView().getArguments().getInt("reqType");
            type = getView().getArguments().getInt("type");
            programList = getView().getArguments().getString("programList");
            totalCount = getView().getArguments().getInt("totalCount");
            realCounts = getView().getArguments().getString("realCounts");
            if (28 == requestType) {
                String id = getView().getArguments().getString("id");
                if(!StringUtil.isEmpty(id)) {
                    // Integer.parseInt throws on a non-numeric id.
                    bookId = Integer.parseInt(id);
                }
            } else {
                bookId = getView().getArguments().getInt("id");
            }
            String url = getView().getArguments().getString("url");

            if (!TextUtils.isEmpty(url)) {
                Uri uri = Uri.parse(url);
                if (requestType == 0) {
                    String reqTypeStr = uri.getQueryParameter("reqType");
                    if (!TextUtils.isEmpty(reqTypeStr)) {
                        requestType = Integer.parseInt(reqTypeStr);
                    }
                }
                if (bookId == 0) {
                    String bookIdStr = uri.getQueryParameter("id");
                    if (!TextUtils.isEmpty(bookIdStr)) {
                        bookId = Integer.parseInt(bookIdStr);
                    }
                }
                if (type == 0) {
                    String typeStr = uri.getQueryParameter("type");
                    if (!TextUtils.isEmpty(typeStr)) {
                        type = Integer.parseInt(typeStr);
                    }
                }
                if (totalCount == 0) {
                    String totalCountStr = uri.getQueryParameter("totalCount");
                    if (!TextUtils.isEmpty(totalCountStr)) {
                        totalCount = Integer.parseInt(totalCountStr);
                    }
                }
                if (TextUtils.isEmpty(bookName)) {
                    bookName = uri.getQueryParameter("name");
                }
                if (TextUtils.isEmpty(programList)) {
                    programList = uri.getQueryParameter("programList");
                }
                if (TextUtils.isEmpty(realCounts)) {
                    realCounts = uri.getQueryParameter("realCounts");
                }
            }
        }

        // Created after all the parsing so it gets the final request type and book id; with no
        // arguments both are 0.
        taskHandler = DownloadTaskFactory.create(requestType, bookId);
        IntentFilter filter = new IntentFilter();
        filter.addAction("action_batch_download_check");
        filter.addAction("action_batch_download_query_asset");
        filter.addAction("action_batch_download_add_bookshelf");
        filter.addAction("action_cartoon_check");
        ActionManager.registerBroadcastReceiver(actionReceiver, filter);
        if (28 != requestType) {
            CartoonDownloadTracker.reportBizBatchShowEvent(requestType, bookId);
        } else {
            CartoonDownloadTracker.reportBatchShowEvent(bookId);
        }
        
        // Registers only when the view is attached, so the login receiver can end up missing while
        // the others are registered.
        registerLoginReceiver();
    }

    /**
     * Removes the registrations made in onCreate and onActivityCreated; downloaderManager must
     * already be set.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        unregisterLoginReceiver();
        
        ActionManager.unregisterBroadcastReceiver(actionReceiver);
        downloaderManager.removeDownloadObserver(downloadStateListener);
        downloaderManager.removeTaskEnqueuObserver(taskEnqueueListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (taskHandler != null) {
            taskHandler.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (taskHandler != null) {
            taskHandler.onStop();
        }

        // Only cartoon screens take their count from CartoonDownloadManager here.
        if (28 == requestType) {
            updateDownloadCount();
        }

        if (dataManager != null) {
            // Refreshes the download status of each item before the view redraws, picking up
            // changes made while paused.
            dataManager.updateDownloadStatusOnResume();
            getView().notifyDataChanged();
        }

        // Queries assets on every resume, so a purchase made on another page shows when the user
        // comes back.
        queryAssetStatus();
    }

    /**
     * Writes the keys read back in onActivityCreated. The list is cast to ArrayList, so any other
     * List type throws ClassCastException. A null list is not written, and restore then shows the
     * error state.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState == null) {
            return;
        }
        super.onSaveInstanceState(outState);
        outState.putString("author", author);
        if (dataManager != null) {
            if (dataManager.getChapterList() != null) {
                outState.putSerializable("data", (ArrayList) dataManager.getChapterList());
            }
            outState.putInt("SelectCount", dataManager.getSelectCount());
            outState.putInt("NeedBuyCount", dataManager.getNeedBuyCount());
            outState.putLong("SelectStorageSpace", dataManager.getSelectStorageSpace());
        }
    }

    private void updateDownloadCount() {
        if (!isViewAttached()) {
            return;
        }
        // The book id is passed as a String, the form CartoonDownloadManager uses.
        getView().setDownloadingCount(CartoonDownloadManager.getInstance().getUnfinishedCount(String.valueOf(bookId)));
    }

    /**
     * Runs on the shared pool and reads the bookId field when it runs. Chapters that already have
     * a task are skipped. Each other chapter with non-empty cached content gets a task with an
     * empty URL, and all of them are enqueued in a single call.
     */
    private void cachePaints(final BookDownloadTask task) {
        SharedThreadPool.execute3(new Runnable() {

            @Override
            public void run() {
                String bid = String.valueOf(bookId);
                List<ChapterDownloadItem> chapters = task == null ? null : task.getPaints();
                int size = chapters == null ? 0 : chapters.size();

                ArrayList<PaintDownloadTask> taskList = new ArrayList<PaintDownloadTask>();
                // Reloads this book's cache before the loop so getValue reads current entries.
                IcuCache.getInstance().reload(bid);

                for (int i = 0; i < size; i++) {
                    ChapterDownloadItem chapter = chapters.get(i);

                    //缓存
                    int chapterId = chapter.chapterId;
                    if (CartoonDownloadManager.getInstance().isTaskInState(bid, chapterId)) {
                        //下载任务已存在
                        continue;
                    }
                    String content = IcuCache.getInstance().getValue(bid, chapterId);
                    if (!TextUtils.isEmpty(content)) {
                        taskList.add(CartoonDownloadManager.getInstance().createTaskWithUrl(bid, chapterId, "", content));
                    }
                }

                if (taskList.size() > 0) {
                    CartoonDownloadManager.getInstance().enqueueTasks(bid, taskList, 2);
                }

            }

        });
    }

    /**
     * Marks chapters whose paint file exists as downloaded, takes the range ids by position,
     * builds the manager, and then refreshes the count and the asset status. Example: ids 101 to
     * 130 in list order give first 101 and last 130. With an unsorted list these are the ends, not
     * the minimum and maximum.
     */
    private void onPaintListLoaded(BookDownloadTask task) {
        if (!isViewAttached()) {
            return;
        }
        getView().setLoadState(false, false);
        List<ChapterDownloadItem> list = task == null ? null : task.getPaints();

        if (list != null && !list.isEmpty()) {
            //增加处理所有章节均已下载的情况
            for (ChapterDownloadItem chapter : list) {
                String path = PATH.getPaintPath(String.valueOf(bookId), String.valueOf(chapter.chapterId));
                if (FILE.isExist(path)) {
                    chapter.setDownloaded();
                }
            }

            int firstIndex = 0;
            int lastIndex = list.size() - 1;
            firstChapterId = list.get(firstIndex).getChapterId();
            lastChapterId = list.get(lastIndex).getChapterId();
            // Unchecked cast: the paint items are used as T, and the code does not verify this.
            dataManager = new DownloadDataManager<T>((List<T>)list);
            dataManager.updateDownloadStatusOnResume();
            getView().setData(list);
            updateDownloadCount();
            // Runs after the range fields are set, so a ChapterAssetLoader gets the real range.
            queryAssetStatus();
        } else {

            getView().setLoadState(false, true);
        }
    }

    /**
     * Called after login, on the query-asset action, after each list load and on every resume.
     * Before a paint list loads, the range sent is 0 to 0. The result arrives through a callback,
     * and success replaces the manager's owned-chapter data.
     */
    private void queryAssetStatus() {
        if (taskHandler != null) {
            if (taskHandler instanceof ChapterAssetLoader) {
                ((ChapterAssetLoader)taskHandler).setChapterRange(firstChapterId, lastChapterId);
            }
            taskHandler.getBookIds(new ActionCancelListener<List<Integer>>() {

                @Override
                public void onActionSuccess(List<Integer> data) {
                    if (!isViewAttached()) {
                        return;
                    }

                    if (dataManager != null) {
                        dataManager.updateAsset(data);
                        getView().notifyDataChanged();
                    }
                }

                @Override
                public void onActionFailed(List<Integer> object) {
                if (!isViewAttached()) {
                    return;
                }
                    LOG.E(TAG, "onActionFailed ");
                }

                @Override
                public void onActionCancel(List<Integer> object) {
                if (!isViewAttached()) {
                    return;
                }
                }
            });
        }
    }

    /**
     * 注册登录状态监听
     */
    private void registerLoginReceiver() {
        // 防止重复注册
        if (receiverRegistered) {
            LOG.w("registerLoginReceiver: Receiver already registered, skip");
            return;
        }
        
        // Passing CONSTANT.PERMISSION_BROADCAST limits the receiver to senders that hold that
        // permission. The flag is set only after a successful registration, so a detached view or
        // a thrown exception leaves it false.
        try {
            if (isViewAttached()) {
                getView().getActivity().registerReceiver(
                    loginReceiver,
                    new IntentFilter("action_login"),
                    CONSTANT.PERMISSION_BROADCAST,
                    null
                );
                receiverRegistered = true;
                LOG.d("registerLoginReceiver: Receiver registered successfully");
            }
        } catch (Exception e) {
            LOG.e("registerLoginReceiver: Failed to register receiver", e);
            receiverRegistered = false;
        }
    }

    /**
     * 取消登录状态监听
     */
    private void unregisterLoginReceiver() {
        // Does nothing unless registerLoginReceiver succeeded.
        if (!receiverRegistered) {
            LOG.d("unregisterLoginReceiver: Receiver not registered, skip");
            return;
        }
        
        try {
            if (isViewAttached()) {
                getView().getActivity().unregisterReceiver(loginReceiver);
                LOG.d("unregisterLoginReceiver: Receiver unregistered successfully");
            }
        } catch (Exception e) {
            LOG.e("unregisterLoginReceiver: Failed to unregister receiver", e);
        } finally {
            // The flag is cleared even when the view was detached and nothing was unregistered, so
            // this runs at most once per registration.
            receiverRegistered = false;
        }
    }

    /**
     * 刷新剩余任务个数
     */
    private void updateNoneFinishCount() {
        // Posts to the UI thread and reads the count when the runnable runs, so the view is only
        // touched there and several quick callbacks each show the latest value.
        PluginRely.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isViewAttached()) {
                    return;
                }
                getView().setDownloadingCount(downloaderManager.getNoneFinishTaskCount());
            }
        });
    }

}
