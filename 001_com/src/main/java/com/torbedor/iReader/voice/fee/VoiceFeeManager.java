/*
 * Keeps a queue of paid-audio fee orders keyed by their key string. enqueueWithCount adds an
 * order, makes its key currentKey and calls startNextOrder, which posts a FeeCheckTask for the
 * first order by RecordComparator to a background handler thread. handleSuccessDetailed,
 * handleCancel and handleFail post to the main thread. There they take the finished order off the
 * queue, start the next one, and pass the result to the order's callback and to listeners only
 * when isGated allows it. When a fee or login page is needed but canPlay asks to wait, the jump is
 * stored in pendingBundle and replayed by resumeFromBundle.
 */
package com.torbedor.iReader.voice.fee;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.torbedor.iReader.Platform.Collection.behavior.SensorDataPage;
import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.account.Login.ui.LoginActivity;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.core.download.logic.VoiceDownloadManager;
import com.torbedor.iReader.online.ui.ActivityFee;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.voice.entity.AlbumAssetBean;
import com.torbedor.iReader.voice.media.VoicePlayManager;
import com.torbedor.read.edu.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.core.TypedActionCallback;
import app.core.ActionCancelListener;
import app.core.DownloadResult;
import app.core.VoiceFeeOrder;
import app.core.FeeHandler;
import app.core.PlayConstants;
import app.core.RecordComparator;
import app.core.StringUtil;

public class VoiceFeeManager {

    public static final String TAG = "ClubFeeHelper";


    /**
     * Holds at most one put-off page jump: "function" is "jumpOrder" or "jumpLogin", with key,
     * needPlayerReusme, chapterId, and for jumpOrder also orderURL and feeInfo. A newer put-off
     * jump replaces the older one.
     */
    public Bundle          pendingBundle;

    //当前播放章节信息
    private boolean        chapterActive;
    /**
     * Set by resumeFromBundle and cleared by reset. Type 8 results and jumps saved with
     * needPlayerReusme wait until it is true.
     */
    private boolean        playerResume;
    private int            bookId;
    private int            bookType;

    //下载请求的key
    private volatile String         currentKey;
    /**
     * Held only by matchesChapter and isCurrentKey.
     */
    private Object                  lock      = new Object();
    /**
     * Told of each delivered success, cancel and failure after the order's own callback has run.
     */
    private Set<ActionCancelListener<DownloadResult>> listeners = new HashSet<>();
    /**
     * Pending orders by key. Queue order is decided by the RecordComparator sort in
     * startNextOrder, not by insertion order.
     */
    private Map<String, VoiceFeeOrder> orders = new LinkedHashMap<>();
    private FeeCheckTask currentTask;
    private boolean showOrder;

    /**
     * Results and page jumps run on mainHandler. Order checks run on workHandler, which uses the
     * looper of workThread.
     */
    private Handler            mainHandler;
    private Handler            workHandler;
    private HandlerThread      workThread;
    /**
     * Created when the class loads, so the work thread starts at that moment.
     */
    private static VoiceFeeManager INSTANCE = new VoiceFeeManager();

    private VoiceFeeManager(){
        mainHandler = new Handler(Looper.getMainLooper());
        // The thread must be started before getLooper, which waits until the thread's looper
        // exists.
        workThread = new HandlerThread("请求订单线程");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    public static VoiceFeeManager getInstance() {
        return INSTANCE;
    }

    /**
     * These static bridges let LoginJumpTask reach the private checks. isBlocked returns isGated's
     * value, so true means the result is still delivered.
     */
    public static boolean isBlocked(VoiceFeeManager helper, VoiceFeeOrder task) {
        return helper.isGated(task);
    }

    public static boolean allowsPlayback(VoiceFeeManager helper, VoiceFeeOrder task) {
        return helper.canPlay(task);
    }

    public static VoiceFeeOrder removeOrder(VoiceFeeManager helper, String key) {
        return helper.takeOrder(key);
    }

    public static void clearDownloadOrders(VoiceFeeManager helper) {
        helper.removeDownloadOrders();
    }

    /**
     * 移除所有类型为 4 的订单
     */
    private void removeDownloadOrders() {
        Iterator<VoiceFeeOrder> iterator = orders.values()
                .iterator();
        while (iterator.hasNext()) {
            VoiceFeeOrder order = iterator.next();
            if (order.taskType == 4) {
                // Removing through the iterator avoids the ConcurrentModificationException that
                // removing from the map during the loop would throw.
                iterator.remove();
            }
        }
    }

    /**
     * Drops the cancelled order and every queued order of the same type; for type 5 only orders of
     * the same book go. Only the dropped type 5 orders get onActionCancel; others leave silently.
     * Example: cancelling a type 5 order for book 7 removes type 5 orders for book 7 and keeps
     * those for book 9. From handleCancel the key is already gone, since takeOrder ran first.
     */
    private void cancelOrder(VoiceFeeOrder cancelTask) {
        if(cancelTask == null){
            return;
        }
        orders.remove(cancelTask.key);
        Iterator<VoiceFeeOrder> iterator = orders.values().iterator();
        while (iterator.hasNext()) {
            VoiceFeeOrder order = iterator.next();
            if (cancelTask.taskType == order.taskType
                    && !(cancelTask.taskType == 5
                    && cancelTask.bookId != order.bookId)) {
                iterator.remove();
                if (order.callback != null) {
                    DownloadResult result = new DownloadResult();
                    result.bookId = order.bookId;
                    result.chapterIds = order.chapterIds;
                    if (order.taskType == 5) {
                        order.callback.onActionCancel(result);
                    }
                }
            }
        }
    }

    /**
     * Looks only at the first order after sorting. If it is a non-batch order already requesting
     * (status 1), nothing starts. Otherwise it is marked requesting and a FeeCheckTask is posted,
     * even for a batch order already at status 1. At most one order starts per call, and an empty
     * queue starts none.
     */
    private void startNextOrder() {
        final List<VoiceFeeOrder> orderRecordList = new ArrayList<>(
                orders.values());
        Collections.sort(orderRecordList, new RecordComparator());
        Iterator<VoiceFeeOrder> it = orderRecordList.iterator();
        while (it.hasNext()) {
            VoiceFeeOrder o = it.next();
            if (o == null) {
                return;
            }
            //正在执行订单则直接退出
            if (o.status == 1 && !o.isBatch) {
                return;
            }
            LOG.D(TAG, "start:" + o.key);
            o.status = 1;// 请求中
            currentTask=new FeeCheckTask(o);
            workHandler.post(currentTask);
            break;
        }
    }

    /**
     * Removes and returns the order for key. A key StringUtil.isEmpty rejects returns null without
     * touching the map, and so does an unknown key.
     */
    private VoiceFeeOrder takeOrder(String key) {
        if (StringUtil.isEmpty(key)) {
            return null;
        }
        return orders.remove(key);
    }

    /**
     * Compares the text before the first underscore with the book id. Example: key "12_34_play"
     * and book 12 give true. A null key throws inside the try and gives false.
     */
    private boolean matchesChapter(String key, int mBookId) {
        synchronized (lock) {
            try {
                String orderBookId = key.split("_")[0];
                return orderBookId.equals("" + mBookId);
            } catch (Exception e) {
                LOG.e(e);
            }
            return false;
        }
    }

    /**
     * key must be non-null; a null currentKey gives false.
     */
    private boolean isCurrentKey(String key) {
        synchronized (lock) {
            return key.equals(currentKey);
        }
    }


    /**
     * Decides whether a finished order's result is still delivered. A null task never is. Type 5
     * orders always are, and so is every order while currentKey is a download or batch key.
     * Otherwise a type 8 order needs the resumed player's book and type, type 4 never passes,
     * and other types must equal currentKey.
     */
    private boolean isGated(VoiceFeeOrder task) {
        if (task == null) {
            return false;
        }
        // currentKey must be non-null here because contains is called on it; enqueueWithCount,
        // resumeFromBundle and setPlayingKey set it. Example: with currentKey "12_34_down" every
        // order passes, while with a play key only the order whose key equals it does (for types
        // other than 4, 5 and 8).
        if ((task.taskType != 5)
                && !currentKey.contains("_down")
                && !currentKey.contains("batch")) {
            if (task.taskType == 8) {
                return task.bookId == bookId
                        && task.bookType == bookType
                        && playerResume;
            } else {
                if (task.taskType != 4
                        && isCurrentKey(task.key)) {
                    return true;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * True unless the task is for the active book and type. Play types 1, 7 and 8 also give
     * true while the player is not resumed. Callers treat true as "put the jump off" instead of
     * showing it now.
     */
    private boolean canPlay(VoiceFeeOrder task) {
        // Example: while book 5 of the active type is playing and the player has not resumed, a
        // type 1 order for book 5 gives true, a type 2 order for book 5 gives false, and any order
        // for book 6 gives true.
        return !(this.chapterActive
                && task.bookId == bookId
                && task.bookType == bookType)
                || ((task.taskType == 1 || task.taskType == 8 || task.taskType == 7) && !playerResume);
    }

    /**
     * Uses the same monitor as addListener and removeListener, so another thread cannot change the
     * set during the loop.
     */
    private synchronized void notifyCancel(DownloadResult result) {
        for (ActionCancelListener<DownloadResult> listener : listeners) {
            listener.onActionCancel(result);
        }
    }

    private synchronized void notifyFailed(DownloadResult result) {
        for (ActionCancelListener<DownloadResult> listener : listeners) {
            listener.onActionFailed(result);
        }
    }

    /**
     * Reports a success straight to PluginRely.mClubFeeCallback through IreaderApplication's post,
     * without taking the order off the queue or checking isGated. The order is only looked up to
     * copy its bookType into batchIndex, which is 0 for an unknown key. The result carries extra
     * as downloadUrl, info as feeExtra and url as tokenType, with an empty chapter list.
     */
    public synchronized void postSuccess(final int bookId, final String key, final String extra,
                                  final String info, final String url, final boolean fromCache, final Runnable runnable) {
        final DownloadResult result = new DownloadResult();
        result.bookId = bookId;
        result.chapterIds = new ArrayList<>();
        VoiceFeeOrder task = null;
        if (!StringUtil.isEmpty(key)) {
            if (orders.containsKey(key)) {
                task = orders.get(key);
            }
        }
        result.batchIndex = (task == null ? 0 : task.bookType);
        result.downloadUrl = extra;
        result.feeExtra = info;
        result.isBatch = true;
        result.tokenType = url;
        result.fromCache = false;
        IreaderApplication.getInstance().post(
                new Runnable() {

                    @Override
                    public void run() {
                        PluginRely.mClubFeeCallback.onActionSuccess(result);
                    }
                });
    }

    /**
     * With no position active, canPlay returns true for every order, so jumpToOrder and
     * LoginJumpTask wait until resumeFromBundle runs again.
     */
    public void reset() {
        chapterActive = false;
        playerResume = false;
    }

    /**
     * Records the playing position, then replays a put-off jump that belongs to it. chapterId is
     * compared with the saved chapterId.
     */
    public void resumeFromBundle(int bookId, int chapterId, int bookType, boolean playerResume) {
        this.bookId = bookId;
        this.bookType = bookType;
        chapterActive = true;
        this.playerResume = playerResume;
        // The position fields are updated even when nothing is pending, so later canPlay and
        // isGated checks use them.
        if (pendingBundle == null) {
            return;
        }
        String function = pendingBundle.getString("function");
        String key = pendingBundle.getString("key");
        boolean needPlayerReusme = pendingBundle
                .getBoolean("needPlayerReusme");
        int savedChapterId = pendingBundle.getInt("chapterId");
        // Replays only when the key's book matches, the player has resumed if the saved task
        // needed that, and chapterId equals the saved chapterId. Otherwise the bundle stays for a
        // later call.
        if (matchesChapter(key, bookId)
                && (!needPlayerReusme || needPlayerReusme && playerResume)
                && chapterId == savedChapterId) {
            // Pointing currentKey at the replayed order lets isGated pass that order's later
            // result.
            currentKey = key;
            VoiceFeeOrder task = orders.get(key);
            if (task != null) {
                // jumpToOrder and postJumpLogin run their checks again on the main thread, now
                // with chapterActive set.
                if ("jumpOrder".equals(function)) {
                    String orderURL = pendingBundle.getString("orderURL");
                    String feeInfo = pendingBundle.getString("feeInfo");
                    jumpToOrder(task, orderURL, feeInfo);
                } else if ("jumpLogin".equals(function)) {
                    postJumpLogin(task);
                }
            }
            // Cleared after a match even when the order has left the queue, so a stale jump is not
            // retried.
            pendingBundle = null;
        }
    }


    /**
     * Shorthand with isShowTag false and a fee status of 0.
     */
    public void handleSuccess(final String key, final String orderURL, final String info, final String url, final boolean fromCache, final Runnable runnable, final int mPageCount) {
        handleSuccessDetailed(key, orderURL, info, url, fromCache, runnable, false, 0, mPageCount);
    }

    /**
     * The bookType argument ends up in result.feeStatus and mPageCount in result.quality.
     * fromCache goes into result.isBatch and isShowTag into result.fromCache.
     */
    public void handleSuccessDetailed(final String key, final String orderURL, final String info, final String url, final boolean fromCache, final Runnable runnable, boolean isShowTag, final int bookType, final int mPageCount) {
        LOG.D(TAG, "onSuccess:" + key);
        PlayConstants.trace("onFeeSuccess");

        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Taking the order first keeps a finished non-batch order from blocking
                // startNextOrder. This happens even when isGated then holds the result back.
                VoiceFeeOrder task = takeOrder(key);
                
                //处理完订单后，开始下一个订单的处理
                startNextOrder();

                if (!isGated(task)) {
                    return;
                }

                // The media url, its token and token type, the fee status and the quality.
                if (task != null && task.callback != null) {
                    DownloadResult result = new DownloadResult();
                    result.bookId = task.bookId;
                    result.chapterIds = task.chapterIds;
                    result.batchIndex = task.bookType;
                    result.fileType = task.bookType; // the album type (26/27) the download list keys its chapters by
                    result.downloadUrl = orderURL;
                    result.feeExtra = info;
                    result.tokenType = url;
                    result.isBatch = fromCache;
                    result.fromCache = isShowTag;
                    result.feeStatus = bookType;
                    result.quality = mPageCount;
                    task.callback.onActionSuccess(result);
                    // When the callback is not a FeeHandler, the player is also asked to retry the
                    // paid book.
                    if (!(task.callback instanceof FeeHandler)) {
                        VoicePlayManager.getInstance().retryPlayIfPaid(result.bookId);
                    }
                    notifySuccess(result);
                    // runnable runs only after the callback and the listeners, and only when a
                    // result was delivered.
                    if (runnable != null) {
                        runnable.run();
                    }

                    // Stores true under the book id in these preferences; commit writes before it
                    // returns.
                    SharedPreferences voiceLog = IreaderApplication.getInstance()
                            .getSharedPreferences("com.torbedor.iReader.bookstore.SP",
                                    Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = voiceLog.edit();
                    editor.putBoolean(String.valueOf(result.bookId), true);
                    editor.commit();
                }
            }
        });
    }


    /**
     * Clears every type 4 order, then queues a type 4 order for the preview chapter when its local
     * asset is missing or invalid. A duplicate key is not added again. A previewChapterId of 0 or
     * less only clears. This method does not call startNextOrder.
     */
    public void addPreviewOrder(int bookType, int bookId, int previewChapterId, String feeInfo) {
        removeDownloadOrders();
        if (previewChapterId > 0) {
            AlbumAssetBean chapter = VoiceDownloadManager.getInstance()
                    .getOperations(bookType).getAlbumAsset(bookId,
                            previewChapterId);
            if (chapter == null || !chapter.isValid()) {
                ArrayList<Integer> chapterIds = new ArrayList<Integer>();
                chapterIds.add(previewChapterId);
                VoiceFeeOrder item = new VoiceFeeOrder(bookType,
                        false, bookId,
                        chapterIds,
                        feeInfo,
                        4, null);
                if (!orders.containsKey(item.key)) {
                    orders.put(item.key, item);
                }
            }
        }
    }

    synchronized public void removeListener(
            ActionCancelListener<DownloadResult> listener) {
        listeners.remove(listener);
    }

    public void clearPending() {
        pendingBundle = null;
    }

    /**
     * After a login elsewhere, an order whose login jump was put off is queued again, as
     * LoginJumpCallback does after its own login.
     */
    public void onLogin() {
        if (pendingBundle == null || !"jumpLogin".equals(pendingBundle.getString("function"))) {
            return;
        }
        // The stored order is taken out before enqueue builds a fresh one. chapterId 0 means no
        // preview order is added.
        VoiceFeeOrder task = takeOrder(pendingBundle.getString("key"));
        pendingBundle = null;
        if (task != null) {
            enqueue(task.bookType, task.bookId, task.chapterIds, task.extra, task.taskType,
                    task.isBatch, 0, task.callback);
        }
    }

    /**
     * Example: book 12, chapter 34 gives "12_34_play". This key holds neither "_down" nor "batch",
     * so isGated then filters results by type.
     */
    public void setPlayingKey(int bookId, int chapterId) {
        currentKey = bookId + "_" + chapterId + "_play";
    }

    synchronized public void addListener(
            ActionCancelListener<DownloadResult> listener) {
        listeners.add(listener);
    }

    /**
     * 获取订单的方法
     *
     * @param chapterId   要求获取订单的chapterId
     */
    public void enqueueChapter(int bookType, int bookId, int chapterId, String url,
                        int type,
                        int previewChapterId,
                        ActionCancelListener<DownloadResult> callback) {
        // previewChapterId becomes enqueue's chapterId, so a type 1 order with a value above 0
        // also gets a preview order.
        ArrayList<Integer> chapterIds = new ArrayList<Integer>();
        chapterIds.add(chapterId);
        enqueue(bookType, bookId, chapterIds, url, type, false, previewChapterId,
                callback);
    }

    public void enqueue(int bookType, int bookId, ArrayList<Integer> chapterIds,
                        String url,
                        int type,
                        boolean isBatch, int chapterId,
                        ActionCancelListener<DownloadResult> callback) {
        // Same as enqueueWithCount with a count of 0.
        enqueueWithCount(bookType, bookId, chapterIds, url, type, isBatch,
                chapterId, callback, 0);
    }

    public void enqueueWithCount(int bookType, int bookId, ArrayList<Integer> chapterIds, String url,
                                 int type, boolean isBatch, int chapterId, ActionCancelListener<DownloadResult> callback, int count) {
        VoiceFeeOrder item = new VoiceFeeOrder(bookType, isBatch, bookId, chapterIds, url, type, callback);
        item.setSelectionCount(count);

        //新订单为播放类型时，移除队列中已有的播放类型订单
        if (VoiceFeeOrder.isPlayType(type)) {
            // A new play-type order replaces every queued play-type order. If one of them was
            // already being checked, its later result finds no order and isGated drops it.
            Iterator<String> keyIterator = orders.keySet().iterator();
            while (keyIterator.hasNext()) {
                String key = keyIterator.next();
                VoiceFeeOrder task = orders.get(key);
                if (task == null || !VoiceFeeOrder.isPlayType(task.taskType)) {
                    continue;
                }
                keyIterator.remove();
            }
        }

        item.isBatch = isBatch;
        // From now on isGated compares other results against this key.
        this.currentKey = item.key;
        // Removing before put replaces an order with the same key and moves it to the end of the
        // map.
        orders.remove(currentKey);
        orders.put(item.key, item);
        // Example: type 1 with chapterId 35 queues a type 4 order for chapter 35 if that chapter's
        // asset is not valid.
        if (type == 1 && chapterId > 0) {
            addPreviewOrder(bookType, bookId, chapterId, url);
        }
        startNextOrder();
    }

    /**
     * bookType is not compared here.
     */
    public boolean isActiveChapter(int bookId) {
        return chapterActive && playerResume && bookId == this.bookId;
    }

    public void showDrmDialog(final VoiceFeeOrder task, final String orderURL, final String info) {
        APP.showDialog("", "本期内容需要购买才可以查看哦", R.array.alert_drm_fail_btn,
                new IDefaultFooterListener() {

                    @Override
                    public void onEvent(int which, Object data) {
                        // Every button except 11 cancels the order. Button 11 opens the fee page
                        // with orderURL unchanged.
                        if (which == 1) {
                            handleCancel(task.key);
                        } else if (!(which == 11)) {
                            handleCancel(task.key);
                        } else {
                            Intent intent = new Intent(APP.getAppContext(),
                                    ActivityFee.class);
                            Bundle bundle = new Bundle();
                            bundle.putString("feeKey", task.key);
                            bundle.putString("feeInfo", info);
                            bundle.putString("feeUrl", orderURL);
                            intent.putExtras(bundle);
                            // If the page cannot be started, for example because there is no
                            // current activity, the failure is ignored and the order stays queued.
                            try {
                                Activity act = APP.getCurrActivity();
                                act.startActivity(intent);
                                Util.feeEnterAnim(act);
                            } catch (Throwable e) {
                            }
                        }

                    }
                }, null);
    }


    public void postJumpLogin(final VoiceFeeOrder task) {
        // The decision is made in LoginJumpTask when it runs on the main thread.
        mainHandler.post(new LoginJumpTask(this, task));
    }

    public void setShowOrder(boolean showOrder) {
        this.showOrder = showOrder;
    }

    //收费页面页面
    public void jumpToOrder(final VoiceFeeOrder task, final String orderURL, final String info) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Drops the order when isGated would no longer deliver its result. While the login
                // screen is up this step is skipped and the order goes on to the page.
                if (!isGated(task) && !(APP.getCurrActivity() instanceof LoginActivity)) {
                    takeOrder(task.key);
                    if (task.taskType == 4) {
                        removeDownloadOrders();
                    }
                    APP.hideProgressDialog();
                    return;
                }
                PlayConstants.trace("jumpOrder");
                // When canPlay asks to wait, the jump is stored for resumeFromBundle only if the
                // fee page is already showing or showOrder is false. Otherwise nothing is stored
                // or opened.
                if (canPlay(task) && !(APP.getCurrActivity() instanceof LoginActivity)) {
                    if (APP.getCurrActivity() instanceof ActivityFee || !showOrder) {
                        pendingBundle = new Bundle();
                        pendingBundle.putString("function", "jumpOrder");
                        pendingBundle.putString("key", task.key);
                        pendingBundle.putString("orderURL", orderURL);
                        pendingBundle.putString("feeInfo", info);
                        pendingBundle.putBoolean("needPlayerReusme",
                                task.taskType == 8);
                        pendingBundle.putInt("chapterId", task.getFirstChapterId());
                    }
                    return;
                }
                // Type 3 orders get the purchase dialog instead of the fee page.
                if (task.taskType == 3) {
                    showDrmDialog(task, orderURL, info);
                    return;
                }

                String phoneFee;
                SensorDataPage sensorDataPage = SensorDataUtil.INSTANCE.getCurrentPage();
                try {
                    // Tags the fee url with book_buy_from=3 plus the current page and page type,
                    // URL-encoded as UTF-8.
                    phoneFee = Util.pinUrlParam(orderURL,
                            "book_buy_from=3" +
                                    "&from_page=" + URLEncoder.encode(sensorDataPage.getPage(), "UTF-8") +
                                    "&from_page_type=" + URLEncoder.encode(sensorDataPage.getPageType(), "UTF-8")
                    );
                } catch (UnsupportedEncodingException e) {
                    phoneFee = Util.pinUrlParam(orderURL, "book_buy_from=3" +
                            "&from_page=" + sensorDataPage.getPage() +
                            "&from_page_type=" + sensorDataPage.getPageType()
                    );
                }
                Intent intent = new Intent(APP.getAppContext(), ActivityFee.class);
                Bundle bundle = new Bundle();
                bundle.putString("feeKey", task.key);
                bundle.putString("feeInfo", info);
                bundle.putString("feeUrl", phoneFee);
                intent.putExtras(bundle);

                // If the page cannot be started, the failure is ignored and the order stays
                // queued.
                try {
                    Activity act = APP.getCurrActivity();
                    act.startActivity(intent);
                    Util.feeEnterAnim(act);
                } catch (Throwable e) {
                }
            }
        });
    }


    public synchronized void notifySuccess(DownloadResult result) {
        for (ActionCancelListener<DownloadResult> listener : listeners) {
            listener.onActionSuccess(result);
        }
    }

    public void handleCancel(final String key) {
        LOG.D(TAG, "onCancel:" + key);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {

                // cancelOrder then drops other orders of the same type. Any exception it throws is
                // ignored so that the next order still starts.
                VoiceFeeOrder task = takeOrder(key);
                try {
                    cancelOrder(task);
                } catch (Exception e) {
                }
                startNextOrder();
                if (!isGated(task)) {
                    return;
                }

                if (task != null && task.callback != null) {
                    DownloadResult result = new DownloadResult();
                    try {
                        // The third part of the key sets isDownload; for example "12_34_down"
                        // gives true. A key with fewer parts throws here after bookId, batchIndex
                        // and chapterIds are set, and the result is still delivered.
                        String[] keys = key.split("_");
                        result.bookId = task.bookId;
                        result.batchIndex = task.bookType;
                        result.chapterIds = task.chapterIds;
                        result.isDownload = "down".equals(keys[2]);
                    } catch (Exception e) {
                        LOG.e(e);
                    }
                    // For type 5, other same-book orders have already received their own cancel
                    // from cancelOrder.
                    task.callback.onActionCancel(result);
                    notifyCancel(result);
                }
            }
        });
    }

    public void handleFail(final String key, final Exception e) {
        LOG.D(TAG, "onFail:" + key);
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Follows the same order as handleCancel but leaves other orders queued, and e is
                // passed on in result.exception.
                VoiceFeeOrder task = takeOrder(key);
                startNextOrder();
                if (!isGated(task)) {
                    return;
                }
                if (task == null || task.callback == null) {
                    return;
                }
                DownloadResult result = new DownloadResult();
                result.bookId = task.bookId;
                result.chapterIds = task.chapterIds;
                result.batchIndex = task.bookType;
                result.exception = e;
                TypedActionCallback callback = task.callback;
                if (callback != null) {
                    callback.onActionFailed(result);
                    notifyFailed(result);
                }
            }
        });
    }

}
