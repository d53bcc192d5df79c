/*
 * Holds the reading state of one opened cartoon book. That state is the BookItem opened by
 * CartoonUtil.openBook, the chapter list delivered by a PaintListThread, the current chapter and
 * page, and the update-notify and gift flags. Chapter lists arrive through paintCallback, which
 * copies name, author and finish status into the BookItem before posting an app message. Page
 * pictures are requested through CartoonPageLoader, and preloadPaints keeps the window of upcoming
 * page keys in loadedPaths so a page is not requested again while it stays in that window. Notify
 * state lives in preferences as a comma-separated list of hash codes of book id plus user name,
 * which checkNotifyState, updateNotifyList and toggleUpdateNotify all share. PaintCache is a
 * static access-ordered map of cores, trimmed to two entries and closed on eviction and on
 * release.
 */
package com.torbedor.iReader.cartoon;

import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.JNI.runtime.cartcore;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.Device;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cartoon.download.CartoonDownloadManager;
import com.torbedor.iReader.cartoon.download.CartoonHeadManager;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.BookMark;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.core.AutoOrderFeeManager;
import app.core.BookDetailNavigator;
import app.core.BookDownloadTask;
import app.core.ChapterDownloadItem;
import app.core.IcuCache;
import app.core.PreferenceStore;
import app.core.StringUtil;
import app.core.TaskEventListener;

public class CartoonBook {

    private static final int STATUS_LOADED = 2;

    private String bookId;

    /**
     * Chapter list from the latest task result, indexed by chapter position as getPaint reads it;
     * it is null until the first result, and its size feeds getChapterToalSize.
     */
    private List<ChapterDownloadItem> paintList;
    /**
     * Queues head-file downloads for chapters whose head is not yet present (see downloadPaint);
     * stopped in release.
     */
    private HeadTaskManager paintLoader;

    private BookItem bookItem;
    private ActivityCartoon activity;
    public CartoonPageLoader controller;

    /**
     * Set only through setPosition or directly by callers; getChapterId returns this field, while
     * getPageId and getPaintId parse the BookItem read position instead.
     */
    public int chapterIndex;
    public int pageIndex;

    /**
     * Only getGiftState changes this, and only to true, so once enabled it stays on for this
     * instance.
     */
    private boolean giftEnabled = false;
    private boolean notifyOn;
    /**
     * Page cache keys covered by the last preloadPaints call; replaced wholesale at the end of
     * each call, so a key that leaves the window can be requested again later.
     */
    private ArrayList<String> loadedPaths;

    /**
     * Only opens the book record at the given chapter and page; init and startPaintPreload are
     * separate calls the owner makes afterwards.
     */
    public CartoonBook(ActivityCartoon activity, String bookId, int chapid, int page) {
        this.activity = activity;
        this.loadedPaths = new ArrayList<>();
        this.bookId = bookId;
        paintLoader = new HeadTaskManager();
        controller = new CartoonPageLoader(this.activity);
        bookItem = CartoonUtil.openBook(bookId, chapid, page);
    }

    /**
     * Reports a click on the reading page with ext type "open" when enable is true and "close"
     * otherwise.
     */
    public static void sendUpdateNoticeEvent(String bookId, String bookName, boolean enable) {
        EventMapData eventData = new EventMapData();
        eventData.page_type = "reading";
        eventData.page_name = bookName;
        eventData.page_key = bookId;
        eventData.cli_res_type = "update_notice";
        SimpleArrayMap map = new ArrayMap<String, String>();
        map.put("type", enable ? "open" : "close");
        eventData.ext = map;
        Util.clickEvent(eventData);
    }

    /**
     * Events 2, 3 and 4 copy the task's book info into this book before the message is sent, so
     * receivers see the updated BookItem; event 2 sends 910009, events 3 and 4 send 910008, and
     * all other events are ignored.
     */
    private TaskEventListener paintCallback = new TaskEventListener() {
        @Override
        public void onTaskEvent(int what, BookDownloadTask result, String extra) {
            switch (what) {
                case 2: {
                    applyBookInfoTo(CartoonBook.this, result);
                    APP.sendMessage(910009, result);
                    break;
                }
                case 3:
                case 4: {
                    applyBookInfoTo(CartoonBook.this, result);
                    APP.sendMessage(910008, result);
                    break;
                }

                default:
                    break;
            }
        }
    };

    /**
     * Offline (net type -1) falls back to the local notify list; otherwise the server is asked,
     * and only event 5 with code 0 and a body updates notifyOn from body.state.
     */
    private void getPushState() {
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        final int netType = Device.getNetType();
        if (netType == -1) {
            checkNotifyState();
            return;
        }
        final String httpUrl = URL.URL_GET_UPDATE_NOTIFY + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... objArg) {
                String result = String.valueOf(msg);
                switch (event) {
                    case 5:

                        try {
                            JSONObject js = new JSONObject(result);
                            int code = js.optInt("code");
                            if (code == 0) {
                                JSONObject obj = js.optJSONObject("body");
                                if (obj != null) {
                                    setNotifyOn(CartoonBook.this, obj.optBoolean("state"));
                                }
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(httpUrl), pluginHttpListener, null);
    }

    /**
     * Returns the value it stores so callers can use it inline.
     */
    public static boolean setNotifyOn(CartoonBook book, boolean value) {
        book.notifyOn = value;
        return value;
    }

    public static boolean isNotifyOn(CartoonBook book) {
        return book.notifyOn;
    }

    public static boolean setGiftEnabled(CartoonBook book, boolean value) {
        book.giftEnabled = value;
        return value;
    }

    public static BookItem bookItemOf(CartoonBook book) {
        return book.bookItem;
    }

    public static String bookIdOf(CartoonBook book) {
        return book.bookId;
    }

    public static void applyBookInfoTo(CartoonBook book, BookDownloadTask result) {
        book.applyBookInfo(result);
    }

    /**
     * A null result changes nothing; otherwise paintList is replaced outright, while empty names
     * or authors keep the stored ones and the BookItem is written back through updateBookInfo.
     */
    private void applyBookInfo(BookDownloadTask result) {
        if (result == null) {
            return;
        }
        this.paintList = result.getPaints();
        if (!StringUtil.isEmpty(result.bookName)) {
            bookItem.mName = result.bookName;
        }
        if (!StringUtil.isEmpty(result.author)) {
            bookItem.mAuthor = result.author;
        }
        // Only the exact string "Y" marks the book finished (1); null or any other value gives 0.
        bookItem.mBookOverStatus = result.overStatus != null && result.overStatus.equals("Y") ? 1 : 0;
        CartoonUtil.updateBookInfo(bookItem);
    }

    /**
     * Keeps a most-recent-first list of at most 20 hash codes of bookId + userName; with no user
     * name nothing is written. Example: 20 stored codes, this one absent, add true: index 19 is
     * dropped and the code is inserted at 0, leaving 20. If the code was already present it is
     * removed and reinserted at the front with no drop; add false only removes it.
     */
    public static void updateNotifyList(String bookId, boolean add) {
        String serialNotifyIds = SPHelperTemp.getInstance().getString("serialNotify", "");
        String userName = Account.getInstance().getUserName();
        if (StringUtil.isEmpty(userName)) {
            return;
        }
        String id = bookId + userName;
        int code = id.hashCode();
        List<String> list = new ArrayList<>();
        // An empty or whitespace-only stored string starts from an empty list, so no blank entry
        // is carried over.
        if (!StringUtil.isEmpty(serialNotifyIds) && !StringUtil.isEmpty(serialNotifyIds.trim())) {
            String[] idArray = serialNotifyIds.split(",");
            list.addAll(Arrays.asList(idArray));
        }
        boolean contain = list.remove(String.valueOf(code));
        if (add) {
            if (!contain && list.size() >= 20) {
                list.remove(19);
            }
            list.add(0, String.valueOf(code));
        }
        // Joined with commas and no trailing comma; an empty list stores "", which
        // checkNotifyState reads as notify off.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i != 0) {
                sb.append(",");
            }
            sb.append(list.get(i));
        }
        SPHelperTemp.getInstance().setString("serialNotify", sb.toString());
    }

    /** Reads the update-notify and gift flags for a newly opened book. */
    public void init() {
        // The notify flag comes from the local list at once, and the gift flag arrives later from
        // the network callback.
        checkNotifyState();
        getGiftState();
    }

    /** The same book opened again: pending page loads are dropped so every page is requested anew. */
    public void reload() {
        // Clearing loadedPaths after the loader queue is emptied makes the next preloadPaints call
        // request every page in its window again.
        cancelLoading();
        loadedPaths.clear();
    }

    public void onResume() {
        checkNotifyState();
    }

    public void saveProgress() {
        CartoonUtil.updateBookInfo(bookItem);
    }

    public boolean isAutoBuy() {
        return bookItem != null && AutoOrderFeeManager.isAutoOrder(bookItem.mBookID);
    }

    public void openBookDetail() {
        BookDetailNavigator.openBookDetail(bookId);
    }

    /** A position is valid when its chapter lies within this book (any chapter while the count is unknown). */
    public boolean isPositionValid(String position) {
        if (StringUtil.isEmpty(position)) {
            return false;
        }
        // The parsed chapter must be 1 or more and the page 0 or more, and a total of 0 means the
        // count is unknown. Example: {3, 0} fails with total 2 but passes with total 0.
        int[] out = CartoonUtil.parsePageSize(position);
        int total = getChapterToalSize();
        return out[0] > 0 && out[1] >= 0 && (total == 0 || out[0] <= total);
    }

    public void setPosition(int chapter, int page) {
        this.chapterIndex = chapter;
        this.pageIndex = page;
        // Also writes the position into the BookItem; saveProgress persists that BookItem through
        // updateBookInfo.
        CartoonUtil.setReadPosition(bookItem, chapter, page);
    }

    public boolean addBookmark(String alias) {
        BookMark bookmark = new BookMark();
        // The bookmark is taken at the BookItem's current read position, not at
        // chapterIndex/pageIndex; an insert result of -1 reports failure as false.
        bookmark.mPositon = bookItem.mReadPosition;
        bookmark.mBookID = bookItem.mID;
        bookmark.mSummary = alias;
        bookmark.mDate = System.currentTimeMillis();
        return DBAdapter.getInstance().insertBookMark(bookmark) != -1L;
    }

    public void downloadPaint(String paintUrl, int chapterId, int pageIndex, int nWeight) {
        // The head file is saved under the chapter's head path, which is the same path
        // preloadPaints later reads back through CartoonHeadManager.getHead.
        paintLoader.addHeadTask(paintUrl, PATH.getCartoonPaintHeadPath(bookId, String.valueOf(chapterId)), bookId, chapterId, pageIndex, nWeight);
    }

    public boolean hasBookmark() {
        BookMark bookmark = new BookMark();
        bookmark.mPositon = bookItem.mReadPosition;
        bookmark.mBookID = bookItem.mID;
        // Looks up the same book id and read position pair that removeBookmark deletes.
        return DBAdapter.getInstance().queryByUniQuecheckBookMarkExsit(bookmark.mBookID, bookmark.mPositon);
    }

    public void toggleUpdateNotify() {
        if (StringUtil.isEmpty(bookId)) {
            return;
        }
        // Asks for the opposite of the current flag: set=1 turns notify on, set=0 turns it off.
        int set = notifyOn ? 0 : 1;
        String httpUrl = URL.URL_CHANGE_UPDATE_NOTIFY + "&bookId=" + bookId + "&set=" + set;

        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... objArg) {
                String result = String.valueOf(msg);
                switch (event) {
                    // Event 0 only shows the no-network toast; notifyOn stays as it was.
                    case 0:
                        IreaderApplication.getInstance().getHandler().post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        APP.showToast(R.string.open_book_drm_no_net);
                                    }
                                }
                        );
                        break;
                    case 5:
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            // Only a code-0 response carrying a body changes the flag; that new
                            // state is then recorded in the local list and reported as a click
                            // event.
                            if (code == 0) {
                                JSONObject obj = jsonObject.optJSONObject("body");
                                if (obj != null) {
                                    setNotifyOn(CartoonBook.this, obj.optBoolean("state"));
                                    updateNotifyList(bookIdOf(CartoonBook.this), isNotifyOn(CartoonBook.this));
                                    sendUpdateNoticeEvent(bookIdOf(CartoonBook.this), bookItemOf(CartoonBook.this).mName, isNotifyOn(CartoonBook.this));

                                }
                                // The toast reads notifyOn when it runs, so a code-0 reply without
                                // a body announces the unchanged state.
                                IreaderApplication.getInstance().getHandler().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(isNotifyOn(CartoonBook.this) ? R.string.toast_update_notify_on : R.string.toast_update_notify_off);
                                            }
                                        }
                                );
                            } else {
                                IreaderApplication.getInstance().getHandler().post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                APP.showToast(R.string.toast_update_notify_failed);
                                            }
                                        }
                                );
                            }
                        } catch (JSONException e) {
                            LOG.e(e);
                            IreaderApplication.getInstance().getHandler().post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            APP.showToast(R.string.toast_update_notify_failed);
                                        }
                                    }
                            );
                        }
                        break;
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(httpUrl), pluginHttpListener, null);
    }

    /**
     * 书籍id
     *
     * @return 书籍id
     */
    public String getBookId() {
        return bookId;
    }

    public BookItem getBookItem() {
        return bookItem;
    }

    public int getBookSrc() {
        return bookItem == null ? -1 : bookItem.mBookSrc;
    }

    public int getChapterId() {
        return chapterIndex;
    }

    public int getChapterToalSize() {
        // The larger of the downloaded list size and the count stored under "bookKey" + bookId; 0
        // when both are unknown, which callers treat as no limit. Example: list 12, stored 15
        // gives 15.
        int netSize = paintList == null ? 0 : paintList.size();
        int localSize = PreferenceStore.getInstance().getInt("bookKey" + bookId, 0);
        return Math.max(netSize, localSize);
    }

    /**
     * Offline does nothing. Any giftSwitch other than 1 leaves the flag as it is, and any
     * exception while reading the reply is only logged.
     */
    public void getGiftState() {
        int netType = Device.getNetType();
        if (netType == -1) {
            return;
        }
        String httpUrl = URL.URL_CHAP_GIFT + "&bookId=" + bookId;
        PluginRely.IPluginHttpListener pluginHttpListener = new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int event, Object msg, Object... objArg) {
                String result = String.valueOf(msg);
                switch (event) {
                    case 5: {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            int code = jsonObject.optInt("code");
                            if (code == 0) {
                                JSONObject body = jsonObject.optJSONObject("body");
                                if (body != null) {
                                    JSONObject obj = body.optJSONObject("giftBox");
                                    if (obj != null) {
                                        if (obj.optInt("giftSwitch") == 1) {
                                            setGiftEnabled(CartoonBook.this, true);
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            LOG.e(e);
                        }
                        break;
                    }
                    default:
                        break;
                }
            }
        };
        PluginRely.getUrlString(false, PluginRely.appendURLParam(httpUrl), pluginHttpListener, null);
    }

    public long getId() {
        return bookItem == null ? -1L : bookItem.mID;
    }

    public int getPageId() {
        // Parsed from the BookItem read position; -1 when no position is stored.
        return getPageIndex(getReadPostion());
    }

    public int getPaintId() {
        return getPaintIndex(getReadPostion());
    }

    public String getReadPostion() {
        return bookItem == null ? "" : bookItem.mReadPosition;
    }

    /**
     * Stops head tasks and the page loader first, then pauses the book's download task before
     * persisting IcuCache and removing the task. Every core in the shared static PaintCache is
     * closed, whichever book put it there.
     */
    public void release() {
        if (paintLoader != null) {
            paintLoader.stop();
        }
        if (controller != null) {
            controller.destroy();
        }
        CartoonDownloadManager.getInstance().pause(String.valueOf(bookId));
        IcuCache.getInstance().persist(bookId);
        CartoonDownloadManager.getInstance().removeTask(bookId);
        CartoonHeadManager.getInstance().cancelAll();
        PaintCache.releaseAll();
        if (paintList != null) {
            paintList.clear();
        }
    }

    public boolean removeBookmark() {
        return DBAdapter.getInstance().deleteBookMark(bookItem.mID, bookItem.mReadPosition);
    }

    public void deleteBook() {
        // Integer.parseInt throws NumberFormatException on a non-numeric bookId, and then the
        // second deletion is not reached.
        DBAdapter.getInstance().deleteBookByBookId(Integer.parseInt(bookId));
        AbstractBook.deleteBook2(bookItem);
    }

    public int getPageIndex(String postion) {
        if (StringUtil.isEmpty(postion)) {
            return -1;
        }
        int[] out = CartoonUtil.parsePageSize(postion);
        // The second parsed value is the page; getPaintIndex takes the first, the chapter.
        return out[1];
    }

    public ChapterDownloadItem getPaint(int chapterId) {
        // With no list yet, or an index out of range, this gives null, which getChapterName turns
        // into "".
        int size = paintList == null ? 0 : paintList.size();
        if (chapterId >= 0 && chapterId < size) {
            return paintList.get(chapterId);
        }
        return null;
    }

    public int getPaintIndex(String postion) {
        if (StringUtil.isEmpty(postion)) {
            return -1;
        }
        int[] out = CartoonUtil.parsePageSize(postion);
        return out[0];
    }

    public String getChapterName(int index) {
        ChapterDownloadItem item = getPaint(index);
        return item == null ? "" : item.chapterName;
    }

    public boolean isGiftEnabled() {
        return giftEnabled;
    }

    /**
     * True when other lies after the current read position or is empty. Example with current {3,
     * 5}: {3, 5} and {2, 9} give false, while {3, 6} and {4, 0} give true.
     */
    public boolean isAheadOfRead(String other) {
        if (StringUtil.isEmpty(other)) {
            return true;
        }
        int[] lastPosition = CartoonUtil.parsePageSize(other);
        int[] currentPosition = CartoonUtil.parsePageSize(getReadPostion());
        if (lastPosition[0] < currentPosition[0]) {
            return false;
        }
        if (lastPosition[0] == currentPosition[0] && lastPosition[1] <= currentPosition[1]) {
            return false;
        }
        return true;
    }

    public boolean isNotifyEnabled() {
        return notifyOn;
    }

    public boolean isBookOver() {
        return bookItem == null ? false : (bookItem.mBookOverStatus == 1);
    }

    public void startPaintPreload() {
        // The third flag is true only when the BookItem counts new chapters; the listener is set
        // before start so no event is lost.
        PaintListThread.Params params = new PaintListThread.Params(true, true, bookItem.mNewChapCount > 0, bookId);
        PaintListThread paintThread = new PaintListThread(params);
        paintThread.setCaroontPaintListListener(paintCallback);
        paintThread.start();
    }

    public void cancelLoading() {
        if (controller != null) {
            // Drops queued page requests in the loader; loadedPaths is left to the caller (see
            // reload).
            controller.clearAll();
        }
    }

    public void checkNotifyState() {
        String serialNotifyIds = SPHelperTemp.getInstance().getString("serialNotify", "");

        // An empty stored list means notify is off.
        if (StringUtil.isEmpty(serialNotifyIds)) {
            notifyOn = false;
            return;
        }
        String[] idArray = serialNotifyIds.split(",");
        // A non-empty string made only of commas splits to zero entries, and that also counts as
        // off.
        if (idArray.length == 0) {
            notifyOn = false;
            return;
        }

        String userName = Account.getInstance().getUserName();
        // With no user name, notifyOn keeps its previous value rather than being reset.
        if (StringUtil.isEmpty(userName)) {
            return;
        }

        String id = bookId + userName;
        // Matches the entry format written by updateNotifyList: the decimal hash of bookId +
        // userName.
        int code = id.hashCode();

        boolean contain = false;
        for (String str : idArray) {
            if (str.equals(String.valueOf(code))) {
                contain = true;
                break;
            }
        }
        notifyOn = contain;
    }

    public void clearNewChapterCount() {
        bookItem.mNewChapCount = 0;
        CartoonUtil.updateBookInfo(bookItem);
    }

    public void requestPaint(CartoonChapter.Page page, int priority) {
        // Pages with no owning chapter are skipped, because the loader task needs one.
        if (controller != null && page != null && page.chapter != null) {
            controller.createTask(page, bookId, priority);
        }
    }

    /**
     * Requests up to five pages after pageIndex, and when the chapter ends sooner, takes the
     * remainder from the next chapter. Example: pageIndex 7 in a 10-page chapter requests pages 8
     * and 9, leaving 3 for the next chapter's pages 1 to 3. Keys already in loadedPaths are not
     * requested again.
     */
    public void preloadPaints(CartoonChapter chapter, String bookId, int chapterIndex, int pageIndex) {

        LOG.I("LOG", "PostionCache:" + chapterIndex + "  " + pageIndex);
        if (chapter == null) {
            return;
        }
        int beginPageIndex = pageIndex + 1;
        int maxCount = 5;
        int maxLen = beginPageIndex + maxCount;
        int maxIndex = chapter.getPageSize();
        int nextChapterIndex = chapterIndex + 1;
        // 预加载后面五页
        ArrayList<String> newlist = new ArrayList<>();
        // Stops at five pages or the end of the chapter, whichever comes first, leaving
        // beginPageIndex where the next-chapter count is taken from.
        while (beginPageIndex < maxLen && beginPageIndex < maxIndex) {
            CartoonChapter.Page page = chapter.getPage(beginPageIndex);

            // Current-chapter keys use the page's own pageIndex, while next-chapter keys below
            // count from 1.
            String key = CartoonUtil.buildPageCacheKey(bookId, chapterIndex, page.pageIndex);
            newlist.add(key);
            if (!loadedPaths.contains(key)) {
                loadedPaths.add(key);
                requestPaint(page, 10);
            }
            beginPageIndex++;
        }

        // 本章剩余页数不足时预加载下一章的前几页：head.dat未下载则先下载，否则直接请求对应页
        if (maxLen - beginPageIndex > 0) {
            String paintUrl = PATH.getPaintPath(bookId, String.valueOf(nextChapterIndex));
            for (int pi = 1, plen = maxLen - beginPageIndex; pi <= plen; pi++) {
                String key = CartoonUtil.buildPageCacheKey(bookId, nextChapterIndex, pi);
                newlist.add(key);
                if (!loadedPaths.contains(key)) {
                    loadedPaths.add(key);
                    // A null head means the next chapter's head file is not loaded yet.
                    CartoonChapter nextChapter = CartoonHeadManager.getInstance().getHead(PATH.getCartoonPaintHeadPath(bookId, String.valueOf(nextChapterIndex)));
                    if (nextChapter == null) {//说明没有下载完head.dat
                        if (CartoonHeadManager.getInstance().needsDownload(bookId, nextChapterIndex)) {
                            // Here the method returns before loadedPaths is replaced, so the keys
                            // added in this call stay in the old list alongside it.
                            if (chapterIndex < 1) {
                                if (CartoonUtil.isSpecialOpenType(10)) {
                                    APP.sendMessage(910020, isBookOver());
                                }
                                return;
                            }
                            // 判断请求的章节是否超过章节数
                            int chapterTotal = getChapterToalSize();
                            // A known total that the next chapter exceeds ends preloading; with an
                            // unknown total (0) the download is still tried.
                            if (chapterTotal != 0 && nextChapterIndex > chapterTotal) {
                                if (CartoonUtil.isSpecialOpenType(10)) {
                                    APP.sendMessage(910019, isBookOver());
                                }
                                return;
                            }
                            // One head download serves the whole next chapter, so the loop stops
                            // here and the remaining next-chapter keys are not recorded.
                            downloadPaint(paintUrl, nextChapterIndex, pi, 10);
                            LOG.I("LOG", "PostionCache nextPaint:" + nextChapterIndex + "  PageIndex:" + pi);
                            break;
                        }
                    } else {
                        CartoonChapter.Page nextPage = nextChapter.getPage(pi);
                        // A missing page ends the call early, skipping the loadedPaths
                        // replacement.
                        if (nextPage == null || nextPage.chapter == null) {
                            return;
                        }
                        requestPaint(nextPage, 10);
                    }
                }
            }
        }
        // Keys outside the new window are forgotten, so pages the reader returns to are requested
        // again.
        loadedPaths = newlist;
    }

    public static final PaintCache paintCache = new PaintCache();

    public static class PaintCache {
        /**
         * Access order (true) makes every get move its entry to the end, so the first entry is
         * always the least recently used one.
         */
        private static Map<String, cartcore> cache = new LinkedHashMap<>(0, 1, true);

        /**
         * Null values are ignored; after each put the cache is trimmed to two cores.
         */
        public static final void put(String key, cartcore value) {
            synchronized (cache) {
                if (value != null) {
                    cache.put(key, value);
                    trimCache(cache, 2);
                }
            }
        }

        /**
         * Removes and closes the eldest entry repeatedly until the size is within maxCapacity.
         * Example: three entries with capacity 2 close exactly one core. A negative capacity
         * returns at once.
         */
        private static void trimCache(Map<String, cartcore> map, int maxCapacity) {
            if (map == null || maxCapacity < 0) {
                return;
            }
            while (true) {
                synchronized (cache) {
                    if (map.size() > maxCapacity) {
                        Map.Entry<String, cartcore> eldest = map.entrySet().iterator().next();
                        if (eldest != null) {
                            // An evicted core is closed here. releaseAll closes the cores that
                            // remain.
                            cartcore evicted = map.remove(eldest.getKey());
                            if (evicted != null) {
                                evicted.closeCart();
                            }
                            continue;
                        }
                    }
                    return;
                }
            }
        }

        public static final cartcore get(String key) {
            if (TextUtils.isEmpty(key)) {
                return null;
            }
            synchronized (cache) {
                // The lookup itself counts as a use and moves the key to the most recent end.
                cartcore value = cache.get(key);
                return value;
            }
        }

        public static final String buildCacheKey(final String cacheKey, int id, boolean hideDanmu) {
            return CartoonUtil.buildCoreKey(cacheKey, id, hideDanmu);
        }

        /**
         * Closes every cached core and empties the map under the same lock that put and get use.
         */
        public static void releaseAll() {
            synchronized (cache) {
                for (cartcore cart : cache.values()) {
                    if (cart != null) {
                        cart.closeCart();
                    }
                }
                cache.clear();
            }
        }

    }
}
