/*
 * Manages the pendant activities for one book and user. The constructor queues a startup task that
 * uses RequestRecordStore to choose between querying the server and reading PendantCache. The
 * cache path and each server response end in refresh, which prunes ended activities and rebuilds
 * shownMap with up to three activities in descending id order. When that set changed, refresh
 * posts message 1 so DataCallback receives a copy on the Handler's thread. Loading and all cache
 * and show-record writes run on one single-thread executor in submission order, with lists copied
 * before they are handed over. Public calls remove, delete on the server or claim activities, each
 * reporting through its own callback.
 */
package app.pendant;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Message;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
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

import com.torbedor.iReader.account.AccountLoginBase;
import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;
import reading.pendant.ReadingPendant;

/**
 * 阅读挂件业务的数据逻辑，主要处理数据的加载，删除、展示逻辑
 */
public class PendantDataManager {

    public static final int TYPE_PENDANT = 1;
    public static final String PENDANT_TAG = "readingPendant";
    /**
     * Passing this value to clearCache deletes every file in the pendant directory instead of one
     * book's file.
     */
    public static final String NO_CHAPTER_ID = "-1";
    public static final String BOOK_ID_ALL = "32981";
    public static final String BOOK_ID_DEFAULT = "30001";
    public static final int CHAPTER_STATE_ONE = 3;
    public static final int CHAPTER_STATE_TWO = 1;
    public static final int CHAPTER_STATE_THREE = 2;
    public String userName;
    /**
     * Built by PendantPaths.buildKey from bookId and the account user name. It names the cache
     * file and prefixes show records, so each user has separate pendant state per book.
     */
    public String cacheKey;
    public String bookId;
    /**
     * Candidate activities, re-sorted by descending activityId after each load so that
     * updateShownList considers the highest ids first.
     */
    public List<PendantActivity> activities = new ArrayList<>();
    public int currentChapter;
    /**
     * Activities currently displayed, at most three, iterated in descending activityId order
     * through DescLongComparator. Callbacks receive a copy of its values.
     */
    public Map<Long, PendantActivity> shownMap = new TreeMap<>(new DescLongComparator());
    public ReadingPendant.State pendantSource;
    public DataCallback callback;
    public CacheHttpClient httpRequest;
    /**
     * Set when updateShownList finds that shownMap changed, and cleared only by dispatchUpdate, so
     * an undispatched change stays pending across later calls.
     */
    public boolean dataChanged; //数据是否有相关变化
    public RequestRecordStore fetchThrottle; //本地拉取数据策略管理者
    public ShowRecordStore cacheStore;//本地展示记录管理者
    /**
     * Created with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs the manager, and onDataLoaded runs on that thread. Message 1 is the only one
     * handled.
     */
    @SuppressLint("HandlerLeak") public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (callback != null) {
                        callback.onDataLoaded(getActiveList());
                    }
                    break;
            }
        }
    };
    /**
     * A single thread, so the startup load and every cache and show-record write run one at a time
     * in submission order. After release shuts it down, submit throws RejectedExecutionException.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    public PendantDataManager(String bookId, ReadingPendant.State pendantSource, int chapter) {
        this.bookId = bookId;
        this.pendantSource = pendantSource;
        // The chapter is set before initialize so that the first refresh filters against it.
        setChapter(chapter);
        initialize();
    }

    private void initialize() {
        // The key is fixed from the user logged in at construction and is not recomputed
        // afterwards.
        this.userName = Account.getInstance().getUserName();
        this.cacheKey = PendantPaths.buildKey(bookId, userName);

        executor.submit(new Runnable() {
            @Override
            public void run() {
                // 1 means fetch from the server and 2 means read the local cache. Both the choice
                // and the load run on the executor thread, not the constructing thread.
                switch (getRequestState()) {
                    case 1:
                        loadFromServer();
                        break;
                    case 2:
                        loadFromCache();
                        break;
                }
            }
        });
    }

    /**
     * Cache entries are appended to whatever activities already holds, and the whole list is
     * re-sorted before refresh decides what to show.
     */
    private synchronized void loadFromCache() {
        List<PendantActivity> pendantActivities = PendantCache.loadActivities(cacheKey);
        if (pendantActivities != null) {
            activities.addAll(pendantActivities);
            Collections.sort(activities, new DescActivityComparator());
        }
        refresh();
    }

    private void loadFromServer() {
        int type = Device.getNetType();
        // With no network, this path returns before recording a request or calling refresh, so no
        // data callback follows from it.
        if (type == -1) return;

        // The listener is detached before cancelling, so a late response from the old request
        // cannot reach refresh.
        if (httpRequest != null) {
            httpRequest.setOnHttpEventListener(null);
            httpRequest.cancel();
        }
        //添加请求记录
        RequestRecord record = new RequestRecord(cacheKey);
        if (fetchThrottle == null) {
            fetchThrottle = new RequestRecordStore();
        }
        // The request is recorded before the URL is built or sent, whatever its later outcome.
        fetchThrottle.add(record);

        //获取远程数据
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_BOOKSTORE_SHELF_GIFT_QUERY);
        sb.append("?");
        sb.append("bookId=");
        sb.append(bookId);
        String url = URL.appendURLParam(sb.toString());

        httpRequest = new CacheHttpClient();
        LoadGiftListener listener = new LoadGiftListener();
        httpRequest.setOnHttpEventListener(listener);
        httpRequest.get2(url);
        LOG.I(PENDANT_TAG, "loadDataFromServer_url:" + url);
    }

    /**
     * For a LOCAL source, the activity is shown while its time window is open. For OFFICIAL, the
     * current chapter must also reach activity.chapter. Any other source is never shown.
     */
    private boolean canShow(PendantActivity activity, int currentChapter) {
        boolean show = false;
        if (activity == null) return false;

        if (pendantSource == ReadingPendant.State.LOCAL) {
            show = (activity.isStarted() && !activity.isEnded());
        } else if (pendantSource == ReadingPendant.State.OFFICIAL) {
            boolean isShowed = activity.isStarted() && !activity.isEnded() && activity.isChapterReached(currentChapter);
            show = isShowed;
        }
        return show;
    }

    /**
     * dataChanged is reset before posting, so a change made before the message is handled sets it
     * again and triggers its own dispatch. The handler reads shownMap when the message arrives,
     * not at post time.
     */
    private void dispatchUpdate() {
        dataChanged = false;
        messageHandler.sendEmptyMessage(1);
    }

    /**
     * Order matters: ended items leave activities and shownMap before the rebuild, so an ended
     * activity that has a show record is not kept on screen.
     */
    private void refresh() {
        removeEndedActivities();
        removeEndedShown();
        updateShownList();
        if (dataChanged) {
            dispatchUpdate();
        }
    }

    /**
     * NO_CHAPTER_ID clears the whole pendant directory, and any other value removes the single
     * file its path resolves to.
     */
    public synchronized static void clearCache(String bookId) {
        if (NO_CHAPTER_ID.equals(bookId)) {
            FILE.deleteFilesInDirectory(PendantPaths.getPendantDir());// 清除所有书
        } else {
            FILE.delete(PendantPaths.getPendantPath(bookId));
        }
    }

    private void setChapter(int chapter) {
        if (currentChapter != chapter) {
            currentChapter = chapter;
        }
        LOG.I(PENDANT_TAG, "mCurrentChapter:" + currentChapter);
    }

    /**
     * Removing through the iterator keeps the TreeMap consistent while ended entries are dropped.
     */
    private void removeEndedShown() {
        Iterator<Map.Entry<Long, PendantActivity>> iterator = shownMap.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue().isEnded()) {
                iterator.remove();
            }
        }
    }

    /**
     * 删除已结束的活动
     *
     */
    private void removeEndedActivities() {
        if (activities == null || activities.isEmpty()) return;

        Iterator<PendantActivity> iterator = activities.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().isEnded()) {
                iterator.remove();
            }
        }
    }

    private void clearAll() {
        if (activities != null) {
            activities.clear();
        }
        if (shownMap != null) {
            shownMap.clear();
        }
        if (cacheStore != null) {
            cacheStore.clear();
        }
        if (fetchThrottle != null) {
            //清除请求池的记录
            fetchThrottle.clear();
        }
    }

    /**
     * 删除一个/多个活动缓存记录
     *
     */
    private boolean removeFromShown(final List<PendantActivity> data) {
        // Returns false without scheduling any record removal when either the input or shownMap is
        // empty.
        if (data == null || data.isEmpty() || shownMap == null || shownMap.isEmpty()) return false;

        boolean changed = false;
        // Entries are matched by activityId, the shownMap key, so any object with the same id
        // removes the displayed entry.
        for (PendantActivity activity : data) {
            PendantActivity removed = shownMap.remove(activity.activityId);
            if (removed != null) {
                changed = true;
            }
        }
        // 删除已展示记录信息
        executor.submit(new Runnable() {
            @Override
            public void run() {
                if (cacheStore == null) {
                    cacheStore = new ShowRecordStore();
                }
                cacheStore.removeRecords(cacheKey, data);
            }
        });
        return changed;
    }

    /**
     * 删除一个/多个活动
     *
     */
    private boolean removeFromList(List<PendantActivity> data) {
        if (data == null || data.isEmpty()) return false;
        if (activities == null || activities.isEmpty()) return false;

        boolean changed = false;
        for (PendantActivity activity : data) {
            Iterator<PendantActivity> iterator = activities.iterator();
            while (iterator.hasNext()) {
                // Activities are matched by activityId rather than identity, and the scan
                // continues so that every duplicate of an id is removed.
                if (iterator.next().activityId == activity.activityId) {
                    iterator.remove();
                    changed = true;
                }
            }
        }
        return changed;
    }

    private int getChapter() {
        return currentChapter;
    }

    /**
     * 请求服务器的策略:1 为网络请求数据，2 为读取本地缓存
     *
     */
    private int getRequestState() {
        // Created lazily on first use, and loadFromServer reuses the same instance when it records
        // the request.
        if (fetchThrottle == null) {
            fetchThrottle = new RequestRecordStore();
        }
        if (fetchThrottle.shouldRequest(cacheKey)) {
            return 1;
        } else {
            return 2;
        }
    }

    private List<PendantActivity> getActiveList() {
        // A copy, so the callback can keep or modify the list without touching shownMap.
        return new ArrayList<>(shownMap.values());
    }

    /**
     * Walks activities from the highest id and keeps any activity that already has a show record
     * for this key, plus any other that passes canShow, stopping at three. Example: ids 50, 40, 30
     * and 20, where 50 has a record and 40 has not started, give {50, 30, 20}.
     */
    private void updateShownList() {
        Map<Long, PendantActivity> tmpMap = new TreeMap<>(new DescLongComparator());

        int chapter = getChapter();
        //选择需要添加记录的挂件（未展示的或不属于该章节）
        for (int i = 0; i < activities.size() && tmpMap.size() < 3; i++) {
            PendantActivity activity = activities.get(i);
            if (cacheStore == null) {
                cacheStore = new ShowRecordStore();
            }
            //已经写入过记录
            boolean showed = cacheStore.isShown(cacheKey, activity.activityId);
            if (showed) {
                tmpMap.put(activity.activityId, activity);
            } else {
                boolean can = canShow(activity, chapter);
                if (can) {
                    tmpMap.put(activity.activityId, activity);
                }
            }
        }
        //判断值是否有变化，有变化需要记录
        if (!shownMap.equals(tmpMap)) {
            shownMap.clear();
            shownMap.putAll(tmpMap);
            dataChanged = true;
        }
        if (dataChanged) {
            // The executor gets a copy, so later edits to shownMap on this thread do not touch the
            // map that markShown reads.
            final Map<Long, PendantActivity> shownCopy = new TreeMap<>(new DescLongComparator());
            shownCopy.putAll(shownMap);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    if (cacheStore == null) {
                        cacheStore = new ShowRecordStore();
                    }
                    cacheStore.markShown(cacheKey, shownCopy);
                }
            });
        }
    }

    public boolean hasActivities() {
        return activities != null && activities.size() > 0;
    }

    /*----------------------------------------------------- 公开数据接口 start--------------------------------------------------------*/

    public synchronized void setChapterAndRefresh(int chapter) {
        // Synchronized with loadFromCache, so a chapter-change refresh and the cache load do not
        // run together.
        setChapter(chapter);
        refresh();
    }

    public void setCallback(DataCallback callback) {
        this.callback = callback;
    }

    /**
     * 移除活动/活动展示记录
     *
     */
    public synchronized void removeAndRefresh(final List<PendantActivity> data, boolean refresh) {
        // Both removals run before any rebuild, so updateShownList cannot pick a removed activity
        // back up from activities.
        boolean changed = removeFromList(data);
        boolean shownRemoved = removeFromShown(data);
        if (refresh) {
            updateShownList();
        }
        // A dispatch follows when the displayed set lost an entry or a rebuild changed it. With
        // refresh false, only removals count unless a change was already pending.
        if (shownRemoved || dataChanged) {
            dispatchUpdate();
        }
        if (changed) {
            // The persisted list is rewritten only when activities actually changed, and the copy
            // keeps the executor from reading the live list.
            final List<PendantActivity> activitiesCopy = new ArrayList<>(activities);
            executor.submit(new Runnable() {
                @Override
                public void run() {
                    PendantCache.saveActivities(activitiesCopy, cacheKey);
                }
            });
        }
    }

    /**
     * 删除服务器记录
     */
    public void deleteActivity(PendantActivity data, final DeleteGiftCallback listener) {
        if (data == null) {
            if (listener != null) {
                listener.onResult(DeleteGiftCallback.CODE_FAILED, null);
            }
            return;
        }
        final List<PendantActivity> list = new ArrayList();
        list.add(data);
        deleteActivities(list,listener);
    }

    /**
     * 删除服务器记录
     */
    public void deleteActivities(final List<PendantActivity> data, final DeleteGiftCallback listener) {
        if (data == null || data.isEmpty()) {
            if (listener != null) {
                listener.onResult(DeleteGiftCallback.CODE_FAILED, null);
            }
            return;
        }
        // The local removal happens first and regardless of network, so the item disappears even
        // when the server call cannot be made or later fails.
        removeAndRefresh(data, false);
        int type = Device.getNetType();
        if (type == -1) {
            if (listener != null) {
                listener.onResult(DeleteGiftCallback.CODE_NO_NETWORK, data);
            }
            return;
        }

        // Builds a comma-separated id list: ids 7 and 9 give "7,9". A null element stops the loop
        // at that point.
        StringBuilder actIds = new StringBuilder();
        for (int i = 0; i < data.size(); i++) {
            PendantActivity activity = data.get(i);
            if (activity != null) {
                if (i < data.size() - 1) {
                    actIds.append(activity.activityId);
                    actIds.append(",");
                } else {
                    actIds.append(activity.activityId);
                }
            } else {
                break;
            }
        }
        HttpEventListener deleteBookshelfPendantEventListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int what, Object obj) {
                switch (what) {
                    // Event 5 carries the response body string. Code "0" is success, and any other
                    // or missing code is CODE_SERVER_ERROR. Unparsable text is reported as
                    // CODE_EXCEPTION.
                    case 5: // 返回数据
                        if (obj == null) return;
                        try {
                            JSONObject jsonObject = new JSONObject((String) obj);
                            String code = jsonObject.optString("code", String.valueOf(DeleteGiftCallback.CODE_EXCEPTION));
                            if ("0".equals(code)) {
                                if (listener != null) {
                                    listener.onResult(DeleteGiftCallback.CODE_SUCCESS, data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onResult(DeleteGiftCallback.CODE_SERVER_ERROR, data);
                                }
                            }
                        } catch (Exception e) {
                            if (listener != null) {
                                listener.onResult(DeleteGiftCallback.CODE_EXCEPTION, data);
                            }
                            LOG.I(PENDANT_TAG, "ReadingPendantDataManager_Exception" + e.toString());
                        }
                        LOG.I(PENDANT_TAG, "STRING_deleteGift:" + obj.toString());
                        break;
                    // Event 0 is a transport failure. Nothing local is restored, because the
                    // activities were already removed above.
                    case 0: // 请求出错
                        if (listener != null) {
                            listener.onResult(DeleteGiftCallback.CODE_HTTP_ERROR, data);
                        }
                        LOG.I(PENDANT_TAG, "ERROR_deleteGift:" + obj.toString());
                        break;
                }
            }
        };
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(deleteBookshelfPendantEventListener);
        StringBuilder sb = new StringBuilder();
        sb.append(URL.URL_BOOKSTORE_SHELF_GIFT_DELETE);
        sb.append("?");
        sb.append("bookId=");
        sb.append(bookId);
        sb.append("&actIds=");
        sb.append(actIds.toString());
        String url = URL.appendURLParam(sb.toString());
        LOG.I(PENDANT_TAG, "deleteGift_url:" + url);
        request.get2(url);
    }

    /**
     * 删除一条挂件展示记录
     *
     */
    public void removeActivity(PendantActivity data) {
        // A local-only removal with a rebuild, so another eligible activity can take the freed
        // slot. The server is not told.
        if (data == null) return;
        List<PendantActivity> list = new ArrayList<>();
        list.add(data);
        removeAndRefresh(list,true);
    }

    /*------------------------------领取挂件相关 start------------------------------------*/

    /**
     * 领取挂件
     *
     */
    public void drawGift(final PendantActivity data, final DrawGiftCallback listener) {
        if (data == null) {
            if (listener != null) {
                listener.onResult(DrawGiftCallback.CODE_NONE, DrawGiftCallback.MSG_ERROR, null);
            }
            return;
        }
        int type = Device.getNetType();
        if (type == -1) {
            if (listener != null) {
                listener.onResult(DrawGiftCallback.CODE_NO_NETWORK, DrawGiftCallback.MSG_NO_NETWORK, data);
            }
            return;
        }
        HttpEventListener deleteBookshelfPendantEventListener = new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int what, Object obj) {
                switch (what) {
                    case 5: // 返回数据
                        if (obj == null) return;
                        LOG.I(PENDANT_TAG, "STRING_drawGift:" + obj.toString());
                        try {
                            JSONObject jsonObject = new JSONObject((String) obj);
                            String code = jsonObject.optString("code", String.valueOf(DrawGiftCallback.CODE_EXCEPTION));
                            // Code "0" succeeds with MSG_SUCCESS. A code equal to BOOK_ID_ALL or
                            // BOOK_ID_DEFAULT fails with the server's msg, or MSG_ERROR if msg is
                            // absent. Anything else, including a missing code, reports
                            // CODE_EXCEPTION.
                            if ("0".equals(code)) {
                                if (listener != null) {
                                    listener.onResult(DrawGiftCallback.CODE_SUCCESS, DrawGiftCallback.MSG_SUCCESS, data);
                                }
                            } else if (BOOK_ID_ALL.equals(code) || BOOK_ID_DEFAULT.equals(code)) {
                                String msg = jsonObject.optString("msg", DrawGiftCallback.MSG_ERROR);
                                if (listener != null) {
                                    listener.onResult(DrawGiftCallback.CODE_FAILED, msg, data);
                                }
                            } else {
                                if (listener != null) {
                                    listener.onResult(DrawGiftCallback.CODE_EXCEPTION, DrawGiftCallback.MSG_ERROR, data);
                                }
                            }
                        } catch (Exception e) {
                            LOG.I(PENDANT_TAG, "ReadingPendantDataManager_Exception" + e.toString());
                            if (listener != null) {
                                listener.onResult(DrawGiftCallback.CODE_EXCEPTION, DrawGiftCallback.MSG_ERROR, data);
                            }
                        }
                        break;
                    case 0: // 请求出错
                        if (listener != null) {
                            listener.onResult(DrawGiftCallback.CODE_HTTP_ERROR, DrawGiftCallback.MSG_ERROR, data);
                        }
                        LOG.I(PENDANT_TAG, "ERROR_drawGift:" + obj.toString());
                        break;
                }
            }
        };
        CacheHttpClient request = new CacheHttpClient();
        request.setOnHttpEventListener(deleteBookshelfPendantEventListener);

        // The map is passed to AccountLoginBase.signParams and then posted as the form. The
        // query-style string built below is only logged.
        Map<String, String> parameter = new HashMap<>();
        parameter.put("usr", Account.getInstance().getUserName());
        parameter.put("bookId", bookId);
        parameter.put("actIds", String.valueOf(data.activityId));
        AccountLoginBase.signParams(parameter);
        String url = URL.appendURLParamNoSign(URL.URL_BOOKSTORE_SHELF_DRAW_GIFT);

        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, String> entry : parameter.entrySet()) {
            sb.append(entry.getKey());
            sb.append("=");
            sb.append(entry.getValue());
            sb.append("&");
        }
        LOG.I(PENDANT_TAG, "drawGift_url:" + url);
        LOG.I(PENDANT_TAG, "drawGift_requestData:" + sb.toString());
        request.postForm(url, parameter);
    }

    /*------------------------------领取挂件相关 end------------------------------------*/

    public void release() {
        // Only the list request is cancelled. Delete and draw requests already sent keep running,
        // and their callbacks can still fire.
        if (httpRequest != null) {
            httpRequest.cancel();
        }
        if (executor != null) {
            // shutdown lets already queued writes finish. clearAll then empties activities,
            // shownMap and the in-memory show records without deleting their files.
            executor.shutdown();
        }
        clearAll();
    }

    /*----------------------------------------------------- 公开数据接口 end--------------------------------------------------------*/

    public interface DataCallback {
        void onDataLoaded(List<PendantActivity> list);
    }

    /**
     * Result codes run from -4 to 1. The message strings are resolved from resources when the
     * interface is first initialised.
     */
    public interface DrawGiftCallback {

        int CODE_EXCEPTION = -4;
        int CODE_FAILED = -3;
        int CODE_HTTP_ERROR = -2;
        int CODE_NO_NETWORK = -1;
        int CODE_NONE = 0;
        int CODE_SUCCESS = 1;

        String MSG_SUCCESS = APP.getString(R.string.readingpendant_draw_gift_success);
        String MSG_ERROR = APP.getString(R.string.readingpendant_draw_gift_error);
        String MSG_NO_NETWORK = APP.getString(R.string.readingpendant_draw_gift_not_net);

        void onResult(int code, String msg, PendantActivity data);
    }

    /**
     * CODE_FAILED is 0 here but -3 in DrawGiftCallback, and only the null or empty-input cases use
     * it.
     */
    public interface DeleteGiftCallback {
        int CODE_EXCEPTION = -4;
        int CODE_SERVER_ERROR = -3;
        int CODE_HTTP_ERROR = -2;
        int CODE_NO_NETWORK = -1;
        int CODE_FAILED = 0;
        int CODE_SUCCESS = 1;

        void onResult(int code, List<PendantActivity> activities);
    }

    /**
     * Handles the list query. Event 5 parses the body, and event 0 treats a transport error as an
     * empty result. Event 10 passes response headers to Util.setServerTimeFromHeader, which feeds
     * the clock used by the time checks.
     */
    public class LoadGiftListener implements HttpEventListener {

        public LoadGiftListener() {
        }

        @Override
        public void onHttpEvent(HttpChannel event, int eventType, Object arg) {
            switch (eventType) {
                case 5: { // 返回数据
                    if (arg == null) return;
                    LOG.I(PENDANT_TAG, "data:" + arg.toString());
                    try {
                        JSONObject jsonObject = new JSONObject((String) arg);
                        // A non-zero code deletes this key's cache file and refreshes with what is
                        // already in memory.
                        if (!"0".equals(jsonObject.optString("code"))) {
                            PendantCache.saveActivities(null, cacheKey);
                            refresh();
                            return;
                        }
                        JSONObject body = jsonObject.optJSONObject("body");
                        // The server-supplied expire, or RequestRecord.CACHE_TIME when it is
                        // absent, is stored in SPHelper under request_record_cache_time.
                        long expire = body.optLong("expire", RequestRecord.CACHE_TIME);
                        SPHelper.getInstance().setLong("request_record_cache_time", expire);
                        JSONArray openList = body.optJSONArray("list");
                        if (openList == null || openList.length() == 0) {
                            PendantCache.saveActivities(null, cacheKey);
                            refresh();
                            return;
                        }
                        List<PendantActivity> list = new ArrayList<>();
                        for (int i = 0; i < openList.length(); i++) {
                            PendantActivity activity = PendantActivity.fromJson(openList.getJSONObject(i));
                            // Only entries with a valid id, not yet ended and with act_type equal
                            // to PendantActivity.pendant are kept, so close_gift and close_link
                            // entries are dropped.
                            if (activity != null && !activity.isEnded() && PendantActivity.pendant.equals(activity.actType)) {
                                list.add(activity);
                            }
                        }
                        // New entries are appended to activities rather than replacing them, and
                        // the whole list is then re-sorted and persisted.
                        activities.addAll(list);
                        Collections.sort(activities, new DescActivityComparator());
                        PendantCache.saveActivities(activities, cacheKey);
                    } catch (Exception e) {
                        LOG.I(PENDANT_TAG, "ReadingPendantDataManager_Exception" + e.toString());
                    }
                    // Runs after a successful parse and also after an exception inside the try, so
                    // refresh is reached either way.
                    refresh();
                }
                break;
                case 0: { // 请求出错
                    LOG.I(PENDANT_TAG, "EVENT_ON_ERROR:" + arg.toString());
                    // A transport error deletes the cached list before refreshing, so a later
                    // cache-based start finds nothing for this key.
                    PendantCache.saveActivities(null, cacheKey);
                    refresh();
                }
                break;
                case 10: { // 响应头
                    Util.setServerTimeFromHeader(arg);
                }
                break;
            }
        }
    }

    public class DescActivityComparator implements Comparator<PendantActivity> {

        public DescActivityComparator() {
        }

        @Override
        public int compare(PendantActivity o1, PendantActivity o2) {
            // The negated difference gives descending order: ids 5 and 9 yield 4, so 9 sorts
            // first.
            return (int) -(o1.activityId - o2.activityId);
        }
    }

    public class DescLongComparator implements Comparator<Long> {

        public DescLongComparator() {
        }

        @Override
        public int compare(Long o1, Long o2) {
            // Same descending rule for map keys. A TreeMap treats keys with a zero result as the
            // same entry.
            return (int) -(o1 - o2);
        }
    }
}
