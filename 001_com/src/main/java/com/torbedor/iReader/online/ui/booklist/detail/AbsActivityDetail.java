/*
 * Base activity for a book list's detail screen. onCreate runs initialize, which lets the subclass
 * build its views, looks up the shared views, wires the offline view, and then either shows that
 * view or calls loadData. Paging goes through loadMoreListener: it requests pageIndex from
 * dataProvider, parses the body with BookListDetailParser, adds the books through appendBooks and
 * counts them in updateLoadedCount. pageIndex, hasMore, loadingMore and loadedCount are shared
 * across those steps and are reset by resetPaging. When paging ends, updateBookList attaches the
 * additions section as the list footer. Adding books and sharing both require bookListData to be
 * loaded.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torbedor.iReader.Platform.Share.BookShareStatus;
import com.torbedor.iReader.Platform.Share.Share;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.app.ui.IMenu;
import com.torbedor.iReader.online.ui.booklist.ActivityBookListAddBook;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.ListLayoutView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.BookDetailNavigator;
import app.core.NetCallback;

/**
 * Subclasses supply getListId, onClickItem, setupViews and loadData, and the final initialize
 * method calls them in a fixed order.
 */
public abstract class AbsActivityDetail extends ActivityBase {

    /**
     * Upper limit checked by isBookLimitReached: a list already holding this many books or more
     * cannot open the add-book screen.
     */
    public static final int MAX_BOOK_COUNT = 300;
    public static final int MODE_EDIT = 2;
    public static final int MODE_VIEW = 1;
    public static final String CAN_SHARE = "canShare";

    /**
     * String id of the list. openAddBook parses it into an int, while loadMoreListener and
     * CommentListAdapter receive it unchanged.
     */
    public String bookListId;
    /**
     * Count that paging expects. updateLoadedCount stops paging once loadedCount reaches it, and
     * resetPaging sets it back to 0.
     */
    public int totalCount;
    /**
     * Set while a page request is in flight so onLoadMore skips overlapping requests, and cleared
     * on the UI thread when the request completes.
     */
    public boolean loadingMore;

    public int sourceType;

    public ViewCenterDrawableTV defaultTv;
    /**
     * Used by loadMoreListener for every page request, so it must be assigned before the first
     * load-more event fires.
     */
    public BookListDetailApi dataProvider;
    public RelativeLayout moreLayout;

    /**
     * Cleared when a page comes back empty or loadedCount reaches totalCount. Once false,
     * onLoadMore and updateLoadedCount return at once until resetPaging sets it again.
     */
    public boolean hasMore = true;
    public int loadedCount = 0;
    private View divideLine;
    /**
     * Built anew by updateBookList from bookListData.additionBooks whenever that list is
     * non-empty.
     */
    public CommentListAdapter replenishAdapter;

    public BookListData bookListData;
    public ListLayoutView bookListView;

    public BookListDetailAdapter bookAdapter;
    public ViewLoadMore loadMoreView;
    public TextView rightContentTv;
    public TextView hotTv;
    private TextView hintTv;
    public View noNetView;
    public View headerView;
    public ViewCenterDrawableTV emptyBooksTv;

    private LinearLayout titleLayout;
    public TextView titleTv;

    public View replenishView;

    public TextView commentCountTv;
    public TextView likeCountTv;
    public TextView bookCountTv;
    public TextView nameTv;

    public TextView authorTv;
    public TextView descTv;
    public TextView tagTv;
    public TextView timeTv;
    public TextView countTv;
    public TextView statusTv;
    public TextView moreTv;

    public abstract String getListId();

    public abstract void onClickItem(View v);

    public class BookKeys { // 书籍
        public static final String id = "id"; // 书籍ID
        public static final String KEY_LIKABLE = "likable";
        public static final String name = "name"; // 书名
        public static final String readable = "readable";
        public static final String is_removed = "is_removed";
        public static final String author = "author"; // 作者
        public static final String fee_unit = "fee_unit";
        public static final String like = "like"; // 喜欢数
        public static final String description = "description";
        public static final String copyright = "copyright"; // 版权
        public static final String is_isbn = "is_isbn";
        public static final String cover = "cover";
        public static final String can_add_bookshelf = "can_add_bookshelf";
        public static final String book_type = "book_type";

    }

    /**
     * total and total2 hold the same string, so both name the same field.
     */
    public class BookListKeys { // 书单
        public static final String user_name = "user_name";
        public static final String user_level = "user_level";
        public static final String user_nick = "user_nick"; // 用户昵称
        public static final String id = "id"; // 书单id
        public static final String type = "type";
        public static final String status = "status";
        public static final String is_public = "is_public";
        public static final String addition_books = "addition_books";
        public static final String avatar = "avatar";

        public static final String name = "name"; // 书单名称
        public static final String KEY_UPDATE_TIME = "update_time";
        public static final String create_time = "create_time"; // 创建时间
        public static final String total = "total";

        public static final String description = "description"; // 简介
        public static final String like = "like"; // 点赞数

        public static final String fav_num = "fav_num";
        public static final String count = "count";

        public static final String tags = "tags"; // 标签
        public static final String books = "books";
        public static final String likable = "likable";
        public static final String can_add = "can_add";
        public static final String favorite_able = "favorite_able";
        public static final String comment_num = "comment_num";
        public static final String total2 = "total";
    }

    public class CommentKeys { // 书评
        public static final String name = "name"; // 书名
        public static final String cmnt_id = "cmnt_id"; // 书评id
        public static final String author = "author"; // 作者
        public static final String KEY_NICK_NAME = "nick_name"; // 作者名字
        public static final String book_id = "book_id";
        public static final String like_num = "like_num"; // 点赞数
    }

    /**
     * Next page to request. It starts at 1, and appendBooks advances it only after a page has been
     * added to bookAdapter.
     */
    public int pageIndex = 1;

    @Override
    public void finish() {
        super.finish();
        // The exit animation is set right after super.finish, so it replaces the default closing
        // transition.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @SuppressLint("SetTextI18n") @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 4355 is handled. The count falls back to the current commentNum when
        // the intent has no "commentCount" extra, and only ActivityDetailEdit shows it in
        // commentCountTv.
        if (requestCode == 4355) {
            if (data != null) {
                if (bookListData != null) {
                    bookListData.commentNum = data.getIntExtra("commentCount", bookListData.commentNum);
                    if (this instanceof ActivityDetailEdit) {
                        if (commentCountTv != null) {
                            commentCountTv.setText(bookListData.commentNum + "");
                        }
                    }
                }
            }
        }
    }

    /**
     * The work is posted to the activity handler. If bookAdapter is null, the page is dropped and
     * pageIndex is not advanced, so the same page is requested again next time.
     */
    public void appendBooks(final ArrayList books) {
        Handler handler = getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bookAdapter != null) {
                    bookAdapter.addItems(books);
                    bookAdapter.notifyDataSetChanged();
                    pageIndex++;
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initialize runs after super.onCreate, so the base activity is set up before setupViews
        // runs.
        initialize();
    }

    /**
     * Needs noNetView from initViews. A tap on it reaches onClickItem like any other item click.
     */
    public void bindNoNetListener() {
        noNetView.setOnClickListener(itemClickListener);
    }

    /**
     * Runs after setupViews, so the findViewById lookups here resolve against the views set up
     * there. replenishView is inflated detached, and updateBookList later attaches it as a list
     * footer; edit screens drop the title padding and show the divider.
     */
    public void initViews() {
        loadMoreView = (ViewLoadMore) findViewById(R.id.listView_lv);
        replenishView = View.inflate(getApplicationContext(), R.layout.booklist_detail_replenish_part, null);
        rightContentTv = replenishView.findViewById(R.id.common_right_content_tv);
        titleLayout = replenishView.findViewById(R.id.replenish_title_ll);
        bookListView = (ListLayoutView) replenishView.findViewById(R.id.booklist_replenish_book_lv);
        titleTv = (TextView) replenishView.findViewById(R.id.common_left_title_tv);
        hotTv = (TextView) replenishView.findViewById(R.id.hot_tv);
        divideLine = replenishView.findViewById(R.id.divide_line);
        emptyBooksTv = replenishView.findViewById(R.id.replenish_default_tv);
        titleTv.setText(APP.getString(R.string.booklist_detail_repenish));
        noNetView = findViewById(R.id.booklist_channel_no_net);
        if (this instanceof ActivityDetailEdit) {
            titleLayout.setPadding(0, 0, 0, 0);
            divideLine.setVisibility(View.VISIBLE);
        }
    }

    public abstract void setupViews();

    public abstract void loadData();

    /**
     * Empty hook called right after noNetView is made visible, so subclasses can add their own
     * offline handling.
     */
    public void showNoNetView() {

    }

    public void refreshNetworkState() {
        // A net type of -1 takes the offline path and skips loadData. The offline view is not
        // hidden again here when a connection exists.
        if (DeviceInfor.getNetType(APP.getAppContext()) == -1) {
            noNetView.setVisibility(View.VISIBLE);
            showNoNetView();
        } else {
            loadData();
        }
    }

    /**
     * Checks run in order: fast-click guard, loaded data, then book limit. A non-numeric
     * bookListId is logged and sent as 0; for example, "abc" gives a BOOK_LIST_ID of 0.
     */
    public void openAddBook(int from_source, int requestCode) {
        if (BookDetailNavigator.isFastClick()) return;
        if (bookListData == null) {
            APP.showToast(R.string.tip_net_error);
            return;
        }
        if (isBookLimitReached()) return;
        Intent intent = new Intent(this, ActivityBookListAddBook.class);
        int bookListID = 0;
        try {
            bookListID = Integer.parseInt(bookListId);
        } catch (Exception e) {
            LOG.e(e);
        }
        intent.putExtra("BOOK_LIST_ID", bookListID);
        intent.putExtra("FROM_SOURCE", from_source);
        // The list name is carried in info.name, here and in the share title.
        intent.putExtra("BOOK_LIST_NAME", bookListData.info.name);
        intent.putExtra("BOOK_LIST_BOOK_COUNT", bookListData.info.getTotalBookCount());
        startActivityForResult(intent, requestCode);
        // The transition is applied to APP.getCurrActivity() rather than to this instance.
        Util.overridePendingTransition(APP.getCurrActivity(), R.anim.push_left_in, R.anim.push_left_out);
    }

    /**
     * Expects bookListData to be non-null, which openAddBook checks first. The total is compared
     * only when books is non-null: 299 passes, while 300 shows a toast and returns true.
     */
    public boolean isBookLimitReached() {
        boolean limitReached = false;
        if (bookListData.books != null) {
            int totalBookCount = bookListData.info.getTotalBookCount();
            if (totalBookCount >= MAX_BOOK_COUNT) {
                APP.showToast(R.string.booklist_most_add_book_numbers);
                limitReached = true;
            }
        }
        return limitReached;
    }

    /**
     * Checks apply in order: a status of "check" in any case shows the share prompt, a list that
     * is not public is refused, and at least one book is required.
     */
    public void shareBookList() {
        if (BookDetailNavigator.isFastClick()) return;
        if (bookListData != null && "check".equalsIgnoreCase(bookListData.status)) {
            APP.showToast(R.string.booklist_detail_share_prompt);
            return;
        }
        // Sharing continues only when info.isPublic equals "public", ignoring case.
        if (bookListData != null && !"public".equalsIgnoreCase(bookListData.info.isPublic)) {
            APP.showToast(R.string.booklist_share_not_support);
            return;
        }
        if (bookListData != null && bookListData.books != null && bookListData.books.size() > 0) {
            // The first book's extraInfo is used as the share image URL.
            BookListBookInfo firstBookInfo = (BookListBookInfo) bookListData.books.get(0);
            if (firstBookInfo != null) {
                // info.id appears twice in the URL, once right after the base and again as the id
                // parameter, before the URL passes through URL.appendURLParam.
                String url = URL.URL_BOOKLIST_SHARE + bookListData.info.id + "&id=" + bookListData.info.id + "&act=share";
                url = URL.appendURLParam(url);
                String imageUrl = firstBookInfo.extraInfo;
                String title = APP.getString(R.string.my_booklist_my) + ":" + bookListData.info.name;
                JSONObject bookJson = BookDetailNavigator.buildShareObject(title, bookListData.info.description, url, imageUrl);
                Share.getInstance().shareWeb(this, bookJson, new BookShareStatus());
            } else {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        } else {
            // When bookListData is null, the checks above are skipped and this branch shows the
            // network-error toast.
            if (bookListData == null) {
                APP.showToast(R.string.tip_net_error);
            } else if (bookListData.books == null || bookListData.books.size() == 0) {
                APP.showToast(APP.getString(R.string.booklist_detail_can_not_share));
            }
        }
    }

    /**
     * Adds a footer to topListView at full width (-1 is MATCH_PARENT) and 45dp high, with its
     * clicks routed to onClickItem. The label is built from the load-more string and totalBooks.
     */
    public RelativeLayout createLoadMoreFooter(ViewGroup topListView, int totalBooks) {
        Context context = getApplicationContext();
        RelativeLayout loadMoreFooter = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.booklist_detail_item_load_more, null);
        TextView clickLoadMoreTextView = (TextView) loadMoreFooter.findViewById(R.id.click_load_more_tv);
        clickLoadMoreTextView.setText(IMenu.file2ShelfHTML(APP.getString(R.string.booklist_detail_load_more), totalBooks));
        topListView.addView(loadMoreFooter, new LinearLayout.LayoutParams(-1, Util.dipToPixel2(APP.getAppContext(), 45)));
        loadMoreFooter.setOnClickListener(itemClickListener);
        return loadMoreFooter;
    }

    /**
     * One listener shared by noNetView and the load-more footer; subclasses tell the clicks apart
     * by the view passed to onClickItem.
     */
    public View.OnClickListener itemClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            onClickItem(v);
        }
    };

    /**
     * Order matters. setupViews must come before initViews, whose lookups need its views, and
     * bindNoNetListener needs the noNetView found in initViews. refreshNetworkState runs last
     * because it uses noNetView and may call loadData; resetPaging reruns the whole sequence.
     */
    public final void initialize() {
        setupViews();
        initViews();
        bindNoNetListener();
        refreshNetworkState();
    }

    /**
     * Does nothing until bookListData is loaded. With additions, it builds a new adapter and adds
     * the load-more footer only when bookCount exceeds 3 (5 adds one labelled 5, 3 adds none),
     * then attaches replenishView. Edit screens without additions show emptyBooksTv instead, and
     * view screens stay unchanged.
     */
    public void updateBookList() {
        if (bookListData != null) {
            if (bookListData.additionBooks != null && bookListData.additionBooks.size() > 0) {
                replenishAdapter = new CommentListAdapter(this, bookListData.additionBooks, bookListId, bookListData.info.name, bookListData.info.canAdd);
                bookListView.setAdapter(replenishAdapter);
                replenishAdapter.notifyDataSetChanged();
                int totalBooks = bookListData.info.bookCount;
                if (totalBooks > 3) moreLayout = createLoadMoreFooter(bookListView, totalBooks);
                loadMoreView.removeFooter();
                emptyBooksTv.setVisibility(View.GONE);
                loadMoreView.addFooterView(replenishView);
                loadMoreView.setHasAddBooksFootView(true);
            } else if (this instanceof ActivityDetailEdit) {
                loadMoreView.removeFooter();
                emptyBooksTv.setVisibility(View.VISIBLE);
                loadMoreView.addFooterView(replenishView);
            }
        }
    }

    /**
     * Returns early unless hasMore is true and no request is in flight, then requests pageIndex.
     * For codes 5 and 0, every branch clears loadingMore on the UI thread, either directly or
     * through onLoadFailed.
     */
    public ViewLoadMore.OnLoadMoreListener loadMoreListener = new ViewLoadMore.OnLoadMoreListener() {
        @Override
        public void onLoadMore() {
            if (!hasMore) return;
            if (loadingMore) return;
            loadingMore = true;
            dataProvider.getBooklistDetail(bookListId, pageIndex, getListId(), new NetCallback() {
                @Override
                public void onResult(int what, final Object arg1) {
                    switch (what) {
                        case 5: // 请求成功
                            // A null result, a msg other than OK, a parse exception, or a page
                            // that parses to no books all go to onLoadFailed. That only clears
                            // loadingMore and leaves hasMore true, so a later load-more retries
                            // the same page.
                            if (arg1 == null) {
                                onLoadFailed(AbsActivityDetail.this);
                            } else {
                                String result = (String) arg1;
                                try {
                                    JSONObject json = new JSONObject(result);
                                    if ("OK".equalsIgnoreCase(json.getString("msg"))) {
                                        JSONArray jsonArray = json.getJSONArray("body");
                                        if (jsonArray != null) {
                                            // An empty body array ends paging and shows the
                                            // additions section.
                                            if (jsonArray.length() == 0) {
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        hasMore = false;
                                                        updateBookList();
                                                        loadingMore = false;
                                                    }
                                                });
                                            } else {
                                                final ArrayList books = BookListDetailParser.parseBookItems(jsonArray);
                                                if (books != null && books.size() > 0) {
                                                    // appendBooks adds the page and advances pageIndex
                                                    // through the handler, while the count update runs
                                                    // separately on the UI thread.
                                                    appendBooks(books);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            updateLoadedCount(books.size());
                                                            loadingMore = false;
                                                        }
                                                    });
                                                } else {
                                                    onLoadFailed(AbsActivityDetail.this);
                                                }
                                            }
                                        } else {
                                            onLoadFailed(AbsActivityDetail.this);
                                        }
                                    } else {
                                        onLoadFailed(AbsActivityDetail.this);
                                    }
                                } catch (Exception e) {
                                    onLoadFailed(AbsActivityDetail.this);
                                }
                            }
                            break;
                        case 0: // 请求失败
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // A failed request shows the list's error state without
                                    // changing hasMore or pageIndex.
                                    loadMoreView.showError();
                                    loadingMore = false;
                                }
                            });
                            break;

                        default:
                            break;
                    }
                }
            });
        }
    };

    /**
     * Returns at once once paging has ended. With totalCount 50, pages of 20 and 20 give 40 and
     * keep hasMore; a further page of 10 gives 50, clears hasMore and calls updateBookList.
     */
    public void updateLoadedCount(int size) {
        if (!hasMore) {
            return;
        }
        loadedCount += size;
        if (loadedCount < totalCount) {
            hasMore = true;
        } else {
            hasMore = false;
            updateBookList();
        }
    }

    /**
     * Clears counters and flags before initialize, so the reload starts from page 1 with no
     * request marked as in flight.
     */
    public void resetPaging() {
        this.pageIndex = 1;
        this.hasMore = true;
        this.loadedCount = 0;
        this.totalCount = 0;
        this.loadingMore = false;
        initialize();
    }

    /**
     * Static entry point used by the callback's anonymous classes; it only clears loadingMore.
     */
    public static void onLoadFailed(AbsActivityDetail activity) {
        activity.resetLoading();
    }

    /**
     * Posts to the UI thread so loadingMore is written on the same thread as in the other
     * completion branches.
     */
    private void resetLoading() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingMore = false;
            }
        });
    }

}
