/*
 * Turns chapter fee responses and pushed read orders into chapter or chapter-pack downloads, and
 * decides for each order whether to open the order page, open a book already on disk, or queue a
 * task with SerializedEpubTaskManager. requestChapFee and handlePushMessage parse JSON into a
 * ReadOrder. dispatchReadOrder and dispatchSingleDownload then branch on its action string and
 * charging fields. The public chapter-pack methods post straight to dispatchChapPackDownload,
 * which may run a fee task before runChapPackTask starts the download. The shared singleton also
 * keeps a pending chapter download left by an order action, which retryPendingDownload resumes and
 * resetPendingTask clears, and a currFeeSuccess flag.
 */
package com.torbedor.iReader.core.serializedEpub.task;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.alibaba.fastjson.JSON;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataPage;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.core.serializedEpub.SerializedEpubHelper;
import com.torbedor.iReader.core.serializedEpub.bean.BookCatalog;
import com.torbedor.iReader.core.serializedEpub.bean.ChapPackFeeInfo;
import com.torbedor.iReader.core.serializedEpub.bean.DownloadInfo;
import com.torbedor.iReader.core.serializedEpub.bean.ReadOrder;
import com.torbedor.iReader.crashcollect.CrashHandler;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.ui.Activity_BookBrowser_TXT;
import com.torbedor.iReader.task.serial.SerialTask;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.SDCARD;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.FeeStrings;
import app.core.StringUtil;
import app.core.TaskCallback;

/**
 * 阅读指令的分发和处理
 * </p>
 */
public final class ReadOrderDispatcher
{
    // 单章购买的命令
    private static final String ACTION_ORDER = "order";

    // 立即阅读的命令
    private static final String ACTION_READ_NOW = "readNow";

    // 单章下载的命令
    private static final String ACTION_DOWNLOAD = "download";

    // 扫码获取书籍下载链接
    private static final String ACTION_QR_DOWNLOAD = "QRDownload";

    // 在线阅读的命令
    private static final String ACTION_ONLINE_READER = "onlineReader";

    // 下载按章购买包的命令
    public static final String ACTION_CHAP_PACK_DOWNLOAD = "chapPackDownload";

    // 是否挂起的单章下载任务
    private boolean pending;

    // 待恢复的单章下载任务的书籍路径
    private String pendingBookPath;

    // 待恢复的单章下载任务的章节ID
    private int pendingChapterId;

    /**
     * Private so the only instance is the one created by InstanceHolder.
     */
    private ReadOrderDispatcher()
    {
    }

    /**
     * Holder idiom: the JVM initializes this nested class, and so creates the single instance, on
     * first use, and class initialization makes that creation thread-safe without locking.
     */
    public static class InstanceHolder
    {
        private static final ReadOrderDispatcher instance = new ReadOrderDispatcher();

        private InstanceHolder()
        {
        }

        public static ReadOrderDispatcher getInstance()
        {
            return instance;
        }
    }

    public static ReadOrderDispatcher getInstance()
    {
        return InstanceHolder.getInstance();
    }

    /**
     * 章节购买
     */
    public void requestChapFee(final int bookId, final int cp, final TaskCallback callback,
            final boolean isBackground)
    {
        // Reports the misuse through CrashHandler and then throws, so a caller off the main thread
        // gets a RuntimeException and no fee task is created.
        if (!isMainThread())
        {
            RuntimeException e = new RuntimeException("chapFee method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        // For example bookId 100 and cp 5 give URL_CHAP_FEE followed by "100&cp=5&rt=3". The
        // common parameters are appended next, then save_assets=1 when the book is set to auto
        // order, otherwise save_assets=0.
        String url = URL.URL_CHAP_FEE + bookId + "&cp=" + cp + "&rt=3";
        url = URL.appendURLParam(url);
        if (AutoOrderFeeManager.isAutoOrder(bookId))
            url = url + "&save_assets=1";
        else
            url = url + "&save_assets=0";

        final String feeUrl = url;
        // The observer below handles the result. The caller's callback is not invoked here; it is
        // forwarded only to the chapter download task that a successful response starts.
        FeeTask feeTask = new FeeTask(feeUrl);
        feeTask.appendObserver(new TaskCallback()
        {

            @Override
            public void onResult(SerialTask task, boolean success, Object obj)
            {
                // On success obj is expected to be the response text. Its Result field supplies
                // the action, and its Data field is the ReadOrder JSON.
                if (success)
                {
                    try
                    {
                        JSONObject json = new JSONObject((String) obj);

                        String action = json.optString("Result");
                        String strData = json.optString("Data");

                        if (StringUtil.isEmpty(action) || StringUtil.isEmpty(strData))
                        {
                            // Only foreground requests touch the UI: they hide the dialog, show
                            // the failure toast and send a diagnostic with the URL and raw data.
                            // Background requests stay silent.
                            if (!isBackground)
                            {
                                APP.hideProgressDialog();
                                APP.showToast(APP.getResources().getString(
                                        R.string.chapter_accept_fail));
                                APP.sendMessage(920005, "feetask 2: feeUrl="
                                        + feeUrl + " ; data=" + obj);
                            }

                            // 90072 with bookId and cp is sent on each of the four failure paths
                            // whatever isBackground is. 90071 with the ReadOrder is sent only on
                            // success.
                            APP.sendMessage(90072, bookId, cp);
                            return;
                        }

                        // parse to ReadOrder
                        ReadOrder readOrder = JSON.parseObject(strData, ReadOrder.class);
                        // An order with no downloadInfo or a bookId of zero or less is treated the
                        // same as an empty response.
                        if (readOrder == null || readOrder.downloadInfo == null
                                || readOrder.downloadInfo.bookId <= 0)
                        {
                            if (!isBackground)
                            {
                                APP.hideProgressDialog();
                                APP.showToast(APP.getResources().getString(
                                        R.string.chapter_accept_fail));
                                APP.sendMessage(920005, "feetask 1: feeUrl="
                                        + feeUrl + " ; data=" + obj);
                            }

                            APP.sendMessage(90072, bookId, cp);
                            return;
                        }
                        // save action
                        readOrder.action = action;
                        // The Result string is stored on the order before it is published and
                        // dispatched, because dispatchSingleDownload and startDownloadTask compare
                        // readOrder.action against the action constants.
                        APP.sendMessage(90071, readOrder);

                        // isBackground passes through unchanged, so a background fee request never
                        // opens the order page or a progress dialog further down.
                        dispatchSingleDownload(readOrder, callback, isBackground);
                    }
                    catch (Exception e)
                    {
                        // Malformed JSON, or an obj that is not a String and so fails the cast,
                        // lands here and takes the same failure path as an empty response.
                        LOG.e(e);

                        if (!isBackground)
                        {
                            APP.hideProgressDialog();
                            APP.showToast(APP.getResources().getString(
                                    R.string.chapter_accept_fail));
                            APP.sendMessage(920005, "feetask 3: feeUrl="
                                    + feeUrl + " ; data=" + obj + " ; Exception="
                                    + e.getMessage());
                        }

                        APP.sendMessage(90072, bookId, cp);
                    }
                }
                else
                {
                    // A failed fee task may deliver a null obj. It is replaced with an empty
                    // string only in the diagnostic text.
                    if (!isBackground)
                    {
                        APP.hideProgressDialog();
                        APP.showToast(APP.getResources().getString(R.string.chapter_accept_fail));
                        APP.sendMessage(920005, "feetask 4: feeUrl="
                                + feeUrl + " ; data=" + (obj == null ? "" : obj));
                    }

                    APP.sendMessage(90072, bookId, cp);
                }
            }

        });

        // Background fee tasks are queued and started right away. Foreground ones replace the
        // current front task.
        if (isBackground)
        {
            // 后台任务
            SerializedEpubTaskManager.getInstance().addAndStartBackgroundTask(feeTask);
        }
        else
        {
            SerializedEpubTaskManager.getInstance().startFrontTask(feeTask);
        }
    }

    /**
     * 下载分章包
     */
    public void downloadChapPackSilently(final BookCatalog bookCatalog, final int startFrom,
            final ChapPackFeeInfo packFeeInfo)
    {
        // Deferred through the application's post instead of called directly, since
        // dispatchChapPackDownload throws off the main thread. There is no pay URL and no
        // callbacks, so only the local-book check can stop the download.
        IreaderApplication.getInstance().post(new Runnable()
        {
            public void run()
            {
                dispatchChapPackDownload(bookCatalog, startFrom, null, packFeeInfo, null, null);
            }
        });
    }

    /**
     * 下载分章包，并设置下载初始化和进度回调
     */
    public void downloadChapPackWithCallback(final BookCatalog bookCatalog, final int startFrom,
            final ChapPackFeeInfo packFeeInfo, final TaskCallback initCallback,
            final ChapPackDownloadTask.ProgressListener listener)
    {
        // Same as downloadChapPackSilently, but the init callback is appended as a task observer
        // and the listener receives download progress.
        IreaderApplication.getInstance().post(new Runnable()
        {
            public void run()
            {
                dispatchChapPackDownload(bookCatalog, startFrom, null, packFeeInfo, initCallback,
                        listener);
            }
        });
    }

    /**
     * 下载分章包，payUrl不为空时先发起计费
     */
    public void startTask(final int startFrom, final String payUrl,
            final ChapPackFeeInfo packFeeInfo, final TaskCallback initCallback,
            final ChapPackDownloadTask.ProgressListener listener)
    {
        // No catalog is passed. A non-empty payUrl makes dispatchChapPackDownload run a
        // ChapPackFeeTask first and build the download from the fee info it returns.
        IreaderApplication.getInstance().post(new Runnable()
        {
            public void run()
            {
                dispatchChapPackDownload(null, startFrom, payUrl, packFeeInfo, initCallback,
                        listener);
            }
        });
    }

    /**
     * 动态绑定下载进度回调
     */
    public boolean bindDownloadListener(String downloadId,
            ChapPackDownloadTask.ProgressListener listener)
    {
        // Each download id can map to two task keys, and the listener is bound to every one of
        // them that exists. The method returns true if at least one task was found and false if
        // none was.
        EpubTask task = null;
        boolean bindSuccess = false;
        task = SerializedEpubTaskManager.getInstance().getTask(
                SerializedEpubHelper.chapPackTask1Key(downloadId));
        if (task != null)
        {
            ((ChapPackDownloadTask) task).setChapPackDownloadProgressListener(listener);
            bindSuccess = true;
        }

        task = SerializedEpubTaskManager.getInstance().getTask(
                SerializedEpubHelper.chapPackTask2Key(downloadId));
        if (task != null)
        {
            ((ChapPackDownloadTask) task).setChapPackDownloadProgressListener(listener);
            bindSuccess = true;
        }

        return bindSuccess;
    }

    /**
     * Routes a pushed order by its action, on a posted Runnable. Single-chapter actions go to
     * dispatchSingleDownload; pack and whole-book actions go to dispatchChapPackDownload.
     */
    private void dispatchReadOrder(final ReadOrder readOrder)
    {
        IreaderApplication.getInstance().post(new Runnable()
        {
            public void run()
            {
                // Checked inside the Runnable, so a null order is posted anyway and then dropped.
                if (readOrder == null)
                {
                    return;
                }

                String action = readOrder.action;
                // 在线阅读章节
                if (action.equalsIgnoreCase(ACTION_ONLINE_READER))
                {
                    // Online reading uses the single-chapter path without a callback and as a
                    // foreground request.
                    dispatchSingleDownload(readOrder, null, false);
                }
                // 单章下载
                else if (action.equalsIgnoreCase(ACTION_DOWNLOAD)
                        && readOrder.downloadInfo.type == 2)
                {
                    // Only download orders with downloadInfo type 2 take the single-chapter path.
                    // Type 5 download orders match the whole-book branch below, and other types
                    // match no branch.
                    dispatchSingleDownload(readOrder, null, false);
                }
                else if (action.equalsIgnoreCase(ACTION_ORDER)) { // 单章购买
                    // Order actions always reach dispatchSingleDownload, where the price check
                    // never opens the order page for them.
                    dispatchSingleDownload(readOrder, null, false);
                }
                else if (action.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)) { // 下载分章包
                    // Defaults to 3. It becomes 2 when the current screen is an ActivityFee with
                    // start_from 1, which openOrderPage sets when it is opened from
                    // Activity_BookBrowser_TXT.
                    int startFrom = 3;
                    if (APP.getCurrActivity() != null
                            && APP.getCurrActivity() instanceof ActivityFee)
                    {
                        ActivityFee activityFee = (ActivityFee) APP.getCurrActivity();
                        if (activityFee.getStartFrom() == 1)
                        {
                            startFrom = 2;
                        }
                    }

                    // The pay URL comes from the pushed pack info. When it is non-empty, a fee
                    // task runs before the download.
                    dispatchChapPackDownload(readOrder.bookCatalog, startFrom,
                            readOrder.mChapPackInfo.payURL, readOrder.mChapPackInfo, null, null);
                }
                else if (action.equalsIgnoreCase(ACTION_READ_NOW)
                        || ((action.equalsIgnoreCase(ACTION_DOWNLOAD)
                                || action.equalsIgnoreCase(ACTION_QR_DOWNLOAD))
                                && readOrder.downloadInfo.type == 5))
                {
                    // 如果已经下载过书籍包，则直接打开
                    if (action.equalsIgnoreCase(ACTION_READ_NOW))
                    {
                        // For readNow only: if the book file and its zycp files are both present,
                        // the book opens at chapter 1 with the last flag true, and no download is
                        // dispatched.
                        String bookName = PATH.getRealSerializedepubBookName(
                                readOrder.downloadInfo.bookName);
                        String fullPathName = PATH.getSerializedEpubBookDir(
                                readOrder.bookCatalog.bookId) + bookName;
                        if (FILE.isExist(fullPathName)
                                && SerializedEpubHelper.hasZycpFiles(readOrder.downloadInfo.bookId))
                        {
                            SerializedEpubHelper.openBook(fullPathName,
                                    readOrder.downloadInfo.bookId, 1, true);
                            return;
                        }
                    }

                    // download book pack:dispatch it
                    ChapPackFeeInfo feeInfo = new ChapPackFeeInfo();
                    // Builds a fee info for the whole book from the order. startIndex 1 and
                    // endIndex -1 are passed unchanged to the download task.
                    feeInfo.bookId = readOrder.bookCatalog.bookId;
                    feeInfo.bookName = readOrder.downloadInfo.bookName;
                    feeInfo.downloadURL = readOrder.downloadInfo.downloadUrl;
                    feeInfo.startIndex = 1;
                    feeInfo.endIndex = -1;

                    // readNow gives 3, and download or QRDownload with type 5 gives 4. Either is
                    // replaced by 2 under an ActivityFee with start_from 1. For example, a
                    // QRDownload pushed while the reader is in front runs with 4.
                    int dispatchType = 3;

                    if ((action.equalsIgnoreCase(ACTION_DOWNLOAD)
                            || action.equalsIgnoreCase(ACTION_QR_DOWNLOAD))
                            && readOrder.downloadInfo.type == 5)
                    {
                        dispatchType = 4;
                    }

                    if (APP.getCurrActivity() != null
                            && APP.getCurrActivity() instanceof ActivityFee)
                    {
                        ActivityFee activityFee = (ActivityFee) APP.getCurrActivity();
                        if (activityFee.getStartFrom() == 1)
                        {
                            dispatchType = 2;
                        }
                    }

                    // Passed with no pay URL, so runChapPackTask runs at once unless the book is
                    // found locally.
                    dispatchChapPackDownload(readOrder.bookCatalog, dispatchType, null, feeInfo,
                            null, null);
                }
            }
        });
    }

    /**
     * 单章：阅读、购买、下载 主线程中调用
     * </p>
     *
     * @param readOrder 阅读相关命令的分发
     * @param mainDefaultFeeCallback 主线程计费的回调
     * @param isBackground 任务是否是后台任务
     */
    private void dispatchSingleDownload(final ReadOrder readOrder,
            final TaskCallback mainDefaultFeeCallback, final boolean isBackground)
    {
        // Unlike the other main-thread checks, this one throws without reporting through
        // CrashHandler.
        if (!isMainThread())
        {
            throw new RuntimeException("dispatchSingleDownload method should call in MainThread");
        }

        // Orders without charging info are dropped, and nextCacheChapMaxNum is left unchanged.
        if (readOrder == null || readOrder.chargingInfo == null)
        {
            return;
        }

        // The order page is needed when price is non-zero, the action is not order, feeType is not
        // -1, and the exemption does not hold. The exemption is: action not download, feeType 2
        // and an auto-order book. For example, price 30, onlineReader, feeType 2 with auto order
        // on skips the page and downloads directly.
        if ((readOrder.chargingInfo.price != 0 && !readOrder.action.equalsIgnoreCase(ACTION_ORDER))
                && readOrder.chargingInfo.feeType != -1
                && !(!readOrder.action.equalsIgnoreCase(ACTION_DOWNLOAD)
                        && readOrder.chargingInfo.feeType == 2
                        && AutoOrderFeeManager.isAutoOrder(readOrder.downloadInfo.bookId)))
        {// 需要计费的章节
            // 后台任务不打开订购界面
            if (!isBackground)
            {
                // 订购界面
                openOrderPage(readOrder);
            }
        }
        else // 不需要计费的章节
        {
            // Any feeType other than 0 and -1 that reaches this branch marks the current fee as
            // successful and sends 607 before the download starts.
            if (readOrder.chargingInfo.feeType != 0
                    && readOrder.chargingInfo.feeType != -1)
            {
                getInstance().setCurrFeeSuccess(true);
                APP.sendEmptyMessage(607);
            }

            startDownloadTask(readOrder, mainDefaultFeeCallback, isBackground);
        }
        // Runs on both branches, including background requests and orders that only open the order
        // page.
        SerializedEpubTaskManager.getInstance().setNextCacheChapMaxNum(readOrder.chargingInfo.nextCacheMaxNum);
    }

    private void startDownloadTask(final ReadOrder readOrder, final TaskCallback callback,
            final boolean isBackground)
    {
        // An order missing its catalog or download info starts nothing and shows no message.
        if (readOrder == null || readOrder.bookCatalog == null || readOrder.downloadInfo == null)
        {
            return;
        }

        // Both storage checks show a toast even for background requests, and they stop the request
        // before any task is created.
        if (!SDCARD.hasSdcard())
        {
            APP.showToast(APP.getAppContext().getResources().getString(R.string.tip_sdcard_error));
            return;
        }

        if (!SDCARD.hasFreeSpace())
        {
            APP.showToast(APP.getAppContext().getResources().getString(
                    R.string.storage_not_min_freeSpcae));
            return;
        }

        ChapDownloadTask bookTask = new ChapDownloadTask(readOrder.bookCatalog,
                readOrder.downloadInfo);
        // Background chapter downloads take the caller's callback as an observer and skip every
        // dialog and book-opening step below.
        if (isBackground)
        {
            bookTask.appendObserver(callback);
            SerializedEpubTaskManager.getInstance().addAndStartBackgroundTask(bookTask);
        }
        else
        {
            // A download confirmed inside an ActivityFee opened from the reader is queued as a
            // background task with a success toast. No progress dialog appears, and no book is
            // opened.
            if (readOrder.action.equalsIgnoreCase(ACTION_DOWNLOAD)
                    && APP.getCurrActivity() != null
                    && APP.getCurrActivity() instanceof ActivityFee)
            {
                ActivityFee activityFee = (ActivityFee) APP.getCurrActivity();
                if (activityFee.getStartFrom() == 1)
                {
                    APP.sendEmptyMessage(601);

                    // feeUnit 10 sets the plugin flag that refreshes the book detail, here and in
                    // the order branch.
                    if (readOrder.downloadInfo.feeUnit == 10)
                    {
                        // 刷新书籍详情
                        PluginRely.mRefreshBookDetail = true;
                    }

                    SerializedEpubTaskManager.getInstance().addAndStartBackgroundTask(bookTask);
                    APP.showToast(APP.getString(R.string.buy_sucess));
                    return;
                }
            }

            // Avoids stacking a second dialog when the current ActivityBase already shows one
            // whose listener is a ProgressCancelListener, that is, a dialog from this dispatcher.
            boolean needShowDoalog = true;
            if (APP.getCurrActivity() != null
                    && APP.getCurrActivity() instanceof ActivityBase
                    && ((ActivityBase) APP.getCurrActivity()).isDialogProgressShown())
            {
                APP.ProgressDialogListener dialogListener = ((ActivityBase) APP
                        .getCurrActivity())
                                .getDialogProgressListener();
                if (dialogListener != null
                        && dialogListener instanceof ProgressCancelListener)
                {
                    needShowDoalog = false;
                }
            }

            if (needShowDoalog)
            {
                // The dialog's cancel listener cancels whatever front task is current, so
                // cancelling stops the chapter task about to be set.
                APP.showProgressDialog(FeeStrings.LOADING_FEE, new ProgressCancelListener());
            }

            if (APP.getCurrActivity() != null
                    && APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)
            {
                // While the reader is in front, the task starts at once with the caller's
                // callback, and no book is opened here.
                SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(bookTask,
                        callback);
            }
            else if (readOrder.action.equalsIgnoreCase(ACTION_ORDER))
            {
                // 订购
                SerializedEpubTaskManager.getInstance().setFrontTask(bookTask);
                // Only setFrontTask is called for an order, with no start. The pending fields let
                // retryPendingDownload start the front task later through postStartFrontTask and
                // open pendingBookPath at pendingChapterId.
                pending = true;
                pendingChapterId = readOrder.downloadInfo.chapterId;
                pendingBookPath = bookTask.getBookFullPathName();
                APP.sendEmptyMessage(601);
                if (readOrder.downloadInfo.feeUnit == 10)
                {
                    // 刷新书籍详情
                    PluginRely.mRefreshBookDetail = true;
                }
            }
            else
            {
                // Passes -1 where dispatchChapPackDownload passes its startFrom. When this returns
                // true, no task is started here.
                boolean isLocalBook = SerializedEpubHelper.tryOpenLocalBook(
                        -1, readOrder.downloadInfo.chapterId,
                        readOrder.downloadInfo.bookName, readOrder.downloadInfo.bookId);

                if (!isLocalBook)
                {
                    if (readOrder.action.equalsIgnoreCase(ACTION_DOWNLOAD)) // 如果是单章下载
                    {
                        // For a single-chapter download, both the book package and this chapter's
                        // file must already exist before the book opens with no new task.
                        String singleChapterName = PATH.getSerializedEpubChapPathName(
                                readOrder.downloadInfo.bookId, readOrder.downloadInfo.chapterId);

                        // 如果已经有书籍包并且已经下载了该单章，则直接打开
                        if ((FILE.isExist(bookTask.getBookFullPathName())
                                && FILE.isExist(singleChapterName)))
                        {
                            SerializedEpubHelper.openBook(bookTask.getBookFullPathName(),
                                    readOrder.downloadInfo.bookId, readOrder.downloadInfo.chapterId,
                                    false);
                            return;
                        }
                    }

                    // 如果已经下载了包，且处于在线阅读模式，则直接打开
                    if (FILE.isExist(bookTask.getBookFullPathName())
                            && readOrder.action.equalsIgnoreCase(ACTION_ONLINE_READER)
                            && SerializedEpubHelper.hasZycpFiles(readOrder.downloadInfo.bookId))
                    {
                        // Online reading of a book whose package and zycp files exist opens it
                        // directly with the last flag true, and starts no task.
                        SerializedEpubHelper.openBook(bookTask.getBookFullPathName(),
                                readOrder.downloadInfo.bookId, readOrder.downloadInfo.chapterId,
                                true);
                        return;
                    }

                    if (readOrder.action.equalsIgnoreCase(ACTION_ONLINE_READER))
                    {
                        // Only online-reader orders mark the task this way. Download orders fall
                        // through as ordinary front tasks.
                        bookTask.setIsOnlineRead(true);
                    }

                    // The task becomes the front task before openBook, so the book opens on the
                    // package path while the chapter comes from that task.
                    SerializedEpubTaskManager.getInstance().setFrontTask(bookTask);

                    SerializedEpubHelper.openBook(bookTask.getBookFullPathName(),
                            readOrder.downloadInfo.bookId, readOrder.downloadInfo.chapterId, false);
                }
            }
        }
    }

    /**
     * 分章包下载 主线程中调用
     * </p>
     *
     * @param bookCatalog 书籍目录信息
     * @param startFrom 下载来源类型
     * @param urlPayInfo 计费地址
     * @param feeInfo 分章包计费信息
     * @param initCallback 任务回调
     * @param downloadProgressListener 下载进度回调
     */
    private void dispatchChapPackDownload(final BookCatalog bookCatalog, final int startFrom,
            final String urlPayInfo, final ChapPackFeeInfo feeInfo, final TaskCallback initCallback,
            final ChapPackDownloadTask.ProgressListener downloadProgressListener)
    {
        // Reports through CrashHandler and throws, so the posted wrappers above are the callers
        // that can be used from any thread.
        if (!isMainThread())
        {
            RuntimeException e = new RuntimeException(
                    "dispatchChapPackDownload method should call in MainThread");
            CrashHandler.throwCustomCrash(e);
            throw e;
        }

        // A startFrom of zero or less, or a null fee info, is dropped without a message, even when
        // a pay URL is given.
        if (startFrom <= 0 || feeInfo == null)
        {
            return;
        }

        // Checks from chapter 1. A book found locally stops the dispatch unless its catalog is
        // marked for cloud sync.
        boolean isLocalBook = SerializedEpubHelper
                .tryOpenLocalBook(startFrom, 1, feeInfo.bookName,
                        feeInfo.bookId);

        if (isLocalBook)
        {
            if (bookCatalog != null && bookCatalog.isCloudSync)
            {
                // 云同步的书籍继续下载
            }
            else
            {
                return;
            }
        }

        // 需要发起计费
        if (!StringUtil.isEmpty(urlPayInfo))
        {
            // The fee task runs as a front task under a cancellable dialog. Its result, not the
            // fee info passed in, is what the download uses.
            ChapPackFeeTask feeTask = new ChapPackFeeTask(urlPayInfo, startFrom, feeInfo);
            APP.showProgressDialog(FeeStrings.LOADING_CHAP_FEE, new ProgressCancelListener());
            SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(feeTask,
                    new TaskCallback() {

                        @Override
                        public void onResult(SerialTask task, boolean success, Object obj)
                        {
                            APP.hideProgressDialog();

                            if (success)
                            {
                                ChapPackFeeInfo packFeeInfo = (ChapPackFeeInfo) obj;
                                // With startFrom 1 the charged fee info is sent as message 920018
                                // and no download starts here. Any other startFrom downloads at
                                // once.
                                if (startFrom == 1)
                                {
                                    APP.sendMessage(920018, packFeeInfo);
                                }
                                else
                                {
                                    runChapPackTask(bookCatalog, packFeeInfo, startFrom,
                                            initCallback, downloadProgressListener);
                                }
                            }
                            else
                            {
                                // On a failed fee task, the toast is the only outcome;
                                // currFeeSuccess and message 607 are left unchanged.
                                APP.showToast(APP.getResources().getString(
                                        R.string.pack_accept_fail));
                            }
                        }

                    });
            return;
        }

        // 无需计费
        runChapPackTask(bookCatalog, feeInfo, startFrom, initCallback, downloadProgressListener);
    }

    /**
     * Creates the pack download task, attaches optional callbacks, and starts it according to
     * startFrom.
     */
    private void runChapPackTask(final BookCatalog bookCatalog, final ChapPackFeeInfo feeInfo,
            final int startFrom, final TaskCallback callback,
            final ChapPackDownloadTask.ProgressListener progressListener)
    {
        final ChapPackDownloadTask downloadTask = new ChapPackDownloadTask(bookCatalog, feeInfo,
                startFrom);
        if (callback != null)
        {
            // 回调初始化结果
            downloadTask.appendObserver(callback);
        }

        if (progressListener != null)
        {
            // 回调下载进度
            downloadTask.setChapPackDownloadProgressListener(progressListener);
        }

        // Each startFrom starts the task differently: 2 as a front task, 1 as a background task,
        // and 3 as a front task under a cancellable dialog. 4, 5 and 6 are only marked running.
        // Any other value creates the task with no start call here.
        if (startFrom == 2)
        {
            SerializedEpubTaskManager.getInstance().startFrontTask(downloadTask);
        }
        else if (startFrom == 1)
        {
            SerializedEpubTaskManager.getInstance().addAndStartBackgroundTask(downloadTask);
        }
        else if (startFrom == 3)
        {
            APP.showProgressDialog(FeeStrings.LOADING_FEE, new ProgressCancelListener());
            SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(
                    downloadTask, new TaskCallback()
                    {
                        @Override
                        public void onResult(SerialTask task, boolean success, Object obj)
                        {
                            // The dialog is hidden on both outcomes, and only a failure adds a
                            // toast.
                            APP.hideProgressDialog();
                            if (!success)
                            {
                                APP.showToast(APP.getResources().getString(R.string.pack_accept_fail));
                            }
                        }
                    });
        }
        else if (startFrom == 5
                || startFrom == 4
                || startFrom == 6)
        {
            // 直接开始下载
            downloadTask.markRunning();
        }

        // Set for every startFrom, including the ones that made no start call here.
        getInstance().setCurrFeeSuccess(true);
        APP.sendEmptyMessage(607);
    }

    private void openOrderPage(final ReadOrder readOrder)
    {
        // The dialog stays up until the order-page fee task reports back, and cancelling it
        // cancels that front task.
        APP.showProgressDialog(APP.getString(R.string.loading_order), new ProgressCancelListener());

        // Only the common parameters are added for the fee request. The tracking parameters below
        // are added just to the URL handed to ActivityFee.
        String url = URL.appendURLParam(readOrder.chargingInfo.orderUrl);
        FeeTask feeTask = new FeeTask(url);
        SerializedEpubTaskManager.getInstance().startFrontTaskWithCallback(feeTask,
                new TaskCallback() {
                    @Override
                    public void onResult(SerialTask task, boolean success, Object obj)
                    {
                        if (success)
                        {
                            APP.hideProgressDialog();

                            if (APP.getCurrActivity() != null)
                            {
                                Bundle bundle = new Bundle();
                                // feeKey "-1" goes to ActivityFee next to the order URL and the
                                // raw fee response.
                                bundle.putString("feeKey", "-1");

                                // 给订购页添加from_page和from_page_type
                                String feeFeedUrl = readOrder.chargingInfo.orderUrl;
                                SensorDataPage dataPage = SensorDataUtil.INSTANCE.getCurrentPage();
                                try
                                {
                                    // Adds book_buy_from=2 and the current tracking page and page
                                    // type, URL-encoded as UTF-8. Every Java platform must support
                                    // UTF-8, so the unencoded fallback below covers only the
                                    // checked exception.
                                    feeFeedUrl = Util.pinUrlParam(feeFeedUrl,
                                            "book_buy_from=2&from_page="
                                                    + URLEncoder.encode(dataPage.getPage(), "UTF-8")
                                                    + "&from_page_type="
                                                    + URLEncoder.encode(dataPage.getPageType(), "UTF-8"));
                                }
                                catch (UnsupportedEncodingException e)
                                {
                                    feeFeedUrl = Util.pinUrlParam(feeFeedUrl,
                                            "book_buy_from=2&from_page=" + dataPage.getPage()
                                                    + "&from_page_type=" + dataPage.getPageType());
                                }
                                bundle.putString("feeUrl", feeFeedUrl);

                                // The fee task's result is passed through as a string, and
                                // ActivityFee reads it under feeInfo.
                                bundle.putString("feeInfo", (String) obj);
                                Intent intent = new Intent(APP.getCurrActivity(), ActivityFee.class);

                                // start_from 1 for the TXT reader and 2 otherwise. The other
                                // branches here read this value back through getStartFrom.
                                if (APP.getCurrActivity() instanceof Activity_BookBrowser_TXT)
                                {
                                    intent.putExtra("start_from", 1);
                                }
                                else
                                {
                                    intent.putExtra("start_from", 2);
                                }

                                intent.putExtras(bundle);
                                // Opened for a result with request code 4096 from the current
                                // activity, followed by the fee enter animation.
                                APP.getCurrActivity().startActivityForResult(intent, 4096);
                                Util.feeEnterAnim(APP.getCurrActivity());
                            }
                        }
                        else
                        {
                            // A failed order fetch only hides the dialog, with no toast, and no
                            // page opens.
                            APP.hideProgressDialog();
                        }
                        return;
                    }
                });
    }

    /**
     * Cancelling hides the dialog and cancels the current front task. startDownloadTask also
     * checks for this type to tell whether a dialog from this dispatcher is already showing.
     */
    public static class ProgressCancelListener implements APP.ProgressDialogListener
    {
        @Override
        public void onCancel(Object obj)
        {
            APP.hideProgressDialog();
            SerializedEpubTaskManager.getInstance().cancelFrontTask();
        }
    }

    // 判断是否是主线程
    public boolean isMainThread()
    {
        // True only when the calling thread's Looper is the main Looper. A thread without a Looper
        // returns false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    // ----------------------------------------------------------------------
    // 处理回调的推送消息

    /**
     * 处理回调的推送消息
     * </p>
     *
     * @param datas 推送的数据
     */
    public final void handlePushMessage(final JSONObject datas)
    {
        // Builds a ReadOrder from a pushed message and hands it to dispatchReadOrder. Null input
        // is ignored.
        if (datas == null)
        {
            return;
        }

        try
        {
            // Pushed messages use Action and Data keys, while requestChapFee reads Result and
            // Data. A missing or empty value for either stops processing.
            String action = datas.optString("Action");
            String strData = datas.optString("Data");
            if (StringUtil.isEmpty(action) || StringUtil.isEmpty(strData))
            {
                return;
            }

            JSONObject jsonData = new JSONObject(strData);
            ReadOrder readOrder = null;
            // For pack downloads, the ChapPackFeeInfo is parsed from the whole Data object, and
            // the catalog from its nested bookCatalog field.
            if (action.equalsIgnoreCase(ACTION_CHAP_PACK_DOWNLOAD)) // 购买订购包章节
            {
                String queryData = jsonData.optString("bookCatalog");

                // parse to ChapPackFeeInfo
                ChapPackFeeInfo mChapPackInfo = JSON.parseObject(strData, ChapPackFeeInfo.class);
                BookCatalog bookCatalog = JSON.parseObject(queryData, BookCatalog.class);

                // parse to ReadOrder
                readOrder = new ReadOrder();
                readOrder.mChapPackInfo = mChapPackInfo;
                readOrder.bookCatalog = bookCatalog;
            }
            else if (action.equalsIgnoreCase(ACTION_QR_DOWNLOAD)) {
                // DownloadInfo数据解析
                int bookId = jsonData.optInt("BookId", 0);
                String bookName = jsonData.optString("FileName", "");
                int type = jsonData.optInt("Type", 0);
                String downloadUrl = jsonData.optString("DownloadURL", "");
                DownloadInfo downloadInfo = new DownloadInfo();
                downloadInfo.bookId = bookId;
                downloadInfo.bookName = bookName;
                downloadInfo.type = type;
                downloadInfo.downloadUrl = downloadUrl;
                downloadInfo.chapterId = 0;

                // BookCatalog数据解析
                String queryData = jsonData.optString("bookCatalog");
                BookCatalog bookCatalog = JSON.parseObject(queryData, BookCatalog.class);

                // build ReadOrder
                readOrder = new ReadOrder();
                readOrder.downloadInfo = downloadInfo;
                readOrder.bookCatalog = bookCatalog;
            }
            else
            {
                // Every other action requires a Charging object. Without it, getJSONObject throws,
                // and the catch below reports the error.
                JSONObject charingJson = jsonData.getJSONObject("Charging");
                int isBuy = charingJson.optInt("isBuy", 0);
                // An already bought FeeUnit 10 order arriving while an ActivityFee opened from the
                // reader is in front only sends 601. No order is dispatched.
                if (isBuy == 1
                        && APP.getCurrActivity() != null
                        && APP.getCurrActivity() instanceof ActivityFee)
                {
                    int feeUnit = 0;
                    JSONObject jsonDownload = jsonData.getJSONObject("DownloadInfo");
                    if (jsonDownload != null)
                    {
                        feeUnit = jsonDownload.optInt("FeeUnit", 0);
                    }

                    ActivityFee activityFee = (ActivityFee) APP.getCurrActivity();
                    if (feeUnit == 10
                            && activityFee.getStartFrom() == 1)
                    {
                        APP.sendEmptyMessage(601);
                        return;
                    }
                }
                // 非订购包命令
                readOrder = JSON.parseObject(strData, ReadOrder.class);
                // When IsWarn is present, the same value sets both the book's auto-order book flag
                // and its auto-order flag.
                if (charingJson.has("IsWarn"))
                {
                    boolean isWarn = charingJson.getBoolean("IsWarn");
                    AutoOrderFeeManager.getInstance().setAutoOrderBook(readOrder.downloadInfo.bookId, isWarn);
                    AutoOrderFeeManager.getInstance().setAutoOrder(readOrder.downloadInfo.bookId,
                            isWarn);
                }
            }

            // Guards against a parser returning null. The pack and QR branches always create an
            // order.
            if (readOrder == null)
            {
                return;
            }

            // save action
            readOrder.action = action;
            // The action from the message is stored on the order before dispatch, since routing
            // compares it with the action constants.
            dispatchReadOrder(readOrder);
        }
        catch (Exception e)
        {
            // Parse and dispatch errors are reported to CrashHandler and logged but not rethrown,
            // so a bad push message is dropped.
            CrashHandler.throwCustomCrash(e);
            LOG.e(e);
        }
    }

    // ----------------------------------------------------------------------
    // 计费与下载任务关联

    private boolean currFeeSuccess;

    /**
     * Set to true by the free and pack dispatch paths. This class never sets it back to false.
     */
    public boolean isCurrFeeSuccess()
    {
        return currFeeSuccess;
    }

    /**
     * True only between an order action in startDownloadTask and the next resetPendingTask.
     */
    public final boolean hasPendingTask()
    {
        return pending;
    }

    /**
     * Does nothing unless an order left a pending chapter. Otherwise it starts the stored front
     * task under a cancellable dialog.
     */
    public final void retryPendingDownload()
    {
        if (!pending)
        {
            return;
        }

        // Extends the usual cancel behavior so that cancelling the retry also clears the pending
        // task.
        ProgressCancelListener progressListener = new ProgressCancelListener()
        {
            @Override
            public void onCancel(Object obj)
            {
                super.onCancel(obj);
                resetPendingTask();
            }
        };

        APP.showProgressDialog(FeeStrings.LOADING_FEE, progressListener, null);

        SerializedEpubTaskManager.getInstance().postStartFrontTask(new TaskCallback()
        {
            @Override
            public void onResult(SerialTask task, boolean success, Object obj)
            {
                APP.hideProgressDialog();

                // Opens the stored path at the stored chapter, passing -1 for the book id.
                if (success)
                {
                    // Opens the view of the file after downloading the
                    // book.
                    SerializedEpubHelper.openBook(pendingBookPath, -1, pendingChapterId, false);
                }
                else
                {
                    APP.showToast(APP.getResources().getString(
                            R.string.chapter_accept_fail));
                }

                // Cleared after both success and failure, so one order is retried at most once.
                resetPendingTask();
            }
        });
    }

    /**
     * Clears all three pending fields together, so hasPendingTask returns false until another
     * order records a new one.
     */
    public final void resetPendingTask()
    {
        pending = false;
        pendingBookPath = null;
        pendingChapterId = 0;
    }

    /**
     * Also written through getInstance() from inside this class, which is the same singleton.
     */
    public void setCurrFeeSuccess(boolean currFeeSuccess)
    {
        this.currFeeSuccess = currFeeSuccess;
    }

}
