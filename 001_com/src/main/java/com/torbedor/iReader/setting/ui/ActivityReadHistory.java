/*
 * Shows the user's read history as a checkable list and lets them add the checked books to a
 * blacklist, capped by K12Rely.getMaxBlackListCount(). The caller passes the current blacklist
 * size in the intent. The limit check counts that size plus the items already checked.
 * ReadHistoryPresenter loads the list and receives the whole list on submit. The public
 * show/update methods switch the screen between loading, error, empty and list states, and the
 * add* callbacks handle the submit outcome.
 */
package com.torbedor.iReader.setting.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.plugin.K12Rely;
import com.torbedor.iReader.setting.adapter.ReadHistoryAdapter;
import com.torbedor.iReader.setting.model.ReadHistoryItem;
import com.torbedor.iReader.toolbar.ZYToolbar;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.BaseView;
import com.torbedor.iReader.ui.view.EmptyViewGroup;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.read.edu.R;

import java.util.List;

/**
 * 阅读历史 Page（Activity）
 */
public class ActivityReadHistory extends ActivityBase implements BaseView<ReadHistoryPresenter>, View.OnClickListener {

    private ZYToolbar toolbar;
    private SuperRecyclerView recyclerView;
    private EmptyViewGroup emptyViewGroup;
    private ReadHistoryAdapter adapter;
    private TextView addButton;
    private View headerView;

    /**
     * Created in onCreate and cleared in onDestroy, so every use checks for null first.
     */
    private ReadHistoryPresenter presenter;
    // 当前已加入黑名单的数量
    private int blackListCount = 0;

    /**
     * 切换列表项选中/取消选中
     *
     * @param item       列表项数据
     * @param position   列表项位置
     */
    private void toggleItemSelected(ReadHistoryItem item, int position) {
        // Clicks can arrive before setup or with a missing item, so do nothing then.
        if (recyclerView == null || adapter == null || item == null) {
            return;
        }
        // 1) 已加入黑名单的书禁止选择
        if (item.getBookItem() != null && item.getBookItem().mIsDeleted == 1) {
            APP.showToast("该本书已经加入了黑名单");
            return;
        }
        // 2) 当黑名单总数 + 当前选中数 >= K12Rely.getMaxBlackListCount() 时，禁止继续选择
        //    只在新增选择时判断，取消选择时直接允许
        if (!item.isSelect) {
            // Recounted from the adapter's list on every click, not kept as a running counter.
            int selectedCount = getSelectedCount();
            // Example: 8 books already blacklisted with a max of 10 and 2 checked gives 8 + 2 >=
            // 10, so a third check is rejected. Unchecking skips this test, so the user can always
            // get back under the limit.
            if ((blackListCount + selectedCount) >= K12Rely.getMaxBlackListCount()) {
                APP.showToast(getString(R.string.read_history_max_limit_hint,
                        K12Rely.getMaxBlackListCount()));
                return;
            }
        }

        // 3) 切换选中状态
        item.isSelect = !item.isSelect;
        // 4) 刷新当前 Item（header 占 0，所以 +1）
        if (recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyItemChanged(position + 1);
        }
        // Keeps the button's count and enabled state in step with the toggle just made.
        updateAddButton();
    }

    /**
     * 刷新页面数据
     */
    private void refreshData() {
        // Used by the empty view's retry, which can fire after onDestroy has cleared the
        // presenter.
        if (presenter != null) {
            presenter.loadData();
        }
    }

    /**
     * 获取当前选中（勾选）的数量
     *
     * @return 选中数量
     */
    private int getSelectedCount() {
        if (adapter == null) {
            return 0;
        }
        // Scans the adapter's full list, so the count also reflects isSelect flags already set on
        // data passed to updateListData.
        List<ReadHistoryItem> list = adapter.getDataList();
        if (list == null || list.isEmpty()) {
            return 0;
        }
        int count = 0;
        for (ReadHistoryItem item : list) {
            if (item != null && item.isSelect) {
                count++;
            }
        }
        return count;
    }

    /**
     * 根据选中数更新底部按钮（可用状态 + 文案括号数字）
     */
    private void updateAddButton() {
        int selectedCount = getSelectedCount();
        if (addButton == null) {
            return;
        }
        if (selectedCount > 0) {
            addButton.setEnabled(true);
            addButton.setAlpha(1.0f);
            // With 3 checked the label reads like "label（3）", using full-width brackets.
            addButton.setText(String.format("%s（%d）",
                    getString(R.string.read_history_add_to_blacklist),
                    selectedCount));
        } else {
            // With nothing checked the button is disabled and dimmed to 35% opacity.
            addButton.setEnabled(false);
            addButton.setAlpha(0.35f);
            addButton.setText(R.string.read_history_add_to_blacklist);
        }
    }

    /**
     * 创建列表 header view
     *
     * @return header view
     */
    private View createHeaderView() {
        // 只创建一次，避免重复作为 Header 添加
        if (headerView == null) {
            // A plain TextView serves as the header, so no layout inflation is needed.
            TextView tv = new TextView(this);
            tv.setText("阅读记录：");
            tv.setTextSize(14.0f);
            tv.setTextColor(getResources().getColor(R.color.color_59000000));
            tv.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            tv.getPaint().setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            headerView = tv;
            // 20dp left inset and 4dp bottom gap, converted to pixels.
            headerView.setPadding(Util.dipToPixel2(20), 0, 0, Util.dipToPixel2(4));
        }
        return headerView;
    }

    /**
     * 初始化 RecyclerView
     */
    private void setupRecyclerView() {
        if (recyclerView == null) {
            return;
        }
        recyclerView.setHasFixedSize(false);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setOverScrollMode(RecyclerView.OVER_SCROLL_NEVER);
        // The header is added before the adapter, which is why adapter positions are shifted by
        // one in toggleItemSelected.
        recyclerView.addHeaderView(createHeaderView());

        // Kept in a field because getSelectedCount, addToBlacklist, updateListData and
        // clearListData all read or fill its list.
        adapter = new ReadHistoryAdapter(this);
        // 勾选：只切换选中状态（是否可选交给 toggleItemSelected 统一控制）
        adapter.setOnItemActionListener((item, position) -> toggleItemSelected(item, position));
        recyclerView.setAdapter(adapter);
    }

    /**
     * 绑定 View（控件）
     */
    private void bindViews() {
        toolbar = findViewById(R.id.toolbar_layout_id);
        recyclerView = findViewById(R.id.recycler_view);
        emptyViewGroup = findViewById(R.id.empty_and_loading_view);
        if (emptyViewGroup != null) {
            // A retry from the error or empty state reloads through the presenter.
            emptyViewGroup.setReFetchListener(() -> refreshData());
        }
        addButton = findViewById(R.id.btn_add_to_blacklist);
        if (addButton != null) {
            // The activity is the click listener, and onClick routes by view id.
            addButton.setOnClickListener(this);
        }
    }

    /**
     * 加入黑名单（有选中项时提交列表数据）
     */
    private void addToBlacklist() {
        if (adapter == null) {
            return;
        }
        // The whole list goes to the presenter, not a filtered copy, so each item's isSelect flag
        // carries the selection.
        final List<ReadHistoryItem> dataList = adapter.getDataList();
        if (dataList == null || dataList.isEmpty()) {
            return;
        }
        // The checked items are recounted here, so a click with nothing checked submits nothing
        // even if the button was reached.
        int selectedCount = 0;
        for (ReadHistoryItem item : dataList) {
            if (item != null && item.isSelect) {
                selectedCount += 1;
            }
        }
        if (selectedCount == 0) {
            return;
        }
        if (presenter != null) {
            presenter.submitBlackList(dataList);
        }
    }

    public void showAddFailed() {
        APP.showToast(R.string.read_history_add_failed);
    }

    public void onAddSuccess() {
        // Reports success to the starting activity before closing with the slide-out transition.
        setResult(Activity.RESULT_OK);
        finish();
        APP.showToast(R.string.read_history_add_success);
    }

    public void showAddProgress() {
        showProgressDialog(getString(R.string.dealing_tip));
    }

    @Override
    public void assembleToolbar() {
        if (toolbar != null) {
            toolbar.setTitle(R.string.read_history_add_to_blacklist);
        }
    }

    public void clearListData() {
        if (adapter != null) {
            adapter.clear();
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            // A full refresh, since every row was removed.
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the right-slide animation replaces the default exit.
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_add_to_blacklist) {
            addToBlacklist();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_read_history);

        if (getIntent() != null) {
            // Defaults to 0 when the extra is missing. The value feeds the limit check in
            // toggleItemSelected.
            blackListCount = getIntent().getIntExtra("black_list_count", 0);
        }

        // Views are bound and the adapter is built before the presenter loads, because
        // updateListData writes into that adapter.
        bindViews();
        setupRecyclerView();

        presenter = new ReadHistoryPresenter(this);
        setPresenter(presenter);
        if (presenter != null) {
            presenter.onCreate(savedInstanceState);
            presenter.loadData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (presenter != null) {
            // Released and nulled so later retry or submit paths see null and skip.
            presenter.onDestroy();
            presenter = null;
        }
    }

    public void showListData() {
        if (emptyViewGroup != null) {
            // Code 0 is the list state, 1 the network error used below and 2 the no-data state.
            emptyViewGroup.showState(0, "", false);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    public void showLoading() {
        if (emptyViewGroup != null) {
            // While loading, only the animated progress ball shows, and the message, image and
            // list are hidden.
            emptyViewGroup.setVisibility(View.VISIBLE);
            if (emptyViewGroup.progressBar != null) {
                emptyViewGroup.progressBar.setVisibility(View.VISIBLE);
                emptyViewGroup.progressBar.startBallAnimation();
            }
            if (emptyViewGroup.messageView != null) {
                emptyViewGroup.messageView.setVisibility(View.GONE);
            }
            if (emptyViewGroup.imageView != null) {
                emptyViewGroup.imageView.setVisibility(View.GONE);
            }
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void showNetError() {
        if (emptyViewGroup != null) {
            emptyViewGroup.showState(1, getString(R.string.message_load_fail), false);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void showNoData() {
        if (emptyViewGroup != null) {
            emptyViewGroup.showState(2, getString(R.string.read_history_empty_hint), false);
        }
        if (recyclerView != null) {
            recyclerView.setVisibility(View.GONE);
        }
    }

    public void updateListData(List<ReadHistoryItem> list) {
        if (adapter != null) {
            // A full refresh follows, then the button is recounted, since the new items may
            // already carry isSelect flags.
            adapter.setData(list);
        }
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
        updateAddButton();
    }

    public void dismissAddProgress() {
        hideProgressDialog();
    }

    @Override
    public void setPresenter(ReadHistoryPresenter presenter) {
        // Also called from onCreate with the same instance just built.
        this.presenter = presenter;
    }
}
