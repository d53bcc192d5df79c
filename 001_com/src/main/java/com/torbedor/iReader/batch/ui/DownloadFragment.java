package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.batch.adapter.DownloadListPage;
import com.torbedor.iReader.batch.adapter.DownloadPagerAdapter;
import com.torbedor.iReader.batch.adapter.DownloadedAdapter;
import com.torbedor.iReader.batch.adapter.DownloadingAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadPresenter;
import com.torbedor.iReader.batch.ui.view.ManageView;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

import app.core.DownloadListener;

/**
 * Download manager screen with two tabs: the downloaded books and the running downloads.
 */
public class DownloadFragment extends BaseFragment<DownloadPresenter> {

    private ViewPager viewPager;
    private DownloadListPage downloadedPage;
    private DownloadListPage downloadingPage;
    private DownloadedAdapter downloadedAdapter;
    private DownloadingAdapter downloadingAdapter;

    public DownloadFragment() {
        setPresenter(new DownloadPresenter(this));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        downloadedAdapter = new DownloadedAdapter(getActivity(), mPresenter);
        downloadingAdapter = new DownloadingAdapter(mPresenter);
        downloadingAdapter.setListener(new DownloadListener() {
            @Override
            public void onDownloadStart(DownloadData data) {
                // The clear button of a row removes that download.
                downloadingAdapter.removeItem(data);
                mPresenter.clearDownload(data);
            }

            @Override
            public void onDownloadDone(DownloadData data) {
                mPresenter.handleDownloadStatus(data);
            }
        });
        downloadedPage = new DownloadListPage(getActivity(), DownloadListPage.TAB_TITLE_FIRST, downloadedAdapter);
        downloadingPage = new DownloadListPage(getActivity(), DownloadListPage.TAB_TITLE_SECOND, downloadingAdapter);
        initDownloadedActions();
        initDownloadingActions();

        List<DownloadListPage> pages = new ArrayList<>();
        pages.add(downloadedPage);
        pages.add(downloadingPage);
        viewPager = new ViewPager(getActivity());
        viewPager.setId(View.generateViewId());
        viewPager.setBackgroundColor(0xffffffff); // it covers the page it opened from
        viewPager.addView(new PagerTabStrip(getActivity()), new ViewPager.LayoutParams());
        viewPager.setAdapter(new DownloadPagerAdapter(pages, DownloadPagerAdapter.TAB_DOWNLOADED));
        return viewPager;
    }

    private void initDownloadedActions() {
        downloadedPage.getManageView().setActionListener(new ManageView.ManageActionListener() {
            @Override
            public void onManageEnter() {
                downloadedAdapter.setEditMode(true);
                downloadedPage.getDeleteView().setDeleteCount(0);
                downloadedPage.getDeleteView().setVisibility(View.VISIBLE);
                mPresenter.setTransAnimating(false);
            }

            @Override
            public void onManageExit() {
                downloadedAdapter.setEditMode(false);
                downloadedPage.getManageView().resetSelectAllState();
                downloadedPage.getDeleteView().setVisibility(View.GONE);
            }

            @Override
            public void onClearClick() {
            }

            @Override
            public void onSelectAllChanged(boolean selected) {
                downloadedAdapter.selectAll(selected);
                downloadedAdapter.notifyDataSetChanged();
            }

            @Override
            public void onStartAll() {
            }

            @Override
            public void onPauseAll() {
            }
        });
        downloadedPage.getDeleteView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List selected = downloadedAdapter.getSelectedList();
                if (selected.isEmpty()) {
                    return;
                }
                mPresenter.confirmDeleteItems(selected);
            }
        });
    }

    private void initDownloadingActions() {
        downloadingPage.getManageView().setActionListener(new ManageView.ManageActionListener() {
            @Override
            public void onManageEnter() {
            }

            @Override
            public void onManageExit() {
            }

            @Override
            public void onClearClick() {
                downloadingAdapter.clearItems();
                mPresenter.checkAllTasksFinished();
            }

            @Override
            public void onSelectAllChanged(boolean selected) {
            }

            @Override
            public void onStartAll() {
                mPresenter.startAllTasks();
            }

            @Override
            public void onPauseAll() {
                mPresenter.pauseAllTasks();
            }
        });
    }

    public DownloadListPage getDownloadingTab() {
        return downloadingPage;
    }

    public void showDownloadedList(List bookList, String storageSpace) {
        downloadedPage.getEmptyView().setVisibility(View.GONE);
        downloadedPage.getRecyclerView().setVisibility(View.VISIBLE);
        downloadedPage.getManageView().setVisibility(View.VISIBLE);
        downloadedAdapter.setData(bookList, downloadedPage.getManageView().isSelectAllChecked());
        downloadedAdapter.notifyDataSetChanged();
        downloadedPage.getManageView().updateCartInfo(bookList.size(), storageSpace, mPresenter.getReqType());
    }

    public void showDownloadedEmpty() {
        downloadedPage.getRecyclerView().setVisibility(View.GONE);
        downloadedPage.getManageView().setVisibility(View.GONE);
        downloadedPage.getDeleteView().setVisibility(View.GONE);
        downloadedPage.getEmptyView().setVisibility(View.VISIBLE);
    }

    public void showDownloadingList(List bookList) {
        downloadingPage.getEmptyView().setVisibility(View.GONE);
        downloadingPage.getRecyclerView().setVisibility(View.VISIBLE);
        downloadingPage.getManageView().setVisibility(View.VISIBLE);
        downloadingAdapter.setItems(bookList);
    }

    public void showDownloadingEmpty() {
        downloadingAdapter.clearItems();
        downloadingPage.getRecyclerView().setVisibility(View.GONE);
        downloadingPage.getManageView().setVisibility(View.GONE);
        downloadingPage.getEmptyView().setVisibility(View.VISIBLE);
    }

    public void updateDownloadingItem(String bookId, int chapterId, int status, int position) {
        downloadingAdapter.updateItemStatus(bookId, chapterId, status, position);
    }

    public void setNoRunningTasks(boolean noRunningTasks) {
        // The start/stop button offers "start all" while nothing runs.
        downloadingPage.getManageView().setSelectedState(noRunningTasks);
    }

    public void setProgress(int count) {
        downloadedPage.getDeleteView().setDeleteCount(count);
    }

    public void setBatchMode(boolean isAllSelected) {
        downloadedPage.getManageView().setSelectAllChecked(isAllSelected);
    }

    public void showDeleteProgress(boolean show) {
        if (show) {
            showProgressDialog(getString(R.string.message_delete_process));
        } else {
            hideProgressDialog();
        }
    }

    @Override
    public boolean onBackPress() {
        // While selecting, back leaves manage mode and is consumed.
        if (downloadedPage != null && downloadedPage.getManageView().isSelecting()) {
            downloadedPage.getManageView().toggleManageMode();
            downloadedPage.getManageView().resetSelectAllState();
            downloadedAdapter.setEditMode(false);
            downloadedPage.getDeleteView().setVisibility(View.GONE);
            return true;
        }
        return super.onBackPress();
    }
}
