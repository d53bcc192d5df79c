/*
 * Runs a keyword search over book lists, with paged results, live suggestions and a search-history
 * list. Typing goes through the TextWatcher, which switches the suggestion list between the
 * history adapter and the suggestion adapter. A search started from the keyboard, the search
 * button or a list row goes through doSearch, which resets paging state and calls
 * requestSearchPage. Each network callback is posted to a main-looper handler and applied only if
 * its keyword and page still match the current search, and scrolling to the end fetches the next
 * page. updateViewState picks which of the result, suggestion, error and empty views show, and
 * onActivityResult writes changed counts back into the row last opened.
 */
package com.torbedor.iReader.online.ui.booklist;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.cache.ImageContainer;
import com.torbedor.iReader.cache.ImageListener;
import com.torbedor.iReader.cache.VolleyLoader;
import com.torbedor.iReader.cache.base.ErrorVolley;
import com.torbedor.iReader.fileDownload.FileDownloadConfig;
import com.torbedor.iReader.online.query.BookListSearchManager;
import com.torbedor.iReader.tools.BitmapUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.general.RoundRectDrawable;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;

import app.core.SearchSuggestion;
import app.core.BookListNavigator;
import app.core.CacheEntry;
import app.core.SearchSuggestAdapter;

/**
 * 搜书结果查看
 */
public class ActivityBookListChannelSearch extends ActivityBase
{
    /**
     * 每页的加载数量
     */
    private static final int PAGE_SIZE = 20;

    /**
     * View states passed to updateViewState; each one sets the visibility of a fixed group of
     * views, and STATE_SUGGEST and STATE_HISTORY touch only some of them.
     */
    private static final int STATE_INPUT = 0;

    private static final int STATE_LOADING = 1;

    private static final int STATE_RESULTS = 2;

    private static final int STATE_EMPTY = 3;

    private static final int STATE_SUGGEST = 4;

    private static final int STATE_HISTORY = 5;

    // 搜索返回的搜索提示信息
    private ListView suggestListView;

    /**
     * Created in onCreate before initViews, so the text watcher can use it; the watcher still
     * checks it for null before cancelling pending requests.
     */
    private SearchSuggestAdapter suggestAdapter;

    private View clearView;
    /**
     * Trimmed keyword of the current search; page callbacks whose key differs from it are dropped.
     */
    private String keyword = "";
    /**
     * Bound to the main looper so that callbacks posted through it touch views on the UI thread,
     * whatever thread they arrive on.
     */
    private Handler handler = null;

    // 底部加载更多
    private View footerView = null;

    // 重新连接
    private LinearLayout reconnectLayout;

    // 搜索框
    private EditText searchInput = null;

    /**
     * Background animation of the footer's loading image; it is started by showLoadingFooter and
     * stopped when a page arrives or fails.
     */
    private AnimationDrawable loadingAnimation = null;

    private View resultRootView;

    private ListView resultListView;

    private View errorView;

    private View errorRefreshView;

    private View emptyView;

    // 结果列表
    private ArrayList<BookListChannelItemBean> results = new ArrayList<BookListChannelItemBean>();

    // 已经添加的结果(确保无重复)
    private HashSet<String> seenBookIds = new HashSet<String>();

    /**
     * Last page applied, starting at 0; requests ask for pageIndex + 1, and callbacks for any
     * other page number are ignored.
     */
    private int pageIndex = 0;

    /**
     * Cleared once the server's page counter reaches its maximum; while it is false, the scroll
     * listener does not request more pages.
     */
    private boolean hasMore = true;

    /**
     * Set by requestSearchPage and cleared only when a matching callback arrives, so scrolling
     * cannot start a second request for the same page.
     */
    private boolean loading = false;

    private BaseAdapter resultAdapter = new SearchResultAdapter();

    /**
     * Type sent with each page request; searches typed by the user use 0, and a suggestion row
     * passes its own type.
     */
    private int searchType = 0;

    // 搜索标题
    private View searchTitleView;

    private TextView clearHistoryView;

    // 记录已经读取过的搜索历史
    private final SearchHistoryAdapter historyAdapter = new SearchHistoryAdapter();
    /**
     * Replaced with the manager's list each time history changes, and read by SearchHistoryAdapter
     * for its count and rows.
     */
    private LinkedList<String> searchHistory = new LinkedList<String>();

    /**
     * Set to "sousuoci" by searchKeyword and to "lishici" or "houxuanci" by the suggestion-list
     * click handler, depending on the row's source.
     */
    private String searchSource = "sousuoci"; // 搜索 来源

    // 被选中
    private int selectedIndex;
    /**
     * Loads the next page when the last row comes into view. totalItemCount includes the footer,
     * so with 20 results and the footer, firstVisibleItem 15 plus visibleItemCount 6 equals 21 and
     * triggers a load. The load happens only if more pages exist, no request is running and the
     * reconnect prompt is hidden, so a failed page waits for a tap on reconnect.
     */
    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
            // 判断是否滚到最后一行
            if ((firstVisibleItem + visibleItemCount == totalItemCount)
                    && totalItemCount > 0) {
                if (hasMore && !loading
                        && reconnectLayout.getVisibility() == View.GONE) {
                    // Keeps the list at its last visible row while the footer switches to its
                    // loading state.
                    resultListView.setSelection(resultListView
                            .getLastVisiblePosition());
                    restartLoading();
                }

            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            // The reconnect prompt in the footer retries the same page, because pageIndex did not
            // move when that page failed.
            if (view == reconnectLayout) {
                restartLoading();
            }
        }
    };
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // clearView is assigned in initViews before this watcher is added, so a null value
            // means the views are not set up yet.
            if (clearView == null) {
                return;
            }
            // 取消之前的请求
            if (suggestAdapter != null) {
                suggestAdapter.cancelPending();
            }
            // Empty input shows the stored history instead of suggestions and hides the clear
            // button.
            if (s.length() == 0) {
                suggestListView.setAdapter(historyAdapter);
                historyAdapter.notifyDataSetChanged();
                clearView.setVisibility(View.INVISIBLE);
                updateViewState(STATE_HISTORY);//设置ListView展示状态

                // The clear-history button appears only while the list is actually on screen, and
                // then the empty page is hidden so the two do not overlap.
                if (suggestListView.isShown()) {//搜索历史和清除历史同时显示
                    clearHistoryView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);//隐藏空白页
                } else {
                    clearHistoryView.setVisibility(View.GONE);
                }
            } else {
                clearHistoryView.setVisibility(View.GONE);
                // Local history matches are shown at once; remote suggestions are requested only
                // while the input has focus. When doSearch fills the input from code, the view is
                // switched to STATE_INPUT right afterwards.
                suggestListView.setAdapter(suggestAdapter);
                suggestAdapter.updateHistoryMatches(searchInput.getText().toString(),
                        //匹配搜索历史记录
                        BookListSearchManager.getInstance().matchSearchHistory(s.toString()));

                if (searchInput.isFocused()) {
                    updateViewState(STATE_SUGGEST);
                    BookListSearchManager.getInstance().searchBooks(
                            s.toString(),
                            new BookListSearchManager.BookSearchCallback() {

                                @Override
                                public void onSearchError(int status, String message) {

                                }

                                @Override
                                public void onSearchSuccess(final String keyword,
                                                      final SearchSuggestion[] items) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Replies that arrive after the user has typed more
                                            // are discarded. The match ignores case, so a reply
                                            // for "abc" still applies when the input reads "ABC".
                                            if (keyword
                                                    .equalsIgnoreCase(searchInput
                                                            .getText()
                                                            .toString())) {
                                                suggestAdapter
                                                        .updateSuggestions(
                                                                keyword, items);
                                            }
                                        }
                                    });
                                }
                            });
                }
                clearView.setVisibility(View.VISIBLE);
            }
        }
    };

    /**
     * Applies one display state. STATE_LOADING shows the error view and hides the result list, and
     * callers use it that way after a first-page failure. STATE_SUGGEST changes only the result
     * root and the suggestion list. STATE_HISTORY hides the suggestions only when results already
     * exist, so with no results the history list stays as it was.
     */
    private void updateViewState(int state) {
        switch (state) {
            case STATE_INPUT:
                // Entering results mode closes the soft keyboard so that the list and footer are
                // not covered.
                UiUtil.hideVirtualKeyboard(this, searchInput);
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.GONE);
                resultListView.setVisibility(View.VISIBLE);
                suggestListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_LOADING:
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.VISIBLE);
                searchTitleView.setVisibility(View.GONE);
                resultListView.setVisibility(View.GONE);
                suggestListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_RESULTS:
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.VISIBLE);
                resultListView.setVisibility(View.VISIBLE);
                suggestListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                break;
            case STATE_EMPTY:
                resultRootView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                searchTitleView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.VISIBLE);
                resultListView.setVisibility(View.GONE);
                suggestListView.setVisibility(View.GONE);
                break;
            case STATE_SUGGEST:
                resultRootView.setVisibility(View.GONE);
                suggestListView.setVisibility(View.VISIBLE);
                break;
            case STATE_HISTORY:
                resultRootView.setVisibility(View.VISIBLE);
                if (results != null && results.size() > 0) {
                    suggestListView.setVisibility(View.GONE);
                }
                break;
        }
    }

    private void closeSelf() {
        finish();
    }

    /**
     * Requests page pageIndex + 1 of PAGE_SIZE items for the current keyword and type. Both
     * callbacks are posted to the main handler and applied only if the key equals the current
     * keyword and the page is still the next one expected. A reply for an earlier keyword, or a
     * second reply for a page already applied, is therefore dropped.
     */
    private void requestSearchPage() {
        loading = true;
        BookListSearchManager.getInstance().fetchSearchResults(keyword, searchType, pageIndex + 1,
                PAGE_SIZE, new BookListSearchManager.BookListCallback() {
                    @Override
                    public void onBookListSuccess(final String key, final int nextPage,
                                          final CacheEntry<BookListChannelItemBean[]> v) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // A stale reply returns without clearing loading; the newer
                                // request that replaced it clears loading when its own reply
                                // arrives.
                                if (keyword.equals(key)
                                        && pageIndex + 1 == nextPage) {
                                    loading = false;
                                    loadingAnimation.stop();
                                    // An empty first page shows the empty view with a count of 0.
                                    // An empty later page is shown as a load failure, so the
                                    // footer offers reconnect instead of hiding.
                                    if (v == null
                                            || v.value.length == 0) {
                                        if (pageIndex == 0) {
                                            ((TextView) searchTitleView.findViewById(R.id.common_right_content_tv))
                                                    .setText(String.format(
                                                            getString(R.string.booklist_search_title_count), 0));

                                            updateViewState(STATE_EMPTY);
                                        } else {
                                            showLoadFailed();
                                        }
                                    } else {
                                        ((TextView) searchTitleView.findViewById(R.id.common_right_content_tv))
                                                .setText(String.format(
                                                        getString(R.string.booklist_search_title_count), v.retries));
                                        updateViewState(STATE_RESULTS);
                                        pageIndex = v.priority;
                                        hasMore = (v.priority < v.maxSize);
                                        for (BookListChannelItemBean book : v.value) {
                                            // Books are keyed by id. One already added from
                                            // an earlier page is skipped, so overlapping pages add
                                            // no duplicate rows and results keeps the order of
                                            // first arrival.
                                            if (!seenBookIds.contains(book.id)) {
                                                seenBookIds
                                                        .add(book.id);
                                                results.add(book);
                                            }
                                        }
                                        // The footer is hidden only once no pages remain; it is
                                        // shown again by the next doSearch.
                                        if (!hasMore) {
                                            footerView
                                                    .setVisibility(View.GONE);
                                        }
                                        resultAdapter.notifyDataSetChanged();
                                    }
                                }
                            }
                        });
                    }

                    @Override
                    public void onBookListError(final String key, final int nextPage) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (keyword.equals(key)
                                        && pageIndex + 1 == nextPage) {
                                    // On error the page index does not change, so reconnect or the
                                    // error view's refresh asks for the same page again. On the
                                    // first page the whole area switches to the error view.
                                    loading = false;
                                    showLoadFailed();
                                    if (pageIndex == 0) {
                                        updateViewState(STATE_LOADING);
                                    }
                                }
                            }
                        });
                    }
                });
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        clearView = findViewById(R.id.book_list__search_book_result_view__clear_view);
        clearView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchInput.setText("");
            }
        });
        footerView = LayoutInflater.from(this).inflate(
                R.layout.online_loading_prompt_view, null);
        loadingAnimation = (AnimationDrawable) footerView.findViewById(
                R.id.online_loading_prompt_view__image).getBackground();
        reconnectLayout = (LinearLayout) footerView
                .findViewById(R.id.reConnection);
        reconnectLayout.setOnClickListener(clickListener);

        searchInput = (EditText) findViewById(R.id.book_list__search_book_result_view__input_view);
        searchInput.addTextChangedListener(textWatcher);
        searchInput
                .setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        // Only the keyboard's search action starts a search; returning false lets
                        // other editor actions run their default handling.
                        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                            searchKeyword(searchInput.getText().toString());
                            return true;
                        }
                        return false;
                    }
                });

        findViewById(R.id.book_list__search_book_result_view__search_view)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // 开始搜索
                        String keyText = searchInput.getText().toString();
                        searchKeyword(keyText);
                    }
                });

        searchTitleView = findViewById(R.id.book_list__search_book_result_view__search_title);
        ((TextView) searchTitleView.findViewById(R.id.common_left_title_tv)).setText(R.string.book_list__search_book__result_title);

        resultRootView = findViewById(R.id.book_list__search_book_result_view__result_root);
        resultListView = (ListView) findViewById(R.id.book_list__search_book_result_view__list);
        // The scroll listener is passed through APP.setPauseOnScrollListener instead of being set
        // on the list directly.
        APP.setPauseOnScrollListener(resultListView, scrollListener);
        // The footer is added before the adapter is set, and it is counted in the list's item
        // count.
        resultListView.addFooterView(footerView);
        resultListView.setAdapter(resultAdapter);
        resultListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                int lastPos = resultListView.getAdapter().getCount();
            }
        });

        // 搜索提示
        searchHistory = BookListSearchManager.getInstance().getSearchHistory();
        suggestListView = (ListView) findViewById(R.id.book_list__search_book_result_view__suggest_list);
        suggestListView.setAdapter(historyAdapter);
        suggestListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Each row's tag holds its keyword; SearchHistoryAdapter sets it on history rows,
                // and a row without one is ignored.
                String word = (String) view.getTag();
                if (!TextUtils.isEmpty(word)) {
                    int type = 0;
                    // searchSource records where the keyword came from. History rows are the
                    // default; a suggestion item of type SearchSuggestion overrides it and passes its own
                    // type.
                    searchSource = "lishici";
                    if (suggestListView.getAdapter() == suggestAdapter) {
                        Object item = suggestAdapter.getItem(position);
                        if (item instanceof SearchSuggestion) {
                            type = ((SearchSuggestion) item).type;
                            searchSource = "houxuanci";
                        }
                    }

                    // Setting the text runs the watcher first; doSearch then switches to
                    // STATE_INPUT, which hides the suggestion list again.
                    searchInput.setText(word);
                    searchInput.setSelection(word.length());
                    doSearch((String) view.getTag(), type);
                }
            }
        });

        // 清空搜索历史
        clearHistoryView = (TextView) findViewById(R.id.searching_view__clear_history_view);
        // The clear-history button gets a framed background in the accent color and switches to
        // the pressed accent color while touched.
        RoundRectDrawable normal = new RoundRectDrawable(0);
        normal.setHasFrame(true);
        normal.setFrameColor(getResources().getColor(
                R.color.color_common_text_accent));
        RoundRectDrawable selected = new RoundRectDrawable(0);
        selected.setHasFrame(true);
        selected.setFrameColor(getResources().getColor(
                R.color.color_common_text_accent_pressed));
        clearHistoryView.setBackgroundDrawable(UiUtil.getPressedStatesDrawable(
                normal, selected));
        clearHistoryView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 清空搜索历史记录
                BookListSearchManager.getInstance().clearSearchHistory();
                // Re-reads history after clearing, so the adapter and the button's visibility
                // follow whatever the manager now holds.
                searchHistory = BookListSearchManager.getInstance().getSearchHistory();
                historyAdapter.notifyDataSetChanged();
                if (searchHistory.size() > 0) {
                    clearHistoryView.setVisibility(View.VISIBLE);
                } else {
                    clearHistoryView.setVisibility(View.GONE);
                }
            }
        });

        // The button starts visible only if history exists when the screen opens.
        if (searchHistory.size() > 0) {
            clearHistoryView.setVisibility(View.VISIBLE);
        } else {
            clearHistoryView.setVisibility(View.GONE);
        }

        errorView = findViewById(R.id.book_list__search_book_result_view__error);
        errorRefreshView = errorView.findViewById(R.id.online_general_error_view__refresh);
        errorRefreshView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The error view's refresh button restarts the current keyword and type from page
                // 1, since doSearch resets results and paging.
                doSearch(keyword, searchType);
            }
        });
        emptyView = findViewById(R.id.book_list__search_book_result_view__empty);
    }

    /**
     * Switches the footer from the loading row to the reconnect prompt. Because the change is
     * posted, it runs after the current message, even when it is called from a handler callback.
     */
    private void showLoadFailed() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loadingAnimation.stop();
                footerView.findViewById(R.id.loadMore)
                        .setVisibility(View.GONE);
                reconnectLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Must run before requestSearchPage. The reconnect prompt is hidden here, so a later failure
     * shows it again.
     */
    private void showLoadingFooter() {
        loadingAnimation.start();
        footerView.findViewById(R.id.loadMore).setVisibility(View.VISIBLE);
        reconnectLayout.setVisibility(View.GONE);
    }

    /**
     * Clears results and the seen-ID set together, so books from a previous keyword are not
     * treated as duplicates.
     */
    private void resetSearch() {
        results.clear();
        seenBookIds.clear();
        pageIndex = 0;
        hasMore = true;
        loading = false;
    }

    private void restartLoading() {
        showLoadingFooter();
        requestSearchPage();
    }

    /**
     * Used by the keyboard action and the search button; it marks the source and searches with
     * type 0.
     */
    private void searchKeyword(String keyword) {
        searchSource = "sousuoci";
        doSearch(keyword, 0);
    }

    /**
     * A null keyword, or one that is empty after trimming, shows a toast and changes nothing.
     * Otherwise "  x " is searched as "x". State is reset before the new keyword is stored, the
     * footer is shown again because an earlier search may have hidden it, and the keyword is added
     * to history after the first request is sent.
     */
    private void doSearch(String keyword, int type) {
        if (keyword == null) {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        }
        keyword = keyword.trim();
        if (TextUtils.isEmpty(keyword)) {
            APP.showToast(getString(R.string.book_list_general__input_null));
            return;
        }

        resetSearch();
        this.keyword = keyword;
        this.searchType = type;

        footerView.setVisibility(View.VISIBLE);

        updateViewState(STATE_INPUT);
        // Empties the visible list at once, so the old keyword's rows do not stay on screen while
        // page 1 loads.
        resultAdapter.notifyDataSetChanged();

        showLoadingFooter();
        requestSearchPage();

        BookListSearchManager.getInstance().addSearchHistory(keyword);
    }

    @Override
    public void assembleToolbar() {
        // Sets the title on mToolbar.
        mToolbar.setTitle(R.string.book_list_channel_search_title);
    }

    /**
     * Shows searchHistory in the suggestion list while the input is empty. Each row carries a
     * delete icon that removes that entry from the manager's history.
     */
    public class SearchHistoryAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return searchHistory.size();
        }

        @Override
        public Object getItem(int position) {
            return searchHistory.get(position);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(ActivityBookListChannelSearch.this,
                        R.layout.searching_view__content_item_view, null);
            }

            TextView content = (TextView) convertView
                    .findViewById(R.id.searching_view__content_item_view__title);
            content.setText(searchHistory.get(position));
            Drawable drawable = getResources()
                    .getDrawable(
                            R.drawable.searching_view__content_item_view__history_icon);
            content.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            ImageView delete = (ImageView) convertView
                    .findViewById(R.id.searching_view__content_item_view__delete);
            delete.setVisibility(View.VISIBLE);
            // The delete icon's tag holds the row's position at bind time; the click handler reads
            // it back to choose the entry to remove.
            delete.setTag(position);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int p = (Integer) v.getTag();
                    // 删除搜索历史记录
                    BookListSearchManager.getInstance().removeSearchHistory(p);
                    // After removal, the list is re-read from the manager, the clear button's
                    // visibility follows it, and the adapter redraws.
                    searchHistory = BookListSearchManager.getInstance().getSearchHistory();
                    if (searchHistory.size() > 0) {
                        clearHistoryView.setVisibility(View.VISIBLE);
                    } else {
                        clearHistoryView.setVisibility(View.GONE);
                    }
                    notifyDataSetChanged();
                }
            });
            // The row's tag is the keyword that the suggestion list's click handler reads and
            // searches.
            convertView.setTag(searchHistory.get(position));
            return convertView;
        }
    }

    /**
     * Holds one result row's views, the bean it currently shows and the cache key of its cover, so
     * recycled rows can check whether a late image still belongs to them.
     */
    public static class ResultViewHolder {
        private View titleLayout;
        private ImageView coverBackground;
        private TextView titleName, titleMore;
        private BookListChannelIconView coverView;
        private BookListItemTextView itemTextView;

        private String iconPath;
        private BookListChannelItemBean bean;

    }

    /**
     * Binds the results list to booklist_channel_item rows; getItem returns null for positions
     * past the end of results.
     */
    public class SearchResultAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return results.size();
        }

        @Override
        public Object getItem(int position) {
            if (position >= results.size()) {
                return null;
            } else {
                return results.get(position);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // The footer is not handled here; the list asks this adapter only for positions below
            // results.size().
            final BookListChannelItemBean bean = results.get(position);
            final ResultViewHolder holder;
            if (convertView == null) {
                holder = new ResultViewHolder();
                convertView = View.inflate(ActivityBookListChannelSearch.this, R.layout.booklist_channel_item, null);
                holder.coverBackground = (ImageView) convertView.findViewById(R.id.booklist_pic_bg);
                holder.titleLayout = convertView.findViewById(R.id.booklist_title_ll);
                holder.titleName = (TextView) convertView.findViewById(R.id.booklist_title_name);
                holder.titleMore = (TextView) convertView.findViewById(R.id.booklist_title_more);
                holder.coverView = (BookListChannelIconView) convertView.findViewById(R.id.booklist_pic);
                holder.itemTextView = (BookListItemTextView) convertView.findViewById(R.id.booklist_item_textview);
                convertView.setTag(holder);
            } else {
                holder = (ResultViewHolder) convertView.getTag();
            }

            holder.bean = bean;

            holder.titleLayout.setVisibility(View.GONE);
            // The cover background is chosen by ActivityBookListChannel.getIconBgRes from the row
            // position.
            holder.coverBackground.setImageResource(ActivityBookListChannel.getIconBgRes(position));

            // The key is stored on the holder before the image request starts. A reply whose cache
            // key no longer matches, because the row was rebound to another book, is not drawn.
            holder.iconPath = FileDownloadConfig.getDownloadFullIconPathHashCode(bean.coverUrl);
            final ResultViewHolder boundHolder = holder;
            Bitmap lastBitmap = VolleyLoader.getInstance().getCachedBitmap(holder.iconPath,
                    ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            // A usable cached bitmap is set at once; otherwise the cover is reset and loaded
            // asynchronously, and a failed load leaves the reset cover in place.
            if (BitmapUtil.isBitmapInvalid(lastBitmap)) {
                holder.coverView.reset();
                VolleyLoader.getInstance().get(bean.coverUrl, holder.iconPath, new ImageListener() {
                    @Override
                    public void onErrorResponse(ErrorVolley error) {
                    }

                    @Override
                    public void onResponse(ImageContainer response, boolean arg1) {
                        if (!BitmapUtil.isBitmapInvalid(response.mBitmap) && response.mCacheKey.equals(boundHolder.iconPath)) {
                            boundHolder.coverView.setBitmapAnim(response.mBitmap);
                            boundHolder.coverView.postInvalidate();
                        }
                    }
                }, ActivityBookListChannel.COVER_WIDTH, ActivityBookListChannel.COVER_HEIGHT);
            } else {
                holder.coverView.setBitmap(lastBitmap);
            }
            // Example: a tagsText of "x", bookCount 12 and userLevel 3 show as "标签：x", "12本" and "LV3". The
            // last two values are favCount and likeCount, which onActivityResult updates.
            holder.itemTextView.setItemData(bean.listName, bean.userNick, "标签：" + bean.tagsText, bean.listDescription, bean.bookCount + "本", "LV" + bean.userLevel, String.valueOf(bean.favCount), String.valueOf(bean.likeCount));

            // The listener is attached again on each bind, so position matches the row's current
            // content. The bean is read from the holder in the view's tag, and selectedIndex
            // records which row onActivityResult should update.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ResultViewHolder resultViewHolder = (ResultViewHolder) v.getTag();
                    try {
                        selectedIndex = position;
                        BookListNavigator.openBookListDetail(ActivityBookListChannelSearch.this, resultViewHolder.bean.id);
                    } catch (Exception e) {
                    }

                }
            });
            return convertView;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 0x1101) {
            if (data != null) {
                int collect = data.getIntExtra("collect", -1);
                int doLike = data.getIntExtra("doLike", -1);

                // The bound check guards against results having shrunk since the row was opened.
                if (results != null && results.size() > selectedIndex) {
                    BookListChannelItemBean savedItem = results.get(selectedIndex);
                    if (savedItem != null && resultAdapter != null) {
                        if (collect != -1) {
                            savedItem.favCount = collect;
                        }
                        if (doLike != -1) {
                            savedItem.likeCount = doLike;
                        }
                        resultAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void finish() {
        super.finish();
        // Passes 0 and 0 as the transition animations to Util.overridePendingTransition after
        // finishing.
        Util.overridePendingTransition(this, 0, 0);
    }

    @Override
    public void onBackPressed() {
        // Back and the toolbar's navigation button both close the screen through closeSelf.
        closeSelf();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler is created before initViews and before any request is made, because every
        // callback posts through it.
        handler = new Handler(Looper.getMainLooper());
        resultAdapter = new SearchResultAdapter();
        suggestAdapter = new SearchSuggestAdapter(this);

        setContentView(R.layout.book_list_channel_search_view);
        // Sets the window background on the decor view's first child, and ignores any error thrown
        // while doing so.
        try {
            ((ViewGroup) getWindow().getDecorView()).getChildAt(0).setBackgroundResource(R.drawable.drawable_common_window_background);
        } catch (Throwable e) {
        }

        // Runs after the adapters and handler exist, since the listeners it installs use them.
        initViews();
    }

    @Override
    public void onNavigationClick(View v) {
        closeSelf();
    }
}
