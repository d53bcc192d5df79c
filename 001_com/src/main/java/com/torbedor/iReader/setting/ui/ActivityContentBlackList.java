/*
 * Shows a paged blacklist of content split into three tabs (book, audio, video), with
 * pull-to-refresh, a load-more footer, a multi-select edit mode for removing entries, and a bottom
 * dialog for adding entries from read history or a search plugin. A ContentBlackListPresenter is
 * created in onCreate and holds the total record count that arrives in the intent; that count is
 * then forwarded to analytics and to both add screens. Tab switches, pull-to-refresh and
 * empty-view retries all go through requestRefresh, which resets the list's paging flags and calls
 * presenter.changeResType with the current tab. The public show and update methods switch the
 * screen between loading, list, empty, error and footer states. Footer visibility is rechecked by
 * a posted runnable, so it is measured after the list lays out.
 */
package com.torbedor.iReader.setting.ui;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.extend.swipeRefreshLayout.NumbSwipeRefreshLayout;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.Platform.Collection.behavior.SensorDataUtil;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.setting.adapter.ContentBlackListAdapter;
import com.torbedor.iReader.setting.model.BlackListItem;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.CloudLoader;

/**
 * The activity is its own click handler for every tab, icon and edit-bar control, and its own
 * load-more listener for the recycler.
 */
public class ActivityContentBlackList extends ActivityBase implements BaseView<ContentBlackListPresenter>, View.OnClickListener, SuperRecyclerView.OnLoadMoreListener {

    /**
     * Duration in milliseconds for the tab scale and color animation, passed to
     * AnimatorSet.setDuration.
     */
    private static final int TAB_ANIM_DURATION = 250;
    /**
     * Request code for the read-history screen; onActivityResult refreshes only when this code
     * returns RESULT_OK.
     */
    private static final int REQUEST_READ_HISTORY = 1001;
    public static final String INTENT_GRADE = "intent_grade";
    /**
     * Extra key for the blacklist total count, read in onCreate and reused when launching read
     * history and the search plugin.
     */
    public static final String INTENT_TOTAL_RECORD = "black_list_count";

    private ZYToolbar toolbar;
    private View tabLayout;
    private TextView tabBook;
    private TextView tabAudio;
    private TextView tabVideo;
    private ImageView deleteIcon;
    private RelativeLayout editLayout;
    private TextView deleteButton;
    private SuperRecyclerView recyclerView;
    private NumbSwipeRefreshLayout swipeRefreshLayout;
    private EmptyViewGroup emptyView;

    private View footerView;
    private TextView loadErrorView;
    private BallProgressBar progressBar;
    private View noMoreView;

    private ContentBlackListPresenter presenter;
    private ContentBlackListAdapter adapter;
    private AnimatorSet tabAnimator;
    private Runnable scrollCheckRunnable;
    /**
     * Both tab fields start at 1 (book), so the first updateTabStyles call sees the same view for
     * both and applies the selected style with no animation.
     */
    private int currentTab = 1;
    private int previousTab = 1;
    private String grade;
    /**
     * Makes the blacklist enter-page analytics event fire once per activity instance, not on every
     * resume.
     */
    private boolean pageEntered = false;

    /**
     * Grade is only added when non-empty, so getStringExtra returns null otherwise and onResume
     * reports "" in its place; the caller receives the result under request code 8484.
     */
    public static void start(Activity activity, int totalRecord, String grade) {
        Intent intent = new Intent(activity, ActivityContentBlackList.class);
        intent.putExtra(INTENT_TOTAL_RECORD, totalRecord);
        if (!TextUtils.isEmpty(grade)) {
            intent.putExtra(INTENT_GRADE, grade);
        }
        activity.startActivityForResult(intent, 8484);
        Util.overridePendingTransition(activity, R.anim.push_left_in, R.anim.push_left_out);
    }

    @Override
    public void assembleToolbar() {
        if (toolbar != null) {
            toolbar.setTitle(R.string.content_blacklist_title);
        }
    }

    /**
     * Views and the recycler are set up before the presenter exists, so the adapter and footer are
     * ready for its callbacks; the total count is handed over before presenter.onCreate, and
     * changeResType(currentTab) starts the first load for the book tab.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_content_blacklist);
        initViews();
        initRecyclerView();
        presenter = new ContentBlackListPresenter(this);
        setPresenter(presenter);

        Intent intent = getIntent();
        if (intent != null) {
            grade = intent.getStringExtra(INTENT_GRADE);
            if (intent.hasExtra(INTENT_TOTAL_RECORD)) {
                int totalRecord = intent.getIntExtra(INTENT_TOTAL_RECORD, 0);
                if (presenter != null) {
                    presenter.setTotalRecord(totalRecord);
                }
            }
        }

        if (presenter != null) {
            presenter.onCreate(savedInstanceState);
            presenter.changeResType(currentTab);
        }
    }

    @Override
    public void onDestroy() {
        // Cancels the tab animation and any pending footer check so neither touches views after
        // destruction, detaches the refresh and load-more listeners, and nulls the presenter so
        // later null-checked calls such as onLoadMore skip it.
        super.onDestroy();
        if (tabAnimator != null && tabAnimator.isRunning()) {
            tabAnimator.cancel();
            tabAnimator = null;
        }
        if (recyclerView != null && scrollCheckRunnable != null) {
            recyclerView.removeCallbacks(scrollCheckRunnable);
            scrollCheckRunnable = null;
        }
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(null);
        }
        if (recyclerView != null) {
            recyclerView.setLoadMoreListener(null);
        }
        if (presenter != null) {
            presenter.onDestroy();
            presenter = null;
        }
    }

    @Override
    public void setPresenter(ContentBlackListPresenter presenter) {
        this.presenter = presenter;
    }

    @Override
    public void onResume() {
        // The current page name is updated on every resume, before the one-time enter event below.
        SensorDataUtil.INSTANCE.updateCurrentPage("blacklist");
        super.onResume();
        if (!pageEntered) {
            pageEntered = true;
            // Falls back to 0 when the presenter is gone.
            int totalRecord = presenter != null ? presenter.getTotalRecord() : 0;
            SensorDataUtil.INSTANCE.enterBlacklistPage(totalRecord, grade == null ? "" : grade);
        }
    }

    @Override
    public void onClick(View v) {
        // Tab ids map to types book 1, audio 3, video 2, the same numbering getTabView uses.
        int id = v.getId();
        if (id == R.id.tv_tab_book) {
            selectTab(1);
        } else if (id == R.id.tv_tab_audio) {
            selectTab(3);
        } else if (id == R.id.tv_tab_video) {
            selectTab(2);
        } else if (id == R.id.iv_add_icon) {
            onAddClicked();
        } else if (id == R.id.iv_delete_icon) {
            enterEditMode();
        } else if (id == R.id.txt_cancel) {
            exitEditMode();
        } else if (id == R.id.fl_edit_delete) {
            showRemoveConfirm();
        }
    }

    @Override
    public void onBackPressed() {
        // While the edit bar is showing, back only leaves edit mode and keeps the screen open.
        if (isEditStatus()) {
            exitEditMode();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Shows the footer with a running spinner and hides the error and no-more rows before asking
     * for the next page. Tapping the footer's error view also comes here to retry.
     */
    @Override
    public void onLoadMore() {
        if (footerView != null) {
            footerView.setVisibility(View.VISIBLE);
        }
        if (loadErrorView != null) {
            loadErrorView.setVisibility(View.INVISIBLE);
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.startBallAnimation();
        }
        if (presenter != null) {
            presenter.loadNextPage();
        }
    }

    /**
     * Shows the recycler, re-enables pull-to-refresh and restores the active delete icon, then
     * rechecks the footer once the new layout is measured.
     */
    public void showListData() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
        if (emptyView != null) {
            emptyView.showState(0, "", false);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
        if (deleteIcon != null) {
            deleteIcon.setImageResource(R.drawable.ic_content_blacklist_delete);
        }
        scheduleFooterUpdate();
    }

    /**
     * Replaces the adapter data, redraws the whole list, and reschedules the footer check because
     * the list height may now differ.
     */
    public void updateListData(List<BlackListItem> items) {
        if (adapter != null) {
            adapter.setData(items);
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        scheduleFooterUpdate();
    }

    public void appendListData(List<BlackListItem> items) {
        if (adapter != null) {
            adapter.addData(items);
        }
    }

    /**
     * Empties the adapter and redraws; the footer is not rechecked here.
     */
    public void clearListData() {
        if (adapter != null) {
            adapter.clearData();
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    public void showLoadMoreError() {
        showLoadMoreFailed();
    }

    /**
     * Swaps the spinner for the no-more row, then rechecks whether the list scrolls, because the
     * footer only shows for scrollable lists.
     */
    public void showNoMore() {
        if (loadErrorView != null) {
            loadErrorView.setVisibility(View.INVISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.stopBallAnimation();
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.VISIBLE);
        }
        scheduleFooterUpdate();
    }

    /**
     * Hides the list and shows the empty hint. The delete icon switches to its disabled image, and
     * enterEditMode also refuses because the recycler is no longer visible.
     */
    public void showNoData() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
        if (emptyView != null) {
            emptyView.showState(2, getString(R.string.content_blacklist_empty_hint), false);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (deleteIcon != null) {
            deleteIcon.setImageResource(R.drawable.ic_content_blacklist_delete_unable);
        }
    }

    /**
     * Pull-to-refresh is disabled so a second load can't start during the first; the empty view
     * shows only its spinner, with message and image hidden.
     */
    public void showLoading() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
        if (emptyView != null) {
            emptyView.setVisibility(View.VISIBLE);
            if (emptyView.progressBar != null) {
                emptyView.progressBar.setVisibility(View.VISIBLE);
                emptyView.progressBar.startBallAnimation();
            }
            if (emptyView.messageView != null) {
                emptyView.messageView.setVisibility(View.GONE);
            }
            if (emptyView.imageView != null) {
                emptyView.imageView.setVisibility(View.GONE);
            }
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Pull-to-refresh stays disabled here, so retrying goes through the empty view's re-fetch
     * listener, which calls requestRefresh.
     */
    public void showNetError() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
        if (emptyView != null) {
            emptyView.showState(1, getString(R.string.message_load_fail), false);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
        if (deleteIcon != null) {
            deleteIcon.setImageResource(R.drawable.ic_content_blacklist_delete_unable);
        }
    }

    /**
     * Only turns the spinner off when it is on, so calling this after a load that did not start
     * from a pull is harmless.
     */
    public void stopRefreshing() {
        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Shows the refresh spinner, asks the presenter to re-query the total count, reloads the
     * current tab and refreshes CloudLoader. It runs after read history returns RESULT_OK.
     */
    public void triggerRefresh() {
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }
        presenter.queryTotalRecord();
        requestRefresh();
        CloudLoader.getInstance().refresh();
    }

    public void closeEditMode() {
        exitEditMode();
    }

    /**
     * Edit mode has no flag of its own; it is read from the edit bar's visibility, which
     * enterEditMode and exitEditMode toggle.
     */
    public boolean isEditStatus() {
        return editLayout != null && editLayout.getVisibility() == View.VISIBLE;
    }

    public void showToast(int resId) {
        APP.showToast(resId);
    }

    /**
     * Always reports RESULT_OK to the caller, however the screen is left, then plays the slide-out
     * transition.
     */
    @Override
    public void finish() {
        setResult(RESULT_OK);
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    /**
     * Both the recycler and the empty view are registered as swipeable children, so
     * pull-to-refresh also works in the empty and error states.
     */
    private void initViews() {
        tabBook = findViewById(R.id.tv_tab_book);
        tabAudio = findViewById(R.id.tv_tab_audio);
        tabVideo = findViewById(R.id.tv_tab_video);
        deleteIcon = findViewById(R.id.iv_delete_icon);
        if (tabBook != null) {
            tabBook.setOnClickListener(this);
        }
        if (tabAudio != null) {
            tabAudio.setOnClickListener(this);
        }
        if (tabVideo != null) {
            tabVideo.setOnClickListener(this);
        }
        findViewById(R.id.iv_add_icon).setOnClickListener(this);
        if (deleteIcon != null) {
            deleteIcon.setOnClickListener(this);
        }

        recyclerView = findViewById(R.id.recycler_view);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        emptyView = findViewById(R.id.empty_and_loading_view);
        if (swipeRefreshLayout != null) {
            if (recyclerView != null) {
                swipeRefreshLayout.setSwipeableChildren(recyclerView);
            }
            if (emptyView != null) {
                swipeRefreshLayout.setSwipeableChildren(emptyView);
            }
            swipeRefreshLayout.setOnRefreshListener(() -> requestRefresh());
            swipeRefreshLayout.setColorSchemeResources(R.color.color_common_text_accent);
        }
        if (emptyView != null) {
            emptyView.setReFetchListener(() -> requestRefresh());
        }

        updateTabStyles();

        tabLayout = findViewById(R.id.layout_tab);
        toolbar = findViewById(R.id.toolbar_layout_id);

        // The edit bar replaces the toolbar, so it also covers the status bar area
        int statusBarHeight = Util.getStatusBarHeight();
        // The layout height grows by the status bar height and the top padding pushes content
        // below it; for example, a 48px bar with a 24px status bar becomes 72px, with content
        // starting at 24px.
        editLayout = findViewById(R.id.rl_edit);
        FrameLayout.LayoutParams editLayoutParams = (FrameLayout.LayoutParams) editLayout.getLayoutParams();
        editLayoutParams.height += statusBarHeight;
        editLayout.setPadding(0, statusBarHeight, 0, 0);
        deleteButton = findViewById(R.id.txt_edit_delete);
        deleteButton.setText(R.string.content_blacklist_remove);
        // The red tint is applied to the drawable before it is set as the button's left icon;
        // alpha 0.35 is the dimmed state that updateRemoveButton keeps until at least one item is
        // selected.
        Drawable deleteIconDrawable = AppCompatResources.getDrawable(this, R.drawable.ic_content_blacklist_delete);
        if (deleteIconDrawable != null) {
            DrawableCompat.setTint(deleteIconDrawable, 0xFFFC5858);
        }
        deleteButton.setCompoundDrawablesWithIntrinsicBounds(deleteIconDrawable, null, null, null);
        deleteButton.setAlpha(0.35f);
        findViewById(R.id.txt_cancel).setOnClickListener(this);
        findViewById(R.id.fl_edit_delete).setOnClickListener(this);
    }

    /**
     * The footer is added before the adapter is attached, and the adapter's item-action callback
     * is routed to toggleItemSelection.
     */
    private void initRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        recyclerView.addFooterView(getFooterView());
        adapter = new ContentBlackListAdapter();
        adapter.setOnItemActionListener(this::toggleItemSelection);
        recyclerView.setAdapter(adapter);
        recyclerView.setLoadMoreListener(this);
    }

    /**
     * The footer is inflated lazily, once. It starts invisible, and the no-more row gets a
     * transparent background (color 0).
     */
    private View getFooterView() {
        if (footerView == null) {
            footerView = View.inflate(this, R.layout.pop_read_chap_notes_footer_layout, null);
            loadErrorView = footerView.findViewById(R.id.loading_error);
            loadErrorView.setOnClickListener(this::onLoadMoreClicked);
            progressBar = footerView.findViewById(R.id.loading_progress_bar);
            noMoreView = footerView.findViewById(R.id.no_more_view);
            noMoreView.setBackground(new ColorDrawable(0));
            footerView.setVisibility(View.INVISIBLE);
        }
        return footerView;
    }

    /**
     * Any pending check is removed first, so only the latest one runs. Posting to the recycler
     * defers canScrollVertically until after the pending layout pass, when the new item heights
     * are known.
     */
    private void scheduleFooterUpdate() {
        if (recyclerView == null || footerView == null) {
            return;
        }
        if (scrollCheckRunnable != null) {
            recyclerView.removeCallbacks(scrollCheckRunnable);
        }
        scrollCheckRunnable = () -> updateFooterVisibility();
        recyclerView.post(scrollCheckRunnable);
    }

    // The footer is only shown when the list is long enough to scroll
    private void updateFooterVisibility() {
        if (isFinishing() || isDestroyed() || recyclerView == null || footerView == null) {
            return;
        }
        // Scrollable in either direction counts; for example, three short items that fit on screen
        // give false for both checks and the footer stays hidden.
        boolean canScroll = recyclerView.canScrollVertically(1) || recyclerView.canScrollVertically(-1);
        footerView.setVisibility(canScroll ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Tapping the tab already shown does nothing; otherwise styles are updated before the reload
     * so the animation starts right away.
     */
    private void selectTab(int tabType) {
        if (currentTab == tabType) {
            return;
        }
        currentTab = tabType;
        updateTabStyles();
        requestRefresh();
    }

    private void onAddClicked() {
        showAddMethodDialog();
    }

    /**
     * Edit mode opens only when the list is visible and has at least one item. Toolbar and tabs
     * give way to the edit bar, the adapter switches to edit status, and pull-to-refresh is
     * disabled so a pull can't reload the list while items are being selected.
     */
    private void enterEditMode() {
        if (recyclerView == null || recyclerView.getVisibility() != View.VISIBLE) {
            return;
        }
        if (adapter == null || adapter.getDataSize() == 0) {
            return;
        }
        if (toolbar != null) {
            toolbar.setVisibility(View.GONE);
        }
        if (tabLayout != null) {
            tabLayout.setVisibility(View.GONE);
        }
        if (editLayout != null) {
            editLayout.setVisibility(View.VISIBLE);
        }
        if (adapter != null && recyclerView.getAdapter() != null) {
            adapter.setEditStatus(true);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(false);
        }
        findViewById(R.id.fl_edit_delete).setVisibility(View.VISIBLE);
    }

    /**
     * Every item's isSelect flag is cleared before the adapter leaves edit status and redraws, so
     * a later edit session starts with nothing selected; the remove button goes back to dimmed
     * with no count.
     */
    private void exitEditMode() {
        if (toolbar != null) {
            toolbar.setVisibility(View.VISIBLE);
        }
        if (tabLayout != null) {
            tabLayout.setVisibility(View.VISIBLE);
        }
        if (editLayout != null) {
            editLayout.setVisibility(View.GONE);
        }
        if (adapter != null) {
            List<BlackListItem> items = adapter.getDataList();
            if (items != null && !items.isEmpty()) {
                for (BlackListItem item : items) {
                    item.isSelect = false;
                }
            }
        }
        if (adapter != null && recyclerView != null && recyclerView.getAdapter() != null) {
            adapter.setEditStatus(false);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setEnabled(true);
        }
        if (deleteButton != null) {
            deleteButton.setAlpha(0.35f);
            deleteButton.setText(R.string.content_blacklist_remove);
        }
        View deleteContainer = findViewById(R.id.fl_edit_delete);
        if (deleteContainer != null) {
            deleteContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Stops any fling and clears the no-more and loading-more flags so load-more can fire again
     * for the fresh list, then reloads the current tab.
     */
    private void requestRefresh() {
        if (recyclerView != null) {
            recyclerView.stopScroll();
            recyclerView.setIsNoMoreData(false);
            recyclerView.setLoadingMore(false);
        }
        if (presenter != null) {
            presenter.changeResType(currentTab);
        }
    }

    /**
     * A bottom-anchored dialog that can be dismissed by touching outside; each option dismisses it
     * before navigating away.
     */
    private void showAddMethodDialog() {
        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_content_blacklist_add_method, null);
        ImageView closeIcon = dialogView.findViewById(R.id.iv_close);
        TextView addFromHistory = dialogView.findViewById(R.id.btn_add_from_history);
        TextView addFromSearch = dialogView.findViewById(R.id.btn_add_from_search);

        ZYDialog dialog = ZYDialog.newDialog(this)
                .setRootView(dialogView)
                .setGravity(Gravity.BOTTOM)
                .setDimAmount(0.5f)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .create();

        closeIcon.setOnClickListener(v -> dialog.dismiss());
        addFromHistory.setOnClickListener(v -> {
            dialog.dismiss();
            openReadHistory();
        });
        addFromSearch.setOnClickListener(v -> {
            dialog.dismiss();
            openSearchPlugin();
        });
        dialog.show();
    }

    /**
     * The total count is passed on, and any Throwable from resolving or starting the activity is
     * printed instead of crashing the screen.
     */
    private void openReadHistory() {
        try {
            Intent intent = new Intent();
            intent.setClassName(this, ActivityReadHistory.class.getName());
            if (presenter != null) {
                intent.putExtra(ActivityContentBlackList.INTENT_TOTAL_RECORD, presenter.getTotalRecord());
            }
            startActivityForResult(intent, REQUEST_READ_HISTORY);
            Util.overridePendingTransition(this, R.anim.push_left_in, R.anim.push_left_out);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }

    /**
     * The search plugin is launched with request code 10, which onActivityResult does not handle,
     * so returning from search does not trigger a refresh here.
     */
    private void openSearchPlugin() {
        Bundle bundle = new Bundle();
        bundle.putInt(INTENT_TOTAL_RECORD, presenter.getTotalRecord());
        PluginFactory.launchSearchPlugin(this, bundle, 10);
    }

    /**
     * Taps outside edit mode are ignored. In edit mode the flag flips, only that row is redrawn,
     * and the remove button count is recomputed.
     */
    private void toggleItemSelection(BlackListItem item, int position) {
        if (recyclerView == null || item == null || !isEditStatus()) {
            return;
        }
        item.isSelect = !item.isSelect;
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(position);
        }
        updateRemoveButton();
    }

    /**
     * Counts selected items on every call rather than keeping a counter. With 2 selected, the
     * button becomes fully opaque and reads the remove label followed by "（2）" in full-width
     * parentheses; with 0 it returns to alpha 0.35 and the plain label.
     */
    private void updateRemoveButton() {
        if (!isEditStatus() || adapter == null) {
            return;
        }
        List<BlackListItem> items = adapter.getDataList();
        if (items == null || items.isEmpty()) {
            return;
        }
        int selectCount = 0;
        for (BlackListItem item : items) {
            if (item != null && item.isSelect) {
                selectCount++;
            }
        }
        if (deleteButton == null) {
            return;
        }
        if (selectCount == 0) {
            deleteButton.setAlpha(0.35f);
            deleteButton.setText(R.string.content_blacklist_remove);
        } else {
            deleteButton.setAlpha(1f);
            deleteButton.setText(String.format("%s（%d）", getString(R.string.content_blacklist_remove), selectCount));
        }
    }

    /**
     * Recounts the selection and returns silently when it is 0, so tapping the dimmed button opens
     * nothing. The dialog message is built from a fixed format string with the count.
     */
    private void showRemoveConfirm() {
        if (adapter == null) {
            return;
        }
        List<BlackListItem> items = adapter.getDataList();
        int selectCount = 0;
        if (items != null) {
            for (BlackListItem item : items) {
                if (item.isSelect) {
                    selectCount++;
                }
            }
        }
        if (selectCount == 0) {
            return;
        }

        View dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_content_blacklist_remove_confirm, null);
        TextView messageText = dialogView.findViewById(R.id.tv_dialog_message);
        TextView confirmButton = dialogView.findViewById(R.id.btn_confirm);
        TextView cancelButton = dialogView.findViewById(R.id.btn_cancel);
        messageText.setText(String.format("确定要把这%d本书移出黑名单", selectCount));

        ZYDialog dialog = ZYDialog.newDialog(this)
                .setRootView(dialogView)
                .setGravity(Gravity.BOTTOM)
                .setDimAmount(0.5f)
                .setCanceledOnTouchOutside(true)
                .setCancelable(true)
                .create();

        confirmButton.setOnClickListener(v -> {
            dialog.dismiss();
            deleteSelected();
        });
        cancelButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * The whole data list is passed, selected and unselected alike, so the presenter gets every
     * item with its isSelect flag.
     */
    private void deleteSelected() {
        if (adapter == null) {
            return;
        }
        List<BlackListItem> items = adapter.getDataList();
        if (items == null || items.isEmpty()) {
            return;
        }
        if (presenter != null) {
            presenter.removeSelected(items);
        }
    }

    /**
     * Only a RESULT_OK from read history reloads; other request codes fall through to the
     * superclass alone.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_READ_HISTORY && resultCode == RESULT_OK) {
            triggerRefresh();
        }
    }

    /**
     * Applies the interpolated ARGB color produced by the ArgbEvaluator on each animation frame.
     */
    private void updateSelectedTabColor(TextView view, ValueAnimator animation) {
        view.setTextColor((Integer) animation.getAnimatedValue());
    }

    private void updateNormalTabColor(TextView view, ValueAnimator animation) {
        view.setTextColor((Integer) animation.getAnimatedValue());
    }

    /**
     * Text size stays at the normal dimension and the view is scaled by selected/normal. For
     * example, with 16 and 20 the scale is 1.25: the view looks like the selected size without
     * changing its measured width, and this is the same end state animateTabSwitch reaches.
     */
    private void setSelectedTabStyle(TextView view) {
        if (view != null) {
            float normalSize = getResources().getDimension(R.dimen.content_blacklist_tab_text_size_normal);
            float selectedSize = getResources().getDimension(R.dimen.content_blacklist_tab_text_size_selected);
            float scale = selectedSize / normalSize;
            view.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize);
            view.setScaleX(scale);
            view.setScaleY(scale);
            view.setTextColor(getResources().getColor(R.color.item_h1_text_color));
            view.setTypeface(null, Typeface.BOLD);
        }
    }

    /**
     * A running animation is cancelled before a new one starts. The same view for old and new tab
     * (the first call from initViews) gets the static selected style; different views are
     * animated. A tab type with no view styles nothing. previousTab is updated last so the next
     * switch animates from this tab.
     */
    private void updateTabStyles() {
        if (tabAnimator != null && tabAnimator.isRunning()) {
            tabAnimator.cancel();
        }

        TextView previousTabView = getTabView(previousTab);
        TextView currentTabView = getTabView(currentTab);

        if (currentTabView != null && previousTabView != currentTabView) {
            animateTabSwitch(previousTabView, currentTabView);
        } else if (currentTabView != null && previousTabView == currentTabView) {
            setSelectedTabStyle(currentTabView);
        }

        previousTab = currentTab;
    }

    // Tab types: 1 = book, 2 = video, 3 = audio
    private TextView getTabView(int tabType) {
        // Any other value returns null, which updateTabStyles and animateTabSwitch treat as no
        // view to style.
        switch (tabType) {
            case 3:
                return tabAudio;
            case 2:
                return tabVideo;
            case 1:
                return tabBook;
            default:
                return null;
        }
    }

    /**
     * Both tabs are reset to the normal text size, and bold or normal weight is applied at once.
     * The new tab then scales from 1 to the ratio while fading from the dim color to the heading
     * color, and the old tab runs the reverse. Everything plays together for 250ms with
     * deceleration and is kept in tabAnimator so it can be cancelled.
     */
    private void animateTabSwitch(TextView previousView, TextView currentView) {
        if (currentView == null) {
            return;
        }

        float normalSize = getResources().getDimension(R.dimen.content_blacklist_tab_text_size_normal);
        float selectedSize = getResources().getDimension(R.dimen.content_blacklist_tab_text_size_selected);
        float scale = selectedSize / normalSize;
        int previousColor = getResources().getColor(R.color.color_55222222);
        int currentColor = getResources().getColor(R.color.item_h1_text_color);

        AnimatorSet animatorSet = new AnimatorSet();
        currentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize);
        currentView.setTypeface(null, Typeface.BOLD);

        ObjectAnimator scaleUpX = ObjectAnimator.ofFloat(currentView, "scaleX", 1f, scale);
        ObjectAnimator scaleUpY = ObjectAnimator.ofFloat(currentView, "scaleY", 1f, scale);
        ValueAnimator selectedColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), previousColor, currentColor);
        selectedColorAnimator.addUpdateListener(animation -> updateSelectedTabColor(currentView, animation));

        if (previousView != null) {
            previousView.setTextSize(TypedValue.COMPLEX_UNIT_PX, normalSize);
            previousView.setTypeface(null, Typeface.NORMAL);
            ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(previousView, "scaleX", scale, 1f);
            ObjectAnimator scaleDownY = ObjectAnimator.ofFloat(previousView, "scaleY", scale, 1f);
            ValueAnimator previousColorAnimator = ValueAnimator.ofObject(new ArgbEvaluator(), currentColor, previousColor);
            previousColorAnimator.addUpdateListener(animation -> updateNormalTabColor(previousView, animation));
            animatorSet.playTogether(scaleUpX, scaleUpY, selectedColorAnimator, scaleDownX, scaleDownY,
                    previousColorAnimator);
        } else {
            animatorSet.playTogether(scaleUpX, scaleUpY, selectedColorAnimator);
        }

        animatorSet.setDuration(TAB_ANIM_DURATION);
        animatorSet.setInterpolator(new DecelerateInterpolator());
        tabAnimator = animatorSet;
        animatorSet.start();
    }

    /**
     * Shows the tappable error row and clears the loading-more flag so another load-more, from a
     * scroll or a tap, can start.
     */
    private void showLoadMoreFailed() {
        if (loadErrorView != null) {
            loadErrorView.setVisibility(View.VISIBLE);
        }
        if (progressBar != null) {
            progressBar.setVisibility(View.INVISIBLE);
            progressBar.stopBallAnimation();
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.INVISIBLE);
        }
        if (recyclerView != null) {
            recyclerView.setLoadingMore(false);
        }
        scheduleFooterUpdate();
    }

    /**
     * The footer error view's click handler; it reruns the full load-more path as a retry.
     */
    private void onLoadMoreClicked(View view) {
        onLoadMore();
    }

    /**
     * With more pages, the recycler finishes the load and the footer is hidden; otherwise the list
     * is marked as having no more data. The remove count is then recomputed for the longer list,
     * and the footer check may show the footer again if the list now scrolls.
     */
    public void finishLoadMore(boolean canLoadMore) {
        if (recyclerView == null) {
            return;
        }
        if (canLoadMore) {
            recyclerView.loadMoreComplete(true);
            if (footerView != null) {
                footerView.setVisibility(View.INVISIBLE);
            }
        } else {
            recyclerView.setIsNoMoreData(true);
            recyclerView.setLoadingMore(false);
        }
        updateRemoveButton();
        scheduleFooterUpdate();
    }
}
