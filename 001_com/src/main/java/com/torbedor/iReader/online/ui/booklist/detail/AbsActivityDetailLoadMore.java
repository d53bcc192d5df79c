/*
 * Generic base for a paged list screen. onCreate calls the subclass's setLayout, then init finds
 * booklist_lv, adds a status footer, installs createAdapter's adapter and requests the first page,
 * and finally the scroll listener is set up. Every request passes through requestPage, which is
 * gated by canLoadMore and sends requestData results to loadListener. A successful page goes to
 * the subclass's onDataLoaded, which is expected to call appendItems and updateLoadedCount, and
 * the footer shows progress, END, or a tappable error.
 */
package com.torbedor.iReader.online.ui.booklist.detail;

import android.annotation.SuppressLint;
import android.content.res.Configuration;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.tools.LOG;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.read.edu.R;

import java.util.ArrayList;

import app.core.DialogListAdapter;
import app.core.NetCallback;

/**
 * 抽象的带分页加载的书单详情
 * */
public abstract class AbsActivityDetailLoadMore<T> extends ActivityBase {

    public DialogListAdapter<T> adapter;
    /**
     * The list currently shown; appendItems sets it to each delivered list.
     */
    public ArrayList<T> items;

    /**
     * Set by subclasses; updateLoadedCount compares loadedCount against it to decide when to stop.
     */
    public int totalCount;
    public String bookListId;
    public int pageIndex = 1;

    public PlayTrendsView trendsView;
    public View loadingView;
    public ListView listView;

    public View footerView;
    public View footerProgress;
    public TextView footerText;

    public int loadedCount = 0;
    /**
     * Serves as both the more-pages flag and the in-flight lock. requestPage clears it before each
     * request, and only updateLoadedCount or a footer tap sets it again.
     */
    public boolean canLoadMore = true;

    /**
     * The footer is added before setAdapter, and the first page is requested straight away.
     */
    private void init() {
        listView = (ListView) findViewById(R.id.booklist_lv);
        listView.setDrawingCacheEnabled(true);
        setupFooter();
        adapter = createAdapter();
        listView.setAdapter(adapter);
        requestPage();
    }

    /**
     * The footer progress background must be an AnimationDrawable, since it is cast and started
     * here. The footer stays disabled until loadListener enables it on failure; a tap then
     * disables it again, sets canLoadMore so requestPage goes through, and shows the progress
     * text.
     */
    private void setupFooter() {
        footerView = View.inflate(this, R.layout.booklist_channel_footerview, null);
        footerProgress = footerView.findViewById(R.id.load_more_progress);
        Drawable loadingDrawable = footerProgress.getBackground();
        ((AnimationDrawable) loadingDrawable).start();
        footerText = (TextView) footerView.findViewById(R.id.load_more_text);
        footerView.setEnabled(false);
        footerView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    footerView.setEnabled(false);
                    canLoadMore = true;
                    footerProgress.setVisibility(View.VISIBLE);
                    footerText.setText(getResources().getString(R.string.dealing_tip));
                    loadMore(AbsActivityDetailLoadMore.this);
            }
        });
        listView.addFooterView(footerView);
    }


    /**
     * 请求指定页
     *
     * @param pageIndex      请求页索引
     * @param requestHandler 请求回调
     * */
    public abstract void requestData(int pageIndex, NetCallback requestHandler);

    public abstract void setLayout();

    /**
     * Goes through requestPage, so the call is ignored while canLoadMore is false.
     */
    public static void loadMore(AbsActivityDetailLoadMore activityBookListDetail) {
        activityBookListDetail.requestPage();
    }

    public abstract DialogListAdapter<T> createAdapter();

    public void setupScrollLoading() {
        APP.setPauseOnScrollListener(listView, new AbsListView.OnScrollListener() {

            private int lastVisibleItem;

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                LOG.I("LOG", "onScrollStateChanged:" + scrollState);
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (lastVisibleItem == adapter.getCount() - 1 && listView.getFooterViewsCount() > 0) {
                        loadMore(AbsActivityDetailLoadMore.this);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Two less than the index just past the visible rows: first 10 with 8 visible
                // gives 16, so with 17 adapter items a scroll that stops at idle triggers loadMore
                // while a footer is attached.
                lastVisibleItem = firstVisibleItem + visibleItemCount - 1 - 1;
            }
        });
        listView.setOnItemClickListener(null);
    }

    @Override
    public void finish() {
        super.finish();
        Util.overridePendingTransition(this, R.anim.push_right_in, R.anim.push_right_out);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter hears about configuration changes only in multi-window mode.
        if (APP.isInMultiWindowMode) {
            if (adapter != null) {
                adapter.onConfigChanged(newConfig);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setLayout must run before init, because init looks up booklist_lv in the content view.
        setLayout();
        init();
        setupScrollLoading();
    }

    /**
     * canLoadMore is cleared before requestData is called, so a second trigger during the request
     * returns without sending anything.
     */
    private void requestPage() {
        if (canLoadMore) {
            canLoadMore = false;
            requestData(pageIndex, loadListener);
        }
    }

    /**
     * Runs on the UI thread. With totalCount 25, a page of 20 leaves canLoadMore true, and a
     * following page of 5 reaches 25 and shows END.
     */
    public void updateLoadedCount(final int size) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadedCount += size;
                if (loadedCount < totalCount) {
                    canLoadMore = true;
                } else {
                    canLoadMore = false;
                    showLoadEnd();
                }
            }
        });
    }


    @SuppressLint("SetTextI18n")
    public void showLoadEnd() {
        canLoadMore = false;
        footerProgress.setVisibility(View.GONE);
        footerText.setText("END");
    }


    /**
     * Code 5 hands the raw result to onDataLoaded on the callback's thread. Code 0 turns the
     * footer into a retry button on the UI thread and keeps canLoadMore false, so scrolling alone
     * does not retry.
     */
    private NetCallback loadListener = new NetCallback() {
        @Override
        public void onResult(int what, Object arg1) {
            switch (what) {
                case 5: // 请求成功
                    onDataLoaded(arg1);
                    break;
                case 0: // 请求失败
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            footerView.setEnabled(true);
                            canLoadMore = false;
                            footerProgress.setVisibility(View.GONE);
                            footerText.setText(getResources().getString(R.string.cloud_note_error));
                        }
                    });
                    break;
            }
        }
    };

    public abstract void onDataLoaded(Object data);

    /**
     * Sets both the activity list and the adapter list to the given list, refreshes the adapter,
     * and advances pageIndex, all inside the handler post.
     */
    public void appendItems(final ArrayList<T> items) {
        Handler handler = getHandler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                AbsActivityDetailLoadMore.this.items = items;
                adapter.items = AbsActivityDetailLoadMore.this.items;
                adapter.notifyDataSetChanged();
                pageIndex++;
            }
        });
    }
}
