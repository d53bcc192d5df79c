package com.torbedor.iReader.batch.ui;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.batch.adapter.SelectionPagerAdapter;
import com.torbedor.iReader.batch.model.DownloadData;
import com.torbedor.iReader.batch.presenter.DownloadSelectionPresenter;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.read.edu.R;

import java.util.List;

/**
 * Chapter selection screen for a batch download: pages of chapters to check, a select-all box,
 * the selection size and buttons to download and to open the running downloads.
 */
public class SelectionsFragment<T extends DownloadData> extends BaseFragment<DownloadSelectionPresenter> {

    private ViewPager viewPager;
    private SelectionPagerAdapter<T> pagerAdapter;
    private ProgressBar loadingView;
    private TextView errorView;
    private LinearLayout bottomBar;
    private CheckBox selectAllBox;
    private TextView selectionInfo;
    private TextView downloadingButton;

    public SelectionsFragment() {
        setPresenter(new DownloadSelectionPresenter(this));
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(mPresenter.getTitle());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(getActivity());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(0xffffffff); // it covers the page it opened from

        viewPager = new ViewPager(getActivity());
        viewPager.setId(View.generateViewId());
        viewPager.addView(new PagerTabStrip(getActivity()), new ViewPager.LayoutParams());
        pagerAdapter = new SelectionPagerAdapter<T>(0);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectAllBox.setOnCheckedChangeListener(null);
                selectAllBox.setChecked(false);
                selectAllBox.setOnCheckedChangeListener(selectAllListener);
            }
        });
        root.addView(viewPager, new LinearLayout.LayoutParams(-1, 0, 1f));

        loadingView = new ProgressBar(getActivity());
        root.addView(loadingView, new LinearLayout.LayoutParams(-2, -2));
        errorView = new TextView(getActivity());
        errorView.setGravity(Gravity.CENTER);
        errorView.setText(R.string.download_net_error_tips);
        errorView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.loadChapterList();
            }
        });
        root.addView(errorView, new LinearLayout.LayoutParams(-1, -2));

        bottomBar = new LinearLayout(getActivity());
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setGravity(Gravity.CENTER_VERTICAL);
        int padding = Util.dipToPixel(getActivity(), 10);
        bottomBar.setPadding(padding, padding, padding, padding);
        selectAllBox = new CheckBox(getActivity());
        selectAllBox.setText(R.string.selections_all);
        selectAllBox.setOnCheckedChangeListener(selectAllListener);
        bottomBar.addView(selectAllBox);
        selectionInfo = new TextView(getActivity());
        bottomBar.addView(selectionInfo, new LinearLayout.LayoutParams(0, -2, 1f));
        downloadingButton = new TextView(getActivity());
        downloadingButton.setPadding(padding, 0, padding, 0);
        downloadingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPresenter.openDownloadFragment();
            }
        });
        bottomBar.addView(downloadingButton);
        TextView downloadButton = new TextView(getActivity());
        downloadButton.setText(R.string.download);
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPresenter.getSelectionCount() > 0) {
                    mPresenter.downloadSelection();
                }
            }
        });
        bottomBar.addView(downloadButton);
        root.addView(bottomBar, new LinearLayout.LayoutParams(-1, -2));

        setDownloadingCount(0);
        updateSelectionInfo();
        return root;
    }

    private final CompoundButton.OnCheckedChangeListener selectAllListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Page 0 holds every chapter; any other page only its own thirty.
            mPresenter.setAllChecked(viewPager.getCurrentItem(), isChecked);
        }
    };

    public void setLoadState(boolean loading, boolean error) {
        loadingView.setVisibility(loading ? View.VISIBLE : View.GONE);
        errorView.setVisibility(error ? View.VISIBLE : View.GONE);
        boolean showList = !loading && !error;
        viewPager.setVisibility(showList ? View.VISIBLE : View.GONE);
        bottomBar.setVisibility(showList ? View.VISIBLE : View.GONE);
    }

    public void setData(List<T> chapterList) {
        pagerAdapter.setData(chapterList);
        if (viewPager.getAdapter() == null) {
            viewPager.setAdapter(pagerAdapter);
        } else {
            pagerAdapter.notifyDataSetChanged();
        }
        updateSelectionInfo();
    }

    public void updateList(List<T> chapterList) {
        pagerAdapter.setData(chapterList);
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            pagerAdapter.refreshPage(i);
        }
        updateSelectionInfo();
    }

    public void refreshTaskList() {
        notifyDataChanged();
    }

    public void onCheckChanged() {
        notifyDataChanged();
    }

    public void updateSelectionInfo() {
        if (selectionInfo == null) {
            return;
        }
        selectionInfo.setText(getString(R.string.download_chapter_count, mPresenter.getSelectionCount()) + "  "
                + getString(R.string.download_storage_space, Util.fastFileSizeToM(mPresenter.getSelectionStorage())));
    }

    public void setDownloadingCount(int count) {
        if (downloadingButton != null) {
            downloadingButton.setText(getString(R.string.download_text_downloading) + (count > 0 ? " " + count : ""));
        }
    }
}
