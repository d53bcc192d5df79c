/*
 * Runs a background HandlerThread and a main-thread Handler: public methods post work to the
 * background thread, and results return to the main handler or the fragment's own handler before
 * the view is touched. Two data sets live here: albums from the asset list endpoint, paged, sorted
 * and filtered, and reserve books from the cloud reserve endpoint, split into shelved, unshelved
 * and search lists. Local books come from LocalBookManager after a sync that the syncAllowed gate
 * keeps to one at a time. The task classes in this package read and write its fields through the
 * static accessors, and release must be called to stop the thread and cancel a running sync.
 */
package cloud.zallenix;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.torbedor.iReader.DB.DBAdapter;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.Album;
import com.torbedor.iReader.plugin.PluginRely;

import booksync.LocalBookManager;
import booksync.SyncScheduler;
import booksync.SyncTask;

import bookmodel.BookEntry;
import bookmodel.BookItem2;
import bookmodel.BookListResult;

import com.torbedor.iReader.ui.presenter.CloudPresenter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.torbedor.net.HttpChannel;
import app.core.HttpEventListener;
import com.torbedor.net.CacheHttpClient;

import syncconfig.SyncConfig;

/**
 * 云书架书籍数据的核心调度器。
 *
 * <p>它负责的不是单纯“拿一份列表”，而是把远端书籍列表、本地书籍、同步结果、分页合流、
 * 过滤搜索等多种来源的数据统一调度到正确线程，并回到对应 View 更新 UI。</p>
 */
public class CloudBookPresenter {
    /**
     * Started in the constructor and stopped only by release; workHandler runs on its looper.
     */
    public HandlerThread workThread;
    public Handler workHandler;
    public Handler mainHandler;
    /**
     * Asset list albums: replaced by a first page, extended in place by later pages, and read on
     * the work thread by sorting and search.
     */
    public List<Album> albums;
    /**
     * Last searchAlbums result; each run replaces it with a complete list.
     */
    public List<BookItem2> filteredAlbums;
    /**
     * Full reserve list from the last response; shelfBooks and unshelfBooks split it by isShelf,
     * and searchBooks holds the last filterShelfBooks result.
     */
    public BookListResult resultBooks;
    public BookListResult shelfBooks;
    public BookListResult unshelfBooks;
    public BookListResult searchBooks;
    /**
     * False while an asset list request is pending, true once a response list reached
     * AssetListLoadedTask; loadAlbums uses it to tell an empty list from a failure.
     */
    public boolean listLoaded;
    /**
     * True when the last asset page held at least one album.
     */
    public boolean hasMoreAlbums;
    /**
     * Written by the sync result tasks: true after a successful sync, false after an error.
     */
    public boolean synced;
    public boolean reserveLoaded;
    /**
     * Lets only one sync run at a time: syncLocalBooks clears it and BookSyncCallback sets it
     * again.
     */
    public boolean syncAllowed = true;
    public SyncTask syncTask;
    /**
     * Last asset page merged; requestAssetList asks for page + 1 when appending.
     */
    public int page = 1;

    public interface AlbumListCallback {
        /**
         * hasMore is the presenter's hasMoreAlbums flag, or false when the result is null.
         */
        void onAlbums(List<BookItem2> result, boolean hasMore);

        void onFailed();
    }

    public interface BookListCallback {
        /**
         * In the code here it is only called with two nulls, after a sync that left zero local
         * books.
         */
        void onQueryResult(Cursor cursor, List<String> columnNames);

        void onLoaded(List<BookEntry> list);

        void onEmpty();
    }

    public interface TipCallback {
        void onTip(String tip, boolean isSync);
    }

    /**
     * Each instance creates its own thread, so each needs a matching release call.
     */
    public CloudBookPresenter() {
        workThread = new HandlerThread("CloudBookWorkThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
        mainHandler = new Handler(Looper.getMainLooper());
    }

    // 供同包的回调与任务类读写内部状态
    public static boolean getListLoaded(CloudBookPresenter owner) {
        return owner.listLoaded;
    }

    public static boolean setListLoaded(CloudBookPresenter owner, boolean listLoaded) {
        // Like the other static setters here, it returns the value it stored.
        owner.listLoaded = listLoaded;
        return listLoaded;
    }

    public static List getAlbums(CloudBookPresenter owner) {
        // Returns the live list, not a copy; AssetListLoadedTask appends to it in place.
        return owner.albums;
    }

    public static BookListResult getUnshelfBooks(CloudBookPresenter owner) {
        return owner.unshelfBooks;
    }

    public static BookListResult setUnshelfBooks(CloudBookPresenter owner, BookListResult unshelfBooks) {
        owner.unshelfBooks = unshelfBooks;
        return unshelfBooks;
    }

    public static List setAlbums(CloudBookPresenter owner, List albums) {
        // Stores the given list itself, so later appends change that same list.
        owner.albums = albums;
        return albums;
    }

    public static BookListResult getSearchBooks(CloudBookPresenter owner) {
        return owner.searchBooks;
    }

    public static BookListResult setSearchBooks(CloudBookPresenter owner, BookListResult searchBooks) {
        owner.searchBooks = searchBooks;
        return searchBooks;
    }

    public static boolean setReserveLoaded(CloudBookPresenter owner, boolean reserveLoaded) {
        owner.reserveLoaded = reserveLoaded;
        return reserveLoaded;
    }

    public static List getLocalBooks(CloudBookPresenter owner, int type) {
        return owner.queryLocalBooks(type);
    }

    public static List getFilteredAlbums(CloudBookPresenter owner) {
        return owner.filteredAlbums;
    }

    public static List setFilteredAlbums(CloudBookPresenter owner, List filteredAlbums) {
        owner.filteredAlbums = filteredAlbums;
        return filteredAlbums;
    }

    public static int setPage(CloudBookPresenter owner, int page) {
        owner.page = page;
        return page;
    }

    public static int nextPage(CloudBookPresenter owner) {
        // Post-increment: returns the page number before advancing it, e.g. 1 while page becomes
        // 2.
        return owner.page++;
    }

    public static boolean isLoaded(CloudBookPresenter owner) {
        // Returns hasMoreAlbums, the flag setLoaded writes.
        return owner.hasMoreAlbums;
    }

    public static boolean setLoaded(CloudBookPresenter owner, boolean hasMoreAlbums) {
        owner.hasMoreAlbums = hasMoreAlbums;
        return hasMoreAlbums;
    }

    public static Handler getMainHandler(CloudBookPresenter owner) {
        return owner.mainHandler;
    }

    public static boolean setSyncAllowed(CloudBookPresenter owner, boolean syncAllowed) {
        owner.syncAllowed = syncAllowed;
        return syncAllowed;
    }

    public static boolean getSynced(CloudBookPresenter owner) {
        return owner.synced;
    }

    public static boolean setSynced(CloudBookPresenter owner, boolean synced) {
        owner.synced = synced;
        return synced;
    }

    public static BookListResult getResultBooks(CloudBookPresenter owner) {
        return owner.resultBooks;
    }

    public static BookListResult setResultBooks(CloudBookPresenter owner, BookListResult resultBooks) {
        owner.resultBooks = resultBooks;
        return resultBooks;
    }

    public static BookListResult parseBooks(CloudBookPresenter owner, String json) {
        return owner.parseBookList(json);
    }

    public static BookListResult getShelfBooks(CloudBookPresenter owner) {
        return owner.shelfBooks;
    }

    public static BookListResult setShelfBooks(CloudBookPresenter owner, BookListResult shelfBooks) {
        owner.shelfBooks = shelfBooks;
        return shelfBooks;
    }

    public boolean isListLoaded() {
        return listLoaded;
    }

    public boolean isSynced() {
        return synced;
    }

    public boolean isReserveLoaded() {
        return reserveLoaded;
    }

    /**
     * Tab type 0 gives all local books, 1 and 2 call queryBooks with true and false, 3 gives
     * queryOtherBooks; any other type gives null.
     */
    private List<BookEntry> queryLocalBooks(int type) {
        if (type == 0) {
            return LocalBookManager.getInstance().queryAllBooks();
        }
        if (type == 1) {
            return LocalBookManager.getInstance().queryBooks(true);
        }
        if (type == 2) {
            return LocalBookManager.getInstance().queryBooks(false);
        }
        if (type == 3) {
            return LocalBookManager.getInstance().queryOtherBooks();
        }
        return null;
    }

    /**
     * 请求远端云架通用资源列表。
     *
     * @param tabPresenter 云架 tab presenter
     * @param callback 结果回调
     * @param isNext 是否为分页续拉（yes 表示继续追加下一页）
     */
    public void requestAssetList(CloudPresenter tabPresenter, AlbumListCallback callback, boolean isNext) {
        AssetListListener listener = new AssetListListener(this, tabPresenter, isNext, callback);
        // Cleared before the request, so loadAlbums reports failure until a list arrives.
        listLoaded = false;
        // After the first page page is 1, so appending requests page 2 and AssetListLoadedTask
        // then advances page to 2; a non-append request always asks for page 1.
        PluginRely.getUrlString(CacheHttpClient.CacheMode.NET_ONLY.getValue(), URL.appendURLParam(URL.URL_VOICE_ASSET_LIST + "&page=" + (isNext ? page + 1 : 1) + "&reqType=0"), listener, null);
    }

    /**
     * 发起本地图书与服务端云架数据同步。
     *
     * @param tabPresenter 云架 tab presenter
     * @param callback 同步结果回调
     */
    public void syncLocalBooks(CloudPresenter tabPresenter, BookListCallback callback) {
        // prepare runs on every call, even when a sync is already running and no new one starts.
        LocalBookManager.getInstance().prepare();
        // A call while a sync runs does nothing; the gate reopens in BookSyncCallback on result or
        // error.
        if (syncAllowed) {
            syncAllowed = false;
            syncTask = SyncScheduler.getInstance().start(new BookSyncCallback(this, tabPresenter, callback), SyncConfig.getInstance().getParam());
        }
    }

    /**
     * Reads body.tipMessage and each entry of body.bookList into a BookListItem; optString and
     * optBoolean give empty strings and false for missing keys.
     */
    private BookListResult parseBookList(String json) {
        BookListResult result = new BookListResult();
        // Any exception, such as a missing body object or a null array entry, is swallowed and the
        // result keeps what was filled before it; books stays null when bookList is absent.
        try {
            JSONObject jSONObject = new JSONObject(json).optJSONObject("body");
            result.tipMessage = jSONObject.optString("tipMessage");
            JSONArray optJSONArray = jSONObject.optJSONArray("bookList");
            if (optJSONArray != null) {
                result.books = new ArrayList<>();
                for (int i = 0; i < optJSONArray.length(); i++) {
                    JSONObject optJSONObject = optJSONArray.optJSONObject(i);
                    BookListResult.BookListItem bookListItem = new BookListResult.BookListItem();
                    bookListItem.id = optJSONObject.optString("id");
                    bookListItem.name = optJSONObject.optString("name");
                    bookListItem.author = optJSONObject.optString("author");
                    bookListItem.picUrl = optJSONObject.optString("picUrl");
                    bookListItem.createTime = optJSONObject.optString("createTime");
                    bookListItem.isbn = optJSONObject.optString("isbn");
                    bookListItem.bookUrl = optJSONObject.optString("bookUrl");
                    bookListItem.buyUrl = optJSONObject.optString("buyUrl");
                    bookListItem.bottom = optJSONObject.optString("bottom");
                    bookListItem.isShelf = optJSONObject.optBoolean("isShelf");
                    result.books.add(bookListItem);
                }
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * 请求层购资源列表。
     *
     * @param tabPresenter 云架 tab presenter
     */
    public void requestCloudReserve(final CloudPresenter tabPresenter) {
        // Parsing and splitting run inside the HTTP listener; only the view update is posted to
        // the main handler.
        CacheHttpClient httpRequest = new CacheHttpClient();
        httpRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int command, Object request) {
                switch (command) {
                    // Command 0 gives the view a null result with false, on the main thread.
                    case 0:
                        CloudBookPresenter.getMainHandler(CloudBookPresenter.this).post(new Runnable() {
                            @Override
                            public void run() {
                                if (tabPresenter.getView() != null) {
                                    ((CloudFragment) tabPresenter.getView()).onUnshelvedLoaded(null, false);
                                }
                            }
                        });
                        return;
                    case 5:
                        // Only a String payload is handled; any other command 5 payload is dropped
                        // with no view update.
                        if (request != null && (request instanceof String)) {
                            CloudBookPresenter.setResultBooks(CloudBookPresenter.this, CloudBookPresenter.parseBooks(CloudBookPresenter.this, (String) request));
                            // When the response has no books, resultBooks is replaced but the
                            // shelf, unshelf and search lists keep their previous values.
                            if (!(CloudBookPresenter.getResultBooks(CloudBookPresenter.this) == null || CloudBookPresenter.getResultBooks(CloudBookPresenter.this).books == null || CloudBookPresenter.getResultBooks(CloudBookPresenter.this).books.size() <= 0)) {
                                ArrayList<BookListResult.BookListItem> arrayList = new ArrayList<>();
                                ArrayList<BookListResult.BookListItem> arrayList2 = new ArrayList<>();
                                CloudBookPresenter.setShelfBooks(CloudBookPresenter.this, new BookListResult());
                                CloudBookPresenter.setUnshelfBooks(CloudBookPresenter.this, new BookListResult());
                                CloudBookPresenter.setSearchBooks(CloudBookPresenter.this, new BookListResult());
                                for (int i = 0; i < CloudBookPresenter.getResultBooks(CloudBookPresenter.this).books.size(); i++) {
                                    BookListResult.BookListItem bookListItem = (BookListResult.BookListItem) CloudBookPresenter.getResultBooks(CloudBookPresenter.this).books.get(i);
                                    // Each item goes into exactly one of the two lists, chosen by
                                    // isShelf.
                                    if (bookListItem.isShelf) {
                                        arrayList.add(bookListItem);
                                    } else {
                                        arrayList2.add(bookListItem);
                                    }
                                }
                                CloudBookPresenter.getShelfBooks(CloudBookPresenter.this).books = arrayList;
                                CloudBookPresenter.getUnshelfBooks(CloudBookPresenter.this).books = arrayList2;
                                CloudBookPresenter.getShelfBooks(CloudBookPresenter.this).tipMessage = CloudBookPresenter.getResultBooks(CloudBookPresenter.this).tipMessage;
                                CloudBookPresenter.getUnshelfBooks(CloudBookPresenter.this).tipMessage = CloudBookPresenter.getResultBooks(CloudBookPresenter.this).tipMessage;
                                // searchBooks receives only the tip here; its books are filled by
                                // filterShelfBooks.
                                CloudBookPresenter.getSearchBooks(CloudBookPresenter.this).tipMessage = CloudBookPresenter.getResultBooks(CloudBookPresenter.this).tipMessage;
                            }
                            CloudBookPresenter.getMainHandler(CloudBookPresenter.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    // Marked loaded on the main thread even when the view is gone.
                                    CloudBookPresenter.setReserveLoaded(CloudBookPresenter.this, true);
                                    if (tabPresenter.getView() != null) {
                                        // Search mode re-runs the keyword filter over the new list
                                        // instead of showing a filter choice.
                                        if (((CloudFragment) tabPresenter.getView()).isSearchMode()) {
                                            CloudBookPresenter.this.filterShelfBooks(CloudPresenter.keyword, tabPresenter, ((CloudFragment) tabPresenter.getView()).reserveListPosition, ((CloudFragment) tabPresenter.getView()).getShelfFilter());
                                            return;
                                        }
                                        BookListResult bookListResultCopy = CloudBookPresenter.getResultBooks(CloudBookPresenter.this);
                                        // shelfFilter 1 shows the shelved list and 2 the unshelved
                                        // one; 0 and any other value show the full list.
                                        switch (((CloudFragment) tabPresenter.getView()).shelfFilter) {
                                            case 0:
                                                break;
                                            case 1:
                                                bookListResultCopy = CloudBookPresenter.getShelfBooks(CloudBookPresenter.this);
                                                break;
                                            case 2:
                                                bookListResultCopy = CloudBookPresenter.getUnshelfBooks(CloudBookPresenter.this);
                                                break;
                                        }
                                        ((CloudFragment) tabPresenter.getView()).onUnshelvedLoaded(bookListResultCopy, true);
                                    }
                                }
                            });
                            return;
                        }
                        return;
                    default:
                        return;
                }
            }
        });
        // Cleared after the listener is set and before the request starts.
        reserveLoaded = false;
        httpRequest.get2(URL.appendURLParam(URL.URL_CLOUD_RESERVE));
    }

    public void release() {
        // HandlerThread.quit drops work not yet run on workHandler, and later posts to it do not
        // run.
        workThread.quit();
        if (syncTask != null) {
            syncTask.cancel();
        }
    }

    /**
     * List.remove drops the first equal element from each non-empty list, because one item can sit
     * in the full list and also in a split or search list.
     */
    public void removeBook(BookListResult.BookListItem bookListItem) {
        if (!(resultBooks == null || resultBooks.books == null || resultBooks.books.size() <= 0)) {
            resultBooks.books.remove(bookListItem);
        }
        if (!(shelfBooks == null || shelfBooks.books == null || shelfBooks.books.size() <= 0)) {
            shelfBooks.books.remove(bookListItem);
        }
        if (!(unshelfBooks == null || unshelfBooks.books == null || unshelfBooks.books.size() <= 0)) {
            unshelfBooks.books.remove(bookListItem);
        }
        if (searchBooks != null && searchBooks.books != null && searchBooks.books.size() > 0) {
            searchBooks.books.remove(bookListItem);
        }
    }

    /**
     * Work-thread album search: filters the albums, sorts them, stores the list in filteredAlbums
     * and posts it to the fragment's handler for onAllBooksLoaded.
     */
    public void searchAlbums(final String keyword, final CloudPresenter tabPresenter, final int position, final int type) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                // Nothing is built or delivered unless the tab, its view and the view's handler
                // all exist.
                if (!(tabPresenter == null || tabPresenter.getView() == null || ((CloudFragment) tabPresenter.getView()).getHandler() == null)) {
                    // Each run builds its own list. The UI post delivers that list, and the field
                    // is replaced only once the list is complete.
                    final List<BookItem2> filteredAlbums = new ArrayList<>();
                    // With no albums an empty list is still stored and delivered.
                    if (!(albums == null || albums.size() <= 0)) {
                        // A keyword takes precedence over type 2: any type then keeps albums whose
                        // name or author contains it, case-sensitive.
                        if (!TextUtils.isEmpty(keyword)) {
                            for (int i = 0; i < albums.size(); i++) {
                                Album item = (Album) albums.get(i);
                                if (item.name.contains(keyword) || item.author.contains(keyword)) {
                                    filteredAlbums.add(item);
                                }
                            }
                        } else if (type == 2) {
                            for (int i = 0; i < albums.size(); i++) {
                                Album item = (Album) albums.get(i);
                                if (DBAdapter.getInstance().queryBookID(item.id, item.type) == null) {
                                    filteredAlbums.add(item);
                                }
                            }
                        } else {
                            filteredAlbums.addAll(albums);
                        }
                        // Same order as AlbumOrderComparator: pinyin for a nonzero type, newest
                        // time first for type 0.
                        Collections.sort(filteredAlbums, new Comparator<BookItem2>() {
                            @Override
                            public int compare(BookItem2 left, BookItem2 right) {
                                if (type != 0) {
                                    return left.getPinYin().compareTo(right.getPinYin());
                                }
                                if (left.getTime() == right.getTime()) {
                                    return 0;
                                }
                                return left.getTime() > right.getTime() ? -1 : 1;
                            }
                        });
                    }
                    CloudBookPresenter.this.filteredAlbums = filteredAlbums;
                    if (tabPresenter != null && tabPresenter.getView() != null && ((CloudFragment) tabPresenter.getView()).getHandler() != null) {
                        ((CloudFragment) tabPresenter.getView()).getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // The view is checked again on the fragment's thread because it
                                // can go away between the post and the run.
                                if (tabPresenter != null && tabPresenter.getView() != null) {
                                    ((CloudFragment) tabPresenter.getView()).onAllBooksLoaded(filteredAlbums, true, false, position);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * 按关键字重新查询本地书籍数据。
     *
     * @param keyword 查询关键字，为空时按类型查询
     * @param tabPresenter 云架 tab presenter
     * @param position 列表位置
     * @param type 查询类型
     */
    public void searchLocalBooks(final String keyword, final CloudPresenter tabPresenter, final int position, final int type) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!(tabPresenter == null || tabPresenter.getView() == null || ((CloudFragment) tabPresenter.getView()).getHandler() == null)) {
                    // A keyword uses LocalBookManager.search; otherwise queryLocalBooks picks by
                    // type and gives null for an unknown type.
                    final List localBooks = !TextUtils.isEmpty(keyword) ? LocalBookManager.getInstance().search(keyword) : CloudBookPresenter.getLocalBooks(CloudBookPresenter.this, type);
                    if (tabPresenter != null && tabPresenter.getView() != null && ((CloudFragment) tabPresenter.getView()).getHandler() != null) {
                        ((CloudFragment) tabPresenter.getView()).getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (tabPresenter != null && tabPresenter.getView() != null) {
                                    ((CloudFragment) tabPresenter.getView()).onShelvedBooksLoaded(null, localBooks, true, position);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Work-thread filter of the reserve books into searchBooks.books, after which searchBooks is
     * posted to the fragment's handler for onUnshelvedLoadedFiltered.
     */
    public void filterShelfBooks(final String keyword, final CloudPresenter tabPresenter, final int position, final int type) {
        workHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!(tabPresenter == null || tabPresenter.getView() == null || ((CloudFragment) tabPresenter.getView()).getHandler() == null)) {
                    // With an empty full list searchBooks is left unchanged but is still
                    // delivered.
                    if (!(CloudBookPresenter.this.resultBooks == null || CloudBookPresenter.this.resultBooks.books == null || CloudBookPresenter.this.resultBooks.books.size() <= 0)) {
                        // Filled as its own list, so the field is replaced only once it is complete.
                        List<BookListResult.BookListItem> books = new ArrayList<>();
                        // A keyword filters the full list by name or author; no keyword copies the
                        // list that getBooksByType picks for the type.
                        if (!TextUtils.isEmpty(keyword)) {
                            for (int i = 0; i < CloudBookPresenter.this.resultBooks.books.size(); i++) {
                                BookListResult.BookListItem item = (BookListResult.BookListItem) CloudBookPresenter.this.resultBooks.books.get(i);
                                if (item.name.contains(keyword) || item.author.contains(keyword)) {
                                    books.add(item);
                                }
                            }
                        } else {
                            books.addAll(CloudBookPresenter.this.getBooksByType(type).books);
                        }
                        // Written on the work thread and read later on the fragment's thread.
                        CloudBookPresenter.this.searchBooks.books = books;
                    }
                    if (tabPresenter != null && tabPresenter.getView() != null && ((CloudFragment) tabPresenter.getView()).getHandler() != null) {
                        ((CloudFragment) tabPresenter.getView()).getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (tabPresenter != null && tabPresenter.getView() != null) {
                                    ((CloudFragment) tabPresenter.getView()).onUnshelvedLoadedFiltered(CloudBookPresenter.this.searchBooks, true, position);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * With no albums the callback runs on the main handler: onAlbums with null and false if a list
     * was loaded, onFailed if not. Otherwise AlbumSortTask sorts on the work thread and its result
     * comes back on the main handler.
     */
    public void loadAlbums(int sortType, final AlbumListCallback callback) {
        if (this.albums == null || this.albums.size() == 0) {
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (CloudBookPresenter.this.listLoaded) {
                        callback.onAlbums(null, false);
                    } else {
                        callback.onFailed();
                    }
                }
            });
        } else {
            this.workHandler.post(new AlbumSortTask(this, sortType, callback));
        }
    }

    public void loadBookList(int tabType, BookListCallback callback) {
        // The result returns to the callback on the main handler through BookListResultTask.
        this.workHandler.post(new BookListLoadTask(this, tabType, callback));
    }

    /**
     * Type 0 is the full reserve list, 1 the shelved list, 2 the unshelved list; any other type
     * gives null.
     */
    public BookListResult getBooksByType(int type) {
        if (type == 0) {
            return this.resultBooks;
        }
        if (type == 1) {
            return this.shelfBooks;
        }
        if (type == 2) {
            return this.unshelfBooks;
        }
        return null;
    }

    /**
     * Asks the server whether an item's book exists and, when the response's "mes" field is true,
     * sends a message carrying the item to the fragment's handler.
     */
    public void checkBookExist(final CloudPresenter tabPresenter, final BookItem2 item) {
        String str;
        String str2 = "";
        // The id comes from a BookEntry or a BookListItem; any other item type sends an empty id.
        if (item instanceof BookEntry) {
            str = String.valueOf(((BookEntry) item).id);
        } else {
            str = item instanceof BookListResult.BookListItem ? ((BookListResult.BookListItem) item).id : str2;
        }
        String str3 = URL.URL_EXIST_ASSET_BOOK + "&bookId=" + str;
        CacheHttpClient httpRequest = new CacheHttpClient();
        httpRequest.setOnHttpEventListener(new HttpEventListener() {
            @Override
            public void onHttpEvent(HttpChannel event, int command, Object request) {
                // Only command 5 with a String payload is read; parse errors and other commands
                // are ignored, so the view hears nothing.
                if (command == 5 && request != null && (request instanceof String)) {
                    try {
                        // 服务端确认书籍存在时通知界面
                        if (new JSONObject((String) request).optBoolean("mes")) {
                            Message obtain = Message.obtain();
                            obtain.what = 920016;
                            obtain.obj = item;
                            ((CloudFragment) tabPresenter.getView()).getHandler().sendMessage(obtain);
                        }
                    } catch (Exception e) {
                    }
                }
            }
        });
        httpRequest.get2(URL.appendURLParam(str3));
    }
}
