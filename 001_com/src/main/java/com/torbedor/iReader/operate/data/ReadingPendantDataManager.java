/*
 * Keeps the reading pendants (gift bubbles) for one book and user, loads them from the server or
 * from a local cache file, and picks at most three of them to show for the current chapter. The
 * constructor's init queues a job on a single-thread executor. That job either sends a server
 * request or reads the cache, depending on whether the request record for the cache key has
 * expired. Both paths end in refreshPendants, which drops expired entries, rebuilds the shown set,
 * saves it in the store and posts an update through the Handler to the listener. pendantList holds
 * every known pendant sorted by descending id, and pendantMap holds the shown subset; the methods
 * that change them lock on the manager. deletePendants and drawGift talk to the server and report
 * back through callback constants, and destroy stops further loading and clears the state.
 */
package com.torbedor.iReader.operate.data;

import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.operate.OperateManager.BookType;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ReadingPendantInfo;
import app.core.CacheFiles;
import app.core.HttpEventListener;
import app.core.ReadingPendantPaths;
import app.core.ReadingPendantStore;

/**
 * Each instance is bound to one book, its type and the user name read at construction; destroy
 * should end its use so that the executor thread is shut down.
 */
public class ReadingPendantDataManager {
    /* 代表所有缓存的数据 */
    private static final String ALL_CACHE_KEY = "-1";
    public static final String LOG_TAG = "readingPendant";
    /**
     * drawGift maps these server codes to RESULT_DRAWN and passes the server's msg text to the
     * callback.
     */
    private static final String CODE_DRAW_FAIL_1 = "32981";
    private static final String CODE_DRAW_FAIL_2 = "30001";

    private static final int MSG_UPDATE = 1;
    /**
     * Caps the shown map in getShowReadingPendant; since pendantList is sorted by descending id,
     * the first three eligible pendants with the highest ids are the ones shown.
     */
    private static final int MAX_PENDANT_COUNT = 3;
    /**
     * These are the only two values getLoadDataType returns.
     */
    private static final int LOAD_TYPE_SERVER = 1;
    private static final int LOAD_TYPE_CACHE = 2;
    private String bookId;
    private String userName;
    private BookType source; //书类型
    /**
     * Built in init from bookId and userName; it keys the cache file, the shown-state store and
     * the request records.
     */
    private String cacheKey;

    private int currentChapter;
    /**
     * Set when the shown set changes and cleared by notifyChanged, so a change is announced once
     * even if it is found before the notification is sent.
     */
    private boolean needsRefresh;
    /**
     * Once set by destroy, loadFromServer and refreshPendants return at once.
     */
    private boolean destroyed;

    /**
     * Holds only the gift query request; a new server load cancels the previous one.
     */
    private CacheHttpClient httpRequest;
    private List<ReadingPendantInfo> pendantList = new ArrayList<ReadingPendantInfo>();
    /**
     * The comparator orders keys from highest id down, so values() gives the listener pendants in
     * descending id order.
     */
    private Map<Long, ReadingPendantInfo> pendantMap = new TreeMap<Long, ReadingPendantInfo>(new DescLongComparator());
    private ReadingPendantStore store;
    private RequestRecordCache requestRecordCache;

    private OnDataChangedListener dataChangedListener;

    /**
     * Created with no Looper argument, so it binds to the Looper of the thread that builds the
     * manager, and the listener is called on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_UPDATE && dataChangedListener != null) {
                // getShowData is read when the message is handled, not when it was posted, so the
                // listener always gets the latest shown set.
                dataChangedListener.onDataChanged(getShowData());
            }
        }

    };

    /**
     * One thread runs the initial load and the store and cache writes one after another, in the
     * order they were submitted.
     */
    private final ExecutorService executor = Executors
            .newSingleThreadExecutor();

    public ReadingPendantDataManager(String bookId, BookType source,
                                    int chapter) {
        this.bookId = bookId;
        this.source = source;
        // The chapter is set before init queues the load, so the first visibility check uses it.
        setCurrentChapter(chapter);
        init();
    }

    private void init() {

        // The user name is read once here, so the cacheKey keeps the user who was logged in at
        // construction.
        userName = Account.getInstance().getUserName();
        // 初始化缓存 key
        cacheKey = ReadingPendantPaths.buildCacheKey(bookId, userName);
        // The load runs off the calling thread; its results reach the UI only through the Handler.
        executor.submit(new Runnable() {

            @Override
            public void run() {
                // The default branch cannot be reached, because getLoadDataType returns either 1
                // or 2.
                int loadDataType = getLoadDataType();
                switch (loadDataType) {
                    case LOAD_TYPE_SERVER:
                        loadFromServer();
                        break;
                    case LOAD_TYPE_CACHE:
                        loadFromCache();
                        break;
                    default:
                        break;
                }
            }
        });
    }

    // 每次刷新根据时间戳进行决定 1-需要从服务器重新加载 2-直接从缓存中获取
    private int getLoadDataType() {
        // Created lazily here and in loadFromServer, whichever runs first.
        if (requestRecordCache == null) {
            requestRecordCache = new RequestRecordCache();
        }
        // An expired or absent record sends the load to the server; otherwise the cache file is
        // used.
        boolean expired = requestRecordCache.isRecordExpired(cacheKey);
        if (expired) {
            return LOAD_TYPE_SERVER;
        } else {
            return LOAD_TYPE_CACHE;
        }
    }

    private synchronized void loadFromServer() {
        if (destroyed) {
            return;
        }
        // With net type -1 the method returns without calling refreshPendants, so the listener
        // hears nothing from this load.
        if (Device.getNetType() == -1) {
            return;
        }
        // Detaching the listener before cancelling keeps a late response of the old request from
        // reaching GiftLoadListener.
        if (httpRequest != null) {
            httpRequest.setOnHttpEventListener(null);
            httpRequest.cancel();
        }
        // The record is added before the request is sent, whatever the outcome of the request.
        RequestRecord requestRecord = new RequestRecord(cacheKey);
        if (requestRecordCache == null) {
            requestRecordCache = new RequestRecordCache();
        }
        requestRecordCache.add(requestRecord);
        String giftQueryUrl = URL
                .appendURLParam(URL.URL_BOOKSTORE_SHELF_GIFT_QUERY
                        + "?bookId=" + bookId);
        httpRequest = new CacheHttpClient();
        httpRequest.setOnHttpEventListener(new GiftLoadListener());
        // The response is handled by GiftLoadListener, which always ends in refreshPendants on
        // event 5 or 0.
        httpRequest.get2(giftQueryUrl);
        LOG.I(LOG_TAG, "loadDataFromServer_url:" + giftQueryUrl);
    }

    // 从缓存中初始化数据
    private synchronized void loadFromCache() {
        // A null result means no cache entry; data is appended to pendantList rather than
        // replacing it.
        List<ReadingPendantInfo> data = CacheFiles
                .loadPendants(cacheKey);
        if (data != null) {
            pendantList.addAll(data);
            Collections.sort(pendantList, new DescPendantComparator());
        }
        // Runs even when the cache was empty, but the listener is only notified if the shown set
        // changed.
        refreshPendants();
    }

    /**
     * Must run under the lock because it rewrites pendantList and pendantMap, which the HTTP
     * callback and the public methods also touch.
     */
    private synchronized void refreshPendants() {
        if (destroyed) {
            return;
        }
        // 先把过期的删除
        removeExpiredFromList();
        removeExpiredFromMap();
        getShowReadingPendant();
        if (needsRefresh) {
            notifyChanged();
        }
    }

    /**
     * The flag is cleared before posting, so a later change sets it again and posts another
     * update.
     */
    private void notifyChanged() {
        needsRefresh = false;
        handler.sendEmptyMessage(MSG_UPDATE);

    }

    private void removeExpiredFromMap() {
        Iterator<Map.Entry<Long, ReadingPendantInfo>> iterator = pendantMap
                .entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Long, ReadingPendantInfo> next = iterator.next();
            ReadingPendantInfo readingPendant = next.getValue();
            boolean expired = readingPendant.isExpired();
            if (expired) {
                iterator.remove();
            }
        }
    }

    /**
     * Example: list ids 9, 7, 5, 2 with 9 shown before, 7 not yet reached by the chapter, and 5
     * and 2 visible gives the map {9, 5, 2}, and the loop stops once three are taken.
     */
    private void getShowReadingPendant() {
        Map<Long, ReadingPendantInfo> maxShowMap = new TreeMap<Long, ReadingPendantInfo>(
                new DescLongComparator());
        // 每次不是每次显示的都去判断 获取最多显示几个之后就跳出
        for (int i = 0; i < pendantList.size()
                && maxShowMap.size() < MAX_PENDANT_COUNT; i++) {
            ReadingPendantInfo readingPendant = pendantList.get(i);
            //判断是否曾经显示过
            if (store == null) {
                store = new ReadingPendantStore();
            }
            // A pendant shown once stays shown, even if the reader moves back to an earlier
            // chapter.
            boolean shown = store.isShown(cacheKey, readingPendant.id);
            if (shown) { // 之前显示过，就保持着显示过的状态
                maxShowMap.put(readingPendant.id, readingPendant);
            } else {
                if (isPendantVisible(readingPendant, getCurrentChapter())) {
                    maxShowMap.put(readingPendant.id, readingPendant);
                }
            }

        }
        // TreeMap equality compares keys and values, so the map is replaced and the flag set only
        // when the picked set really differs.
        if (!pendantMap.equals(maxShowMap)) {
            pendantMap.clear();
            pendantMap.putAll(maxShowMap);
            needsRefresh = true;
        }
        // The flag may still be true from an earlier unsent change, which also triggers a save
        // here.
        if (needsRefresh) {
            // The copy lets the executor thread save without reading pendantMap while it is being
            // changed.
            final Map<Long, ReadingPendantInfo> shown = new TreeMap<Long, ReadingPendantInfo>(
                    new DescLongComparator());
            shown.putAll(pendantMap);
            // 更新保存最新的已经显示的数据
            executor.submit(new Runnable() {

                @Override
                public void run() {
                    if (store == null) {
                        store = new ReadingPendantStore();
                    }
                    // 对于需要显示的全部保存
                    store.saveShown(cacheKey, shown);
                }
            });
        }
    }

    private int getCurrentChapter() {
        return currentChapter;
    }

    private synchronized List<ReadingPendantInfo> getShowData() {
        // A copy, so the listener can hold the list while the map changes.
        return new ArrayList<>(pendantMap.values());
    }

    private void removeExpiredFromList() {
        if (pendantList == null || pendantList.isEmpty()) {
            return;
        }
        Iterator<ReadingPendantInfo> iterator = pendantList
                .iterator();
        while (iterator.hasNext()) {
            ReadingPendantInfo readingPendant = iterator.next();
            boolean expired = readingPendant.isExpired();
            if (expired) {
                iterator.remove();
            }
        }
    }

    /**
     * With refresh true, the selection is run again so that another pendant can fill a freed slot;
     * with false, the shown set just shrinks. The listener is notified if a shown pendant was
     * removed or the selection changed.
     */
    public synchronized void updatePendants(final List<ReadingPendantInfo> toRemove, boolean refresh) {
        boolean listChanged = removeFromList(toRemove);
        boolean mapChanged = removeFromMap(toRemove);
        if (refresh) {
            getShowReadingPendant();
        }
        if (mapChanged || needsRefresh) {
            notifyChanged();
        }
        // 只有删除了缓存中的数据 才进行保存
        if (listChanged) {
            // A snapshot, so the cache write on the executor doesn't see later changes to
            // pendantList.
            final List<ReadingPendantInfo> pendants = new ArrayList<ReadingPendantInfo>(pendantList);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    // 保存数据到缓存
                    CacheFiles.savePendants(pendants,
                            cacheKey);
                }
            });
        }
    }

    /**
     * 从所有装饰气泡集合中移除指定集合的装饰气泡，有则移除，无则忽略
     *
     * @param toRemove 装饰气泡所在ActivityInfo的封装
     * @return 是否删除了指定元素，删除了才会保存数据
     */
    private boolean removeFromList(List<ReadingPendantInfo> toRemove) {
        boolean changed = false;
        if (toRemove == null || toRemove.isEmpty()) {
            return changed;
        }
        if (pendantList == null || pendantList.isEmpty()) {
            return changed;
        }
        for (ReadingPendantInfo info : toRemove) {
            Iterator<ReadingPendantInfo> iterator = pendantList.iterator();
            while (iterator.hasNext()) {
                ReadingPendantInfo readingPendant = iterator.next();
                // Matching is by id, so every entry with that id is removed, not only the passed
                // object.
                if (readingPendant.id == info.id) {
                    iterator.remove();
                    changed = true;
                }
            }

        }
        return changed;
    }

    /**
     * 从显示的气泡集合中移除指定集合的气泡，集合元素有则从显示集合中移除，无则忽略。
     *
     * @param toRemove 需要移除的气泡
     * @return 是否有显示的气泡的移除，有则需要更新后面显示的气泡
     */
    private boolean removeFromMap(final List<ReadingPendantInfo> toRemove) {
        boolean changed = false;
        if (toRemove == null || toRemove.isEmpty()) {
            return changed;
        }
        if (pendantMap == null || pendantMap.isEmpty()) {
            return changed;
        }
        //从显示的map中删除  有则删除  无则忽略
        for (ReadingPendantInfo info : toRemove) {
            // Removal is by id key; ids not in the map are ignored.
            ReadingPendantInfo remove = pendantMap.remove(info.id);
            if (remove != null) {
                changed = true;
            }
        }
        // The store removal is queued whenever both collections are non-empty, even if no shown
        // entry matched.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (store == null) {
                    store = new ReadingPendantStore();
                }
                store.removeShown(cacheKey, toRemove);
            }
        });
        return changed;
    }

    public void setOnDataChangedListener(
            OnDataChangedListener dataChangedListener) {
        this.dataChangedListener = dataChangedListener;
    }

    /**
     * The server response is handled on the callback's thread; the list change below takes the
     * manager's lock before touching pendantList.
     */
    public class GiftLoadListener implements HttpEventListener {

        @Override
        public void onHttpEvent(HttpChannel client, int event,
                                Object data) {
            switch (event) {
                // 返回字符串数据
                case 5:
                    // Event 5 carries the response as a String, which is cast and parsed below.
                    if (data == null)
                        return;

                    LOG.I(LOG_TAG, "data:" + data.toString());
                    try {

                        // Any exception while parsing is caught and logged, and refreshPendants
                        // still runs afterwards.
                        JSONObject jsonRoot = new JSONObject((String) data);
                        String code = jsonRoot.optString("code");
                        // A code other than "0" resets the cache file and refreshes from the
                        // pendants already in memory.
                        if (!"0".equals(code)) {
                            CacheFiles.savePendants(null, cacheKey);
                            refreshPendants();
                            return;
                        }
                        JSONObject bodyObject = jsonRoot.optJSONObject("body");
                        // The server's expire value, or RequestRecord.cacheTime if it is missing,
                        // is stored under one fixed preference key.
                        long expire = bodyObject.optLong("expire", RequestRecord.cacheTime);
                        // 保存本次记录的时间戳
                        SPHelper.getInstance().setLong("request_record_cache_time", expire);
                        JSONArray jsonArray = bodyObject.optJSONArray("list");
                        if (jsonArray == null || jsonArray.length() == 0) {
                            //重置文件  进行刷新数据
                            CacheFiles.savePendants(null, cacheKey);
                            refreshPendants();
                            return;
                        }

                        // Only pendants that parse, are not expired and have actType "pendant" are
                        // kept.
                        List<ReadingPendantInfo> pendants = new ArrayList<ReadingPendantInfo>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.getJSONObject(i);
                            ReadingPendantInfo parsePendant = ReadingPendantInfo
                                    .fromJson(object);
                            if (parsePendant != null
                                    && !parsePendant.isExpired()) {
                                if ("pendant".equals(parsePendant.actType)) {

                                    pendants.add(parsePendant);
                                }
                            }
                        }
                        synchronized (ReadingPendantDataManager.this) {
                            // New pendants are appended to the current list, which is re-sorted by
                            // descending id and written whole to the cache file.
                            pendantList.addAll(pendants);
                            Collections.sort(pendantList,
                                    new DescPendantComparator());
                            // 保存数据到缓存
                            CacheFiles.savePendants(pendantList, cacheKey);
                        }
                    } catch (Exception e) {
                        LOG.I(LOG_TAG,
                                "ReadingPendantDataManager_Exception" + e.toString());
                    }
                    refreshPendants();
                    break;
                // 请求出错
                case 0:
                    // On a request error the cache file is reset and the selection runs again on
                    // the list already in memory.
                    LOG.I(LOG_TAG, "EVENT_ON_ERROR:" + data.toString());
                    CacheFiles.savePendants(null, cacheKey);
                    refreshPendants();
                    break;
            }
        }
    }

    /**
     * Static and synchronized, so it locks on the class, not on any manager instance.
     */
    public static synchronized void clearCache(String key) {
        // 全部的话清除整个数据目录
        if (ALL_CACHE_KEY.equals(key)) {
            FILE.deleteFilesInDirectory(ReadingPendantPaths
                    .getDataDir());
        } else {
            FILE.delete(ReadingPendantPaths.getFilePath(key));
        }

    }

    /**
     * Orders pendants with higher ids first, which keeps pendantList in the order
     * getShowReadingPendant walks.
     */
    public class DescPendantComparator implements Comparator<ReadingPendantInfo> {

        @Override
        public int compare(ReadingPendantInfo pendant1, ReadingPendantInfo pendant2) {
            long result = pendant1.id - pendant2.id;
            return -(int) result;
        }
    }

    /**
     * The same descending order for Long keys, used by pendantMap and by the temporary maps built
     * from it.
     */
    public class DescLongComparator implements Comparator<Long> {

        @Override
        public int compare(Long object1, Long object2) {
            long result = object1 - object2;
            return -(int) result;
        }
    }

    public interface OnDataChangedListener {
        /**
         * Receives a snapshot of the shown pendants in descending id order, on the Handler's
         * thread.
         */
        void onDataChanged(List<ReadingPendantInfo> data);
    }

    /**
     * LOCAL books need a pendant that has started and not expired; OFFICIAL books also need the
     * chapter to be reached. Any other source returns false, so none of its pendants become
     * visible this way.
     */
    private boolean isPendantVisible(ReadingPendantInfo pendant, int chapter) {
        if (pendant == null)
            return false;

        boolean visible = false;
        if (source == BookType.LOCAL) {
            // 本地书
            // 判断范围 章节信息不需要判断
            visible = pendant.isStarted() && !pendant.isExpired();

        } else if (source == BookType.OFFICIAL) {
            // 官方书籍
            // 判断范围和章节信息
            visible = pendant.isStarted() && !pendant.isExpired()
                    && pendant.isChapterReached(chapter);
        }
        return visible;
    }

    /**
     * Only stores and logs the chapter; setChapter is the caller that also refreshes.
     */
    private void setCurrentChapter(int mCurrentChapter) {
        if (this.currentChapter != mCurrentChapter) {
            this.currentChapter = mCurrentChapter;
        }
        LOG.I(LOG_TAG, "mCurrentChapter:" + this.currentChapter);
    }

    /**
     * Refreshes on the caller's thread under the lock, so a chapter change can show newly reached
     * pendants at once.
     */
    public synchronized void setChapter(int chapter) {
        setCurrentChapter(chapter);
        refreshPendants();
    }

    /**
     * A null pendant gets EMPTY with a null list; otherwise the call is forwarded as a one-element
     * list.
     */
    public void deletePendant(ReadingPendantInfo toDelete, final DeleteGiftCallback callback) {
        if (toDelete == null) {
            if (callback != null) {
                callback.onDeleteResult(DeleteGiftCallback.EMPTY, null);
            }
            return;
        }
        List<ReadingPendantInfo> pendants = new ArrayList<>();
        pendants.add(toDelete);
        deletePendants(pendants, callback);
    }

    /**
     * Removes the pendant locally only, with no server call, and runs the selection again so a
     * slot can be refilled.
     */
    public void removePendant(ReadingPendantInfo toDelete) {
        if (toDelete == null) {
            return;
        }
        List<ReadingPendantInfo> toRemove = new ArrayList<>();
        toRemove.add(toDelete);
        updatePendants(toRemove, true);
    }

    /**
     * The pendants are removed locally before the network check, so they disappear even when the
     * callback later reports NO_NET or an error. Because refresh is false, a freed slot stays
     * empty until the next refresh.
     */
    public void deletePendants(final List<ReadingPendantInfo> pendants, final DeleteGiftCallback callback) {
        if (pendants == null || pendants.isEmpty()) {
            if (callback != null) {
                callback.onDeleteResult(DeleteGiftCallback.EMPTY, null);
            }
            return;
        }
        //直接删除
        updatePendants(pendants, false);
        if (Device.getNetType() == -1) {
            if (callback != null) {
                callback.onDeleteResult(DeleteGiftCallback.NO_NET, pendants);
            }
            return;
        }
        // Joins the ids with commas, for example ids 12, 7, 3 give "12,7,3"; a null entry ends the
        // loop, so only the ids before it are sent.
        StringBuilder actIds = new StringBuilder();
        for (int i = 0; i < pendants.size(); i++) {
            ReadingPendantInfo activityInfo = pendants.get(i);
            if (activityInfo == null) {
                break;
            }
            if (i < pendants.size() - 1) {
                actIds.append(activityInfo.id);
                actIds.append(",");
            } else {
                actIds.append(activityInfo.id);
            }
        }
        CacheHttpClient deleteRequest = new CacheHttpClient();
        deleteRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel client, int event, Object data) {
                switch (event) {
                    // 请求出错
                    case 0:
                        if (callback != null) {
                            callback.onDeleteResult(DeleteGiftCallback.EVENT_ERROR, pendants);
                        }
                        LOG.I(LOG_TAG, "ERROR_deleteGift:" + data.toString());
                        break;
                    // 返回字符串数据
                    case 5:
                        if (data == null) {
                            return;
                        }
                        try {
                            JSONObject object = new JSONObject((String) data);
                            // A missing code defaults to "-4", which is not "0" and so leads to
                            // CODE_ERROR.
                            String code = object.optString("code", String.valueOf(-4));
                            if ("0".equals(code)) {
                                if (callback != null) {
                                    callback.onDeleteResult(DeleteGiftCallback.SUCCESS, pendants);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onDeleteResult(DeleteGiftCallback.CODE_ERROR, pendants);
                                }
                            }
                        } catch (Exception e) {
                            if (callback != null) {
                                callback.onDeleteResult(DeleteGiftCallback.EXCEPTION, pendants);
                            }
                            LOG.I(LOG_TAG,
                                    "ReadingPendantDataManager_Exception" + e.toString());
                        }
                        LOG.I(LOG_TAG, "STRING_deleteGift:" + data.toString());
                        break;
                    default:
                        break;
                }
            }
        });
        String deleteUrl = URL.appendURLParam(URL.URL_BOOKSTORE_SHELF_GIFT_DELETE
                + "?bookId=" + bookId + "&actIds=" + actIds.toString());
        LOG.I(LOG_TAG, "deleteGift_url:" + deleteUrl);
        deleteRequest.get2(deleteUrl);
    }

    /**
     * Changes no local state; removing a drawn pendant is up to the caller.
     */
    public void drawGift(ReadingPendantInfo drawPend, DrawGiftCallback callback) {

        if (drawPend == null) {
            if (callback != null) {
                callback.onDrawResult(DrawGiftCallback.RESULT_EMPTY, DrawGiftCallback.MSG_DRAW_ERROR, null);
            }
            return;
        }
        if (Device.getNetType() == -1) {
            if (callback != null) {
                callback.onDrawResult(DrawGiftCallback.RESULT_NO_NET, DrawGiftCallback.MSG_NO_NET, drawPend);
            }
            return;
        }
        CacheHttpClient client = new CacheHttpClient();
        client.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel client, int event, Object data) {
                switch (event) {
                    // 请求出错
                    case 0:
                        if (callback != null) {
                            callback.onDrawResult(DrawGiftCallback.RESULT_EVENT_ERROR, DrawGiftCallback.MSG_DRAW_ERROR, drawPend);
                        }
                        LOG.I(LOG_TAG, "ERROR_drawGift:" + data.toString());
                        break;
                    // 返回字符串数据
                    case 5:
                        if (data == null) {
                            return;
                        }
                        LOG.I(LOG_TAG, "STRING_drawGift:" + data.toString());
                        try {
                            JSONObject object = new JSONObject((String) data);
                            // As in deletePendants, a missing code falls back to "-4" and ends in
                            // RESULT_ERROR.
                            String code = object.optString("code", String.valueOf(-4));
                            if ("0".equals(code)) {
                                if (callback != null) {
                                    callback.onDrawResult(DrawGiftCallback.RESULT_SUCCESS, DrawGiftCallback.MSG_DRAW_SUCCESS, drawPend);
                                }
                            } else if (CODE_DRAW_FAIL_1.equals(code) || CODE_DRAW_FAIL_2.equals(code)) {
                                // Uses the server's msg if present, else the default draw error
                                // text.
                                String msg = object.optString("msg", DrawGiftCallback.MSG_DRAW_ERROR);
                                if (callback != null) {
                                    callback.onDrawResult(DrawGiftCallback.RESULT_DRAWN, msg, drawPend);
                                }
                            } else {
                                if (callback != null) {
                                    callback.onDrawResult(DrawGiftCallback.RESULT_ERROR, DrawGiftCallback.MSG_DRAW_ERROR, drawPend);
                                }
                            }
                        } catch (Exception e) {
                            LOG.I(LOG_TAG, "ReadingPendantDataManager_Exception" + e.toString());
                            if (callback != null) {
                                callback.onDrawResult(DrawGiftCallback.RESULT_ERROR, DrawGiftCallback.MSG_DRAW_ERROR, drawPend);
                            }
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // These parameters are signed and then posted as a form; the StringBuilder below only
        // builds a log line, in HashMap order.
        Map<String, String> params = new HashMap<>();
        params.put("usr", Account.getInstance().getUserName());
        params.put("bookId", bookId);
        params.put("actIds", String.valueOf(drawPend.id));
        // 签名
        AccountLoginBase.signParamsWithHash(params);

        // The NoSign variant is used because the signature is already in the parameters.
        String drawUrl = URL.appendURLParamNoSign(URL.URL_BOOKSTORE_SHELF_DRAW_GIFT);
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> param : params.entrySet()) {
            sb.append(param.getKey()).append("=").append(param.getValue()).append("&");
        }
        LOG.I(LOG_TAG, "drawGift_url:" + drawUrl);
        LOG.I(LOG_TAG, "drawGift_requestData:" + sb.toString());
        client.postForm(drawUrl, params);
    }

    /**
     * Runs under the lock, so it cannot interleave with a refresh. shutdown lets jobs already
     * queued finish, while the destroyed flag stops later loads and refreshes.
     */
    public synchronized void destroy() {
        destroyed = true;
        if (httpRequest != null) {
            httpRequest.setOnHttpEventListener(null);
            httpRequest.cancel();
        }
        if (executor != null) {
            executor.shutdown();
        }
        clearData();
    }

    /**
     * Clears the in-memory lists and the store and request-record objects; the cache file on disk
     * is not deleted here.
     */
    private void clearData() {
        if (pendantList != null) {
            pendantList.clear();
        }
        if (pendantMap != null) {
            pendantMap.clear();
        }
        if (store != null) {
            store.clear();
        }
        if (requestRecordCache != null) {
            requestRecordCache.clear();
        }
    }

    /**
     * 判断当前的气泡数据集合中是否有数据
     */
    public boolean hasPendants() {
        // Counts every loaded pendant, not just the shown ones, and reads without taking the lock.
        return pendantList != null && pendantList.size() > 0;
    }


    /**
     * The result codes are plain ints, with success being -3, so callers should compare against
     * these constants rather than their sign.
     */
    public interface DrawGiftCallback {
        int RESULT_NO_NET = -1;
        int RESULT_EMPTY = 0;
        int RESULT_DRAWN = 1;
        int RESULT_EVENT_ERROR = -2;
        int RESULT_SUCCESS = -3;
        int RESULT_ERROR = -4;

        /**
         * 红包领取结果提示
         */
        String MSG_DRAW_SUCCESS = APP.getString(R.string.readingpendant_draw_gift_success);
        /**
         * These texts are read from resources through APP when the interface's fields are first
         * initialized.
         */
        String MSG_DRAW_ERROR = APP.getString(R.string.readingpendant_draw_gift_error);
        String MSG_NO_NET = APP.getString(R.string.readingpendant_draw_gift_not_net);

        /**
         * @param resultCode 领取结果
         * @param msg        领取反馈
         * @param pendant    当前领取的那个气泡
         */
        void onDrawResult(int resultCode, String msg, ReadingPendantInfo pendant);
    }

    /**
     * Every result except EMPTY gets the requested pendants back; EMPTY gets null.
     */
    public interface DeleteGiftCallback {
        int NO_NET = -1;
        int EMPTY = 0;
        int SUCCESS = 1;
        int EVENT_ERROR = -2;
        int CODE_ERROR = -3;
        int EXCEPTION = -4;

        void onDeleteResult(int result, List<ReadingPendantInfo> pendants);
    }


}
