/*
 * Builds the views for one tab of the download screen: a RecyclerView, a manage bar, a bottom
 * delete bar and an empty view. It does not attach them to any parent; the caller reads them
 * through the getters and places them, with the list already offset below the manage bar. It also
 * stores paging state (current page, whether more can be loaded, whether a load is under way,
 * whether the first load succeeded), which it never changes itself. The caller sets and reads
 * those flags.
 */
package com.torbedor.iReader.batch.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.batch.ui.view.DeleteView;
import com.torbedor.iReader.batch.ui.view.EmptyView;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.read.edu.R;

public class DownloadListPage {
    public static final String  TAG             = "a";

    /** 已下载 tab 名称 */
    public static final String TAB_TITLE_FIRST   = "已下载";
    /** 下载中 tab 名称 */
    public static final String TAB_TITLE_SECOND  = "下载中";

    /** 列表适配器 */
    private RecyclerView.Adapter      adapter;
    /** 上下文 */
    private Context                   context;
    /** 清空、全部开始、全部暂停  */
    private ManageView                manageView;
    private RecyclerView              recyclerView;
    private DeleteView                deleteView;
    private EmptyView                 emptyView;
    /** tab名称 已下载 下载中**/
    private String                    title;
    /** 是否可以滚动加载 */
    private boolean                   canOverScroll = false;
    /** 是否滚动加载标识 */
    private boolean                   overScroll = false;
    /**  是否第一次加载成功 */
    private boolean                   firstLoadSuccess = false;
    /** 分页页码 */
    private int currentPage = 0;

    public DownloadListPage(Context context, String title, RecyclerView.Adapter adapter) {
        this.title = title;
        this.context = context;
        initRecyclerView(adapter);
    }

    private void initRecyclerView(RecyclerView.Adapter adapter) {
        this.adapter = adapter;

        // MATCH_PARENT width and WRAP_CONTENT height, with a top margin equal to the manage bar
        // height, so the list starts just below that bar.
        this.recyclerView = new RecyclerView(context);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -2);
        params.topMargin = context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height);
        recyclerView.setLayoutParams(params);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Turning off the item animator lets notifyItemChanged and notifyItemRemoved redraw rows
        // directly, without the default change and remove animations.
        recyclerView.setItemAnimator(null);
        initChildViews();
    }

    /** 初始化 */
    private void initChildViews() {
        // Its height uses the same download_manage_view_height dimension as the list's top margin,
        // so the two stay aligned.
        manageView = new ManageView(context);
        manageView.setLayoutParams(new ViewGroup.LayoutParams(-1,
                context.getResources().getDimensionPixelSize(R.dimen.download_manage_view_height)));
        // Only the downloaded tab title switches the bar to manage type; any other non-empty title
        // sets it to false, and a null or empty title leaves the ManageView default.
        if (!TextUtils.isEmpty(title)) {
            manageView.setIsManageType(title.equals(TAB_TITLE_FIRST));
        }
        // Each callback here only writes a debug log; the actions themselves must be handled by
        // whoever replaces this listener.
        manageView.setActionListener(new ManageView.ManageActionListener() {
            @Override
            public void onManageExit() {
                LOG.D(TAG, "onCancelClicked");
            }

            @Override
            public void onClearClick() {
                LOG.D(TAG, "onClearAllClicked");
            }

            @Override
            public void onManageEnter() {
                LOG.D(TAG, "onManageClicked");
            }

            @Override
            public void onSelectAllChanged(boolean isAllSelected) {
                LOG.D(TAG, "onSelectAllClicked " + isAllSelected);
            }

            @Override
            public void onPauseAll() {
                LOG.D(TAG, "onPauseAllClicked");
            }

            @Override
            public void onStartAll() {
                LOG.D(TAG, "onStartAllClicked");
            }
        });

        // Pinned to the bottom of a FrameLayout parent and hidden until management mode shows it.
        deleteView = new DeleteView(context);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(-1,
                context.getResources().getDimensionPixelSize(R.dimen.download_delete_view_height));
        layoutParams.gravity = Gravity.BOTTOM;
        deleteView.setLayoutParams(layoutParams);
        deleteView.setVisibility(View.GONE);


        // Hidden at first; the caller decides when an empty list shows it.
        emptyView = new EmptyView(context);
        emptyView.setVisibility(View.GONE);
    }


    public boolean isFirstLoadSuccess() {
        return firstLoadSuccess;
    }

    public boolean isOverScroll() {
        return overScroll;
    }

    public RecyclerView.Adapter getAdapter() {
        return adapter;
    }

    public int getCurrentPage() {
        return currentPage;
    }

    public DeleteView getDeleteView() {
        return deleteView;
    }

    public EmptyView getEmptyView() {
        return emptyView;
    }

    public ManageView getManageView() {
        return manageView;
    }

    public RecyclerView getRecyclerView() {
        return recyclerView;
    }

    public String getTitle() {
        return title;
    }

    public boolean canOverScroll() {
        return canOverScroll;
    }

    /**
     * @desc :是否可以滚动加载
     * @param canOverScroll
     */
    public void setCanOverScroll(boolean canOverScroll) {
        this.canOverScroll = canOverScroll;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setFirstLoadSuccess(boolean firstLoadSuccess) {
        this.firstLoadSuccess = firstLoadSuccess;
    }

    public void setIsOverScroll(boolean overScroll) {
        this.overScroll = overScroll;
    }

    /**
     * Only swaps the RecyclerView's adapter; the adapter field is left as is, so getAdapter still
     * returns the one passed to the constructor.
     */
    public void setRecyclerViewAdapter(RecyclerView.Adapter adapter){
        recyclerView.setAdapter(adapter);
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
