/*
 * Keeps the cloud shelf's books and albums in step with the server and feeds the cloud screen with
 * local lists, reserve lists and book-existence checks. refreshBooks and refreshAlbums fetch
 * changes newer than the stored update time and save them. Then, on the main thread, they either
 * rerun the current search or queue a local query on a private worker thread; those queries go
 * through CloudLoader, apply keyword exclusions on success, and come back via the main handler to
 * a callback or via the fragment's handler with a request id. requestReserveBooks parses a
 * separate reserve list into full, shelf and unshelf views, which filterBooksForView and
 * removeBook then use under the instance monitor. The worker starts in the constructor, and
 * release quits it and cancels both syncs.
 */
package com.torbedor.iReader.cloud3.model;

import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;

import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.cloud3.CloudAlbumLoader;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.cloud3.ui.CloudFragment;
import com.torbedor.iReader.cloud3.vo.CloudAlbum;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.presenter.CloudPresenter;
import com.torbedor.iReader.uploadicon.Album;
import com.torbedor.net.CacheHttpClient;
import com.torbedor.net.HttpChannel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.CloudAlbumDb;
import app.core.CloudShelfBook;
import app.core.CloudShelfItem;
import app.core.BookListResult;
import app.core.BookShelfManager;
import app.core.CloudAlbumManager;
import app.core.CloudBookDb;
import app.core.CloudLoader;
import app.core.KeywordCache;
import app.core.ListCallback;
import app.core.ListFilter;
import app.core.NetworkThread;
import app.core.HttpEventListener;

public class CloudModel {

    private int pageIndex = 1;
    /**
     * Gate for refreshBooks: cleared when a sync starts and set again in either sync callback, so
     * a second refresh while one is in flight returns without fetching.
     */
    private boolean canLoadBooks = true;
    /**
     * Same gate for refreshAlbums, cleared at the start of an album sync and restored in both of
     * its callbacks.
     */
    private boolean canLoadAlbums = true;
    /**
     * Set true on the main thread after a successful book sync and false after a failed one;
     * deliverResult and deliverFallback report onEmpty for an empty list only while it is false.
     */
    private boolean bookLoading = false;
    /**
     * Album counterpart of bookLoading, read by deliverAlbumsResult and deliverAlbumsFallback to
     * choose between onEmpty and onLoaded.
     */
    private boolean albumLoading = false;

    /**
     * Bound to the main looper; sync results and the callback deliveries from loadBooks and
     * loadAlbums are posted through it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Handle to the book sync returned by fetchBookList, kept only so release can cancel it.
     */
    private NetworkThread bookRequest;
    private CloudAlbumLoader albumRequest;
    /**
     * Worker thread and its handler, started in the constructor; searchBooks, searchAlbums,
     * filterBooksForView and the postLoad methods queue their work here, so those queries run one
     * after another off the caller's thread.
     */
    private HandlerThread workThread;
    private Handler workHandler;
    private List<Album> albums;
    private List<CloudShelfItem> cloudItems;
    /**
     * Full reserve list from the last parsed response with books; shelfResult and unshelfResult
     * are split from it.
     */
    private BookListResult booksResult;

    /**
     * The thread is started before its looper is requested, because getLooper waits for a started
     * thread's looper and the Handler needs one.
     */
    public CloudModel() {
        workThread = new HandlerThread("CloudBookWorkThread");
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    /**
     * Receives book results on the main thread; onLocalBooksLoaded is called with two nulls when a
     * successful sync leaves the cloud book count at zero.
     */
    public interface BookCallback {
        void onLoaded(List<CloudShelfBook> books);
        void onLocalBooksLoaded(Cursor cursor, List<String> completeBookList);
        void onEmpty();
    }

    /**
     * Album counterpart of BookCallback; after a successful sync with zero stored albums, onLoaded
     * receives null rather than onEmpty being called.
     */
    public interface AlbumCallback {
        void onLoaded(List<CloudAlbum> albums);
        void onEmpty();
    }

    public interface ReserveCallback {
        void onResult(String tipMessage, boolean success);
    }

    // Syncs cloud books from the server; the result is handled on the main thread.
    public void refreshBooks(final CloudPresenter presenter, final BookCallback callback) {
        // The shelf manager is initialised on every call, even when the gate below makes this call
        // return without fetching.
        BookShelfManager.getInstance().init();
        if (!canLoadBooks) {
            return;
        }
        // Cleared before the fetch starts; both callbacks set it back before posting, so the gate
        // reopens whether the sync succeeds or fails.
        canLoadBooks = false;
        ListCallback listCallback =
                new ListCallback<CloudShelfBook>() {
                    @Override
                    public void onError(String errorMsg) {
                        canLoadBooks = true;
                        // Read before posting and captured as final, so the runnable acts on the
                        // count at the moment the sync failed.
                        final int totalCount = BookShelfManager.getInstance().getCloudBookTotalCount();
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        bookLoading = false;
                                        if (callback != null) {
                                            // With no stored cloud books the view is told the list
                                            // is empty; otherwise the failure is passed over and
                                            // the local copy is queried with the fragment's
                                            // current sort type, so a count of 12 goes to
                                            // postLoadBooks.
                                            if (totalCount < 1) {
                                                callback.onEmpty();
                                                if (DeviceInfor.getNetTypeImmediately(APP.getAppContext()) != - 1) {
                                                    EventMapData eventData = new EventMapData();
                                                    eventData.page_type = "my_book";
                                                    eventData.page_name = "我的书籍";
                                                    eventData.page_key = "";
                                                    eventData.cli_res_type = "show";
                                                    SimpleArrayMap map = new ArrayMap<>();
                                                    map.put("status", "unload");
                                                    eventData.ext = map;
                                                    Util.showEvent(eventData);
                                                }
                                            }
                                            else if (presenter != null && presenter.getView() != null) {
                                                postLoadBooks(((CloudFragment) presenter.getView()).getSortTypeCloudBook(), callback);
                                            }
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onSuccess(
                            int category, List<CloudShelfBook> data, int minseq, final int total) {
                        canLoadBooks = true;
                        // Only a non-empty increment is written; the count read next covers both
                        // earlier and newly saved books.
                        if (data != null && data.size() > 0) {
                            BookShelfManager.getInstance().saveBooks(data);
                        }
                        final int totalCount = BookShelfManager.getInstance().getCloudBookTotalCount();
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Set before any delivery, so that a later deliverResult
                                        // passes an empty list to onLoaded instead of calling
                                        // onEmpty.
                                        bookLoading = true;
                                        if (presenter != null && presenter.getView() != null) {
                                            boolean isSearchMode = ((CloudFragment) presenter.getView()).isSearchMode();
                                            // In search mode the stored books are searched again
                                            // with the shared keyword and the fragment's request
                                            // id, letting the view match the answer to its latest
                                            // query.
                                            if (isSearchMode) {
                                                String searchKey = CloudPresenter.keyword;
                                                searchBooks(
                                                        searchKey, presenter, ((CloudFragment) presenter.getView()).cloudBookRequestId, ((CloudFragment) presenter.getView()).getSortTypeCloudBook());
                                            }
                                            else if (totalCount == 0) {
                                                callback.onLocalBooksLoaded(null, null);
                                            }
                                            else {
                                                postLoadBooks(((CloudFragment) presenter.getView()).getSortTypeCloudBook(), callback);
                                            }
                                        }
                                    }
                                });
                    }
                };
        // Only changes newer than the latest stored update time are requested; the returned handle
        // is kept for release.
        bookRequest =
                CloudSyncManager.getInstance()
                        .fetchBookList(listCallback, CloudBookDb.getInstance().getLastestUpdateTime());
    }

    // Syncs cloud albums from the server; the result is handled on the main thread.
    public void refreshAlbums(final CloudPresenter presenter, final AlbumCallback callback, boolean needCloudCount) {
        // Mirrors refreshBooks for albums: the album store is initialised first, canLoadAlbums
        // blocks overlapping syncs, and results are handled on the main thread.
        CloudAlbumManager.getInstance().initAlbumDb();
        if (!canLoadAlbums) {
            return;
        }
        canLoadAlbums = false;
        ListCallback listCallback =
                new ListCallback<CloudAlbum>() {
                    @Override
                    public void onError(String errorMsg) {
                        canLoadAlbums = true;
                        final int totalCount = CloudAlbumManager.getInstance().getCloudAlbumTotalCount();
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        albumLoading = false;
                                        if (callback != null) {
                                            // No event is logged on this path; an empty store
                                            // gives onEmpty, otherwise the local albums are loaded
                                            // with the current album sort type.
                                            if (totalCount < 1) {
                                                callback.onEmpty();
                                            }
                                            else if (presenter != null && presenter.getView() != null) {
                                                postLoadAlbums(((CloudFragment) presenter.getView()).getSortTypeAlbum(), callback);
                                            }
                                        }
                                    }
                                });
                    }

                    @Override
                    public void onSuccess(
                            int category, List<CloudAlbum> data, int minseq, final int total) {
                        canLoadAlbums = true;
                        if (data != null && data.size() > 0) {
                            CloudAlbumManager.getInstance().saveAlbums(data);
                        }
                        final int totalCount = CloudAlbumManager.getInstance().getCloudAlbumTotalCount();
                        mainHandler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        // Marks albums as loaded, so an empty album query
                                        // afterwards reaches onLoaded rather than onEmpty.
                                        albumLoading = true;
                                        if (presenter != null && presenter.getView() != null) {
                                            boolean isSearchMode = ((CloudFragment) presenter.getView()).isSearchMode();
                                            if (isSearchMode) {
                                                String searchKey = CloudPresenter.keyword;
                                                searchAlbums(
                                                        searchKey, presenter, ((CloudFragment) presenter.getView()).albumRequestId, ((CloudFragment) presenter.getView()).getSortTypeAlbum());
                                            }
                                            else if (totalCount == 0) {
                                                callback.onLoaded(null);
                                            }
                                            else {
                                                postLoadAlbums(((CloudFragment) presenter.getView()).getSortTypeAlbum(), callback);
                                            }
                                        }
                                    }
                                });
                    }
                };
        // Incremental album fetch keyed on the album table's latest update time; the loader is
        // kept so release can cancel it.
        albumRequest =
                CloudSyncManager.getInstance()
                        .fetchAlbumList(listCallback, CloudAlbumDb.getInstance().getLastestUpdateTime());
    }

    /**
     * Reserve lists derived from booksResult: books with isShelf true, books with isShelf false,
     * and the last filtered search; the code shown reads and writes their contents under this
     * instance's monitor.
     */
    private BookListResult shelfResult;
    private BookListResult unshelfResult;
    private BookListResult searchResult;
    /**
     * False while a reserve request is pending, set true on the main thread once a parsed response
     * has been handled.
     */
    private boolean reserveRequested;

    /**
     * Fetches the reserve list, splits it by shelf state under the instance monitor, then on the
     * main thread shows either a filtered search or the list matching the fragment's reserve sort
     * type.
     */
    public void requestReserveBooks(final CloudPresenter presenter) {
        CacheHttpClient mCheckBookStoreEditionCheckLoader = new CacheHttpClient();
        HttpEventListener listener =
                new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpChannel url, int what, Object obj) {
                        // Event code 0 is reported to the view as a failed load, 5 with a String
                        // body is parsed, and any other code does nothing.
                        if (what != 0) {
                            if (what == 5 && obj != null && obj instanceof String) {
                                // Replacing and splitting the lists under the instance monitor
                                // stops removeBook and filterBooksForView from seeing a half-built
                                // split.
                                synchronized (CloudModel.this) {
                                setBooksResult(CloudModel.this, parseReserve(CloudModel.this, (String) obj));
                                // When the parsed list is empty or missing, the shelf, unshelf and
                                // search results keep whatever they held before.
                                if (getBooksResult(CloudModel.this) != null && getBooksResult(CloudModel.this).books != null
                                        && getBooksResult(CloudModel.this).books.size() > 0) {
                                    setShelfResult(CloudModel.this, new BookListResult());
                                    setUnshelfResult(CloudModel.this, new BookListResult());
                                    setSearchResult(CloudModel.this, new BookListResult());
                                    List<BookListResult.Book> shelf = new ArrayList<BookListResult.Book>();
                                    List<BookListResult.Book> bookshelf = new ArrayList<BookListResult.Book>();
                                    for (int i = 0; i < getBooksResult(CloudModel.this).books.size(); i++) {
                                        BookListResult.Book item = getBooksResult(CloudModel.this).books.get(i);
                                        // Example: books A with isShelf true, B false and C true
                                        // give shelf [A, C] and unshelf [B], while booksResult
                                        // still holds all three.
                                        if (item.isShelf) {
                                            shelf.add(item);
                                        }
                                        else {
                                            bookshelf.add(item);
                                        }
                                    }
                                    getShelfResult(CloudModel.this).books = shelf;
                                    getUnshelfResult(CloudModel.this).books = bookshelf;
                                    // The same tip message goes to all three derived results;
                                    // searchResult gets only the message here, and its books are
                                    // filled by filterBooksForView.
                                    getShelfResult(CloudModel.this).tipMessage = getBooksResult(CloudModel.this).tipMessage;
                                    getUnshelfResult(CloudModel.this).tipMessage = getBooksResult(CloudModel.this).tipMessage;
                                    getSearchResult(CloudModel.this).tipMessage = getBooksResult(CloudModel.this).tipMessage;
                                }
                                }
                                mainHandler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                // Set even when the response held no books, so
                                                // isReserveRequested reports true after any parsed
                                                // response.
                                                reserveRequested = true;
                                                if (presenter.getView() != null) {
                                                    boolean isSearchMode = ((CloudFragment) presenter.getView()).isSearchMode();
                                                    if (isSearchMode) {
                                                        String searchKey = CloudPresenter.keyword;
                                                        filterBooksForView(
                                                                searchKey, presenter, ((CloudFragment) presenter.getView()).reserveRequestId, ((CloudFragment) presenter.getView()).getSortTypeReserve());
                                                    }
                                                    else {
                                                        BookListResult pageing = getBooksResult(CloudModel.this);
                                                        // Sort type 0 shows all reserve books, 1 the shelf
                                                        // ones and 2 the rest; any other value keeps the
                                                        // full list assigned before the switch.
                                                        switch(((CloudFragment) presenter.getView()).reserveSortType) {
                                                            case 0:
                                                                pageing = getBooksResult(CloudModel.this);
                                                                break;
                                                            case 1:
                                                                pageing = getShelfResult(CloudModel.this);
                                                                break;
                                                            case 2:
                                                                pageing = getUnshelfResult(CloudModel.this);
                                                                break;
                                                        }
                                                        ((CloudFragment) presenter.getView()).onReserveLoaded(pageing, true);
                                                    }
                                                }
                                            }
                                        });
                            }
                        }
                        else {
                            // Reached only for event code 0; the view receives a null result with
                            // the failure flag.
                            mainHandler.post(
                                    new Runnable() {
                                        @Override
                                        public void run() {
                                            if (presenter.getView() != null) {
                                                ((CloudFragment) presenter.getView()).onReserveLoaded(null, false);
                                            }
                                        }
                                    });
                        }
                    }
                };

        mCheckBookStoreEditionCheckLoader.setOnHttpEventListener(listener);
        // Cleared just before sending, so isReserveRequested reads false until the response is
        // handled.
        reserveRequested = false;
        mCheckBookStoreEditionCheckLoader.get2(
                URL.appendURLParam(URL.URL_CLOUD_RESERVE));
    }

    /**
     * Runs the book query on the worker thread; requestId passes through to the view unchanged.
     */
    public void searchBooks(final String searchKey, final CloudPresenter presenter, final int requestId, final int sortType) {
        workHandler.post(() -> loadBooksForView(presenter, searchKey, sortType, requestId));
    }

    /**
     * Filters the in-memory reserve list, not the database, on the worker thread and posts
     * searchResult to the fragment's handler with the given request id.
     */
    public void filterBooksForView(final String searchKey, final CloudPresenter presenter, final int requestId, final int sortType) {
        workHandler.post(
                new Runnable() {
                    @Override
                    public void run() {
                        // Without a presenter, view or fragment handler there is nowhere to
                        // deliver, so the work stops before any filtering.
                        if (presenter != null && presenter.getView() != null) {
                            if (((CloudFragment) presenter.getView()).getHandler() == null) {
                                return;
                            }
                        }
                        else {
                            return;
                        }

                        synchronized (CloudModel.this) {
                        if (getBooksResult(CloudModel.this) != null && getBooksResult(CloudModel.this).books != null && getBooksResult(CloudModel.this).books.size() > 0) {
                            // A fresh list is assigned on each run, so a later removeBook touches
                            // only the newest search result.
                            getSearchResult(CloudModel.this).books = new ArrayList<BookListResult.Book>();
                            if (!TextUtils.isEmpty(searchKey)) {
                                for (int i = 0; i < getBooksResult(CloudModel.this).books.size(); i++) {
                                    BookListResult.Book item = getBooksResult(CloudModel.this).books.get(i);
                                    // Matching is a case-sensitive substring test on name or
                                    // author: key "ab" keeps a book named "Cabin" but not one
                                    // named "ABC".
                                    if (item.name.contains(searchKey) || item.author.contains(searchKey)) {
                                        getSearchResult(CloudModel.this).books.add(item);
                                    }
                                }
                            }
                            else {
                                // An empty key copies the list chosen by sortType through
                                // getBooksByType; sort 1, for example, copies the shelf books.
                                getSearchResult(CloudModel.this).books.addAll(getBooksByType(sortType).books);
                            }
                        }
                        }

                        // The view is checked again after filtering, since it may have gone away
                        // while the lock was held.
                        if (presenter != null && presenter.getView() != null) {
                            if (((CloudFragment) presenter.getView()).getHandler() == null) {
                                return;
                            }
                        }
                        else {
                            return;
                        }

                        ((CloudFragment) presenter.getView()).getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                // searchResult is read when this runnable runs, so the view gets
                                // whatever list the model holds at that moment.
                                if (presenter != null && presenter.getView() != null) {
                                    ((CloudFragment) presenter.getView()).onReserveLoadedWithId(getSearchResult(CloudModel.this), true, requestId);
                                }
                            }
                        });
                    }
                });
    }

    /**
     * Removes the book from each non-empty reserve list using List.remove, which matches by
     * equals; it holds the same monitor as the reserve parsing and filtering.
     */
    public synchronized void removeBook(BookListResult.Book book) {
        if (booksResult != null && booksResult.books != null && booksResult.books.size() > 0) {
            booksResult.books.remove(book);
        }
        if (shelfResult != null && shelfResult.books != null && shelfResult.books.size() > 0) {
            shelfResult.books.remove(book);
        }
        if (unshelfResult != null && unshelfResult.books != null && unshelfResult.books.size() > 0) {
            unshelfResult.books.remove(book);
        }
        if (searchResult != null && searchResult.books != null && searchResult.books.size() > 0) {
            searchResult.books.remove(book);
        }
    }

    /**
     * Picks the album query by sort type: 0 downloaded, 1 getAlbumsByFlag(true), 2
     * getAlbumsByFlag(false), 3 unshelved, and null for anything else; the outer default hands
     * every value but 0 to the inner switch.
     */
    private List<CloudAlbum> queryCloudAlbums(int sortType) {
        switch(sortType) {
            default:
                switch(sortType) {
                    case 3:
                        return CloudAlbumManager.getInstance().getUnshelvedAlbums();
                    default:
                        return null;
                    case 1:
                    case 2:
                        return CloudAlbumManager.getInstance().getAlbumsByFlag(sortType == 1);
                }
            case 0:
                return CloudAlbumManager.getInstance().getDownloadedAlbums();
        }
    }

    /**
     * Asks CloudLoader for the keyword cache, then queries albums by search key or sort type; only
     * the success path removes albums through ListFilter.excludeAlbums, while the error path
     * delivers the unfiltered query.
     */
    private void loadAlbumsForView(final CloudPresenter presenter, final String searchKey, final int sortType, final int requestId) {
        if (presenter != null && presenter.getView() != null) {
            CloudLoader.getInstance().load(false, new CloudLoader.Callback() {

                @Override
                public void onError() {
                    List<CloudAlbum> albums = null;
                    // A non-empty key searches the stored albums and ignores sortType.
                    if (!TextUtils.isEmpty(searchKey)) {
                        albums = CloudAlbumManager.getInstance().searchAlbums(searchKey);
                    }
                    else {
                        albums = queryCloudAlbums(sortType);
                    }
                    // The view and its handler are checked again after the query, because the
                    // query may outlast the fragment.
                    if (presenter.getView() != null) {
                        CloudFragment cloudBookFragment = (CloudFragment) presenter.getView();
                        Handler handler = cloudBookFragment.getHandler();
                        if (handler != null) {
                            // Copied to a final local so the posted lambda can capture it.
                            final List<CloudAlbum> finalAlbums = albums;
                            handler.post(() -> deliverAlbumsOnError(presenter, finalAlbums, requestId));
                        }
                    }
                }

                @Override
                public void onSuccess(KeywordCache keywordCache) {
                    List<CloudAlbum> albums = null;
                    if (!TextUtils.isEmpty(searchKey)) {
                        albums = CloudAlbumManager.getInstance().searchAlbums(searchKey);
                    }
                    else {
                        albums = queryCloudAlbums(sortType);
                    }
                    albums = ListFilter.excludeAlbums(albums, keywordCache);
                    if (presenter.getView() != null) {
                        CloudFragment cloudBookFragment = (CloudFragment) presenter.getView();
                        Handler handler = cloudBookFragment.getHandler();
                        if (handler != null) {
                            final List<CloudAlbum> finalAlbums = albums;
                            handler.post(() -> deliverAlbums(presenter, finalAlbums, requestId));
                        }
                    }
                }
            });
        }
    }

    /**
     * Both album delivery helpers pass the list with the success flag true and the caller's
     * request id; the error variant makes the same call.
     */
    private static void deliverAlbumsOnError(final CloudPresenter presenter, List<CloudAlbum> albums, int requestId) {
        if (presenter.getView() != null) {
            ((CloudFragment) presenter.getView()).onAlbumLoaded(albums, true, requestId);
        }
    }

    private static void deliverAlbums(final CloudPresenter presenter, List<CloudAlbum> albums, int requestId) {
        if (presenter.getView() != null) {
            ((CloudFragment) presenter.getView()).onAlbumLoaded(albums, true, requestId);
        }
    }

    /**
     * Book counterpart of queryCloudAlbums with the same mapping: 0 downloaded, 1 and 2 by flag, 3
     * unshelved, and null otherwise.
     */
    private List<CloudShelfBook> queryCloudBooks(int sortType) {
        switch(sortType) {
            default:
                switch(sortType) {
                    case 3:
                        return BookShelfManager.getInstance().getUnshelvedBooks();
                    default:
                        return null;
                    case 1:
                    case 2:
                        return BookShelfManager.getInstance().getBooksByFlag(sortType == 1);
                }
            case 0:
                return BookShelfManager.getInstance().getDownloadedBooks();
        }
    }

    /**
     * Queries local books for the sort type through CloudLoader and hands the list to the callback
     * on the main thread; exclusion through ListFilter.excludeIds applies only when the loader
     * succeeds.
     */
    private void loadBooks(int sortType, final BookCallback callback) {
        CloudLoader.getInstance().load(false, new CloudLoader.Callback() {

            @Override
            public void onError() {
                List<CloudShelfBook> books = null;
                books = queryCloudBooks(sortType);
                final List<CloudShelfBook> finalBooks = books;
                getMainHandler(CloudModel.this).post(() -> deliverFallback(callback, finalBooks));
            }

            @Override
            public void onSuccess(KeywordCache keywordCache) {
                List<CloudShelfBook> books = null;
                books = queryCloudBooks(sortType);
                books = ListFilter.excludeIds(books, keywordCache);
                final List<CloudShelfBook> finalBooks = books;
                getMainHandler(CloudModel.this).post(() -> deliverResult(callback, finalBooks));
            }
        });
    }

    /**
     * Album version of loadBooks: the same sort mapping, keyword exclusion only on success, and
     * delivery on the main thread.
     */
    private void loadAlbums(int sortType, final AlbumCallback callback) {
        CloudLoader.getInstance().load(false, new CloudLoader.Callback() {

            @Override
            public void onError() {
                List<CloudAlbum> albums = null;
                albums = queryCloudAlbums(sortType);
                final List<CloudAlbum> finalAlbums = albums;
                getMainHandler(CloudModel.this).post(() -> deliverAlbumsFallback(callback, finalAlbums));
            }

            @Override
            public void onSuccess(KeywordCache keywordCache) {
                List<CloudAlbum> albums = null;
                albums = queryCloudAlbums(sortType);
                albums = ListFilter.excludeAlbums(albums, keywordCache);
                final List<CloudAlbum> finalAlbums = albums;
                getMainHandler(CloudModel.this).post(() -> deliverAlbumsResult(callback, finalAlbums));
            }
        });
    }

    /**
     * Book version of loadAlbumsForView: a non-empty search key takes precedence over sort type,
     * keyword exclusion runs only on success, and delivery goes through the fragment's handler
     * with the request id.
     */
    private void loadBooksForView(final CloudPresenter presenter, final String searchKey, final int sortType, final int requestId) {
        if (presenter != null && presenter.getView() != null) {
            CloudLoader.getInstance().load(false, new CloudLoader.Callback() {

                @Override
                public void onError() {
                    List<CloudShelfBook> books = null;
                    if (!TextUtils.isEmpty(searchKey)) {
                        books = BookShelfManager.getInstance().searchBooks(searchKey);
                    }
                    else {
                        books = queryCloudBooks(sortType);
                    }
                    if (presenter.getView() != null) {
                        CloudFragment cloudBookFragment = (CloudFragment) presenter.getView();
                        Handler handler = cloudBookFragment.getHandler();
                        if (handler != null) {
                            final List<CloudShelfBook> finalBooks = books;
                            handler.post(() -> deliverBooksOnError(presenter, finalBooks, requestId));
                        }
                    }
                }

                @Override
                public void onSuccess(KeywordCache keywordCache) {
                    List<CloudShelfBook> books = null;
                    if (!TextUtils.isEmpty(searchKey)) {
                        books = BookShelfManager.getInstance().searchBooks(searchKey);
                    }
                    else {
                        books = queryCloudBooks(sortType);
                    }
                    books = ListFilter.excludeIds(books, keywordCache);
                    if (presenter.getView() != null) {
                        CloudFragment cloudBookFragment = (CloudFragment) presenter.getView();
                        Handler handler = cloudBookFragment.getHandler();
                        if (handler != null) {
                            final List<CloudShelfBook> finalBooks = books;
                            handler.post(() -> deliverBooks(presenter, finalBooks, requestId));
                        }
                    }
                }
            });
        }
    }

    /**
     * The first argument of onCloudBookLoaded is null in both book delivery helpers; the books go
     * in the second slot with the success flag true.
     */
    private static void deliverBooksOnError(final CloudPresenter presenter, List<CloudShelfBook> books, int requestId) {
        if (presenter.getView() != null) {
            presenter.getView().onCloudBookLoaded(null, books, true, requestId);
        }
    }

    private static void deliverBooks(final CloudPresenter presenter, List<CloudShelfBook> books, int requestId) {
        if (presenter.getView() != null) {
            presenter.getView().onCloudBookLoaded(null, books, true, requestId);
        }
    }

    /**
     * onEmpty is chosen only while bookLoading is false and the list is null or empty; after a
     * failed sync an empty list gives onEmpty, after a successful one the same empty list goes to
     * onLoaded.
     */
    private void deliverFallback(BookCallback callback, List<CloudShelfBook> bookList) {
        if (callback != null) {
            if (!isBookLoadingFor(this) && (bookList == null || bookList.isEmpty()))
                callback.onEmpty();
            else
                callback.onLoaded(bookList);
        }
    }

    /**
     * Makes the same decision as deliverFallback; only the loader outcome that leads here differs.
     */
    private void deliverResult(BookCallback callback, List<CloudShelfBook> books) {
        if (callback != null) {
            if (!isBookLoadingFor(this) && (books == null || books.isEmpty()))
                callback.onEmpty();
            else
                callback.onLoaded(books);
        }
    }

    /**
     * Album version of the empty-list decision, keyed on albumLoading instead of bookLoading.
     */
    private void deliverAlbumsFallback(AlbumCallback callback, List<CloudAlbum> albumList) {
        if (callback != null) {
            if (!isAlbumLoadingFor(this) && (albumList == null || albumList.isEmpty()))
                callback.onEmpty();
            else
                callback.onLoaded(albumList);
        }
    }

    private void deliverAlbumsResult(AlbumCallback callback, List<CloudAlbum> albumList) {
        if (callback != null) {
            if (!isAlbumLoadingFor(this) && (albumList == null || albumList.isEmpty()))
                callback.onEmpty();
            else
                callback.onLoaded(albumList);
        }
    }

    /**
     * Queues loadAlbums on the worker thread; once release has quit the worker, posted work is not
     * run.
     */
    public void postLoadAlbums(final int sortType, final AlbumCallback callback) {
        workHandler.post(() -> loadAlbums(sortType, callback));
    }
    /**
     * Queues loadBooks on the worker thread under the same rule.
     */
    public void postLoadBooks(final int sortType, final BookCallback callback) {
        workHandler.post(() -> loadBooks(sortType, callback));
    }
    /**
     * Queues the album search on the worker thread; requestId passes through to the view.
     */
    public void searchAlbums(final String searchKey, final CloudPresenter presenter, final int requestId, final int sortType) {
        workHandler.post(() -> loadAlbumsForView(presenter, searchKey, sortType, requestId));
    }

    /**
     * Maps 0 to the full reserve list, 1 to shelf, 2 to unshelf and anything else to null; callers
     * get the stored object itself, which is null before the first parsed response.
     */
    public BookListResult getBooksByType(int type) {
        switch(type) {
            case 0:
                return booksResult;
            case 1:
                return shelfResult;
            case 2:
                return unshelfResult;
            default:
                return null;
        }
    }

    public boolean isAlbumLoading() {
        return albumLoading;
    }

    public boolean isBookLoading() {
        return bookLoading;
    }

    public boolean isReserveRequested() {
        return reserveRequested;
    }

    /**
     * bookId stays the empty string when item is neither a CloudShelfBook nor a BookListResult.Book;
     * the request is still sent.
     */
    public void checkBookExist(final CloudPresenter presenter, final CloudShelfItem item) {
        // The id comes from the item's own field for either known type; a CloudShelfBook id is
        // converted with String.valueOf.
        String bookId = "";
        if (item instanceof CloudShelfBook) {
            bookId = String.valueOf(((CloudShelfBook) item).bookId);
        }
        else if (item instanceof BookListResult.Book) {
            bookId = ((BookListResult.Book) item).id;
        }
        String urlComplete = URL.URL_EXIST_ASSET_BOOK + "&bookId=" + bookId;
        CacheHttpClient mCheckBookStoreEditionCheckLoader = new CacheHttpClient();
        HttpEventListener listener =
                new HttpEventListener() {
                    @Override
                    public void onHttpEvent(HttpChannel url, int what, Object obj) {
                        // Only event code 5 with a String body is inspected; other events, and
                        // bodies that fail to parse as JSON, produce no message.
                        if (what == 5 && obj != null && obj instanceof String) {
                            try {
                                JSONObject jsonObject = new JSONObject((String) obj);
                                // optBoolean yields false when "mes" is missing or not a boolean,
                                // so the fragment is messaged only on an explicit true.
                                if (jsonObject.optBoolean("mes")) {
                                    // The message carries the original item, letting the
                                    // fragment's handler act on that exact object.
                                    Message msg = Message.obtain();
                                    msg.what = 920016;
                                    msg.obj = item;
                                    ((CloudFragment) presenter.getView()).getHandler().sendMessage(msg);
                                }
                            }
                            catch (Exception e) {
                            }
                        }
                    }
                };

        mCheckBookStoreEditionCheckLoader.setOnHttpEventListener(listener);
        mCheckBookStoreEditionCheckLoader.get2(URL.appendURLParam(urlComplete));
    }

    /**
     * Builds a BookListResult from the body object: tipMessage plus one Book per bookList entry,
     * with every field read through opt so missing keys give empty strings or false.
     */
    private BookListResult parseReserveJson(String json) {
        BookListResult result = new BookListResult();
        try {
            JSONObject object = new JSONObject(json);
            JSONObject body = object.optJSONObject("body");
            result.tipMessage = body.optString("tipMessage");
            JSONArray bookList = body.optJSONArray("bookList");
            // Without a bookList array, books stays null; the callers check for null before
            // reading it.
            if (bookList != null) {
                result.books = new ArrayList<BookListResult.Book>();
                for (int i = 0; i < bookList.length(); i++) {
                    JSONObject bookJson = bookList.optJSONObject(i);
                    BookListResult.Book item = new BookListResult.Book();
                    item.id = bookJson.optString("id");
                    item.name = bookJson.optString("name");
                    item.author = bookJson.optString("author");
                    item.picUrl = bookJson.optString("picUrl");
                    item.createTime = bookJson.optString("createTime");
                    item.isbn = bookJson.optString("isbn");
                    item.bookUrl = bookJson.optString("bookUrl");
                    item.buyUrl = bookJson.optString("buyUrl");
                    item.bottom = bookJson.optString("bottom");
                    item.isShelf = bookJson.optBoolean("isShelf");
                    result.books.add(item);
                }
            }
        }
        catch (Exception e) {
        }
        // Any exception, such as a missing body object, returns what was filled so far: possibly a
        // null tip message and null books, or a partial book list if an entry fails partway.
        return result;
    }

    /**
     * Quits the worker looper, so queued searches and loads that have not started are dropped,
     * then cancels the book and album syncs if they were started.
     */
    public void release() {
        workThread.quit();
        if (bookRequest != null) {
            bookRequest.cancel();
        }
        if (albumRequest != null) {
            albumRequest.cancel();
        }
    }

    /**
     * These static accessors expose private state; each setter returns the value it stores.
     */
    public static boolean setCanLoadAlbums(CloudModel model, boolean canLoadAlbums) {
        return model.canLoadAlbums = canLoadAlbums;
    }

    public static boolean isAlbumLoadingFor(CloudModel model) {
        return model.albumLoading;
    }

    public static boolean setReserveRequested(CloudModel model, boolean reserveRequested) {
        return model.reserveRequested = reserveRequested;
    }

    public static boolean setAlbumLoading(CloudModel model, boolean albumLoading) {
        return model.albumLoading = albumLoading;
    }

    /**
     * Raw-typed wrappers over the private query methods, keeping the same type mapping and null
     * for unknown types.
     */
    public static List queryAlbumsByType(CloudModel model, int type) {
        return model.queryCloudAlbums(type);
    }

    public static List queryBooksByType(CloudModel model, int type) {
        return model.queryCloudBooks(type);
    }

    /**
     * The same main-thread handler that loadBooks and loadAlbums post their deliveries to.
     */
    public static Handler getMainHandler(CloudModel model) {
        return model.mainHandler;
    }

    public static boolean setCanLoadBooks(CloudModel model, boolean canLoadBooks) {
        return model.canLoadBooks = canLoadBooks;
    }

    public static boolean isBookLoadingFor(CloudModel model) {
        return model.bookLoading;
    }

    public static boolean setBookLoading(CloudModel model, boolean bookLoading) {
        return model.bookLoading = bookLoading;
    }

    public static BookListResult getBooksResult(CloudModel model) {
        return model.booksResult;
    }

    public static BookListResult setBooksResult(CloudModel model, BookListResult booksResult) {
        return model.booksResult = booksResult;
    }

    /**
     * Delegates to parseReserveJson, so the result is never null even when the JSON cannot be
     * parsed.
     */
    public static BookListResult parseReserve(CloudModel model, String json) {
        return model.parseReserveJson(json);
    }

    public static BookListResult getShelfResult(CloudModel model) {
        return model.shelfResult;
    }

    public static BookListResult setShelfResult(CloudModel model, BookListResult shelfResult) {
        return model.shelfResult = shelfResult;
    }

    public static BookListResult getUnshelfResult(CloudModel model) {
        return model.unshelfResult;
    }

    public static BookListResult setUnshelfResult(CloudModel model, BookListResult unshelfResult) {
        return model.unshelfResult = unshelfResult;
    }

    public static BookListResult getSearchResult(CloudModel model) {
        return model.searchResult;
    }

    public static BookListResult setSearchResult(CloudModel model, BookListResult searchResult) {
        return model.searchResult = searchResult;
    }
}
