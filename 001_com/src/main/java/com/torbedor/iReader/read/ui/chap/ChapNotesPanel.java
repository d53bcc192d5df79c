/*
 * Shows a chapter-list panel of notes: the book's local notes, then a header row and a paged list
 * of network notes fetched by book id. The network JSON is parsed into WonderfulNoteInfo and
 * rendered on the main thread through a shared NotesAdapter, with footer views showing progress,
 * retry and end-of-list states. A cached response can be rendered before the network one and marks
 * the list as settled. Fields such as page, isLoading, hasNoMore and the collapse flag
 * wonderfulEnabled carry state between the request callback, the render step and the user's
 * clicks. The collapse flag is saved per book in SharedPreferences on release and read back when
 * the first request starts.
 */
package com.torbedor.iReader.read.ui.chap;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.idea.bean.ExtendInfo;
import com.torbedor.iReader.idea.bean.Note;
import com.torbedor.iReader.idea.bean.NoteCircle;
import com.torbedor.iReader.idea.bean.NotePageInfo;
import com.torbedor.iReader.idea.bean.Quotation;
import com.torbedor.iReader.idea.bean.User;
import com.torbedor.iReader.idea.bean.WonderfulNoteInfo;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.read.Book.BookItem;
import com.torbedor.iReader.read.Book.AbstractBook;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.window.WindowUIChapList;
import com.torbedor.read.edu.R;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.core.ItemClickListener;
import app.core.CircleNote;
import app.core.NoteListItem;

public class ChapNotesPanel implements SuperRecyclerView.LoadMoreListener {

    // 缓存和状态筛选相关常量
    private static final String PREF_NOTES_SWITCH = "wonderful_notes_switch";
    /**
     * Sent as pageSize on every request, so each page asks the server for 10 notes.
     */
    private static final int PAGE_SIZE = 10;

    // 布局尺寸常量
    private static final int TEXT_SIZE_SP = 12;
    /**
     * Applied to both the top and bottom padding of the header hint.
     */
    private static final int HEADER_PADDING_DP = 40;

    /**
     * Bound to the main looper so UI updates posted from request callbacks run on the main thread,
     * whatever thread the callback came from.
     */
    private Handler mainHandler;
    /**
     * Set by release() and cleared by reset(); while true, finishLoading and renderNotes post no
     * UI work.
     */
    private boolean isReleased;
    /**
     * 列表头部的本地笔记为空提示
     */
    private TextView headerView;
    private SuperRecyclerView recyclerView;
    private NotesAdapter adapter;
    /**
     * RecyclerView的Footer
     */
    private View footerView;
    private TextView errorView;
    private BallProgressBar progressBar;
    private View noMoreView;

    private Activity activity;
    private AbstractBook book;
    /**
     * Notes read from the book by loadInitialData; they always lead the list, ahead of the network
     * rows.
     */
    private List<NoteListItem> localNotes;

    /**
     * Network notes currently shown, kept so showAllLoaded can remove exactly those rows from the
     * adapter when collapsing.
     */
    private List<NoteListItem> allNotes;
    private WindowUIChapList chapListWindow;
    private ItemClickListener clickListener;
    private int fontColor;
    
    private EmptyViewGroup emptyView;
    private ViewGroup rootView;
    /**
     * Guards requestNotes against a second request while one is pending; cleared at the start of
     * finishLoading and renderNotes.
     */
    private boolean isLoading;
    /**
     * Set to true once a cached response has been rendered, so a later failed request does not
     * replace the list with local notes only.
     */
    private boolean hasNoMore;

    private int bgColor;

    private View.OnClickListener retryListener;
    private SharedPreferences prefs;

    /**
     * true means network notes are collapsed: renderNotes then adds only the header row, and
     * toggling re-fetches page 1.
     */
    private boolean wonderfulEnabled;

    /**
     * Number of the next page to request; starts at 1, reset to 1 after a first-page render and
     * advanced while more pages remain.
     */
    private int page;
    private ClickListener itemClickListener;


    /**
     * If activity or book is null the constructor returns before any view is built, so getRootView
     * returns null and no data is loaded.
     */
    public ChapNotesPanel(Activity activity, AbstractBook book, ChapterListPanel chapterListPanel) {
        mainHandler = new Handler(Looper.getMainLooper());
        allNotes = new LinkedList<>();
        isLoading = false;
        isReleased = false;
        hasNoMore = false;
        page = 1;

        retryListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the footer's error text acts as a retry, and retrying requests the current
                // page again through onLoadMore.
                if (v == errorView) { // error_view
                    onLoadMore();
                }
            }
        };

        itemClickListener = new ClickListener() {
            @Override
            public void onClick(int pos) {
                NoteListItem item = adapter.getItem(pos);
                if (item == null) {
                    return;
                }
                // UI types 2 and 3 open a note, 6 toggles the network notes; any other type is
                // ignored.
                switch (item.getUIType()) {
                    case 2:
                    case 3:
                        onNoteClick(pos);
                        break;
                    case 6:
                        toggleWonderfulNotes();
                        break;
                }
            }

            @Override
            public void onItemLongClick(int pos) {
                if (clickListener == null || adapter == null) return;
                NoteListItem item = adapter.getItem(pos);
                if (item == null) return;
                // Long clicks are forwarded only for the same two note types that open on a normal
                // click.
                if (2 == item.getUIType() || 3 == item.getUIType()) {
                    clickListener.onItemLongClick(adapter.getItem(pos), adapter, pos);
                }
            }
        };

        this.activity = activity;
        this.book = book;
        if (chapterListPanel != null) {
            chapListWindow = chapterListPanel.getUIChapListWindow();
            clickListener = chapterListPanel.getListenerItemClick();
            // A missing render config leaves both colors at 0, which getHeaderView and
            // applyThemeColors treat as use the layout's default colors.
            fontColor = (chapterListPanel.getRenderConfig() == null) ? 0 : chapterListPanel.getRenderConfig().getFontColor();
            bgColor = (chapterListPanel.getRenderConfig() == null) ? 0 : chapterListPanel.getRenderConfig().getBgColor();
        }

        localNotes = new LinkedList<>();
        // This preferences file holds one boolean per book under the key "Book_" plus the book id,
        // written by release() and read by loadInitialData().
        prefs = APP.getAppContext().getSharedPreferences(PREF_NOTES_SWITCH, APP.getPreferenceMode());
        if (this.activity == null || this.book == null) {
            return;
        }

        initViews();
        loadInitialData();
    }

    /**
     * 结束加载状态，处理异常和空数据场景
     * @param isError 是否为分页加载
     */
    private void finishLoading(final boolean isError) {
        isLoading = false;
        if (isReleased) return;
        // isLoading is cleared before the released check, so a released panel is never left
        // blocking later requests.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                emptyView.showMessage(0, "");
                // requestNotes passes its isPage flag here, so a failed or empty paginated request
                // shows the retry footer, while a failed first request falls back to showing local
                // notes.
                if (isError) {
                    showLoadError();
                } else if (!hasNoMore) {
                    if (localNotes.isEmpty()) {
                        showNoNotes();
                    } else {
                        adapter.setData(localNotes);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        recyclerView.setLoadingMore(false);
                        // With only local notes on screen there is nothing to page, so load-more
                        // is switched off.
                        setIsNoMoreData(true);
                    }
                }
            }
        });
    }

    /**
     * 渲染网络笔记列表到RecyclerView，更新UI状态
     * @param noteInfo 网络获取的笔记信息
     * @param isPagination 是否为分页加载（false: 初始加载，true: 分页加载）
     * @param isFromCache 是否来自缓存
     */
    private void renderNotes(final WonderfulNoteInfo noteInfo, final boolean isPagination, final boolean isFromCache) {
        isLoading = false;
        if (isReleased) return;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // A cached render marks the list as settled, so finishLoading will not overwrite
                // it if the live request then fails.
                if (isFromCache){
                    hasNoMore = true;
                }
                emptyView.showMessage(0, "");

                // 分页信息处理
                NotePageInfo pageInfo = noteInfo.getPageInfo();
                // Example: current_page 1 and total_page 3 keep load-more on; current_page 3 of 3,
                // or no pageInfo at all, switch it off and show the no-more footer.
                if (pageInfo != null && pageInfo.getCurrentPage() < pageInfo.getTotalPage()) {
                    setIsNoMoreData(false);
                } else {
                    setIsNoMoreData(true);
                    showNoMore();
                }

                // A first-page load rebuilds the whole list as local notes, then one CircleNote
                // header row, then the network notes unless they are collapsed.
                if (!isPagination) {
                    List<NoteListItem> resultList = new LinkedList<>();
                    resultList.addAll(localNotes);

                    // The header hint appears only when there are no local notes but the network
                    // header row follows.
                    if (resultList.isEmpty()) {
                        // 本地笔记为空时显示提示
                        headerView.setVisibility(View.VISIBLE);
                    }
                    CircleNote circleNote = new CircleNote();
                    // Both callers check that the list is non-empty, so the first note is present;
                    // its circle code, or an empty string, is stored on the header row.
                    circleNote.setCircleId(noteInfo.getList().get(0).getCircle() != null ? noteInfo.getList().get(0).getCircle().getCircleCode() : "");
                    resultList.add(circleNote);
                    // The collapsed branch shows only the header row and turns paging off, leaving
                    // allNotes as it was.
                    if (!isWonderfulEnabled()) {
                        resultList.addAll(noteInfo.getList());
                        allNotes.clear();
                        allNotes.addAll(noteInfo.getList());
                    } else {
                        recyclerView.setLoadingMore(false);
                        setIsNoMoreData(true);
                        footerView.setVisibility(View.INVISIBLE);
                    }

                    adapter.setData(resultList);
                    recyclerView.getAdapter().notifyDataSetChanged();
                    page = 1;
                } else {
                    // A later page is appended to the adapter and to allNotes, so a collapse
                    // removes every page loaded so far.
                    adapter.addItems(noteInfo.getList());
                    recyclerView.finishLoadMore(true);
                    allNotes.addAll(noteInfo.getList());
                }

                // canLoadMore() returns the no-more-data flag, so this runs only while pages
                // remain; for example, after page 1 of 3 the next request asks for page 2.
                if (!canLoadMore()) {
                    // 还有更多数据时页码递增
                    page++;
                }
            }
        });
    }

    /**
     * 解码笔记信息 - 手动解析JSON字段
     * @param jsonObject 笔记信息JSON对象
     * @return 解析后的WonderfulNoteInfo对象
     */
    private WonderfulNoteInfo decodeNoteInfo(JSONObject jsonObject) {
        // Returns null only for a null body; a body without a non-empty "list" gives an object
        // whose list, counts and pageInfo are all left unset.
        WonderfulNoteInfo result = null;
        if (jsonObject != null) {
            result = new WonderfulNoteInfo();

            // 解析列表数据
            JSONArray listArray = jsonObject.optJSONArray("list");
            if (listArray != null && listArray.length() > 0) {
                LinkedList<Note> noteList = new LinkedList<>();

                for (int i = 0; i < listArray.length(); i++) {
                    JSONObject item = listArray.optJSONObject(i);
                    // Entries whose status is not exactly "normal" are skipped; if every entry is
                    // skipped the list is set but empty, which the callers treat as no data.
                    String status = item.optString("status");
                    if (!TextUtils.equals(status, "normal")) {
                        // 如果不是正常状态，忽略
                        continue;
                    }
                    Note note = new Note();
                    // The org.json opt getters return 0, false or an empty string for missing
                    // keys, so absent fields become defaults rather than errors.
                    note.setId(item.optInt("id"));
                    note.setLiked(item.optBoolean("liked"));
                    note.setReplyNum(item.optInt("reply_num"));
                    note.setLikeNum(item.optInt("like_num"));
                    note.setIsAuthor(item.optInt("is_author"));
                    note.setName(item.optString("name"));
                    note.setTs(item.optString("ts"));
                    note.setContent(item.optString("content"));
                    note.setRel(item.optString("rel"));

                    // 解析圈子信息
                    JSONObject circleJson = item.optJSONObject("circle");
                    if (circleJson != null) {
                        NoteCircle circle = new NoteCircle();
                        circle.setImage(circleJson.optString("image"));
                        circle.setCircleType(circleJson.optString("circle_type"));
                        circle.setCircleDesc(circleJson.optString("circle_desc"));
                        circle.setCircleName(circleJson.optString("circle_name"));
                        circle.setCircleCode(circleJson.optString("circle_code"));
                        note.setCircle(circle);
                    }

                    // 解析用户信息
                    JSONObject userJson = item.optJSONObject("user");
                    if (userJson != null) {
                        User user = new User();
                        user.setName(userJson.optString("name"));
                        user.setNick(userJson.optString("nick"));
                        user.setLevel(userJson.optInt("level"));
                        user.setIsVip(userJson.optBoolean("is_vip"));
                        user.setAvatar(userJson.optString("avatar"));
                        user.setAvatarFrame(userJson.optString("avatarFrame"));
                        note.setUser(user);
                    }

                    // 解析扩展信息
                    JSONObject extJson = item.optJSONObject("ext");
                    if (extJson != null) {
                        ExtendInfo ext = new ExtendInfo();

                        // 解析笔记引用
                        JSONObject noteJson = extJson.optJSONObject("note");
                        if (noteJson != null) {
                            Quotation note1 = new Quotation();
                            note1.setChapter(noteJson.optInt("chapter"));
                            note1.setBook(noteJson.optInt("book"));
                            note1.setChapterName(noteJson.optString("chapter_name"));
                            note1.setSummary(noteJson.optString("summary"));
                            note1.setMakeTime(noteJson.optString("makeTime"));
                            ext.setNote(note1);
                        }
                        note.setExt(ext);
                    }

                    noteList.add(note);
                }

                result.setList(noteList);

                // 解析基本信息
                result.setNoteCount(jsonObject.optInt("noteCount"));
                result.setRel(jsonObject.optString("rel"));

                // 解析分页信息
                JSONObject pageJson = jsonObject.optJSONObject("pageInfo");
                if (pageJson != null) {
                    NotePageInfo pageInfo = new NotePageInfo();
                    pageInfo.setCurrentPage(pageJson.optInt("current_page"));
                    pageInfo.setPageSize(pageJson.optInt("page_size"));
                    pageInfo.setTotalPage(pageJson.optInt("total_page"));
                    pageInfo.setTotalRecord(pageJson.optInt("total_record"));
                    result.setPageInfo(pageInfo);
                }
            }
        }
        return result;
    }

    /**
     * 初始化RecyclerView及相关视图组件
     */
    private void initViews() {
        // Inflated without a parent; the caller takes the result from getRootView() and attaches
        // it.
        rootView = (ViewGroup) ((LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.pop_read_chap_notes_layout, null);

        emptyView = (EmptyViewGroup) rootView.findViewById(R.id.empty_and_loading_view);

        // init RecyclerView
        recyclerView = (SuperRecyclerView) rootView.findViewById(R.id.content_recycler_view);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(activity));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        recyclerView.setLoadMoreListener(this);
        // Header and footer are added before the adapter is set; the footer lookup also creates
        // the error, progress and no-more views used by the rest of the class.
        recyclerView.addHeaderView(getHeaderView());
        recyclerView.addFooterView(getFooterView());
        // The adapter is given this panel, which exposes the book, local notes and reading colors
        // through its public getters.
        adapter = new NotesAdapter(activity, this);
        adapter.setOnItemClickListener(itemClickListener);
        recyclerView.setAdapter(adapter);
    }

    /**
     * 显示无笔记提示
     */
    private void showNoNotes() {
        // Message code 2 with the no-notes string; the same call is made whenever the adapter ends
        // up with no rows.
        emptyView.showMessage(2, activity.getResources().getString(R.string.pop_chap_list_no_notes));
    }

    /**
     * 收起网络笔记，隐藏相关视图
     */
    private void showAllLoaded() {
        // Collapsing works on the rows already loaded and makes no request; it hides the whole
        // footer and stops paging.
        recyclerView.setLoadingMore(false);
        setIsNoMoreData(true);
        footerView.setVisibility(View.INVISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        noMoreView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.stopBallAnimation();
        // Removes every network note from the adapter; local notes and the header row stay.
        adapter.removeItems(allNotes);
        recyclerView.getAdapter().notifyDataSetChanged();
        wonderfulEnabled = true;
    }

    /**
     * 重置分页并重新加载第一页数据
     */
    private void reloadFirstPage() {
        // Expanding clears the collapse flag first so the first-page render includes the network
        // notes, then re-fetches page 1.
        wonderfulEnabled = false;
        page = 1;
        requestNotes(false);
    }

    /**
     * 获取/创建页脚视图
     * @return 页脚View实例
     */
    private View getFooterView() {
        // Created once; the first call also assigns errorView, progressBar and noMoreView, which
        // applyThemeColors needs before it runs.
        if (footerView == null) {
            footerView = View.inflate(activity, R.layout.pop_read_chap_notes_footer_layout, null);
            errorView = (TextView) footerView.findViewById(R.id.loading_error);
            errorView.setOnClickListener(retryListener);
            progressBar = (BallProgressBar) footerView.findViewById(R.id.loading_progress_bar);
            progressBar.setMaxRadius(5.0f);
            progressBar.setMinRadius(2.0f);
            progressBar.setmDistance(6);
            noMoreView = footerView.findViewById(R.id.no_more_view);
            // 应用主题颜色到footer组件
            applyThemeColors();
            footerView.setVisibility(View.INVISIBLE);
        }
        return footerView;
    }

    /**
     * 获取/创建页头视图
     * @return 页头View实例
     */
    private View getHeaderView() {
        if (headerView == null) {
            headerView = new TextView(activity);
            headerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            headerView.setPadding(0, Util.dipToPixel(activity, HEADER_PADDING_DP), 0, Util.dipToPixel(activity, HEADER_PADDING_DP));
            headerView.setGravity(Gravity.CENTER_HORIZONTAL);
            headerView.setTextSize(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP);
            headerView.setText(activity.getResources().getString(R.string.pop_chap_list_no_local_note_txt));
            // Example: fontColor 0xFF333333 has alpha 255, 255 × 0.7 = 178.5 truncates to 178
            // (0xB2), giving 0xB2333333 with the RGB unchanged.
            if (fontColor != 0) {
                // 字体颜色的透明度取70%
                int fontColorWithAlpha = (((int) ((fontColor >>> 24) * 0.7f)) << 24) + (fontColor & 0xFFFFFF);
                headerView.setTextColor(fontColorWithAlpha);
            } else {
                headerView.setTextColor(activity.getResources().getColor(R.color.color_59222222));
            }
            // Hidden until a first-page render or a removal leaves local notes empty while other
            // rows remain.
            headerView.setVisibility(View.GONE);
        }
        return headerView;
    }

    /**
     * 切换网络笔记的展开与收起
     */
    private void toggleWonderfulNotes() {
        // A collapsed list expands through a network reload; an expanded one collapses locally.
        if (isWonderfulEnabled()) {
            reloadFirstPage();
        } else {
            showAllLoaded();
        }
    }

    /**
     * 笔记列表项点击处理，关闭窗口并触发点击回调
     * @param position 点击的列表项位置
     */
    private void onNoteClick(int position) {
        // The chapter list window is closed before the click is forwarded.
        if (chapListWindow != null) {
            chapListWindow.close();
        }
        if (clickListener != null && adapter != null) {
            clickListener.onItemClick(adapter.getItem(position), adapter, position);
        }
    }

    /**
     * 显示加载错误状态
     */
    public void showLoadError() {
        // Shows the tappable error text in place of the spinner, and clears the load-more state so
        // another scroll or a tap can retry.
        errorView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        progressBar.stopBallAnimation();
        noMoreView.setVisibility(View.INVISIBLE);
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setLoadingMore(false);
    }

    /**
     * 显示无更多数据状态
     */
    public void showNoMore() {
        // Each view is null-checked except footerView, which getFooterView creates before these
        // children.
        if (errorView != null) {
            errorView.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.stopBallAnimation();
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.VISIBLE);
        }
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * 通知RecyclerView数据变化，刷新列表显示
     */
    public void notifyDataChanged() {
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * 重置面板状态，清空并重新加载数据
     */
    public void reload() {
        // Behaves the same as reset().
        reset();
    }

    /**
     * Clears local notes and re-reads them from the book; if a request is still pending,
     * requestNotes returns early and the network rows are not fetched again.
     */
    public void reset() {
        localNotes.clear();
        adapter.setData(localNotes);
        recyclerView.getAdapter().notifyDataSetChanged();
        isReleased = false;
        hasNoMore = false;
        page = 1;
        loadInitialData();
    }

    public AbstractBook getBook() {
        return book;
    }
    public List<NoteListItem> getLocalNotes() {
        return localNotes;
    }

    public int getReadBgColor(){
        return bgColor;
    }

    public int getReadFontColor(){
        return fontColor;
    }

    public ViewGroup getRootView() {
        return rootView;
    }

    /**
     * 加载更多数据，显示加载指示器并请求分页数据
     */
    @Override
    public void onLoadMore() {
        // Paging is skipped when the book has no positive id; otherwise the spinner starts and the
        // current page value is requested.
        if (book != null && book.getBookItem() != null && book.getBookItem().mBookID > 0) {
            // 显示加载指示器并开始请求
            footerView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.INVISIBLE);
            noMoreView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startBallAnimation();
            requestNotes(true);
        }
    }

    /**
     * 清空本地笔记并更新列表显示
     */
    public void clear() {
        // Removes only the local notes; when network rows remain, the header hint explains the
        // missing local notes, otherwise the empty message is shown.
        adapter.removeItems(localNotes);
        localNotes.clear();
        if (adapter.getItemCount() <= 0) {
            showNoNotes();
        } else {
            headerView.setVisibility(View.VISIBLE);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * 标记为已释放，并保存网络笔记的收起状态
     */
    public void release() {
        // Stops pending callbacks from touching the UI, then stores the collapse flag under the
        // same key loadInitialData reads; commit() writes it synchronously.
        isReleased = true;

        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("Book_" + book.getBookItem().mBookID, wonderfulEnabled);
        editor.commit();
    }

    /**
     * 设置无更多数据状态
     * @param isNoMoreData 是否为无数据状态
     */
    public void setIsNoMoreData(boolean isNoMoreData) {
        recyclerView.setIsNoMoreData(isNoMoreData);
    }

    /**
     * 移除指定位置的笔记项，更新数据和列表显示
     * @param note 要移除的笔记项
     * @param chapId 移除项在列表中的位置
     */
    public void removeNote(Object note, int chapId) {
        // chapId is used as the adapter position of the note being removed.
        if (note instanceof NoteListItem) {
            recyclerView.getAdapter().notifyItemRemoved(chapId);
            adapter.removeItem((NoteListItem) note);
            localNotes.remove(note);
            // When no rows remain the empty message replaces the list; otherwise rows from the
            // removed position onward are rebound.
            if (adapter.getItemCount() <= 0) {
                showNoNotes();
                recyclerView.getAdapter().notifyDataSetChanged();
            } else {
                if (localNotes.isEmpty()) {
                    // 本地笔记为空时显示提示
                    headerView.setVisibility(View.VISIBLE);
                }
                recyclerView.getAdapter().notifyItemRangeChanged(chapId, adapter.getItemCount());
            }
        }
    }

    /**
     * 检查列表是否已无更多数据
     * @return true: 无更多数据, false: 还有更多数据
     */
    public boolean canLoadMore() {
        // Returns the recycler view's no-more-data flag, so true means nothing is left to load.
        return recyclerView.isNoMoreData();
    }

    /**
     * 检查网络笔记是否处于收起状态
     * @return true: 收起, false: 展开
     */
    public boolean isWonderfulEnabled() {
        return wonderfulEnabled;
    }

    /**
     * 请求网络笔记数据
     */
    private void requestNotes(final boolean isPage) {
        // While a request is pending, further calls return immediately instead of queuing.
        if (isLoading) {
            return;
        }
        isLoading = true;
        String url = URL.URL_WONDERFUL_NOTES;
        url += "&bookId=" + book.getBookItem().mBookID;
        // page is the next page to fetch.
        url += "&page=" + page;
        url += "&pageSize=" + PAGE_SIZE;
        // Example: for book 100 and page 2 the query gains "&bookId=100&page=2&pageSize=10" before
        // the shared parameters are appended.
        url = PluginRely.appendURLParam(url);
        // The first argument is true only for a first-page request; the second listener lets a
        // cached response be rendered through the same parse path.
        PluginRely.getUrlString(!isPage, url, new PluginRely.IPluginHttpListener() {
            @Override
            public <T> void onHttpEvent(int intstatus, Object obj, Object... agentmessages) {
                switch (intstatus) {
                    // Status 0 goes straight to finishLoading; status 5 carries the response text.
                    case 0:
                        finishLoading(isPage);
                        break;
                    case 5:
                        try {
                            if (obj != null && obj instanceof String && !TextUtils.isEmpty((String)obj)) {
                                JSONObject rootObj = new JSONObject((String) obj);
                                int code = rootObj.optInt("code");
                                // Only code 0 with at least one usable note renders; the break
                                // then skips the finishLoading fallback below.
                                if (code == 0) {
                                    JSONObject bodyObj = rootObj.optJSONObject("body");
                                    WonderfulNoteInfo noteInfo = decodeNoteInfo(bodyObj);
                                    if (noteInfo != null && noteInfo.getList() != null && noteInfo.getList().size() > 0) {
                                        renderNotes(noteInfo, isPage, false);
                                        break;
                                    }
                                }
                            }
                        } catch (Exception e) {
                            finishLoading(isPage);
                        }
                        finishLoading(isPage);
                        break;
                }
            }
        }, new PluginRely.IPluginHttpCacheListener() {
            @Override
            public<T> boolean isCacheAvailable(String originHttpResult, Object... agentmessages) {
                // A usable cached response is rendered immediately with isFromCache true and
                // reported as available; anything else returns false.
                if (!TextUtils.isEmpty(originHttpResult)){
                    try {
                        JSONObject rootObj = new JSONObject(originHttpResult);
                        int code = rootObj.optInt("code");
                        if (code == 0) {
                            JSONObject bodyObj = rootObj.optJSONObject("body");
                            WonderfulNoteInfo noteInfo = decodeNoteInfo(bodyObj);
                            if (noteInfo != null && noteInfo.getList() != null && noteInfo.getList().size() > 0) {
                                renderNotes(noteInfo, isPage, true);
                                return true;
                            }
                        }
                    } catch (Exception e) {
                        return false;
                    }
                }
                return false;
            }
        });
    }

    /**
     * 加载初始数据
     */
    private void loadInitialData() {
        // 加载本地笔记
        localNotes.addAll(book.getLocalIdeas());
        // Network notes are fetched only for books with a positive id whose type is not 1, 3, 4 or
        // 12; other books show local notes only.
        BookItem bookItem = book.getBookItem();
        if (bookItem.mBookID > 0 && bookItem.mType != 3 && bookItem.mType != 4 && bookItem.mType != 12 && bookItem.mType != 1) {
            // The saved collapse flag is read before the request so the first render knows whether
            // to include network notes.
            wonderfulEnabled = prefs.getBoolean("Book_" + bookItem.mBookID, false);
            requestNotes(false);
        } else {
            if (localNotes.isEmpty()) {
                showNoNotes();
            } else {
                emptyView.showMessage(0, "");
                adapter.setData(localNotes);
                recyclerView.getAdapter().notifyDataSetChanged();
            }
        }
    }

    /**
     * 应用主题颜色到footer组件
     * 按字体颜色的透明度比例计算各组件的颜色
     */
    private void applyThemeColors() {
        // With fontColor 0 the layout's default colors stay. Otherwise each color keeps the RGB
        // and scales alpha: alpha 255 gives 76 (0x4C) for the dividers, 178 (0xB2) for the no-more
        // text and 25 (0x19) for the background.
        if (fontColor == 0 || footerView == null) {
            return;
        }
        
        // 计算不同透明度的颜色：
        // - 线条颜色: 30%透明度 (0.3)
        // - "无更多"文字: 70%透明度 (0.7) 
        // - 背景颜色: 10%透明度 (0.1)
        float alpha = fontColor >>> 24; // 提取原始alpha值
        
        // 线条颜色: 30%透明度
        int lineColor = (((int)(0.3f * alpha)) << 24) + (fontColor & 0xFFFFFF);
        
        // "无更多"文字: 70%透明度
        int textColor = (((int)(0.7f * alpha)) << 24) + (fontColor & 0xFFFFFF);
        
        // 背景颜色: 10%透明度
        int bgColor = (((int)(0.1f * alpha)) << 24) + (fontColor & 0xFFFFFF);
        
        // 应用线条颜色到分隔线
        TextView noMoreDataText = (TextView) footerView.findViewById(R.id.no_more_data_txt);
        // The local bgColor computed above is used only for the no-more background and does not
        // change the bgColor field returned by getReadBgColor().
        View leftDivider = footerView.findViewById(R.id.left_divider);
        View rightDivider = footerView.findViewById(R.id.right_divider);
        
        leftDivider.setBackgroundColor(lineColor);
        rightDivider.setBackgroundColor(lineColor);
        
        // 应用文字颜色到"无更多"文本
        noMoreDataText.setTextColor(textColor);
        
        // 应用背景颜色到footer容器
        noMoreView.setBackgroundColor(bgColor);
        
        // 应用颜色到错误视图
        errorView.setTextColor(fontColor);
    }
}
