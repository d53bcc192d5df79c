/*
 * Builds a search panel for adding books to a book list: a text box, a suggestion list and a paged
 * result list whose rows can be selected or deselected through the owning ActivityBookListAddBook.
 * Typing asks BookListSearchManager for suggestions, and submitting a keyword fetches result pages
 * of twenty. Later pages load when the list is scrolled to its end. Replies arrive through
 * callbacks and are posted to the main thread. There a reply is applied only if its keyword and
 * page still match searchKeyword and pageIndex + 1, so stale answers are dropped. init must run
 * before any other use, because the constructors create none of the views, handlers or adapters.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.PATH;
import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.plugin.PluginPlatform;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.SearchSuggestion;
import app.core.CacheEntry;
import app.core.SearchSuggestAdapter;
import app.core.DetectResult;
import app.core.ItemInfo;
import app.core.IsbnBookInfo;

public class BookListSearchBookFrameLayout extends FrameLayout {

    private ActivityBookListAddBook addBookActivity;
    private Handler mainHandler;
    /**
     * Stored by init.
     */
    private int sourceType;
    private View searchTitleView;
    private View resultRootView;
    private EditText inputView;
    private View clearView;
    private View errorView;
    private View refreshView;
    private View emptyView;
    private ListView searchResultList;
    private ListView suggestList;

    /**
     * Modes passed to setViewState; SEARCHING and RESULT produce the same layout.
     */
    private static final int STATE_SEARCHING = 0;
    private static final int STATE_ERROR = 1;
    private static final int STATE_RESULT = 2;
    private static final int STATE_EMPTY = 3;
    private static final int STATE_SUGGEST = 4;
    private static final int STATE_NONE = 5;
    /**
     * Feeds suggestList; created in init and cleared on every text change.
     */
    private SearchSuggestAdapter searchHelper;

    private static final int SEARCH_TYPE_DEFAULT = 0;
    /**
     * Trimmed keyword of the current search; replies for any other keyword are ignored.
     */
    private String searchKeyword = "";
    private int searchType = SEARCH_TYPE_DEFAULT;

    /**
     * Last page applied to resultList, 0 before any page; the next request asks for pageIndex + 1.
     */
    private int pageIndex = 0;
    /**
     * Cleared once a reply shows no further pages; stops scroll-triggered loading.
     */
    private boolean hasMore = true;
    // true: 正在加载中
    private boolean loading = false;
    private static final int PAGE_SIZE = 20;

    /**
     * Books already in the list, seeded by setBookListTotalCount and moved by each select or
     * deselect; checked against the limit of 300.
     */
    private int bookCount;

    private AnimationDrawable loadingAnimation;
    /**
     * List footer holding the loading animation and the reconnect row; it counts in the list's
     * totalItemCount.
     */
    private View footerView;
    private BaseAdapter resultAdapter = new SearchResultAdapter();
    private ArrayList<DetectResult> resultList = new ArrayList<DetectResult>();
    private LinearLayout reConnectLayout;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            // Loads only when the last row is visible. Example: first 15, visible 6, total 21 (20
            // books plus footer) gives 21 == 21. The request also needs more pages and none in
            // flight.
            boolean canLoadMore = firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0 && hasMore && !loading;
            if (canLoadMore) {
                // While the reconnect row shows after a failed page, scrolling does not retry; the
                // user must tap it.
                if (reConnectLayout.getVisibility() == View.GONE) {
                    searchResultList.setSelection(searchResultList.getLastVisiblePosition());
                    loadNextPage();
                }
            }
        }
    };

    public BookListSearchBookFrameLayout(Context context) {
        super(context);
    }

    /**
     * Only SUGGEST and NONE leave the error, empty and result views as they were; the other modes
     * set every child explicitly.
     */
    private void setViewState(int flag) {
        switch (flag) {
            case STATE_SEARCHING:
            case STATE_RESULT:
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.VISIBLE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_ERROR:
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                searchTitleView.setVisibility(View.GONE);
                searchResultList.setVisibility(View.GONE);
                suggestList.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_EMPTY:
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                searchResultList.setVisibility(View.GONE);
                suggestList.setVisibility(View.GONE);
                break;
            case STATE_SUGGEST:
                // Suggestions replace the whole result area while the user is typing.
                resultRootView.setVisibility(View.GONE);
                suggestList.setVisibility(View.VISIBLE);
                break;
            case STATE_NONE:
                resultRootView.setVisibility(View.VISIBLE);
                suggestList.setVisibility(View.GONE);
                break;
        }

    }

    /**
     * Marks a load in flight and asks for page pageIndex + 1 (pages start at 1) of PAGE_SIZE
     * entries. The callbacks post back to the main handler, which reads and changes the paging
     * state.
     */
    private void requestSearch() {
        loading = true;
        BookListSearchManager.getInstance().fetchBookList(searchKeyword, searchType, pageIndex + 1, PAGE_SIZE, new BookListSearchManager.OnlineBookInfoCallback() {
            @Override
            public void onBookInfoSuccess(final String keyword, final int page, final CacheEntry<DetectResult[]> result) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Example: with pageIndex 1, only a page-2 reply for the same keyword is
                        // applied; a late page-1 reply or one for an earlier keyword is dropped.
                        boolean shouldProcess = searchKeyword.equals(keyword) && pageIndex + 1 == page;
                        if (shouldProcess) {
                            loading = false;
                            loadingAnimation.stop();
                            // A null or empty reply on the first page means no matches and shows
                            // the empty view with a count of 0. On a later page it shows the
                            // reconnect row instead.
                            if (result == null || ((DetectResult[]) result.value).length == 0) {
                                if (pageIndex == 0) {
                                    TextView countView = (TextView) searchTitleView.findViewById(R.id.common_right_content_tv);
                                    countView.setText(String.format(APP.getString(R.string.book_list__general_title__book_count), 0));
                                    setViewState(STATE_EMPTY);
                                } else {
                                    showLoadError();
                                }
                            } else {
                                TextView countView = (TextView) searchTitleView.findViewById(R.id.common_right_content_tv);
                                // The count shown comes from the entry's retries field.
                                countView.setText(String.format(APP.getString(R.string.book_list__general_title__book_count), result.retries));
                                setViewState(STATE_RESULT);
                                // The paging position comes from the reply's priority. Example:
                                // priority 2 with maxSize 5 keeps hasMore true, so the next
                                // request asks for page 3; priority 5 ends paging and hides the
                                // footer.
                                pageIndex = result.priority;
                                hasMore = result.priority >= result.maxSize ? false : true;
                                // Rows are appended, so earlier pages stay in the list.
                                for (DetectResult info : (DetectResult[]) result.value) {
                                    resultList.add(info);
                                }
                                if (!hasMore) {
                                    footerView.setVisibility(View.GONE);
                                }
                                resultAdapter.notifyDataSetChanged();
                            }
                        }
                    }
                });
            }

            @Override
            public void onBookInfoError(final String keyword, final int page) {
                // A failure leaves pageIndex unchanged, so the reconnect row retries the same
                // page.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        boolean shouldProcess = searchKeyword.equals(keyword) && pageIndex + 1 == page;
                        if (shouldProcess) {
                            loading = false;
                            showLoadError();
                            // A failure on the first page has no rows to show, so the whole area
                            // switches to the error view.
                            if (pageIndex == 0) {
                                setViewState(STATE_ERROR);
                            }
                        }
                    }
                });
            }
        });
    }

    /**
     * Rebinds every field of a possibly recycled row from one result. It derives the book id the
     * same way the item-click handler does, so the add/delete buttons match the selection state.
     */
    private void bindBookItem(View view, DetectResult pair, int position) {
        View bookRoot = view.findViewById(R.id.book_list__book_item_view__book_root);
        bookRoot.setVisibility(View.VISIBLE);

        ImageView icon = (ImageView) view.findViewById(R.id.book_list__book_item_view__book_icon);
        // The current drawable is passed with the ImageView itself to getCoverDrawable.
        icon.setImageDrawable(new PluginPlatform().getCoverDrawable(getContext(), R.drawable.book_cover_default, pair.bookName, "", pair.coverUrl, icon.getDrawable(), icon));

        TextView name = (TextView) bookRoot.findViewById(R.id.book_list__book_item_view__book_name);
        String rawBookName = PATH.getBookNameNoQuotation(pair.bookName);
        name.setText(rawBookName);

        String bookId = Integer.toString(pair.bookId);
        String bookAuthor = "";
        String bookDesc = "";
        // ItemInfo supplies the author text from its title field and the description from summary.
        // IsbnBookInfo keys the book as "ISBN:" plus its isbn. Other results keep the numeric id
        // and empty texts.
        if (pair instanceof ItemInfo) {
            ItemInfo entity = (ItemInfo) pair;
            bookAuthor = entity.title;
            bookDesc = entity.summary;
        } else if (pair instanceof IsbnBookInfo) {
            IsbnBookInfo entity = (IsbnBookInfo) pair;
            bookAuthor = entity.author;
            bookId = "ISBN:" + entity.isbn;
            bookDesc = entity.description;
        }

        TextView author = (TextView) bookRoot.findViewById(R.id.book_list__book_item_view__author);
        author.setText(bookAuthor);

        TextView addView = (TextView) bookRoot.findViewById(R.id.book_list__book_item_view__add);
        TextView delView = (TextView) bookRoot.findViewById(R.id.book_list__book_item_view__delete);

        // In cloud mode rows show neither button.
        if (addBookActivity.isFromCloudMode()) {
            addView.setVisibility(View.GONE);
            delView.setVisibility(View.GONE);
        } else {
            // The add button gets a red frame that darkens when pressed; the delete button gets a
            // plain grey frame.
            RoundRectDrawable normal = new RoundRectDrawable(0);
            normal.setFrameColor(Color.rgb(232, 85, 77));
            normal.setHasFrame(true);
            RoundRectDrawable pressed = new RoundRectDrawable(0);
            pressed.setFrameColor(Color.rgb(194, 68, 62));
            pressed.setHasFrame(true);
            addView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(normal, pressed));
            RoundRectDrawable delDrawable = new RoundRectDrawable(0);
            delDrawable.setFrameColor(Color.rgb(153, 153, 153));
            delDrawable.setHasFrame(true);
            delView.setBackgroundDrawable(delDrawable);
            // Exactly one of add or delete is shown, according to whether the activity has this id
            // selected.
            if (addBookActivity.isBookSelected(bookId)) {
                addView.setVisibility(View.GONE);
                delView.setVisibility(View.VISIBLE);
            } else {
                addView.setVisibility(View.VISIBLE);
                delView.setVisibility(View.GONE);
            }
        }


        TextView description = (TextView) bookRoot.findViewById(R.id.book_list__book_item_view__description);
        // The description is treated as HTML, so markup in it is rendered rather than shown.
        Spanned descSpanned = Html.fromHtml(bookDesc);
        description.setText(descSpanned);
    }

    /**
     * Tapping the reconnect row retries the page that failed.
     */
    private OnClickListener reloadListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v == reConnectLayout) {
                loadNextPage();
            }
        }
    };

    private Handler getMainHandler() {
        return this.mainHandler;
    }

    /**
     * Finds and wires every child view; it depends on searchHelper and resultAdapter already
     * existing, which init ensures.
     */
    @SuppressLint("InflateParams")
    private void initViews() {
        // Inflated against this layout for its layout params but attached by addView, so
        // findViewById below can reach its children.
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.book_list__search_book_result_view, this, false);
        addView(contentView);

        // Inflated with no parent because it goes into the list as a footer.
        footerView = LayoutInflater.from(getContext()).inflate(R.layout.online_loading_prompt_view, null);
        View mLoadingImage = footerView.findViewById(R.id.online_loading_prompt_view__image);
        loadingAnimation = (AnimationDrawable) mLoadingImage.getBackground();
        reConnectLayout = (LinearLayout) footerView.findViewById(R.id.reConnection);
        reConnectLayout.setOnClickListener(reloadListener);
        clearView = findViewById(R.id.book_list__search_book_result_view__clear_view);
        clearView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                inputView.setText("");
            }
        });

        inputView = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
        inputView.addTextChangedListener(searchTextWatcher);
        inputView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the IME search action starts a search; other actions return false and keep
                // their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    searchFromInput(inputView.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });
        View searchView = findViewById(R.id.book_list__search_book_result_view__search_view);
        searchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                searchFromInput(inputView.getText().toString());
            }
        });

        searchTitleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        TextView titleView = (TextView) searchTitleView.findViewById(R.id.common_left_title_tv);
        titleView.setText(R.string.book_list__search_book__result_title);
        resultRootView = findViewById(R.id.book_list__search_book_result_view__result_root);

        searchResultList = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
        // The scroll listener is registered through APP.setPauseOnScrollListener.
        APP.setPauseOnScrollListener(searchResultList, scrollListener);
        // Added before setAdapter, so the list shows it below the results.
        searchResultList.addFooterView(footerView);
        searchResultList.setAdapter(resultAdapter);
        searchResultList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                if (position >= searchResultList.getAdapter().getCount()) {
                    return;
                }

                View addView = view.findViewById(R.id.book_list__book_item_view__add);
                View delView = view.findViewById(R.id.book_list__book_item_view__delete);

                DetectResult pair = (DetectResult) searchResultList.getAdapter().getItem(position);
                // The footer row was added without data, so its item is null and the tap stops
                // here.
                if (pair == null) {
                    return;
                }

                // Same id rules as bindBookItem, so selection keys agree with what each row
                // displays.
                String bookId = Integer.toString(pair.bookId);
                String bookAuthor = "";
                if (pair instanceof ItemInfo) {
                    ItemInfo entity = (ItemInfo) pair;
                    bookAuthor = entity.title;
                } else if (pair instanceof IsbnBookInfo) {
                    IsbnBookInfo entity = (IsbnBookInfo) pair;
                    bookId = "ISBN:" + entity.isbn;
                    bookAuthor = entity.author;
                }

                // When the activity adds the book itself, the selection and counter stay
                // untouched.
                boolean addedDirectly = addBookActivity.tryAddBookDirectly(pair.bookName, bookId, bookAuthor, pair.coverUrl);
                if (addedDirectly) {
                    return;
                }

                // Deselecting is always allowed, and selecting only below 300. Example: at
                // bookCount 300 an unselected book gives a toast, while a selected one is removed
                // and the count drops to 299.
                boolean canSelect = addBookActivity.isBookSelected(bookId) || bookCount < 300;
                if (!canSelect) {
                    APP.showToast(APP.getString(R.string.booklist_most_add_book_numbers));
                    return;
                }

                // The tapped row's buttons are flipped in place instead of redrawing the list.
                if (addBookActivity.isBookSelected(bookId)) {
                    addBookActivity.deselectBook(bookId);
                    bookCount--;
                    addView.setVisibility(View.VISIBLE);
                    delView.setVisibility(View.GONE);
                } else {
                    addBookActivity.selectBook(bookId);
                    bookCount++;
                    addView.setVisibility(View.GONE);
                    delView.setVisibility(View.VISIBLE);
                }
            }
        });

        suggestList = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
        suggestList.setAdapter(searchHelper);
        suggestList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's tag holds the suggestion text that is searched for.
                String sug = (String) view.getTag();
                if (!TextUtils.isEmpty(sug)) {
                    Object item = searchHelper.getItem(position);
                    // Type 0 is SEARCH_TYPE_DEFAULT. It is used when the tapped suggestion is not
                    // a SearchSuggestion.
                    int type = 0;
                    if (item instanceof SearchSuggestion) {
                        type = ((SearchSuggestion) item).type;
                    }
                    // setText fires the text watcher, which may switch to suggestion mode.
                    // startSearch must follow so that its searching mode wins.
                    inputView.setText(sug);
                    inputView.setSelection(sug.length());
                    startSearch((String) view.getTag(), type);
                }
            }
        });

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        refreshView = errorView.findViewById(R.id.online_general_error_view__refresh);
        refreshView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Runs the last keyword and type again from the first page.
                startSearch(searchKeyword, searchType);
            }
        });

        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
    }

    private TextWatcher searchTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Text changes that arrive before initViews has found the clear button are ignored.
            if (clearView == null) {
                return;
            }

            // Old suggestions are cleared on every edit, so a failed lookup leaves the list empty.
            if (searchHelper != null) {
                searchHelper.reset();
            }

            // Clearing the box hides the clear button and shows the result area again.
            if (s.length() == 0) {
                clearView.setVisibility(View.INVISIBLE);
                setViewState(STATE_NONE);
            } else {
                // Suggestions are fetched only while the box has focus.
                if (inputView.isFocused()) {
                    setViewState(STATE_SUGGEST);
                    BookListSearchManager.getInstance().searchBooks(s.toString(), new BookListSearchManager.BookSearchCallback() {
                        @Override
                        public void onSearchSuccess(final String keyword, final SearchSuggestion[] results) {
                            getMainHandler().post(new Runnable() {
                                @Override
                                public void run() {
                                    String content = inputView.getText().toString();
                                    // Replies are compared with the current text ignoring case, so
                                    // suggestions for text the user has since changed are
                                    // discarded.
                                    if (keyword.equalsIgnoreCase(content)) {
                                        searchHelper.updateSuggestions(keyword, results);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onSearchError(int errorCode, String message) {
                            // ignored
                        }
                    });
                }
                clearView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Posted, so it can be called from any thread; it stops the animation and swaps the footer's
     * loading row for the reconnect row.
     */
    private void showLoadError() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                footerView.findViewById(R.id.loadMore).setVisibility(View.GONE);
                reConnectLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Reverses showLoadError.
     */
    private void showLoading() {
        loadingAnimation.start();
        footerView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reConnectLayout.setVisibility(View.GONE);
    }

    /**
     * Puts paging back to its start so the next request asks for page 1.
     */
    private void resetSearch() {
        resultList.clear();
        pageIndex = 0;
        hasMore = true;
        loading = false;
    }

    /**
     * Called from the scroll listener and the reconnect row.
     */
    private void loadNextPage() {
        showLoading();
        requestSearch();
    }

    private void searchKeyword(String keyword) {
        startSearch(keyword, SEARCH_TYPE_DEFAULT);
    }

    /**
     * A null or blank keyword only shows a toast and keeps the current search. Otherwise the
     * keyword is trimmed, so "  poems " is stored and matched as "poems".
     */
    private void startSearch(String keyword, int searchType) {
        if (keyword == null) {
            APP.showToast(APP.getString(R.string.book_list_general__input_null));
            return;
        }

        String normalizedKeyword = keyword.trim();
        if (TextUtils.isEmpty(normalizedKeyword)) {
            APP.showToast(APP.getString(R.string.book_list_general__input_null));
            return;
        }

        // Clearing before storing the new keyword means replies for the old one no longer match.
        resetSearch();
        this.searchKeyword = normalizedKeyword;
        this.searchType = searchType;
        UiUtil.hideVirtualKeyboard(getContext(), inputView);
        // A previous search may have hidden the footer after its last page.
        footerView.setVisibility(View.VISIBLE);
        setViewState(STATE_SEARCHING);
        // Empties the visible list before the first reply arrives.
        resultAdapter.notifyDataSetChanged();
        showLoading();
        requestSearch();
    }

    /**
     * Searches typed or submitted from the box always use the default type.
     */
    private void searchFromInput(String keyword) {
        searchKeyword(keyword);
    }

    public BookListSearchBookFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BookListSearchBookFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Must be called once before the view is shown. It creates the main-thread handler the
     * callbacks post to, new adapters and the suggestion helper, then wires the views.
     */
    public void init(int sourceType, ActivityBookListAddBook activity) {
        this.addBookActivity = activity;
        this.sourceType = sourceType;
        mainHandler = new Handler(Looper.getMainLooper());
        // Replaces the adapter made with the field so that initViews attaches this same instance,
        // which later notifyDataSetChanged calls refresh.
        resultAdapter = new SearchResultAdapter();
        searchHelper = new SearchSuggestAdapter(getContext());
        initViews();
    }

    public EditText getInputView() {
        return this.inputView;
    }

    /**
     * Seeds the counter checked against the 300-book limit.
     */
    public void setBookListTotalCount(int totalCount) {
        this.bookCount = totalCount;
    }

    /**
     * Presents resultList; rows come from bindBookItem.
     */
    public class SearchResultAdapter extends BaseAdapter {

        private SearchResultAdapter() {
        }

        @Override
        public int getCount() {
            return resultList.size();
        }

        @Override
        public Object getItem(int position) {
            // Positions past the results, such as the footer's, yield null rather than an
            // exception.
            if (position >= resultList.size()) {
                return null;
            }
            return resultList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            DetectResult entity = resultList.get(position);
            View view = convertView;

            // Views are recycled; bindBookItem resets each field, so a reused row keeps nothing
            // from its last book.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.book_list__book_item_view, parent, false);
            }

            bindBookItem(view, entity, position);
            return view;
        }
    }
}
