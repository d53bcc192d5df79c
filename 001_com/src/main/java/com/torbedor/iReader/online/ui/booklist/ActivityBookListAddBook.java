/*
 * Lets the user pick books from a paged cloud book list and add them to the book list whose id
 * arrives in the launching intent. Pages are fetched through CloudSyncManager by pageIndex,
 * appended to bookList and shown by an inline adapter, while a footer row shows loading or retry
 * and is removed after the last page. Tapping a row toggles its id in selectedBookIds, and the
 * whole selection is sent in one addBookToBookList request when the screen closes or a toolbar
 * menu item is tapped. When fromSource is SOURCE_ADD_MODE, tapping a row instead returns that
 * book's details as the activity result.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.cloud3.CloudSyncManager;
import com.torbedor.iReader.core.ebk3.Ebk3DownloadManager;
import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.online.query.BookListSearchManager.AddBookCallback;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.FILE;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.iReader.ui.view.DrawableCover;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.BookListNavigator;
import app.core.CloudBookItem;
import app.core.FileDownloadInfo;
import app.core.ListCallback;
import app.core.StringUtil;

/**
 * [添加] 书单操作
 */
public class ActivityBookListAddBook extends ActivityBase {
    /**
     * Intent extra keys read in onCreate; the list id and name are also written by
     * onSaveInstanceState under the same keys.
     */
    public static final String EXTRA_BOOK_LIST_ID = "BOOK_LIST_ID";
    public static final String EXTRA_BOOK_LIST_NAME = "BOOK_LIST_NAME";
    public static final String EXTRA_BOOK_LIST_BOOK_COUNT = "BOOK_LIST_BOOK_COUNT";
    public static final String EXTRA_FROM_SOURCE = "FROM_SOURCE";

    // 页面来源
    public static final int SOURCE_ADD_MODE = 1;
    /**
     * Modes two and three skip the submit-then-open-book-list path in finish and are the only
     * modes in which setResultBack sets a result code.
     */
    public static final int SOURCE_MODE_TWO = 2;
    public static final int SOURCE_MODE_THREE = 3;
    //默认值
    private static final int NO_SOURCE = -1;


    /**
     * Retry area inside loadMoreFooter, shown only after a failed page load; its being GONE is
     * also one of the conditions for a scroll-triggered load.
     */
    private LinearLayout footerRetryView;
    /**
     * Footer holding the loading indicator and the retry area; it is added once in init and
     * removed when the last page has arrived.
     */
    private LinearLayout loadMoreFooter;

    private ListView bookListView;
    /**
     * Inline adapter built in init over bookList; rows beyond bookList, such as the footer, get
     * null from getItem.
     */
    private BaseAdapter bookAdapter;

    /**
     * Right-hand toolbar text that shows the server's total book count after each page.
     */
    private TextView countTextView;

    private PlayTrendsView playTrendsView;

    /**
     * Shown together with the search panel when the first page comes back empty.
     */
    private View emptyView;
    /**
     * Search panel; whether it was opened from the input view or by showSearchMode decides what
     * back does in handleBackPress.
     */
    private BookListSearchBookFrameLayout searchFrameLayout;

    /**
     * Container of the cloud book list, hidden while the search panel is open.
     */
    private View cloudView;

    // 书籍列表
    private ArrayList<CloudBookItem> bookList;

    // 选中的书籍列表
    private ArrayList<String> selectedBookIds;

    // 页码
    private int pageIndex;

    // 正在加载更多
    private boolean loadingMore;

    // 书籍总数
    private int bookCount;

    // 书单id
    private int bookListId = 0;

    // 书单name
    private String bookListName = "";

    // 正在搜索
    private boolean searching;

    // 是否要关闭
    private boolean finishRequested;

    // 页面从哪里进入
    private int fromSource = NO_SOURCE;

    /**
     * Result extra keys filled by setResultAndFinish when a book is picked in SOURCE_ADD_MODE.
     */
    public static final String KEY_BOOK_NAME = "bookName";
    public static final String KEY_BOOK_ID = "bookId";
    public static final String KEY_BOOK_AUTHOR = "bookAuthor";
    public static final String KEY_COVER_URL = "coverUrl";
    public static final String KEY_BUNDLE = "bundle";

    /**
     * Hides the progress dialog on whatever thread the manager calls back on, then posts to the
     * main looper so the wrapped callback and the selection list are touched on the UI thread. On
     * success the selection is cleared before the callback runs; on error it is cleared only when
     * no callback was given, so a caller-supplied error handler still sees the selected ids.
     */
    private static class AddBookCallbackWrapper implements AddBookCallback {
        public final ActivityBookListAddBook activity;
        public final AddBookCallback callback;

        public AddBookCallbackWrapper(ActivityBookListAddBook activity, AddBookCallback callback) {
            this.activity = activity;
            this.callback = callback;
        }

        @Override
        public void onAddBookError(int code, final String message) {
            APP.hideProgressDialog();
            // Handler bound to the activity's main looper so the posted work runs on the UI
            // thread.
            Handler handler = new Handler(activity.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    if (callback != null) {
                        callback.onAddBookError(code, message);
                    } else {

                        activity.selectedBookIds.clear();
                    }
                }

            });
        }

        @Override
        public void onAddBookSuccess() {
            APP.hideProgressDialog();
            Handler handler = new Handler(activity.getMainLooper());
            handler.post(new Runnable() {

                @Override
                public void run() {
                    activity.selectedBookIds.clear();
                    if (callback != null) {
                        callback.onAddBookSuccess();
                    }
                }

            });
        }

    }

    /**
     * Starts with empty lists and page 1; onCreate resets pageIndex to 1 again before the first
     * load.
     */
    public ActivityBookListAddBook() {
        bookList = new ArrayList<>();
        selectedBookIds = new ArrayList<>();
        pageIndex = 1;
        loadingMore = false;
    }

    /**
     * Linear scan keeps the selection free of duplicates, so selecting the same id twice leaves
     * one entry.
     */
    private void addSelectedBookId(String bookId) {
        for (String selectedBookId : selectedBookIds) {
            if (bookId.equals(selectedBookId)) {
                return;
            }
        }
        selectedBookIds.add(bookId);
    }

    public void selectBook(String bookId) {
        addSelectedBookId(bookId);
    }

    /**
     * Returns true when the pick was turned into an activity result, telling the caller to stop;
     * outside SOURCE_ADD_MODE it does nothing and returns false.
     */
    public boolean tryAddBookDirectly(String bookName, String bookId, String author, String coverUrl){
        if (isFromCloudMode()) {
            setResultAndFinish(bookName, bookId, author, coverUrl);
            return true;
        }
        return false;
    }

    /**
     * With no selection the callback is told success at once, with no request and no progress
     * dialog; otherwise the ids go out in one request and the wrapper hides the dialog when it
     * answers.
     */
    private void submitSelectedBooks(AddBookCallback callBack)
    {
        if (selectedBookIds == null || selectedBookIds.size() == 0) {
            if (callBack != null) {
                callBack.onAddBookSuccess();
            }
            return;
        }
        // Copies the ids into an array in selection order for the request.
        String[] bookIds = new String[selectedBookIds.size()];

        int i = 0;
        for (String bookId : selectedBookIds) {
            bookIds[i] = bookId;
            ++i;
        }

        APP.showProgressDialog(getResources().getString(R.string.bksh_dialog_processing));
        BookListSearchManager.getInstance().addBookToBookList(bookListId, bookIds,
                new AddBookCallbackWrapper(this, callBack));
    }

    /**
     * Breaking right after remove stops the for-each loop before it advances over the modified
     * list, which would otherwise throw ConcurrentModificationException.
     */
    private void removeSelectedBookId(String bookId) {
        for (String selectedBookId : selectedBookIds) {
            if (bookId.equals(selectedBookId)) {
                selectedBookIds.remove(selectedBookId);
                break;
            }
        }
    }

    public void deselectBook(String bookId) {
        removeSelectedBookId(bookId);
    }

    /**
     * bookId must not be null, since equals is called on it.
     */
    public boolean isBookSelected(String bookId) {
        for (String selectedBookId : selectedBookIds) {
            if (bookId.equals(selectedBookId)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSelectedBooks() {
        return selectedBookIds != null && selectedBookIds.size() > 0;
    }

    /**
     * True only when the launching intent passed SOURCE_ADD_MODE; rows then return a result
     * instead of toggling selection.
     */
    public boolean isFromCloudMode() {
        return fromSource == SOURCE_ADD_MODE;
    }

    public boolean isFromModeTwo() {
        return fromSource == SOURCE_MODE_TWO;
    }

    public boolean isFromModeThree(){
        return fromSource == SOURCE_MODE_THREE;
    }

    /**
     * Starts submitting any pending selection with no callback and closes right away without
     * waiting for the answer; a failed request just clears the selection through the wrapper.
     */
    private void exitActivity() {
        submitSelectedBooks(null);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public boolean isSupportTranslucentBar() {
        return false;
    }

    /**
     * Only when a close was requested (back, navigation, or menu success) and the source is none
     * of the three modes, for example the default NO_SOURCE, does closing wait for the submit and
     * then open the book list screen for bookListId, on error as well as success. After a
     * successful menu submit the selection is already cleared, so this second submit answers
     * success at once. Every other case goes through exitActivity.
     */
    @Override
    public void finish() {
        if (finishRequested && !isFromCloudMode() && !isFromModeTwo() && !isFromModeThree()) {
            submitSelectedBooks(new AddBookCallback() {
                @Override
                public void onAddBookError(int code, String message) {
                    APP.showToast(message);
                    // Calls the superclass finish directly so this override is not entered again.
                    ActivityBookListAddBook.super.finish();
                    BookListNavigator.openBookList(ActivityBookListAddBook.this, "" + bookListId);
                }

                @Override
                public void onAddBookSuccess() {
                    ActivityBookListAddBook.super.finish();
                    BookListNavigator.openBookList(ActivityBookListAddBook.this, "" + bookListId);
                }
            });
        } else {
            exitActivity();
        }
    }

    /**
     * Adds the footer only once, guarded by the footer count; it is inflated with a null parent,
     * which the lint suppression covers.
     */
    @SuppressLint("InflateParams")
    private void addLoadMoreFooter() {
        if (bookListView.getFooterViewsCount() > 0) {
            return;
        }
        loadMoreFooter = (LinearLayout) LayoutInflater.from(getApplicationContext()).inflate(R.layout.cloud_note_book_footer, null);
        footerRetryView = ((LinearLayout) loadMoreFooter.findViewById(R.id.reConnection));
        bookListView.addFooterView(loadMoreFooter);
        footerRetryView.setOnClickListener(footerClickListener);
    }

    /**
     * Only the retry area reacts; it reloads the same page, since pageIndex advances only after a
     * successful load.
     */
    private View.OnClickListener footerClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            if (v == footerRetryView) {
                loadBooks();
            }
        }
    };

    /**
     * Setting searching makes handleBackPress leave the screen instead of just closing the panel,
     * since there is no book list to return to; the keyboard is raised on the search input.
     */
    private void showSearchMode() {
        searching = true;
        cloudView.setVisibility(View.GONE);
        bookListView.setVisibility(View.GONE);
        emptyView.setVisibility(View.VISIBLE);
        searchFrameLayout.setVisibility(View.VISIBLE);
        UiUtil.requestVirtualKeyboard(ActivityBookListAddBook.this, searchFrameLayout.getInputView());
    }

    /**
     * Order matters: extras are read, the layout and views are bound, and only then does init
     * attach the adapter and start the first load, which needs bookListView, loadMoreFooter and
     * countTextView to exist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 获取信息
        Intent intent = getIntent();
        if (intent != null) {
            // 0 is the default when the extra is absent and is treated as a missing list id below.
            bookListId = intent.getIntExtra(EXTRA_BOOK_LIST_ID, 0);
            bookListName = intent.getStringExtra(EXTRA_BOOK_LIST_NAME);
            bookCount = intent.getIntExtra(EXTRA_BOOK_LIST_BOOK_COUNT, 0);
            // Without the extra, fromSource stays NO_SOURCE, the mode that submits and then opens
            // the book list on close.
            fromSource = intent.getIntExtra(EXTRA_FROM_SOURCE, NO_SOURCE);
        }

        if (savedInstanceState != null) {
            // After recreation, the saved list id replaces the one from the intent.
            bookListId = savedInstanceState.getInt(EXTRA_BOOK_LIST_ID);
            bookListName = intent.getStringExtra(EXTRA_BOOK_LIST_NAME);
        }

        // With no list id the screen closes; finishRequested is still false, so finish takes the
        // exitActivity route and, with nothing selected, sends no request.
        if (bookListId == 0) {
            finish();
        }

        setContentView(R.layout.book_list__add_book_view);

        cloudView = findViewById(R.id.book_list__add_book_view__cloud);
        searchFrameLayout = (BookListSearchBookFrameLayout) findViewById(R.id.book_list__add_book_view__search);
        searchFrameLayout.init(bookListId, this);
        // The known count is handed to the search panel only when the intent supplied a non-zero
        // value.
        if(bookCount != 0){
            searchFrameLayout.setBookListTotalCount(bookCount);
        }

        // 加载书列表
        bookListView = (ListView) findViewById(R.id.book_list__add_book_view__cloud_book_list);

        // 空视图
        emptyView = findViewById(R.id.book_list__add_book_view__empty);
        TextView title = (TextView) findViewById(R.id.common_left_title_tv);
        title.setText(R.string.book_list__cloud_book_shelf__title);
        countTextView = (TextView) findViewById(R.id.common_right_content_tv);

        View inputView = findViewById(R.id.book_list__add_book_view__input_view);
        // Grey framed rectangle with radius 0 as the search entry's background.
        RoundRectDrawable roundRectDrawableNormal = new RoundRectDrawable(0);
        roundRectDrawableNormal.setFrameColor(Color.rgb(0xcc, 0xcc, 0xcc));
        roundRectDrawableNormal.setHasFrame(true);
        // Opening the panel here leaves searching false, so back closes the panel and returns to
        // the list instead of leaving the screen.
        inputView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                searchFrameLayout.setVisibility(View.VISIBLE);
                cloudView.setVisibility(View.GONE);
                UiUtil.requestVirtualKeyboard(ActivityBookListAddBook.this, searchFrameLayout.getInputView());
            }
        });

        inputView.setBackgroundDrawable(roundRectDrawableNormal);

        pageIndex = 1;
        init();
    }

    /**
     * Sends the book's name, id, author and cover URL back with RESULT_FIRST_USER; in
     * SOURCE_ADD_MODE the following finish takes the exitActivity route.
     */
    private void setResultAndFinish(String bookName, String bookId, String bookAuthor, String coverUrl){
        Intent intent = new Intent();
        intent.putExtra(KEY_BOOK_NAME, bookName);
        intent.putExtra(KEY_BOOK_ID, bookId);
        intent.putExtra(KEY_BOOK_AUTHOR, bookAuthor);
        intent.putExtra(KEY_COVER_URL, coverUrl);
        setResult(Activity.RESULT_FIRST_USER, intent);
        finish();
    }

    /**
     * Requests the page numbered pageIndex. On error the loading flag is cleared and the footer
     * switches to retry with pageIndex unchanged, so retry asks for the same page; on success
     * onBooksLoaded appends the rows and advances the page.
     */
    private void loadBooks() {
        showLoadingFooter();
        CloudSyncManager.getInstance().fetchBookListPage(new ListCallback<CloudBookItem>() {

            @Override
            public void onError(String description) {
                loadingMore = false;
                APP.showToast(R.string.tip_net_error);
                showLoadError();
                APP.hideProgressDialog();
            }

            @Override
            public void onSuccess(int code, List<CloudBookItem> list, int totalPage, int bookTotal) {
                // onBooksLoaded only posts its work, so the flag below is cleared before the rows
                // are appended on the UI thread.
                onBooksLoaded(list, totalPage, bookTotal);
                loadingMore = false;
                APP.hideProgressDialog();
            }
        }, pageIndex);
    }

    /**
     * Runs on the activity handler because the network callback may arrive on another thread; it
     * updates the count, marks download states, appends the page and advances pageIndex.
     */
    private void onBooksLoaded(final List<CloudBookItem> list, final int totalPage, final int bookTotal) {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                // The count label shows the server's total, not the number of rows loaded so far.
                countTextView.setText(String.format(getResources().getString(R.string.book_list__general_title__book_count), bookTotal));


                // An empty answer switches to search mode only while the adapter is still empty;
                // an empty later page just falls through and appends nothing.
                if ((list == null || list.isEmpty()) && bookAdapter.getCount() == 0) {
                    showSearchMode();
                    return;
                }

                int size = (list == null) ? 0 : list.size();
                CloudBookItem cloudBookItem = null;
                String bookPath = null;
                // A book whose file already exists is marked with status 4; otherwise status 1 is
                // copied only when the download manager reports 1 for that path, and any other
                // status is left as received.
                for (int i = 0; i < size; i++) {
                    cloudBookItem = list.get(i);
                    bookPath = cloudBookItem.getFilePath();
                    if (FILE.isExist(bookPath)) {
                        // 已经下载的书
                        cloudBookItem.downloadStatus = 4;
                    } else {
                        FileDownloadInfo info = Ebk3DownloadManager.getInstance().getDownloadInfo(bookPath);
                        if (info != null && info.downloadStatus == 1) {
                            cloudBookItem.downloadStatus = 1;
                        }
                    }
                }

                // Example: with totalPage 3, loading page 3 removes the footer; because scroll
                // loading requires a footer, no further pages are requested.
                if (pageIndex >= totalPage) {
                    // 最后一页
                    removeLoadMoreFooter();
                }

                if (list != null) {
                    for (CloudBookItem cloudBookItem1 : list) {
                        bookList.add(cloudBookItem1);
                    }
                }
                bookAdapter.notifyDataSetChanged();
                // Advanced only after a successful page, so the next load asks for the following
                // page.
                pageIndex++;
            }
        });
    }

    /**
     * Builds the footer, adapter, click and scroll handlers, then clears bookList and loads the
     * first page.
     */
    private void init() {
        // 添加脚
        addLoadMoreFooter();

        bookAdapter = new BaseAdapter() {

            @Override
            public int getCount() {
                return bookList.size();
            }

            @Override
            public Object getItem(int position) {
                if (position >= bookList.size()) {
                    return null;
                }

                return bookList.get(position);
            }

            @Override
            public long getItemId(int position) {
                // Row ids are not used; every row reports 0.
                return 0;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Recycled rows are reused; every field below is reset on each bind because a
                // recycled row still carries the previous book's state.
                if (convertView == null) {
                    convertView = LayoutInflater.from(ActivityBookListAddBook.this).inflate(R.layout.book_list__clound_book_item_view, parent, false);
                }
                // 书籍对象
                final CloudBookItem bookItem = (CloudBookItem) getItem(position);
                if (bookItem == null) {
                    return convertView;
                }
                View bookRoot = convertView.findViewById(R.id.book_list__clound_book_item_view__book_root);
                bookRoot.setVisibility(View.VISIBLE);

                String bookName = PATH.getBookNameNoQuotation(bookItem.name);

                // 图书icon
                final ImageView bookCoverIcon = (ImageView) convertView.findViewById(R.id.book_list__clound_book_item_view__book_icon);
                // The cover cache key is the cover directory plus the book name plus .jpg, and the
                // default cover's size is used as the decode size for both the cache lookup and
                // the download.
                String coverPath = PATH.getCoverDir() + bookName + ".jpg";
                Bitmap defaultBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.book_cover_default);
                int width = defaultBitmap.getWidth();
                int height = defaultBitmap.getHeight();
                Bitmap coverBitmap = VolleyLoader.getInstance().getCachedBitmap(coverPath, width, height);

                final DrawableCover drawableCover;
                // A recycled row's DrawableCover is reused so only its cover changes.
                if (bookCoverIcon.getDrawable() == null || !(bookCoverIcon.getDrawable() instanceof DrawableCover)) {
                    drawableCover = new DrawableCover(ActivityBookListAddBook.this, null, defaultBitmap, null, bookItem.type);
                    bookCoverIcon.setImageDrawable(drawableCover);
                } else {
                    drawableCover = (DrawableCover) bookCoverIcon.getDrawable();
                }

                // Stored on every bind; the download callbacks compare the cache key with it so an
                // answer for the book a recycled row used to show is ignored.
                drawableCover.mCoverPath = coverPath;
                // With no valid cached cover the default is shown and the cover is fetched by book
                // id; a book with an empty id keeps the default.
                if (BitmapUtil.isBitmapInvalid(coverBitmap)) {
                    drawableCover.resetAnim(bookCoverIcon);
                    final String bookId = bookItem.bookId;
                    if (!StringUtil.isEmpty(bookId)) {
                        String url = URL.URL_COVER_DOWNLOAD + bookId;
                        url = URL.appendURLParam(url);
                        VolleyLoader.getInstance().get(url, drawableCover.mCoverPath, new ImageListener() {
                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                                if (error != null && error.mCacheKey.equals(drawableCover.mCoverPath)) {
                                    Bitmap defaultBitmap = VolleyLoader.getInstance().get(ActivityBookListAddBook.this, R.drawable.book_cover_default);
                                    drawableCover.resetDefaultBitmap(defaultBitmap);
                                    drawableCover.invalidateSelf();
                                }
                            }

                            @Override
                            public void onResponse(ImageContainer response, boolean isImmediate) {
                                if (BitmapUtil.isBitmapInvalid(response.mBitmap)) return;
                                if (response.mCacheKey.equals(drawableCover.mCoverPath)) {
                                    drawableCover.setCoverAnim(response.mBitmap, bookCoverIcon);
                                    drawableCover.invalidateSelf();
                                }
                            }
                        }, width, height);
                    }
                } else {
                    // A valid cached cover is drawn at once without a download.
                    drawableCover.setCover(coverBitmap);
                    drawableCover.invalidateSelf();
                }

                // 图书名称
                TextView bookNameTextView = (TextView) bookRoot.findViewById(R.id.book_list__clound_book_item_view__book_name);
                bookNameTextView.setText(bookName);

                // 作者名称
                TextView authorNameTextView = (TextView) bookRoot.findViewById(R.id.book_list__clound_book_item_view__author);
                authorNameTextView.setText(bookItem.author);

                View addButton = convertView.findViewById(R.id.book_list__clound_book_item_view__add);
                View deleteButton = convertView.findViewById(R.id.book_list__clound_book_item_view__delete);

                // In SOURCE_ADD_MODE rows have no add or delete buttons, since tapping returns the
                // book instead of selecting it.
                if (isFromCloudMode()) {
                    addButton.setVisibility(View.GONE);
                    deleteButton.setVisibility(View.GONE);
                } else {
                    // Add button gets a red frame with a darker red while pressed; the delete
                    // button gets a plain grey frame.
                    RoundRectDrawable roundRectDrawableNormal = new RoundRectDrawable(0);
                    roundRectDrawableNormal.setFrameColor(Color.rgb(232, 85, 77));
                    roundRectDrawableNormal.setHasFrame(true);

                    RoundRectDrawable roundRectDrawableSelected = new RoundRectDrawable(0);
                    roundRectDrawableSelected.setFrameColor(Color.rgb(194, 68, 62));
                    roundRectDrawableSelected.setHasFrame(true);

                    addButton.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(roundRectDrawableNormal, roundRectDrawableSelected));

                    RoundRectDrawable roundRectDrawableNormalWithOut = new RoundRectDrawable(0);
                    roundRectDrawableNormalWithOut.setFrameColor(Color.rgb(153, 153, 153));
                    roundRectDrawableNormalWithOut.setHasFrame(true);
                    deleteButton.setBackgroundDrawable(roundRectDrawableNormalWithOut);

                    // Selected books show the delete button, others the add button, so recycled
                    // rows reflect the current selection.
                    int bookAdded = isBookSelected(bookItem.bookId) ? View.VISIBLE : View.GONE;
                    if (bookAdded == View.VISIBLE) {
                        addButton.setVisibility(View.GONE);
                        deleteButton.setVisibility(View.VISIBLE);
                    } else {
                        addButton.setVisibility(View.VISIBLE);
                        deleteButton.setVisibility(View.GONE);
                    }
                }

                return convertView;
            }
        };

        bookListView.setAdapter(bookAdapter);
        bookListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions past bookList, such as the footer, give null and are ignored.
                final CloudBookItem bookIteml = (CloudBookItem) bookAdapter.getItem(position);
                if (bookIteml == null) {
                    return;
                }

                // In SOURCE_ADD_MODE the book is returned with an empty cover URL and the screen
                // closes.
                if (tryAddBookDirectly(bookIteml.name, bookIteml.bookId, bookIteml.author, "")) return;

                // bookCount starts from the list's count passed in the intent and moves with each
                // toggle, so new selections stop at 300 while removing one is still allowed.
                // Example: intent count 299, one book selected makes 300, and the next unselected
                // tap only shows the limit toast.
                if (!isBookSelected(bookIteml.bookId)) {
                    if (bookCount >= 300) {
                        APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
                        return;
                    }
                }
                View addView = view.findViewById(R.id.book_list__clound_book_item_view__add);
                View deleteView = view.findViewById(R.id.book_list__clound_book_item_view__delete);
                // Toggles the selection, adjusts bookCount and flips the clicked row's buttons
                // directly instead of rebinding the list.
                if (isBookSelected(bookIteml.bookId)) {
                    deselectBook(bookIteml.bookId);
                    bookCount--;
                    addView.setVisibility(View.VISIBLE);
                    deleteView.setVisibility(View.GONE);
                } else {
                    selectBook(bookIteml.bookId);
                    bookCount++;
                    addView.setVisibility(View.GONE);
                    deleteView.setVisibility(View.VISIBLE);
                }
            }
        });

        // Emptied before the first page so rows appended by onBooksLoaded start from nothing.
        bookList.clear();
        loadBooks();
        // The scroll listener is passed through APP.setPauseOnScrollListener together with the
        // list view.
        APP.setPauseOnScrollListener(bookListView, new AbsListView.OnScrollListener() {

            private int lastVisiblePosition;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    // Loads the next page only when scrolling stops with the last data row
                    // visible, the footer still present, no load in flight and the retry area
                    // hidden; a failed page therefore waits for a retry tap.
                    if (lastVisiblePosition == bookAdapter.getCount() - 1) {
                        // 最后一个
                        if (bookListView.getFooterViewsCount() > 0) {
                            if (!loadingMore && footerRetryView.getVisibility() == View.GONE) {
                                loadingMore = true;
                                loadBooks();
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The visible count includes the footer, hence the second minus one. Example:
                // first visible 10 and 6 visible rows cover positions 10 to 15 with the footer at
                // 15, giving 14, which matches the last index of an adapter holding 15 books.
                lastVisiblePosition = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });
    }

    /**
     * Posted to the handler because it is called from the network error callback.
     */
    private void showLoadError() {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                loadMoreFooter.findViewById(R.id.loadMore).setVisibility(View.GONE);
                footerRetryView.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Runs directly on the caller's thread; loadBooks calls it before each request, hiding the
     * retry area again.
     */
    private void showLoadingFooter() {
        loadMoreFooter.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        footerRetryView.setVisibility(View.GONE);
    }

    /**
     * Without a footer there is nothing to remove, which also covers a repeated call after the
     * last page.
     */
    private void removeLoadMoreFooter() {
        if (bookListView.getFooterViewsCount() == 0) {
            return;
        }

        bookListView.removeFooterView(loadMoreFooter);
    }

    @Override
    public void onBackPressed() {
        handleBackPress();
    }

    @Override
    public void onNavigationClick(View v) {
        handleBackPress();
    }

    /**
     * When the search panel was opened from the input view (searching false), back only closes it
     * and shows the list again; otherwise it marks the close as requested so finish submits the
     * selection.
     */
    private void handleBackPress() {
        if (searchFrameLayout.getVisibility() == View.VISIBLE && !searching) {
            UiUtil.hideVirtualKeyboard(ActivityBookListAddBook.this, searchFrameLayout.getInputView());
            searchFrameLayout.setVisibility(View.GONE);
            cloudView.setVisibility(View.VISIBLE);
            return;
        }
        finishRequested = true;
        finish();
    }
    
    /**
     * Sets a result code only when books were selected and the source is mode two or three;
     * otherwise the result is left unchanged.
     */
    private void setResultBack(boolean hasAdd){
        if(hasAdd && isFromModeTwo()){
            setResult(4358);
        }
        if(hasAdd && isFromModeThree()){
            setResult(4359);
        }
    }

    @Override
    public void onPause() {
         super.onPause();
    }
    
    /**
     * Saves the list id and name under the same keys the intent uses.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(EXTRA_BOOK_LIST_ID, bookListId);
        outState.putString(EXTRA_BOOK_LIST_NAME, bookListName);
        super.onSaveInstanceState(outState);
    }

    /**
     * The add menu is inflated only outside SOURCE_ADD_MODE; the play trends view is added to the
     * toolbar and registered with AudioPlayEntryUtils.
     */
    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(bookListName);
        mToolbar.setTitleTextColor(Color.rgb(0xe6, 0x56, 0x4e));
        if (!isFromCloudMode()) {
            mToolbar.inflateMenu(R.menu.menu_booklist_addbook);
        }
        playTrendsView = new PlayTrendsView(this);
        playTrendsView.setViewCustom(getResources().getDimensionPixelSize(R.dimen.audio_play_trend_long),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_itempad),
                getResources().getDimensionPixelSize(R.dimen.audio_play_trend_item_width_bookshelf));
        playTrendsView.setApplyTheme(false);
        int padding = (int) getResources().getDimension(R.dimen.play_icon_padding);
        playTrendsView.setPadding(padding, padding, padding, padding);

        mToolbar.addCustomView(playTrendsView);
        AudioPlayEntryUtils.addView(playTrendsView);
    }

    /**
     * Any menu item submits the selection; on success the result code is set and the screen closes
     * through finish, and on error a toast is shown and the screen stays. The superclass result is
     * returned at once, before the request answers.
     */
    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Captured before submitting because the wrapper clears the selection on success, before
        // this callback runs.
        final  boolean hasSelectedBooks = hasSelectedBooks();
        submitSelectedBooks(new AddBookCallback() {
            @Override
            public void onAddBookError(int code, String message) {
                APP.showToast(message);
            }

            @Override
            public void onAddBookSuccess() {
                setResultBack(hasSelectedBooks);
                finishRequested = true;
                finish();
            }
        });
        return super.onToolMenuItemClick(item);
    }

}
