/*
 * Provides a full-screen reading-search window that takes a keyword, drives an ISearcher and lists
 * its matches in a SearchListView whose rows come straight from the searcher's own
 * SearchResultData. Submitting from the keyboard or the search label goes through searchListener
 * with type 1, which resets the searcher and searches from the current reading position. Scrolling
 * to either edge of the list fires type 2 or 3 to extend results forward from the last item or
 * backward from the first. The searcher reports back through onSearchStart, onSearchChange,
 * onSearchOK and onSearchEnd, and the searchRunning flag plus the result data's end and first
 * flags stop duplicate edge requests. build must run before the other view methods, because it
 * inflates and binds every view they touch.
 */
package com.torbedor.iReader.ui.window;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.DeviceInfor;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.read.Search.ISearcher;
import com.torbedor.iReader.read.Search.SearchItem;
import com.torbedor.iReader.read.Search.SearchListView;
import com.torbedor.iReader.read.Search.SearchResultData;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.DiffShapeScreenUtil;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.UiUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.SearchTextView;
import com.torbedor.read.edu.R;

import app.core.SearchStartListener;

public class WindowReadSearch extends AbsWindow
{
    private EditText searchEdit;
    private ImageView clearButton;
    private View searchTextView;
    private SearchResultData resultData;
    private SearchListView resultList;
    private ISearcher searcher;
    /**
     * Set true whenever a request is issued and cleared by onSearchOK or onSearchEnd. While it is
     * true, the scroll listener issues no further edge requests.
     */
    private boolean searchRunning;
    /**
     * footerView is the loading row shown while more results may follow. It is inflated once and
     * added and removed as the end state changes.
     */
    private View noResultView, footerView;
    private TextView noResultText, initPrompt;
    private ZYToolbar toolbar;

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener()
    {
        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            View c = getResultList().getChildAt(0);
            // Bottom edge check. The last row must be on screen (for example 10 + 5 == 15),
            // forward results must not be exhausted, and neither the searcher nor this window may
            // be mid-request. A total of 0 is excluded, so an empty list triggers nothing. The
            // last adapter item, never the footer, supplies the position to continue from.
            if (firstVisibleItem + visibleItemCount == totalItemCount && !isEndReached() && !getSearcher().isSearching() && !isSearchRunning() && totalItemCount != 0)
            {
                // Pins the selection to the last visible row so the list keeps its place when new
                // rows are appended below.
                getResultList().setSelection(getResultList().getLastVisiblePosition());
                Object endItem = mSearchBaseAdapter.getItem(mSearchBaseAdapter.getCount() - 1);
                if (getSearchListener() != null && endItem != null)
                {
                    getSearchListener().onStartSearch(2, endItem);
                }
            }
            else if (firstVisibleItem == 0 && c != null && c.getTop() == getPaddingTop() && !isFirstReached() && !isSearchRunning())
            {
                // Reached only when the first child sits exactly at the top padding, meaning the
                // list is scrolled fully to the top. c is null when the list has no children, so
                // an empty list never gets here.
                Object firstItem = mSearchBaseAdapter.getItem(0);
                getResultList().setSelection(firstItem);
                if (getSearchListener() != null && firstItem != null)
                {

                    getSearchListener().onStartSearch(3, firstItem);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
            // Any non-idle state (0 is SCROLL_STATE_IDLE), whether a touch drag or a fling,
            // dismisses the keyboard.
            if (scrollState != 0)
            {
                hideInput();
            }
        }
    };

    private SearchListView.OnLoadListener listViewListener = new SearchListView.OnLoadListener()
    {
        @Override
        public void onLoadForward()
        {
        }

        @Override
        public void onLoadBack()
        {
        }
    };
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            // The IME search action submits, and so does a hardware Enter with no action id. Only
            // ACTION_DOWN counts, so one key press submits once. Returning true consumes every
            // editor action.
            if (actionId == EditorInfo.IME_ACTION_SEARCH)
            {
                submitSearch();
            }
            else if (actionId == EditorInfo.IME_ACTION_UNSPECIFIED && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)
            {
                submitSearch();
            }
            return true;
        }
    };
    private OnClickListener clickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            // Emptying the field lets the text watcher hide the clear button.
            if (getClearButton() == v)
            {
                getSearchEdit().setText("");
            }
            else
            {
                getSearchEdit();
            }
        }
    };
    private SearchStartListener searchListener = new SearchStartListener()
    {
        @Override
        public void onStartSearch(int type, Object obj)
        {
            // Type 1 starts a new search from a keyword string. Type 2 continues forward and type
            // 3 backward, each from a SearchItem at the list edge. Any other type does nothing.
            switch (type)
            {
                case 1:
                    String key = (String) obj;
                    // Whitespace-only input lands here too, because submitSearch turns it into "".
                    // It shows a toast and starts nothing.
                    if (TextUtils.isEmpty(key) || key.trim().equals(""))
                    {
                        APP.showToast(R.string.search_keywords_no_null);
                        return;
                    }
                    // The list, footer and adapter are readied before the searcher is reset, so
                    // the notify in onSearchChange redraws an already attached, now empty list
                    // before the new search begins.
                    onStartInit();
                    getSearcher().reset();
                    onSearchChange();
                    getSearcher().searchFromCurrentPosition(key, true);
                    setSearchRunning(true);
                    break;
                case 2:
                    SearchItem endItem = (SearchItem) obj;
                    if (endItem != null)
                    {
                        // Forward continuation starts from the last result's end position. The
                        // backward branch below uses the first result's start position.
                        getSearcher().searchMore(endItem.mSearchPositionE, true);
                        setSearchRunning(true);
                    }
                    break;
                case 3:
                    SearchItem firstItem = (SearchItem) obj;
                    if (firstItem != null)
                    {
                        getSearcher().searchMore(firstItem.mSearchPositionS, false);
                        setSearchRunning(true);
                    }
                    break;
            }
        }
    };

    private TextWatcher textWatcher = new TextWatcher()
    {
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        @Override
        public void afterTextChanged(Editable s)
        {
            // The clear button appears only while the field holds text.
            setClearVisibility(s.length() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    };

    /**
     * The adapter reads resultData live on every call and holds no copy of its own.
     */
    public SearchBaseAdapter mSearchBaseAdapter;

    /**
     * A VISIBLE request is applied only when the field is non-empty, so a stale request after
     * clearing is ignored. Values other than VISIBLE and INVISIBLE, such as GONE, have no effect.
     */
    private void updateClearButton(int visibility)
    {
        switch (visibility)
        {
            case View.VISIBLE:
                if (clearButton.getVisibility() != visibility && !searchEdit.getText().toString().equals(""))
                {
                    clearButton.setVisibility(visibility);
                }
                break;
            case View.INVISIBLE:
                if (clearButton.getVisibility() != visibility)
                {
                    clearButton.setVisibility(visibility);
                }
                break;
        }
    }

    /**
     * This getter and the accessors below guard against a null resultData, which is the state
     * after either XML constructor. Getters return null or false, and setters do nothing.
     */
    private String getKeywords()
    {
        if (resultData == null)
        {
            return null;
        }
        return resultData.getKeywords();
    }

    private void setKeywords(String keywords)
    {
        if (resultData == null)
        {
            return;
        }
        resultData.setKeyWords(keywords);
    }

    private boolean isSearchEnd()
    {
        return resultData != null && resultData.isSearchEnd();
    }

    private void setSearchEnd(boolean searchEnd)
    {
        if (resultData == null)
        {
            return;
        }
        resultData.setSearchEnd(searchEnd);
    }

    private boolean isSearchFirst()
    {
        return resultData != null && resultData.isSearchFirst();
    }

    private void setSearchFirst(boolean searchFirst)
    {
        if (resultData == null)
        {
            return;
        }
        resultData.setSearchFirst(searchFirst);
    }

    /**
     * The window shares the searcher's SearchResultData object, so items and flags the searcher
     * writes are seen here directly.
     */
    public WindowReadSearch(Context context, ISearcher searcher)
    {
        super(context);
        this.searcher = searcher;
        mSearchBaseAdapter = new SearchBaseAdapter();
        resultData = this.searcher.getSearchResultData();
    }

    /**
     * Leaves searcher and resultData null, so any search call made before a searcher exists would
     * fail on getSearcher().
     */
    public WindowReadSearch(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }

    public WindowReadSearch(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        mSearchBaseAdapter = new SearchBaseAdapter();
    }

    @SuppressLint("InflateParams")
    @Override
    public void build(int width)
    {
        super.build(width);

        enableAnimation();
        // With a non-null root, inflate attaches the layout to this window and returns the root,
        // so rootView is this window itself.
        ViewGroup rootView = (ViewGroup) mInflater.inflate(R.layout.pop_read_search_list, this);
        rootView.setBackgroundColor(getResources().getColor(R.color.color_common_window_background));
        initViews();
        resultList = (SearchListView) rootView.findViewById(R.id.reading__search_text_view__result);
        // The footer is inflated without a parent. loadSearchRecord or onStartInit adds it later.
        footerView = mInflater.inflate(R.layout.pop_read_search_list_footer, null);
        // The list stays hidden, with initPrompt showing, until there are rows or a search starts.
        resultList.setVisibility(View.INVISIBLE);
        resultList.setOnScrollListener(scrollListener);
        resultList.setSearchListViewListener(listViewListener);
        initPrompt = (TextView) rootView.findViewById(R.id.tv_init_prompt);
        noResultView = rootView.findViewById(R.id.llNotResult);
        noResultText = (TextView) noResultView.findViewById(R.id.tv_prompt);
        // On a screen DiffShapeScreenUtil flags, in landscape, the list takes left and right
        // padding from entries 0 and 2 of its padding array.
        if (DiffShapeScreenUtil.mIsDiffScreen && !mIsScreenPortrait)
        {
            resultList.setPadding(DiffShapeScreenUtil.getPaddingArray()[0], 0, DiffShapeScreenUtil.getPaddingArray()[2], 0);
        }
    }

    @Override
    public boolean contains(float x, float y)
    {
        // Reports every point as inside, so the window claims all touches.
        return true;
    }

    public int getSelect()
    {
        // Returns the adapter index of the topmost visible row.
        return resultList.getFirstVisiblePosition();
    }

    private void initViews()
    {
        toolbar = (ZYToolbar) findViewById(R.id.toolbar_layout_id);
        toolbar.setNavigationIcon(R.drawable.titlebar_navi_back_icon);
        toolbar.setCoverEnabled(true);
        toolbar.setCoverColor(ThemeManager.getInstance().getColor(R.color.theme_statusbar_cover_color));
        // The toolbar is immersive on a flagged screen in portrait with the system bar hidden, or
        // when the app sits in the top pane of multi-window mode.
        toolbar.setImmersive((DiffShapeScreenUtil.mIsDiffScreen && mIsScreenPortrait && !ConfigMgr.getInstance().getReadConfig().mEnableShowSysBar) ||
                (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom));
        toolbar.setNavigationOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                close();
            }
        });
        addThemeView(toolbar);

        final View searchLayout = findViewById(R.id.search_layout);
        // When the theme uses a gradient window background, the search bar is transparent so the
        // gradient shows through.
        if (!ThemeManager.getInstance().getBoolean(R.bool.theme_window_background_gradient))
        {
            searchLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        }
        else
        {
            searchLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        searchLayout.setVisibility(View.VISIBLE);
        FrameLayout search_title_edit_background = (FrameLayout) searchLayout.findViewById(R.id.search_title_edit_background);
        search_title_edit_background.setBackgroundDrawable(ThemeManager.getInstance().getDrawable(R.drawable.booklibrary_search_input_view_background));

        searchEdit = (EditText) searchLayout.findViewById(R.id.search_edit_id);
        // The cursor colour is optional. Any Throwable from Util.setCursorColor is logged and the
        // default cursor stays.
        try
        {
            Util.setCursorColor(searchEdit, ThemeManager.getInstance().getColor(R.color.theme_red_font_color));
        }
        catch (Throwable e)
        {
            LOG.e(e);
        }
        searchEdit.addTextChangedListener(textWatcher);
        searchEdit.setOnClickListener(clickListener);
        searchEdit.setOnEditorActionListener(editorActionListener);
        clearButton = (ImageView) searchLayout.findViewById(R.id.search_clear_btn);
        clearButton.setVisibility(View.INVISIBLE);
        clearButton.setOnClickListener(clickListener);
        searchTextView = searchLayout.findViewById(R.id.search_tv);
        searchTextView.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                submitSearch();
            }
        });

        // The keyboard request is posted to the edit field with an 800 ms delay instead of running
        // at once.
        searchEdit.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                UiUtil.requestVirtualKeyboard(getContext(), getSearchEdit());
            }
        }, 800L);
    }

    /**
     * Focus is cleared after the keyboard is hidden, and only if the field is visible and focused.
     */
    public void hideInput()
    {
        UiUtil.hideVirtualKeyboard(getContext(), searchEdit);
        if (searchEdit.getVisibility() == View.VISIBLE && searchEdit.isFocused())
        {
            searchEdit.clearFocus();
        }
    }

    /**
     * Non-blank text is stored as the keywords before the request is made. Blank text such as "  "
     * becomes "", so the listener shows its empty-keyword toast and the stored keywords stay
     * unchanged.
     */
    private void submitSearch()
    {
        hideInput();
        String key = searchEdit.getText().toString();
        if (!TextUtils.isEmpty(key.trim()))
        {
            setKeywords(key);
        }
        else
        {
            key = "";
        }
        if (searchListener != null)
        {
            searchListener.onStartSearch(1, key);
        }
    }

    /**
     * Restores a previous search into a freshly built window: the field text, footer, adapter and
     * scroll position. Keywords are restored only when results exist. For example, keywords "cat"
     * with size 0 leave the field empty.
     */
    public void loadSearchRecord()
    {
        int select = 0;
        String keyStr = "";
        if (resultData != null)
        {
            select = resultData.getPosition();
            if (resultData.getKeywords() != null && resultData.getSize() != 0)
            {
                keyStr = resultData.getKeywords();
            }
        }
        searchEdit.setText(keyStr);

        // The footer is added only while forward results may remain and none is attached yet, so
        // reopening never stacks two footers.
        if (!isSearchEnd() && resultList.getFooterViewsCount() == 0)
        {
            resultList.addFooterView(footerView, null, true);
        }
        resultList.setAdapter(mSearchBaseAdapter);
        resultList.requestFocus();

        if (!TextUtils.isEmpty(keyStr))
        {
            searchEdit.setSelection(keyStr.length());
        }

        // The list is revealed only if it has rows and is still hidden. It jumps to the position
        // saved in resultData, or to 0 without data.
        if (mSearchBaseAdapter.getCount() > 0 && resultList.getVisibility() == View.INVISIBLE)
        {
            initPrompt.setVisibility(View.GONE);
            noResultView.setVisibility(View.INVISIBLE);
            resultList.setVisibility(View.VISIBLE);
            resultList.setSelection(select);
        }
    }

    private boolean isSearchFirst2()
    {
        return resultData != null && resultData.isSearchFirst();
    }

    @Override
    public void onMultiWindowModeChanged(boolean isMultiWindowMode)
    {

        // In the top multi-window pane, the toolbar grows by the status bar height and pads its
        // content below it. Otherwise it returns to the plain title bar height.
        ViewGroup.LayoutParams params = toolbar.getLayoutParams();
        if (APP.isInMultiWindowMode && !APP.isInMultiWindowBottom)
        {
            params.height = this.getResources().getDimensionPixelSize(R.dimen.general_titlebar_height) + Util.getStatusBarHeight();
            toolbar.setPadding(0, Util.getStatusBarHeight(), 0, 0);
        }
        else
        {
            params.height = this.getResources().getDimensionPixelSize(R.dimen.general_titlebar_height);
            toolbar.setPadding(0, 0, 0, 0);
        }
        toolbar.setLayoutParams(params);
        toolbar.invalidate();

        // Bottom padding equals the navigation bar height, except in the top pane of multi-window
        // mode, where it is 0.
        if (isMultiWindowMode && !APP.isInMultiWindowBottom)
        {
            resultList.setPadding(resultList.getPaddingLeft(), resultList.getPaddingTop(), resultList.getPaddingRight(), 0);
        }
        else
        {
            resultList.setPadding(resultList.getPaddingLeft(), resultList.getPaddingTop(),
                    resultList.getPaddingRight(), DeviceInfor.getNavigationBarHeight(APP.getCurrActivity()));
        }
    }

    /**
     * After a type-2 flag update the rows are redrawn, and the item selected before the update is
     * looked up again so it stays in view. A negative lookup result clamps to row 0.
     */
    public synchronized void onSearchChange()
    {
        mSearchBaseAdapter.notifyDataSetChanged();

        if (searcher.getSearchFlag() == 2)
        {
            Object item = resultList.getSelection();
            int position = mSearchBaseAdapter.search(item);
            if (position <= 0)
            {
                position = 0;
            }

            resultList.setSelection(position);
        }
    }

    /**
     * Posted to the main looper so all view changes run on the UI thread, whichever thread calls
     * this.
     */
    public synchronized void onSearchEnd(final boolean result)
    {
        new Handler(getContext().getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                int size = getResultData().getSize();
                // A forward search that finished with fewer than 20 hits does not end yet while
                // backward results remain, the list is not at the bottom and the searcher is idle.
                // It marks needSetSearchEnd and searches backward from item 0's start position, or
                // from the current position when nothing was found. For example, 5 hits continue
                // backward. The return skips the end handling below.
                if (getSearcher().getSearchFlag() == 1 && !getResultData().isSearchFirst() && size < 20 && !getResultList().isAtBottom() && !getSearcher().isSearching())
                {
                    getResultData().setNeedSetSearchEnd(true);
                    if (size > 0 && getResultData().getItem(0) != null)
                    {
                        String key = getResultData().getItem(0).mSearchPositionS;
                        getSearcher().searchMore(key, false);
                    }
                    else
                    {
                        getSearcher().searchFromCurrentPosition(getResultData().getKeywords(), false);
                    }
                    return;
                }

                String key = getCurrentKeywords();
                // The no-result panel replaces the list only when the search reported no result
                // and keywords exist. Its text is the search_keywords_null format filled with the
                // keywords.
                if (!result && !TextUtils.isEmpty(key))
                {
                    getResultList().setVisibility(View.GONE);
                    getNotResultView().setVisibility(View.VISIBLE);
                    String format = String.format(APP.getString(R.string.search_keywords_null), key);
                    getNoResultText().setText(format);
                }
                // Flag 1 drops the footer and marks the end reached, which stops forward edge
                // requests. Flag 2 marks the beginning reached and removes the footer if an end is
                // pending.
                if (getSearcher().getSearchFlag() == 1)
                {
                    if (getResultList().getFooterViewsCount() > 0)
                    {
                        getResultList().removeFooterView(getFooterView());
                    }
                    applySearchEnd(true);
                }
                else if (getSearcher().getSearchFlag() == 2)
                {
                    applySearchFirst(true);
                    refreshFooter();
                }
                setSearchRunning(false);
                APP.showToast(R.string.search_end);
            }
        });
    }

    /**
     * Called when a batch has been delivered. It clears the running flag and removes the footer if
     * onSearchEnd deferred the end.
     */
    public void onSearchOK()
    {
        searchRunning = false;
        removeFooterIfNeeded();
    }

    public void onSearchStart()
    {
        searchRunning = true;
    }

    /**
     * The footer is re-added because an earlier search may have removed it. It is attached before
     * setAdapter, which older ListView versions require.
     */
    public void onStartInit()
    {
        if (initPrompt.getVisibility() == View.VISIBLE)
        {
            initPrompt.setVisibility(View.GONE);
        }
        if (noResultView.getVisibility() == View.VISIBLE)
        {
            noResultView.setVisibility(View.INVISIBLE);
        }
        if (mSearchBaseAdapter == null)
        {
            mSearchBaseAdapter = new SearchBaseAdapter();
        }
        if (resultList.getFooterViewsCount() == 0)
        {
            resultList.addFooterView(footerView, null, true);
        }
        resultList.setAdapter(mSearchBaseAdapter);
        resultList.setVisibility(View.VISIBLE);
    }

    public void setContentPadding(int padding)
    {
        // The padding is added to the current bottom padding, so calling this twice with 10 adds
        // 20.
        resultList.setPadding(resultList.getPaddingLeft(), resultList.getPaddingTop(), resultList.getPaddingRight(), resultList.getPaddingBottom() + padding);
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
    {
        resultList.setOnItemClickListener(listener);
    }

    @Override
    public void onEnterAnimation()
    {
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_enter);
        startAnimation(animation);
    }

    @Override
    public void onCloseAnimation()
    {
        final Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.options_panel_exit);
        animation.setAnimationListener(mAnimationListener);
        startAnimation(animation);
    }

    private SearchResultData getResultData()
    {
        return resultData;
    }

    private ISearcher getSearcher()
    {
        return searcher;
    }

    private boolean isSearchRunning()
    {
        return searchRunning;
    }

    /**
     * Returns the value it was given.
     */
    private boolean setSearchRunning(boolean searchRunning)
    {
        this.searchRunning = searchRunning;
        return searchRunning;
    }

    /**
     * Both edge checks read resultData flags and are false when there is no data.
     */
    private boolean isEndReached()
    {
        return isSearchEnd();
    }

    private boolean isFirstReached()
    {
        return isSearchFirst2();
    }

    public SearchStartListener getSearchListener()
    {
        return searchListener;
    }

    public ImageView getClearButton()
    {
        return clearButton;
    }

    public EditText getSearchEdit()
    {
        return searchEdit;
    }

    public void setClearVisibility(int visibility)
    {
        updateClearButton(visibility);
    }

    public SearchListView getResultList()
    {
        return resultList;
    }

    public String getCurrentKeywords()
    {
        return getKeywords();
    }

    public View getNotResultView()
    {
        return noResultView;
    }

    public TextView getNoResultText()
    {
        return noResultText;
    }

    public View getFooterView()
    {
        return footerView;
    }

    public void applySearchEnd(boolean searchEnd)
    {
        setSearchEnd(searchEnd);
    }

    public void applySearchFirst(boolean b)
    {
        setSearchFirst(b);
    }

    public void refreshFooter()
    {
        removeFooterIfNeeded();
    }

    private void removeFooterIfNeeded()
    {
        // Runs only after onSearchEnd raised needSetSearchEnd. Clearing the flag makes it act
        // once. The scroll is posted so it runs after the list has handled the footer removal.
        if (resultData.isNeedSetSearchEnd() && resultList.getFooterViewsCount() > 0)
        {
            resultList.removeFooterView(footerView);
            resultData.setNeedSetSearchEnd(false);
            // 更新跳转到搜索内容最下面
            new Handler(getContext().getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    getResultList().setSelection(getResultData().getSize() - 1);
                }
            });
        }
    }

    /**
     * Counts only result items. The footer view lies outside the adapter's count.
     */
    public class SearchBaseAdapter extends BaseAdapter
    {
        @Override
        public int getCount()
        {
            if (getResultData() == null)
            {
                return 0;
            }
            return getResultData().getSize();
        }

        @Override
        public synchronized Object getItem(int pos)
        {
            if (getResultData() == null)
            {
                return 0;
            }
            // Out-of-range positions yield null, and getView then hands back the recycled view
            // unchanged.
            Object item = (pos < getCount() && pos >= 0) ? getResultData().getItem(pos) : null;
            return item;
        }

        @SuppressLint("InflateParams")
        @Override
        public View getView(int pos, View v, ViewGroup p)
        {
            SearchItem item = (SearchItem) getItem(pos);
            if (item == null)
            {
                return v;
            }

            SearchTextView contentView;
            View view = v;
            // New rows are inflated. Recycled rows recover their SearchTextView from the tag,
            // which is set again on every return, so reused rows always carry it.
            if (view == null)
            {
                v = mInflater.inflate(R.layout.pop_read_search_list_item, null);
                contentView = (SearchTextView) v.findViewById(R.id.search_content_id);
            }
            else
            {
                contentView = (SearchTextView) view.getTag();
            }

            // Draws the item's summary together with the keywords currently stored in resultData.
            contentView.setSearchKeyWords(item.mSearchSummary, getCurrentKeywords());

            v.setTag(contentView);
            return v;
        }

        @Override
        public long getItemId(int pos)
        {
            // The row id is simply its position.
            return pos;
        }

        /**
         * Maps a result item back to its index in resultData. onSearchChange uses it to keep the
         * selection after backward results shift the rows.
         */
        public int search(Object endItem)
        {
            if (getResultData() == null)
            {
                return 0;
            }
            return getResultData().getPositionByItem(endItem);
        }
    }
}
