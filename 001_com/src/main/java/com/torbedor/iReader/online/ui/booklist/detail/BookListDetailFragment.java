/*
 * Shows one book list's detail screen: a header with up to four cover images and a blurred
 * backdrop, the paged list of books, a section of books other users have added, and collect, like,
 * share and comment actions. onCreateView builds the views and calls loadData. The first page is
 * fetched through requestDetail, parsed in parseDetail and drawn by renderDetail. If a response
 * arrives while the fragment is animating, rendering waits until onAnimation. Further pages come
 * through loadMoreListener, which updates page, loadedCount and hasMore until loadedCount reaches
 * totalCount. After that, refreshBookList adds the added-books footer. onActivityResult reloads
 * everything after the add, edit, comment and account screens return.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Share.BookShareStatus;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.account.Account;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.ui.ActivityOnline;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.online.ui.booklist.ActivityMyBookList;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.extension.view.BookShelfMenuView;
import com.torbedor.iReader.ui.extension.view.CircleImageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.iReader.ui.view.CustomListView;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.ui.view.widget.TitleBarLayout;
import com.torbedor.iReader.widget.ImageBlur;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.BookDetailNavigator;
import app.core.BookItemBase;
import app.core.BookListDetailPresenter;
import app.core.BookListNavigator;
import app.core.CommentNavigator;
import app.core.NetCallback;
import app.core.StatusBarHelper;
import app.core.StringUtil;

/**
 * 书单详情，在线，编辑详情
 */
public class BookListDetailFragment extends BaseFragment<BookListDetailPresenter> implements CustomListView.OnHeadOffsetChangedListener {
    public static final int SOURCE_EDIT = 1;
    public static final int SOURCE_ONLINE = 2;
    /**
     * Intent extra key that onActivityResult reads under request code 4361 and stores in
     * info.isPublic, which onShareClick then checks before it allows sharing.
     */
    public static final String CAN_SHARE = "canShare";
    /**
     * Set when a first-page response reaches the main thread while isAnimating() is true.
     * onAnimation then runs the render that was put off, so the list is not rebuilt in the middle
     * of an animation.
     */
    private boolean animationPending = false;
    /**
     * Holds the animated flag of the request whose render was put off, so that the later
     * refreshData call knows whether to leave the loading bar alone.
     */
    private boolean refreshPending = false;
    /**
     * Last status-bar font mode reported by onOffsetChanged. onResume applies it again, because
     * another screen may have changed the mode in between. It starts true.
     */
    private boolean statusBarLight = true;
    /**
     * True only while onCreateView runs with a saved state. During that time loadData skips the
     * network check, and requestDetail renders the restored bookListDetail without parsing or
     * fetching anything.
     */
    private boolean restoring;
    /**
     * Raw first-page response body, kept by requestDetail's callback until refreshData parses it
     * on the main thread.
     */
    private String cachedJson;

    /**
     * Despite its name, reloadData uses this as the page number to restart from. The first page is
     * always fetched separately, and renderDetail then moves page past it.
     */
    public static final int DEFAULT_PAGE_SIZE = 1;
    /**
     * Cap on the total book count. isBookLimitReached compares against it before the add-book
     * screen may open.
     */
    public static final int MAX_BOOKS = 300;

    public View replenishView;
    public ListLayoutView replenishListView;
    public ViewLoadMore listView;
    public BookListDetailAdapter bookListAdapter;
    public CommentListAdapter replenishAdapter;
    /**
     * Next page number to ask for when loading more. renderDetail raises it from 1 to 2 after the
     * first page is shown, and appendBooks raises it again after each extra page is added.
     */
    public int page = 1;
    /**
     * Cleared by onBooksLoaded once loadedCount reaches totalCount, or by loadMoreListener when a
     * page comes back empty. Once false, it stops both further requests and further counting.
     */
    public boolean hasMore = true;
    /**
     * Guard against overlapping load-more requests. Every result path in loadMoreListener clears
     * it on the UI thread.
     */
    public boolean loadingMore;
    /**
     * Running count of books received so far. It is compared with totalCount in onBooksLoaded and
     * reset to 0 by reloadData.
     */
    public int loadedCount = 0;
    /**
     * Total number of books in the list, taken from info.total in parseDetail and saved and
     * restored with the instance state.
     */
    public int totalCount;
    private BallProgressBar loadingBar;
    public String bookListId;
    public BookListData bookListDetail;
    public RelativeLayout loadMoreLayout;
    private View selfDividerLine;
    private int dividerHeight;
    private Drawable dividerDrawable;
    public BookListDetailApi bookListApi;

    private View divideLine;
    public TextView emptyTv;
    public View headView;
    public TextView shareNumTv;
    public TextView collectNumTv;
    public TextView commentNumTv;
    public TextView likeNumTv;
    private ViewHeadDetail headDetailView;
    public TextView hotTv;
    private TextView introHideTv;
    private ViewReplenishContainer replenishContainer;
    public ViewCenterDrawableTV replenishEmptyTv;
    public ViewCenterDrawableTV emptyHeadTv;
    public TextView replenishTitleTv;
    public TextView replenishCountTv;
    private CircleImageView avatarView;
    public TextView usernameTv;
    public TextView askTv;
    public TextView userLevelTv;
    public TextView tagTv;
    public TextView introTv;
    private TextView introDeployTv;
    public TextView infoTv;
    public TextView descTv;
    private TextView titleTv;
    public View noNetView;
    private PlayTrendsView playTrendsView;
    private TitleBarLayout titleBarLayout;
    private BookShelfMenuView introMenuView;
    private LinearLayout introContainer;
    private LinearLayout editContainer;
    private LinearLayout addBookEntry;
    private Button editButton;
    private View statusBarView;
    private View introLayout;
    private boolean blurApplied = false;
    private boolean firstCreate = true;
    private float density;
    /**
     * First filled with 130dp as a default. initViews then replaces it with the header view's
     * totalHeight minus 50dp.
     */
    private int introMaxHeight = Util.dipToPixel(APP.getAppContext(), 130);
    /**
     * Total count of books added by other users, read from the addition_books object in
     * parseDetail and kept across a saved instance state.
     */
    public int totalAddBooks;
    private LinearLayout replenishTitleLayout;
    private View rootView;
    /**
     * Static flag cleared in onCreate and set when the add-book screen returns (request code 4354
     * or 4359). Other screens can read it to learn that this list changed.
     */
    public static boolean needRefreshOnReturn = false;

    /**
     * One listener shared by every clickable header view, the no-network view, the title bar and
     * the load-more footer. onViewClick tells them apart by comparing the clicked view with the
     * fields.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onViewClick(v);
        }
    };

    /**
     * Fetches the next page for the list's scroll-to-bottom callback. On success it adds the books
     * through appendBooks and counts them through onBooksLoaded. An empty page ends paging and
     * adds the added-books footer.
     */
    public ViewLoadMore.OnLoadMoreListener loadMoreListener = new ViewLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            // Both guards are needed: hasMore stops requests after the last page, and loadingMore
            // drops repeat triggers while a request is still pending.
            if (!hasMore) {
                return;
            }
            if (loadingMore) {
                return;
            }
            loadingMore = true;
            // getFilterType() lets a subclass pick the filter. Here it is always "false", the same
            // value requestDetail passes for the first page.
            bookListApi.getBooklistDetail(bookListId, page, getFilterType(),
                    new NetCallback() {
                        @Override
                        public void onResult(int eventCode, Object data) {
                            switch (eventCode) {
                                // Event code 0 shows the list's error state and frees the guard,
                                // so the user can trigger loading again.
                                case 0:
                                    getActivity().runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            listView.showError();
                                            loadingMore = false;
                                        }
                                    });
                                    break;
                                // Event code 5 carries the response body as a String. A null body,
                                // a msg other than "OK", a missing body array, an empty parse or
                                // any exception all end in resetLoading and leave page and counts
                                // unchanged.
                                case 5:
                                    if (data == null) {
                                        resetLoading();
                                    } else {
                                        String detailJson = (String) data;
                                        try {
                                            JSONObject responseJson = new JSONObject(detailJson);
                                            JSONArray bookArray = new JSONArray();
                                            String msg = responseJson.getString("msg");
                                            if ("OK".equalsIgnoreCase(msg)) {
                                                bookArray = responseJson.getJSONArray("body");
                                                if (bookArray != null) {
                                                    // An empty page means the server has nothing more.
                                                    // Paging stops and refreshBookList adds the
                                                    // added-books footer, even though loadedCount may
                                                    // still be below totalCount.
                                                    if (bookArray.length() == 0) {
                                                        getActivity().runOnUiThread(new Runnable() {

                                                            @Override
                                                            public void run() {
                                                                hasMore = false;
                                                                refreshBookList();
                                                                loadingMore = false;
                                                            }
                                                        });
                                                    } else {
                                                        final ArrayList<BookItemBase> books = BookListDetailParser.parseBookItems(bookArray);
                                                        if (books != null && books.size() > 0) {
                                                            // appendBooks posts the adapter update to the
                                                            // fragment handler, and the count update runs
                                                            // through runOnUiThread. Both run on the main
                                                            // thread, so page, the adapter and loadedCount
                                                            // change together for each page.
                                                            appendBooks(books);
                                                            getActivity().runOnUiThread(new Runnable() {

                                                                @Override
                                                                public void run() {
                                                                    onBooksLoaded(books.size());
                                                                    loadingMore = false;
                                                                }
                                                            });
                                                        } else {
                                                            resetLoading();
                                                        }
                                                    }
                                                } else {
                                                    resetLoading();
                                                }
                                            } else {
                                                resetLoading();
                                            }
                                        } catch (Exception e) {
                                            resetLoading();
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                    });
        }
    };

    /**
     * The presenter is attached at construction, so every instance has one, including those the
     * system recreates.
     */
    public BookListDetailFragment() {
        super();
        setPresenter(new BookListDetailPresenter(this));
    }

    /**
     * Clears loadingMore on the UI thread, so that it is changed in the same thread as the other
     * paging state it is checked with.
     */
    private void resetLoading() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingMore = false;
            }
        });
    }

    /**
     * Toggles the collect state of the list. favoriteAble "true" means it is not yet collected, so
     * the add request is sent; any other value sends the remove request. A list whose status is
     * "check" shows a prompt instead.
     */
    private void onCollectClick() {
        if (bookListDetail == null || BookDetailNavigator.isIntercepted()) {
            return;
        }

        // Continues only when Util.doubleClickFilter(800) returns false, so that quick repeat taps
        // do not send a second request.
        if (!Util.doubleClickFilter(800)) {
            if (bookListDetail != null && "check".equalsIgnoreCase(bookListDetail.status)) {
                APP.showToast(R.string.booklist_detail_collect_prompt);
                return;
            }

            if (!"true".equalsIgnoreCase(bookListDetail.favoriteAble)) {
                BookListDetailApi api = new BookListDetailApi();
                api.removeBooklistFromCollect(bookListId, new NetCallback() {
                    @Override
                    public void onResult(int eventCode, Object data) {
                        switch (eventCode) {
                            case 5:
                                if (data != null) {
                                    String detailJson = (String) data;
                                    try {
                                        JSONObject responseJson = new JSONObject(detailJson);
                                        int httpCode = responseJson.getInt("code");
                                        // Code 0 means success. The local count and flag are
                                        // updated first, then ActivityMyBookList.sNeedRefresh
                                        // marks the user's list screen for reloading, and only
                                        // then is the label redrawn. For example, favNum 12
                                        // becomes 11 after removal.
                                        if (httpCode == 0) {
                                            bookListDetail.favNum--;
                                            bookListDetail.favoriteAble = "true";
                                            ActivityMyBookList.sNeedRefresh = true;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + bookListDetail.favNum);
                                                    setTopDrawable(collectNumTv, R.drawable.booklist_collect_normal);
                                                    APP.showToast(R.string.booklist_detail_cancle_collect_sucess);
                                                }
                                            });
                                        } else {
                                            // These two response codes end without a toast. Any
                                            // other non-zero code shows the server's msg text.
                                            if (httpCode == 31201 || httpCode == 31202) {
                                                return;
                                            }
                                            APP.showToast(responseJson.getString("msg"));
                                        }
                                    } catch (JSONException e) {
                                        LOG.e(e);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            } else {
                BookListDetailApi api = new BookListDetailApi();
                api.addBooklistToCollect(bookListId, new NetCallback() {
                    @Override
                    public void onResult(int eventCode, Object data) {
                        switch (eventCode) {
                            case 5:
                                if (data != null) {
                                    String detailJson = (String) data;
                                    try {
                                        JSONObject responseJson = new JSONObject(detailJson);
                                        int httpCode = responseJson.getInt("code");
                                        // Mirror of the remove branch: the count rises by one and
                                        // favoriteAble turns "false", so the next tap on the same
                                        // view sends the remove request.
                                        if (httpCode == 0) {
                                            bookListDetail.favNum++;
                                            bookListDetail.favoriteAble = "false";
                                            ActivityMyBookList.sNeedRefresh = true;
                                            getActivity().runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + bookListDetail.favNum);
                                                    setTopDrawable(collectNumTv, R.drawable.booklist_collect_press);
                                                    APP.showToast(R.string.booklist_detail_add_collect_sucess);
                                                }
                                            });
                                        } else {
                                            if (httpCode == 31201 || httpCode == 31202) {
                                                return;
                                            }
                                            APP.showToast(responseJson.getString("msg"));
                                        }
                                    } catch (JSONException e) {
                                        LOG.e(e);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
            }
        }
    }

    /**
     * Sends a like only while likable is "true". After a success, likable turns "false", so later
     * taps do nothing; this screen has no unlike path.
     */
    private void onLikeClick() {
        if (bookListDetail == null || BookDetailNavigator.isIntercepted()) {
            return;
        }

        if ("true".equalsIgnoreCase(bookListDetail.likable)) {
            BookListDetailApi api = new BookListDetailApi();
            api.likeBooklist(bookListId, new NetCallback() {

                @Override
                public void onResult(int eventCode, Object data) {
                    switch (eventCode) {
                        case 5:
                            if (data != null) {
                                String detailJson = (String) data;
                                try {
                                    JSONObject responseJson = new JSONObject(detailJson);
                                    int httpCode = responseJson.getInt("code");
                                    // On code 0 the count rises, for example from 5 to 6. The icon
                                    // switches to the pressed drawable and the label shows the
                                    // like text followed by the new count.
                                    if (httpCode == 0) {
                                        bookListDetail.likable = "false";
                                        bookListDetail.likeNum++;
                                        ActivityMyBookList.sNeedRefresh = true;
                                        getActivity().runOnUiThread(new Runnable() {

                                            @Override
                                            public void run() {
                                                setTopDrawable(likeNumTv, R.drawable.booklist_like_press);
                                                likeNumTv.setText(APP.getString(R.string.booklist_detail_dolike) + " " + bookListDetail.likeNum);
                                            }
                                        });
                                    } else {
                                        APP.showToast(responseJson.getString("msg"));
                                    }
                                } catch (JSONException e) {
                                    LOG.e(e);
                                }
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Loads the cover for one header slot (0 to 3). It first tries the bitmap cache and falls back
     * to VolleyLoader, which fetches the image from the book's extraInfo.
     */
    private void loadCover(final int postion) {
        if (bookListDetail == null) {
            return;
        }

        ArrayList<BookItemBase> books = bookListDetail.books;
        if (books == null || postion >= books.size()) {
            return;
        }
        BookListBookInfo item = (BookListBookInfo) bookListDetail.books.get(postion);
        // The cache key comes from the extraInfo string, so the same book always maps to the same
        // cached bitmap.
        final String bitmapKey = FileDownloadConfig.getDownloadFullIconPathHashCode(item.extraInfo);
        // Records which key this slot expects. A late response is drawn only if the slot still
        // expects the same key, so an old request cannot paint over a newer cover after a reload.
        headDetailView.putText(postion, bitmapKey);

        Bitmap bmp = VolleyLoader.getInstance().getCachedBitmap(bitmapKey);
        // A valid cached bitmap is drawn at once. Otherwise the asynchronous load is started and
        // errors are ignored, which leaves the slot empty.
        if (BitmapUtil.isBitmapInvalid(bmp)) {
            VolleyLoader.getInstance().get(item.extraInfo, bitmapKey, new ImageListener() {

                @Override
                public void onErrorResponse(ErrorVolley error) {
                }

                @Override
                public void onResponse(ImageContainer response, boolean isImmediate) {
                    if (!BitmapUtil.isBitmapInvalid(response.mBitmap)
                            && response.mCacheKey.equals(headDetailView.getText(postion))) {
                        showBlurredCover(postion, response.mBitmap, response.mCacheKey);
                    }
                }
            });
        } else {
            showBlurredCover(postion, bmp, bitmapKey);
        }
    }

    /**
     * Puts the cover into its header layer. Layer 4 holds the blurred backdrop, which comes only
     * from the first cover that arrives.
     */
    private void showBlurredCover(int position, Bitmap bmpOriginal, String bitmapKey) {
        headDetailView.setLayer(position, new BitmapDrawable(bmpOriginal));
        headDetailView.invalidate();

        // blurApplied makes the backdrop be built once per render. resetBlurFlag clears it before
        // a reload, so a changed first cover can replace it.
        if (!blurApplied) {
            try {
                // ImageBlur builds the blurred bitmap from the cached image under bitmapKey, with
                // radius argument 13. Any Throwable is logged, so a failed blur leaves the header
                // without a backdrop.
                Bitmap bmpBlur = ImageBlur.loadBlurredBitmap(getActivity(), bitmapKey, 13);
                if (bmpBlur != null) {
                    headDetailView.setLayer(4, new BitmapDrawable(bmpBlur));
                    blurApplied = true;
                }
            } catch (Throwable e) {
                LOG.e(e);
            }
        }
    }

    /**
     * 隐藏
     */
    private void hideView(View v, boolean remove) {
        if (v == null) {
            return;
        }
        // Changes nothing unless the view is currently VISIBLE. A GONE view stays GONE even when
        // remove is false.
        int visibility = v.getVisibility();
        if (visibility == View.VISIBLE) {
            v.setVisibility(remove ? View.GONE : View.INVISIBLE);
        }
    }

    /**
     * 显示
     */
    private void showView(View v) {
        if (v == null) {
            return;
        }
        if (v.getVisibility() != View.VISIBLE) {
            v.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 是否是自己的书单
     */
    private boolean isOwner() {
        // The owner check compares the list's userName with the signed-in account name, ignoring
        // case. A missing detail or userName counts as not the owner.
        if (bookListDetail != null && bookListDetail.userName != null && bookListDetail.userName
                .equalsIgnoreCase(Account.getInstance().getUserName())) {
            return true;
        }
        return false;
    }

    /**
     * 获取TextView文字宽度
     */
    public static float measureTextWidth(TextView mText) {

        // Measures the whole text as one line, using a new Paint that carries only the view's text
        // size. renderDetail uses the result to decide whether the intro needs an expand control.
        Paint paint = new Paint();
        paint.setTextSize(mText.getTextSize());
        float textWidth = paint.measureText(mText.getText()
                .toString());
        return textWidth;
    }

    @Deprecated
    public static BookListDetailFragment newInstance(String bookListId) {
        // Puts the list id under "bookListId", the key onCreate reads. A presenter is also
        // attached here, in addition to the one the constructor already set.
        BookListDetailFragment fragment = new BookListDetailFragment();
        fragment.setPresenter(new BookListDetailPresenter(fragment));

        Bundle args = new Bundle();
        args.putString("bookListId", bookListId);
        fragment.setArguments(args);

        return fragment;
    }

    private void parseDetail(String json) {
        // Starts from an empty BookListData. When msg is not "OK", the field holds that empty
        // object rather than null. It becomes null only if parseBookListData returns null.
        bookListDetail = new BookListData();
        try {
            JSONObject detail = new JSONObject(json);
            String msg = detail.getString("msg");

            if ("OK".equalsIgnoreCase(msg)) {
                JSONObject body = detail.getJSONObject("body");
                bookListDetail = BookListDetailParser.parseBookListData(body);

                if (bookListDetail == null) {
                    return;
                }
                // totalCount is what onBooksLoaded compares the loaded count against. For example,
                // total 25 with a first page of 10 leaves hasMore true.
                totalCount = bookListDetail.info.total;
                JSONArray books = body.getJSONArray("books");

                bookListDetail.books = BookListDetailParser.parseBookItems(books);

                // The addition_books object supplies both the added-book total and its array. The
                // total is stored twice: in info.bookCount for refreshBookList's footer, and in
                // totalAddBooks for the saved state.
                JSONObject additionBooks = body.getJSONObject("addition_books");
                bookListDetail.info.bookCount = additionBooks.optInt(BookListFields.ADDITION_BOOKS_TOTAL);
                JSONArray addArray = additionBooks.getJSONArray("addition_books");
                totalAddBooks = additionBooks.getInt(BookListFields.ADDITION_BOOKS_TOTAL);
                bookListDetail.additionBooks = BookListDetailParser.parseAdditionBooks(addArray);
            }
        } catch (JSONException e) {
            LOG.e(e);
        } catch (NumberFormatException e) {
            LOG.e(e);
        }
    }

    /**
     * The owner gets the edit bar, with edit and add-book entries, instead of the added-books
     * container. Everyone else, or a list with no userName, sees only the added-books container.
     */
    private void bindEditEntry() {
        if (bookListDetail == null || TextUtils.isEmpty(bookListDetail.userName) || !isOwner()) {
            replenishContainer.setVisibility(View.VISIBLE);
            return;
        }

        editContainer = (LinearLayout) rootView.findViewById(R.id.detail_edit_container);
        editButton = (Button) rootView.findViewById(R.id.booklist_edit_bt);
        addBookEntry = (LinearLayout) rootView.findViewById(R.id.detail_edit_add_book);

        editContainer.setVisibility(View.VISIBLE);
        replenishContainer.setVisibility(View.GONE);

        editButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opening the editor needs a list name. The request code is chosen inside
                // BookListNavigator, so onActivityResult sees it through one of its reload
                // branches.
                if (bookListDetail != null && !TextUtils.isEmpty(bookListDetail.info.name)) {
                    BookListNavigator.startEdit(getActivity(), bookListId, bookListDetail.info.name);
                }
            }
        });

        addBookEntry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Source 3 and request code 4359 go to the add-book screen. When it returns,
                // onActivityResult sets needRefreshOnReturn and reloads the list.
                startAddBookActivity(3, 4359);
            }
        });
    }

    /**
     * Called before each reload in onActivityResult, so that the next render draws the backdrop
     * again from the new first cover.
     */
    private void resetBlurFlag() {
        blurApplied = false;
    }

    /**
     * Finds and inflates every view. This must run before bindClickListeners, loadData and
     * renderDetail, all of which use these fields without null checks.
     */
    public void initViews() {
        listView = (ViewLoadMore) rootView.findViewById(R.id.listView_lv);

        // The added-books section is a separate view tree. refreshBookList attaches it to the list
        // as a footer only once paging has ended.
        replenishView = View.inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_replenish_part, null);
        replenishCountTv = (TextView) replenishView.findViewById(R.id.common_right_content_tv);
        replenishTitleLayout = (LinearLayout) replenishView.findViewById(R.id.replenish_title_ll);
        replenishListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        replenishTitleTv = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotTv = (TextView) replenishView.findViewById(R.id.hot_tv);
        divideLine = replenishView.findViewById(R.id.divide_line);
        replenishEmptyTv = (ViewCenterDrawableTV) replenishView.findViewById(R.id.replenish_default_tv);
        replenishTitleTv.setText(APP.getString(R.string.booklist_detail_repenish));

        noNetView = rootView.findViewById(R.id.booklist_channel_no_net);

        // The host activity changes the layout: the edit activity removes title padding and shows
        // a divider line, and the online activity shows the hot label.
        if (getActivity() instanceof ActivityDetailEdit) {
            replenishTitleLayout.setPadding(0, 0, 0, 0);
            divideLine.setVisibility(View.VISIBLE);
        }
        if (getActivity() instanceof ActivityOnline) {
            hotTv.setVisibility(View.VISIBLE);
        }

        headView = View.inflate(IreaderApplication.getInstance(), R.layout.booklist_detail_head, null);
        shareNumTv = (TextView) headView.findViewById(R.id.booklist_share_num_tv);
        collectNumTv = (TextView) headView.findViewById(R.id.booklist_collect_num_tv);
        commentNumTv = (TextView) headView.findViewById(R.id.booklist_comment_num_tv);
        likeNumTv = (TextView) headView.findViewById(R.id.booklist_like_num_tv);
        tagTv = (TextView) headView.findViewById(R.id.booklist_tag_tv);
        usernameTv = (TextView) headView.findViewById(R.id.booklist_username_tv);
        userLevelTv = (TextView) headView.findViewById(R.id.booklist_user_level_tv);
        introTv = (TextView) headView.findViewById(R.id.booklist_intruduce_tv);
        introDeployTv = (TextView) headView.findViewById(R.id.booklist_intruduce_deploy);
        askTv = (TextView) headView.findViewById(R.id.ask_booklist_tv);
        selfDividerLine = headView.findViewById(R.id.self_default_divide_h_line);
        avatarView = (CircleImageView) headView.findViewById(R.id.avatar_iv);
        introMenuView = (BookShelfMenuView) headView.findViewById(R.id.intuduce_iv);
        introMenuView.setData(Util.dipToPixel(getActivity(), 75), Util.dipToPixel(getActivity(), 10), VolleyLoader.getInstance().get(getActivity(), R.drawable.booklist_intuduce_iv));
        introContainer = (LinearLayout) headView.findViewById(R.id.head_intruduce_ll);
        headDetailView = (ViewHeadDetail) headView.findViewById(R.id.head_view_iv);
        introHideTv = (TextView) headView.findViewById(R.id.booklist_intrudcue_hide_tv);
        emptyHeadTv = (ViewCenterDrawableTV) headView.findViewById(R.id.replenish_default_tv);

        // The header scrolls as the list's first row. Its height, minus 50dp, also sets
        // introMaxHeight.
        listView.addHeaderView(headView);
        introLayout = headView.findViewById(R.id.booklist_intruduce_ll);
        introMaxHeight = (int) (headDetailView.totalHeight - Util.dipToPixel(getActivity(), 50));

        titleBarLayout = (TitleBarLayout) rootView.findViewById(R.id.detail_title_bar);
        emptyTv = (TextView) rootView.findViewById(R.id.tv_empty);
        titleBarLayout.getTitleBar().setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        titleBarLayout.getTitleBar().setTitleTextColor(Color.BLACK);
        titleBarLayout.getTitleBar().setColorFilter(Color.BLACK);
        titleBarLayout.getTitleBar().setImmersive(getIsImmersive());
        titleBarLayout.getTitleBar().setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        titleBarLayout.setShadeVisible(true);
        titleBarLayout.getTitleBar().setImmersive(getIsImmersive());

        // An audio-playback indicator is placed in the title bar and registered with
        // AudioPlayEntryUtils. onDestroy unregisters it again.
        playTrendsView = new PlayTrendsView(getActivity());
        ViewGroup.LayoutParams mLayoutParams = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        playTrendsView.setLayoutParams(mLayoutParams);

        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);

        titleBarLayout.getTitleBar().addMenuView(playTrendsView);

        com.torbedor.iReader.voice.AudioPlayEntryUtils.addView(playTrendsView);

        replenishContainer = (ViewReplenishContainer) rootView.findViewById(R.id.replenish_container_ll);

        // The container gets this fragment so that it can reach the fragment. It stays hidden
        // until bindEditEntry decides between it and the owner's edit bar.
        replenishContainer.setFragment(this);
        //默认隐藏
        replenishContainer.setVisibility(View.GONE);

        loadingBar = (BallProgressBar) rootView.findViewById(R.id.loading_progressBar);
        statusBarView = rootView.findViewById(R.id.status);

        statusBarView.setBackgroundColor(StatusBarHelper.getStatusBarCoverColor());

        int statusHeight = 0;
        View headViewFl = headView.findViewById(R.id.head_fl);
        // With a translucent status bar, the header grows by the status bar height and its content
        // shifts down by the same amount. For example, a 72px bar makes a 600px header 672px, and
        // the separate status view covers those top 72px.
        if (isTranslucentStatus()) {
            statusHeight = Util.getStatusBarHeight();
            ViewHeadDetail head = (ViewHeadDetail) headViewFl.findViewById(R.id.head_view_iv);
            // set head layout to status bar+ default height
            head.getLayoutParams().height += statusHeight;
            head.offsetY(statusHeight);
            statusBarView.setVisibility(View.VISIBLE);
            statusBarView.getLayoutParams().height = statusHeight;
        } else {
            statusBarView.setVisibility(View.GONE);
        }

        // The list drives the title bar and its shade from the header's scroll position. It
        // reports the font-colour change through onOffsetChanged, which this fragment registers
        // for.
        listView.bindToolbar(titleBarLayout.getTitleBar(), titleBarLayout.getShadeView());
        listView.setHeadView(headViewFl);
        listView.setSupportFontStatusColor(StatusBarHelper.supportsStatusFontColor());
        listView.setStatusHeight(statusHeight);
        listView.setOnHeadOffsetChangedListener(this);
    }

    /**
     * Adds a page's size to loadedCount and ends paging when the total is reached. For example,
     * with totalCount 25, pages of 10, 10 and 5 give 10, 20 and then 25, which clears hasMore and
     * adds the added-books footer. Once hasMore is false, further calls do nothing.
     */
    public void onBooksLoaded(int total) {
        if (!hasMore) {
            return;
        }
        loadedCount += total;
        if (loadedCount < totalCount) {
            hasMore = true;
        } else {
            hasMore = false;
            refreshBookList();
        }
    }

    /**
     * Compares the list's full book count, from info.getTotalBookCount(), with MAX_BOOKS. If the
     * cap is reached it shows a toast and returns true, so callers can simply return.
     */
    public boolean isBookLimitReached() {
        if (bookListDetail.books != null && bookListDetail.info.getTotalBookCount() >= MAX_BOOKS) {
            APP.showToast(R.string.booklist_most_add_book_numbers);
            return true;
        }

        return false;
    }

    /**
     * Without a network, only the no-network view is shown. Tapping it later calls requestDetail
     * again through onViewClick. During restore the check is skipped, because the data is already
     * at hand.
     */
    public void loadData() {
        if (!restoring) {
            int netType = DeviceInfor.getNetType(getActivity());
            if (netType == -1) {
                showView(noNetView);
                hideView(loadingBar, false);
                return;
            }
        }
        requestDetail(false);
    }

    /**
     * Runs on the fragment handler. page advances only when an adapter exists, so a page that
     * arrives before the first render does not move the page counter.
     */
    public void appendBooks(final ArrayList books) {
        getHandler().post(new Runnable() {
            @Override
            public void run() {
                if (bookListAdapter != null) {
                    bookListAdapter.addItems(books);
                    bookListAdapter.notifyDataSetChanged();
                    page++;
                }
            }
        });
    }

    /**
     * Opens the add-book screen for a result, unless navigation is blocked or the book cap is
     * reached. The list's id, name, current count and the caller's source go along as extras.
     */
    public void startAddBookActivity(int source, int requestCode) {
        if (BookDetailNavigator.isIntercepted()) {
            return;
        }

        if (isBookLimitReached()) {
            return;
        }

        Intent intent;

        intent = new Intent(getActivity(), ActivityBookListAddBook.class);

        // A list id that is not numeric is sent as 0. For example, "123" gives 123, and "abc"
        // gives 0.
        int listId = 0;
        try {
            listId = Integer.parseInt(bookListId);
        } catch (Exception e) {
        }

        intent.putExtra("BOOK_LIST_ID", listId);
        intent.putExtra("FROM_SOURCE", source);
        intent.putExtra("BOOK_LIST_NAME", bookListDetail.info.name);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", bookListDetail.info.getTotalBookCount());
        startActivityForResult(intent, requestCode);
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Shares the list as a web page, but only when its status is not "check", it is public and it
     * has at least one book. The first book's extraInfo is the fourth value passed to
     * buildShareData.
     */
    public void onShareClick() {
        if (BookDetailNavigator.isIntercepted()) {
            return;
        }
        if (bookListDetail != null && "check".equalsIgnoreCase(bookListDetail.status)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        }

        if (bookListDetail != null && !"public".equalsIgnoreCase(bookListDetail.info.isPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
            return;
        }
        if (bookListDetail != null && bookListDetail.books != null && bookListDetail.books.size() > 0) {
            BookListBookInfo book = (BookListBookInfo) bookListDetail.books.get(0);
            if (book != null) {
                // The id appears twice in the link. For id 42 the result is URL_BOOKLIST_SHARE +
                // "42&id=42&act=share", and URL.appendURLParam then extends it further.
                String url = URL.URL_BOOKLIST_SHARE + bookListDetail.info.id + "&id=" + bookListDetail.info.id + "&act=share";
                JSONObject response = BookDetailNavigator.buildShareData(APP.getString(R.string.my_booklist_my) + ":" + bookListDetail.info.name, bookListDetail.info.description, URL.appendURLParam(url), book.extraInfo);
                // 分享
                Share.getInstance().shareWeb(getActivity(), response, new BookShareStatus());
            } else {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else {
            // A list with no books shows the cannot-share toast. If bookListDetail is null, the
            // method ends silently.
            if (bookListDetail != null && (bookListDetail.books == null || bookListDetail.books.size() == 0)) {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        }
    }

    /**
     * Adds a 45dp tappable row to the end of the given group. Its text is the load-more string run
     * through IMenu.file2ShelfHTML with count. The caller must keep the returned view in the
     * loadMoreLayout field, because onViewClick recognises the tap by comparing with that field.
     */
    public RelativeLayout addLoadMoreFooter(ViewGroup vp, int count) {
        RelativeLayout loadMoreLayout = (RelativeLayout) LayoutInflater.from(IreaderApplication.getInstance()).inflate(R.layout.booklist_detail_item_load_more, null);
        TextView loadTv = (TextView) loadMoreLayout.findViewById(R.id.click_load_more_tv);
        String text = APP.getString(R.string.booklist_detail_load_more);
        text = IMenu.file2ShelfHTML(text, count);
        loadTv.setText(text);
        vp.addView(loadMoreLayout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel2(getActivity(), 45)));
        loadMoreLayout.setOnClickListener(itemClickListener);
        return loadMoreLayout;
    }

    /**
     * 处理点击事件
     */
    public void onViewClick(View v) {
        // Every shared click ends up here. Each branch is matched by view identity, so a view
        // added to bindClickListeners also needs a branch here.
        if (v == collectNumTv) {
            onCollectClick();
        } else if (v == shareNumTv) {
            onShareClick();
        } else if (v == commentNumTv) {
            // The comment list needs both an id and a list name. It also receives the canAdd value
            // for that screen.
            if (bookListDetail == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(bookListDetail.info.name)) {
                return;
            }

            CommentNavigator.startCommentList(getActivity(), bookListId, bookListDetail.info.name, bookListDetail.info.canAdd);
        } else if (v == likeNumTv) {
            onLikeClick();
        } else if (v == loadMoreLayout) {
            if (bookListDetail == null || TextUtils.isEmpty(bookListId) || TextUtils.isEmpty(bookListDetail.info.name)) {
                return;
            }
            BookListNavigator.startReplenishList(APP.getCurrActivity(), bookListDetail.info.bookCount, bookListId,
                    bookListDetail.info.name, bookListDetail.info.canAdd);
        } else if (v == noNetView) {
            int netType = DeviceInfor.getNetType(getActivity());
            if (netType == -1) {
                APP.showToast(R.string.booklist_nonet_toast);
                return;
            }
            requestDetail(false);
        } else if (v == headDetailView) {
            Object isShow = introMenuView.getTag();
            if (isShow == null) {
                introMenuView.setTag("true");
                introContainer.setVisibility(View.VISIBLE);
                introMenuView.startAnim();
                Animation enterAni = AnimationUtils.loadAnimation(getActivity(),
                        R.anim.anim_bookshelf_menu_enter);
                enterAni.setInterpolator(new OvershootInterpolator(1.5f));
                enterAni.setDuration(250);
                introContainer.startAnimation(enterAni);
            } else {
                // Hiding the panel also collapses the expanded intro text and resets introLayout's
                // tag to "false", so the next expand starts from the short view.
                if ("true".equalsIgnoreCase((String) isShow)) {
                    introMenuView.setTag("false");
                    introMenuView.endAnim();
                    introDeployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                    introLayout.setTag("false");
                    introHideTv.setVisibility(View.GONE);

                    Animation enterAni = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.options_panel_exit);
                    enterAni.setInterpolator(new OvershootInterpolator(1.5f));
                    enterAni.setDuration(250);
                    enterAni.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            // The container is set to GONE only after the exit animation ends, and
                            // that step is posted to the handler. If it were hidden at once, the
                            // animation would never be seen.
                            getHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    introContainer.setVisibility(View.GONE);
                                }
                            });
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                    introContainer.startAnimation(enterAni);
                } else {
                    introMenuView.setTag("true");
                    introContainer.setVisibility(View.VISIBLE);
                    introMenuView.startAnim();
                    Animation enterAni = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.anim_bookshelf_menu_enter);
                    enterAni.setInterpolator(new OvershootInterpolator(1.5f));
                    enterAni.setDuration(250);
                    introContainer.startAnimation(enterAni);
                }
            }

        } else if (v == introLayout) {
            Object isDeploy = introLayout.getTag();
            if (isDeploy == null) {
                introDeployTv.setText(APP.getString(R.string.booklist_detail_up));
                introLayout.setTag("true");
                introHideTv.setVisibility(View.VISIBLE);
                introHideTv.setText(bookListDetail.info.description);
            } else {
                if ("true".equalsIgnoreCase((String) isDeploy)) {
                    introDeployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                    introLayout.setTag("false");
                    introHideTv.setVisibility(View.GONE);
                } else {
                    introDeployTv.setText(APP.getString(R.string.booklist_detail_up));
                    introLayout.setTag("true");
                    introHideTv.setVisibility(View.VISIBLE);
                    introHideTv.setText(bookListDetail.info.description);
                }

            }
        }
    }

    // 在渲染之前调用可能为null，需要判空
    public void refreshBookList() {
        // Adds the footer shown after the last page. With no added books, the edit activity gets
        // the empty replenish view and other activities get the list's end state. Otherwise an
        // adapter over the added books is built.
        if (bookListDetail == null) {
            return;
        }
        if (bookListDetail.additionBooks == null || bookListDetail.additionBooks.size() <= 0) {
            if (getActivity() instanceof ActivityDetailEdit) {
                listView.removeAddedFooter();
                replenishEmptyTv.setVisibility(View.VISIBLE);
                listView.addFooterView(replenishView);
            } else {
                listView.showEndState();
            }
            return;
        }
        // The adapter is rebuilt on each call from bookListDetail.additionBooks, which parseDetail
        // fills from the first-page response only.
        replenishAdapter = new CommentListAdapter(getActivity(), bookListDetail.additionBooks, bookListId,
                bookListDetail.info.name, bookListDetail.info.canAdd);
        replenishListView.setAdapter(replenishAdapter);
        replenishAdapter.notifyDataSetChanged();

        int totalCount = bookListDetail.info.bookCount;
        // The load-more row appears only when there are more than 3 added books. For example,
        // bookCount 7 adds a row with 7 in its text, while 3 adds none.
        if (totalCount > 3) {
            loadMoreLayout = addLoadMoreFooter(replenishListView, totalCount);
        }
        // Any earlier footer is removed first, so that repeated calls, such as an empty page after
        // the total was already reached, do not stack several replenish views.
        listView.removeAddedFooter();
        replenishEmptyTv.setVisibility(View.GONE);
        listView.addFooterView(replenishView);
        listView.setHasAddBooksFootView(true);
    }

    /**
     * 请求详情
     */
    public void requestDetail(final boolean animated) {
        // Fetches the first page. When animated is true, as it is for reloads, the loading bar is
        // neither shown nor hidden by this path.
        if (bookListApi == null) {
            bookListApi = new BookListDetailApi();
        }
        hideView(noNetView, true);

        // During restore the saved object is drawn as it is and no request is sent.
        if (restoring) {
            refreshData(false);
            return;
        }

        if (!animated) {
            showView(loadingBar);
        }
        bookListApi.getBooklistDetailFirstPage(bookListId, "false",
                new NetCallback() {
                    @Override
                    public void onResult(int eventCode, Object data) {
                        switch (eventCode) {
                            case 5:
                                if (data == null) {
                                    if (!animated) {
                                        hideView(loadingBar, true);
                                    }
                                } else {
                                    // The body is stored before the main-thread hop, and
                                    // refreshData reads it from the field, not from the callback.
                                    cachedJson = (String) data;
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            refreshPending = animated;
                                            // If the fragment is animating, the render is parked
                                            // in animationPending and refreshPending and
                                            // onAnimation carries it out later. Otherwise it runs
                                            // now and any stale parked flag is cleared.
                                            if (isAnimating()) {
                                                animationPending = true;
                                            } else {
                                                animationPending = false;
                                                refreshData(refreshPending);
                                            }
                                        }
                                    });
                                }
                                break;
                            default:
                                break;
                        }
                    }
                });
    }

    /**
     * 重置分页，重新加载详情
     */
    public void reloadData() {
        // Resets all paging state to the starting values. Without this, onBooksLoaded would keep
        // adding to an old loadedCount, and hasMore might stay false after a reload.
        page = DEFAULT_PAGE_SIZE;
        hasMore = true;
        loadedCount = 0;
        totalCount = 0;
        loadingMore = false;
        // Listeners are bound again because reloadData runs after other screens return, when the
        // header views are reused.
        bindClickListeners();
        requestDetail(true);
    }

    /**
     * Parses the cached body, unless restoring, and then renders. An empty body stops before
     * rendering, so the screen keeps its current content.
     */
    private void refreshData(boolean animated) {
        if (!restoring) {
            if (!animated) {
                hideView(loadingBar, true);
            }
            if (StringUtil.isEmpty(cachedJson)) {
                return;
            }
            parseDetail(cachedJson);
        }
        renderDetail();
    }

    /**
     * Builds the whole screen from bookListDetail on the UI thread: header covers, added-books
     * container, book list, counts, intro and avatar. It runs once per first-page load or restore,
     * and loadMoreListener then adds to the adapter it creates.
     */
    public void renderDetail() {
        getActivity().runOnUiThread(new Runnable() {
            @SuppressLint("SetTextI18n")
            @Override
            public void run() {
                if (bookListDetail == null) {
                    return;
                }
                noNetView.setVisibility(View.GONE);
                // The edit bar is decided on every render, because ownership is known only after
                // the detail has been parsed.
                bindEditEntry();

                ArrayList<BookItemBase> books = bookListDetail.books;
                if (books != null) {
                    int bookCount = books.size();
                    // The header is cleared before new covers are loaded. With 1, 2 or 3 books the
                    // offset mode equals the count. With 4 or more, the first four covers load and
                    // setOffsetMode is not called.
                    headDetailView.reset();
                    if (bookCount == 1) {
                        loadCover(0);
                        headDetailView.setOffsetMode(1);
                    } else if (bookCount == 2) {
                        loadCover(0);
                        loadCover(1);
                        headDetailView.setOffsetMode(2);
                    } else if (bookCount == 3) {
                        loadCover(0);
                        loadCover(1);
                        loadCover(2);
                        headDetailView.setOffsetMode(3);
                    } else if (bookCount >= 4) {
                        loadCover(0);
                        loadCover(1);
                        loadCover(2);
                        loadCover(3);
                    }
                }
                // The add entry of the added-books container appears only when canAdd is "yes",
                // ignoring case.
                if ("yes".equalsIgnoreCase(bookListDetail.info.canAdd)) {
                    replenishContainer.setReplenishVisibility(View.VISIBLE);
                } else {
                    replenishContainer.setReplenishVisibility(View.GONE);
                }
                replenishContainer.setBookListInfo(bookListId, bookListDetail.info.name);

                int type = bookListDetail.type;
                // Moves page past the first page, which requestDetail fetched with its own call,
                // so the first load-more asks for page 2.
                page++;
                if (bookListDetail.books != null && bookListDetail.books.size() > 0) {
                    emptyTv.setVisibility(View.GONE);
                    listView.setVisibility(View.VISIBLE);
                    listView.setDivider(dividerDrawable);
                    listView.setDividerHeight(dividerHeight);

                    // A new adapter replaces any earlier one on each render. The load-more
                    // listener and the count of the first page are attached to it at the same
                    // time.
                    bookListAdapter = new BookListDetailAdapter(getCoverFragmentManager(), bookListDetail.books, getActivity(), false, bookListId);
                    listView.setAdapter(bookListAdapter);

                    listView.setILoadMoreListener(loadMoreListener);
                    // The first page's size is counted here. If it already equals totalCount,
                    // paging ends at once and the added-books footer is added.
                    onBooksLoaded(bookListDetail.books.size());
                    bookListAdapter.setDeatilType(type);
                    bookListAdapter.notifyDataSetChanged();
                } else {
                    // With no books, the empty text is shown and onBooksLoaded(0) runs. That ends
                    // paging only if totalCount is also 0 or less.
                    emptyTv.setVisibility(View.VISIBLE);
                    listView.setAdapter(null);
                    onBooksLoaded(0);
                    listView.hideFooter();
                    listView.setDivider(null);
                    selfDividerLine.setVisibility(View.VISIBLE);
                }
                usernameTv.setText(bookListDetail.userNick);
                userLevelTv.setText(" / LV" + bookListDetail.userLevel);
                tagTv.setText(APP.getString(R.string.booklist_detail_tag) + bookListDetail.tags);

                commentNumTv.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " " + bookListDetail.commentNum);
                titleBarLayout.getTitleBar().setTitle(bookListDetail.info.name);

                // Only the pressed icons are set here. When a list can be collected or liked
                // again, the icons stay whatever the layout or an earlier render left.
                if (!"true".equalsIgnoreCase(bookListDetail.favoriteAble)) {
                    setTopDrawable(collectNumTv, R.drawable.booklist_collect_press);
                }
                if (!"true".equalsIgnoreCase(bookListDetail.likable)) {
                    setTopDrawable(likeNumTv, R.drawable.booklist_like_press);
                }
                collectNumTv.setText(APP.getString(R.string.booklist_detail_collect) + " " + bookListDetail.favNum);
                likeNumTv.setText(APP.getString(R.string.booklist_detail_dolike) + " " + bookListDetail.likeNum);
                if (TextUtils.isEmpty(bookListDetail.info.description)) {
                    introTv.setText(APP.getString(R.string.booklist_detail_default_tag));

                } else {
                    introTv.setText(bookListDetail.info.description);
                }
                // The expand control appears when the one-line intro is wider than the screen
                // minus 75dp. For example, with a 1080px width and density 3, 75dp is 225px, so
                // text 900px wide exceeds 855px and gets the control.
                float width = measureTextWidth(introTv);
                if (width > DeviceInfor.DisplayWidth() - Util.dipToPixel(getActivity(), 75)) {
                    introDeployTv.setVisibility(View.VISIBLE);
                    introDeployTv.setText(APP.getString(R.string.booklist_detail_deploy));
                    introLayout.setOnClickListener(itemClickListener);
                } else {
                    introDeployTv.setVisibility(View.GONE);
                }

                // The default avatar is shown first, and the view is tagged with the expected
                // cache path. A response is drawn only if its key still matches that tag, so a
                // slow load for an earlier list is dropped.
                avatarView.setImageResource(R.drawable.profile_default_avatar);
                final String path = PATH.getUsrHeadPicPath(bookListDetail.avatar);
                avatarView.setTag(R.id.bitmap_str_key, path);
                VolleyLoader.getInstance().get(bookListDetail.avatar, path,
                        new ImageListener() {

                            @Override
                            public void onErrorResponse(ErrorVolley error) {
                            }

                            @Override
                            public void onResponse(final ImageContainer response,
                                                   boolean isImmediate) {
                                if (BitmapUtil.isBitmapInvalid(response.mBitmap)) {
                                    return;
                                }

                                boolean match = response.mCacheKey.equals(avatarView.getTag(R.id.bitmap_str_key));
                                if (match) {
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            avatarView.setImageBitmap(response.mBitmap);
                                        }
                                    });
                                }

                            }
                        });
            }
        });
    }

    public BookListData getBookListDetail() {
        return bookListDetail;
    }

    /**
     * Connects the shared click listener to each header control. The view found by
     * head_intruduce_ll is the same container that introContainer refers to.
     */
    public void bindClickListeners() {
        noNetView.setOnClickListener(itemClickListener);
        collectNumTv.setOnClickListener(itemClickListener);
        commentNumTv.setOnClickListener(itemClickListener);
        likeNumTv.setOnClickListener(itemClickListener);
        shareNumTv.setOnClickListener(itemClickListener);
        headDetailView.setOnClickListener(itemClickListener);
        rootView.findViewById(R.id.head_intruduce_ll).setOnClickListener(itemClickListener);
        titleBarLayout.setOnClickListener(itemClickListener);
    }


    /**
     * Bounds have to be set to the drawable's own size before setCompoundDrawables, which does not
     * size drawables itself. The drawable goes above the text.
     */
    public void setTopDrawable(TextView view, int resId) {
        Drawable dw = getResources().getDrawable(resId);
        dw.setBounds(0, 0, dw.getIntrinsicWidth(),
                dw.getIntrinsicHeight());
        view.setCompoundDrawables(null, dw, null, null);
    }

    @Override
    public boolean isTranslucentStatus() {
        return getIsImmersive();
    }

    @Override
    public void onOffsetChanged(boolean fontBlack) {
        // The mode is stored so onResume can apply it again, and it is passed on to the cover
        // fragment manager, which changes the status bar.
        statusBarLight = fontBlack;
        getCoverFragmentManager().setStatusBarMode(fontBlack);
    }

    @Override
    public boolean needsetFitsSystemWindows() {
        return !isTranslucentStatus();
    }

    @SuppressLint("SetTextI18n")
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every branch except request code 1 reloads the detail when a network is present.
        // Offline, the screen keeps its old content.
        switch (requestCode) {
            case 1:
                // Request code 1 passes the result to the added-books container and does not
                // reload.
                replenishContainer.addBookFromIntent(data);
                break;
            case 4354:
            case 4359:
                needRefreshOnReturn = true;
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlurFlag();
                    reloadData();
                }
                break;
            // Request code 4355 brings back the updated comment count in the "commentCount" extra,
            // falling back to the current count. The online activity shows it as the comment label
            // plus the count, while the edit activity shows only the number.
            case 4355:
                if (data != null && bookListDetail != null) {
                    bookListDetail.commentNum = data.getIntExtra("commentCount", bookListDetail.commentNum);
                    if (getActivity() instanceof ActivityOnline) {
                        if (commentNumTv != null) {
                            commentNumTv.setText(APP.getString(R.string.booklist_detail_comment_reduce) + " " + bookListDetail.commentNum);
                        }
                    } else if (getActivity() instanceof ActivityDetailEdit) {
                        if (commentNumTv != null) {
                            commentNumTv.setText(bookListDetail.commentNum + "");
                        }
                    }
                }
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlurFlag();
                    reloadData();
                }
                break;
            // Request code 4361 returns the new visibility under CAN_SHARE, so onShareClick uses
            // it even before the reload finishes.
            case 4361:
                if (bookListDetail != null && data != null) {
                    bookListDetail.info.isPublic = data.getStringExtra(CAN_SHARE);
                }
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlurFlag();
                    reloadData();
                }
                break;
            // Request code 28672 tells the container whether the account step returned RESULT_OK,
            // and then reloads.
            case 28672:
                replenishContainer.onAccountAuthResult(resultCode == Activity.RESULT_OK);
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlurFlag();
                    reloadData();
                }
                break;
            default:
                if (DeviceInfor.getNetType(getActivity()) != -1) {
                    resetBlurFlag();
                    reloadData();
                }
                break;
        }
    }

    @Override
    public void onAnimation(boolean isAnimFinished) {
        // This is the other half of the deferral in requestDetail. It runs the parked render once,
        // then clears both flags so a later animation event cannot render the same response twice.
        // The argument is BaseFragment.setIsAnimating's value: true as an animation starts, false
        // once it has stopped.
        if (!isAnimFinished && animationPending) {
            refreshData(refreshPending);
            animationPending = false;
            refreshPending = false;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Deferred-render and restore flags are cleared before super.onCreate, so a reused
        // instance does not carry them over.
        animationPending = false;
        refreshPending = false;
        restoring = false;

        super.onCreate(savedInstanceState);
        needRefreshOnReturn = false;
        Bundle detailBundle = getArguments();
        if (detailBundle == null) {
            getActivity().finish();
        }
        // The list id comes only from the "bookListId" argument, the key that newInstance writes.
        bookListId = detailBundle.getString("bookListId");
        density = getActivity().getResources().getDisplayMetrics().density;
        dividerDrawable = getActivity().getResources().getDrawable(R.drawable.booklist_edit_default);
        dividerHeight = Util.dipToPixel(getActivity(), 10);
    }

    @SuppressLint("InflateParams")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        try {
            // The window's first decor child gets the theme background once per instance. Any
            // failure, for example a decor layout with a different shape, is ignored.
            if (firstCreate) {
                ViewGroup decorView = (ViewGroup) getActivity().getWindow().getDecorView();
                decorView.getChildAt(0).setBackgroundColor(
                        getResources().getColor(R.color.color_common_theme_background));
                firstCreate = false;
            }
        } catch (Throwable e) {
        }

        rootView = inflater.inflate(R.layout.booklist_detail, null);
        // A saved state brings back the parsed detail and both totals and turns restoring on.
        // loadData then renders that data without a network request.
        if (savedInstanceState != null) {
            restoring = true;
            bookListDetail = (BookListData) savedInstanceState.getSerializable("data");
            totalAddBooks = savedInstanceState.getInt("mTotalAddBooks", this.totalAddBooks);
            totalCount = savedInstanceState.getInt("mTotalCount", this.totalCount);
        }
        initViews();
        bindClickListeners();
        loadData();
        // restoring is cleared only after loadData has finished, so every later requestDetail
        // fetches from the network again.
        restoring = false;
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Unregisters the playback indicator added in initViews. Afterwards the status bar mode
        // goes back to true for whatever screen comes next.
        com.torbedor.iReader.voice.AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
        getCoverFragmentManager().setStatusBarMode(true);
    }

    @Override
    public void onMultiWindowModeChanged(boolean onTop) {
        super.onMultiWindowModeChanged(onTop);
        if (replenishContainer != null) {
            replenishContainer.setSoftKeyboardShown(onTop);
        }
    }

    @Override
    public void onNightChanged() {
        // After a night-mode change, the list recalculates its scroll-dependent title bar and
        // status bar styling.
        listView.refreshScrollState();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applies the last header-driven status bar mode again each time the fragment resumes.
        getCoverFragmentManager().setStatusBarMode(statusBarLight);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The detail object is saved as a Serializable together with the scroll position: first
        // visible row, that row's top offset and the list's header progress.
        outState.putSerializable("data", bookListDetail);
        outState.putInt("mTotalAddBooks", totalAddBooks);
        outState.putInt("mTotalCount", totalCount);

        // If the list has no children, the top offset is saved as 0.
        outState.putInt("firstItemPosition", listView.getFirstVisiblePosition());
        outState.putFloat("progress", listView.getProgress());
        outState.putInt("firstItemTop", listView.getChildAt(0) != null ? listView.getChildAt(0).getTop() : 0);

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onViewStateRestored(Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        if (savedInstanceState == null) {
            return;
        }

        final int position = savedInstanceState.getInt("firstItemPosition", 0);
        final int top = savedInstanceState.getInt("firstItemTop", 0);
        final float progress = savedInstanceState.getFloat("progress", 0.0f);

        // On API 21 and later the saved position is applied both at once and again after the next
        // layout pass, because the rows may not exist until the restored adapter has been set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            listView.setSelectionFromTop(position, top);
            listView.post(new Runnable() {

                @SuppressLint("NewApi")
                @Override
                public void run() {
                    listView.setSelectionFromTop(position, top);
                }
            });
        }

        // The header progress is applied 100 ms later, after the restored rows have laid out, so
        // that the title bar matches the scroll position.
        getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                listView.applyProgress(progress);
            }
        }, 100);
    }

    /**
     * Filter value sent with every page after the first. It always returns "false" here, and
     * subclasses may override it.
     */
    public String getFilterType() {
        return "false";
    }

    /**
     * JSON key names for fields of a comment or added-book entry.
     */
    public class CommentFields {
        public static final String NAME = "name";
        public static final String BOOK_ID = "book_id";
        public static final String AUTHOR = "author";
        public static final String COMMENT_ID = "cmnt_id";
        public static final String LIKE_NUM = "like_num";
        public static final String NICK_NAME = "nick_name";
    }

    /**
     * JSON key names for fields of a book in the list.
     */
    public class BookFields {
        public static final String COVER = "cover";
        public static final String IS_ISBN = "is_isbn";
        public static final String BOOK_TYPE = "book_type";
        public static final String DESCRIPTION = "description";
        public static final String FEE_UNIT = "fee_unit";
        public static final String NAME = "name";
        public static final String LIKE = "like";
        public static final String COPYRIGHT = "copyright";
        public static final String AUTHOR = "author";
        public static final String READABLE = "readable";
        public static final String ID = "id";
        public static final String LIKABLE = "likable";
        public static final String IS_REMOVED = "is_removed";
        public static final String CAN_ADD_BOOKSHELF = "can_add_bookshelf";
    }

    /**
     * JSON key names for the list body. parseDetail reads ADDITION_BOOKS_TOTAL from it directly.
     */
    public class BookListFields {
        public static final String COMMENT_NUM = "comment_num";
        public static final String TOTAL = "total";
        public static final String USER_NICK = "user_nick"; // 昵称
        public static final String DESCRIPTION = "description"; // 书单描述
        public static final String CAN_ADD = "can_add";
        public static final String CREATE_TIME = "create_time";
        public static final String NAME = "name";
        public static final String IS_PUBLIC = "is_public"; // 是否公开
        public static final String ID = "id";
        public static final String COUNT = "count";
        public static final String LIKE = "like";
        public static final String UPDATE_TIME = "update_time";
        public static final String USER_LEVEL = "user_level"; // 用户等级
        public static final String ADDITION_BOOKS = "addition_books";
        /**
         * Same key as TOTAL, but read inside the addition_books object, where it gives the count
         * of added books rather than the list total.
         */
        public static final String ADDITION_BOOKS_TOTAL = "total";
        public static final String BOOKS = "books";
        public static final String USER_NAME = "user_name";
        public static final String FAV_NUM = "fav_num";
        public static final String TAGS = "tags";
        public static final String TYPE = "type";
        public static final String LIKABLE = "likable";
        public static final String FAVORITE_ABLE = "favorite_able";
        public static final String AVATAR = "avatar"; // 头像
        public static final String STATUS = "status";
    }
}
