/*
 * Shows a paged grid of danmu bubble styles with a fixed default entry first, and keeps
 * BubbleManager's selected bubble id valid against what the server returns. loadFirstPageIfEmpty
 * and refreshBubbles start a first-page load through DanmuLoader. onLoadMore, called by the
 * recycler or by tapping the footer's error text, asks for the next page. Each result updates the
 * footer, may reset the selection to "0", then replaces or extends pageData and rebinds the
 * adapter. Tapping an available item selects it and notifies the select listener, while tapping an
 * unavailable one passes its jump url to the buy listener. The show and hide methods rely on
 * initView having created the footer.
 */
package com.torbedor.iReader.cartoon.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torbedor.iReader.cartoon.danmu.Util.BubbleManager;
import com.torbedor.iReader.cartoon.danmu.Util.BubbleDrawableHelper;
import com.torbedor.iReader.cartoon.danmu.loader.DanmuLoader;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.BallProgressBar;
import com.torbedor.iReader.ui.view.widget.SuperRecyclerView;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.ColorUtils;
import app.core.DefaultStyle;
import app.core.FetchCallback;
import app.core.PagedList;

/**
 * 弹幕气泡选择 布局 包括加载数据 显示
 */
public class DanmuSelectBubbleLayout extends RelativeLayout implements SuperRecyclerView.OnLoadMoreListener {
    public DanmuSelectBubbleLayout(Context context) {
        super(context);
        initView(context);
    }

    public DanmuSelectBubbleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public DanmuSelectBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public DanmuSelectBubbleLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initView(context);
    }

    public interface OnGoToBuyBubbleClickListener {
        void onGoToBuyBubbleClick(String url);
    }

    public interface OnSelectChangedListener {
        void onBubbleSelectChanged();
    }

    private View footerView;
    private TextView errorView;
    private BallProgressBar loadingBar;
    private View noMoreView;

    /**
     * Public so outside code can reach the list directly; the load and footer methods here also
     * drive its loading and no-more flags.
     */
    public SuperRecyclerView recyclerView;
    private GridLayoutManager layoutManager;
    private DanmuSelectBubbleAdapter adapter;
    private OnGoToBuyBubbleClickListener buyListener;
    private OnSelectChangedListener selectListener;
    /**
     * Shared by the load callback, setData and getCurrentPage. Its list is the same object the
     * adapter holds.
     */
    private PagedList pageData;

    private int verticalSpace;
    private int horizontalSpace;

    /**
     * Time of the last accepted refreshBubbles call. It starts at 0, so the first call always
     * loads.
     */
    private long lastLoadTime;

    /**
     * Landscape gives 4 columns even on a tablet, a tablet in portrait gives 3, and anything else
     * gives 2. This is read once when the layout manager is created.
     */
    private int getSpanCount() {
        if (Util.isLandscape(getContext())) {
            return 4;
        } else if (Util.isTabletDevice()) {
            return 3;
        } else {
            return 2;
        }
    }

    private void initView(Context context) {
        horizontalSpace = context.getResources().getDimensionPixelOffset(R.dimen.bubble_select_item_horizontal_space);
        verticalSpace = context.getResources().getDimensionPixelOffset(R.dimen.dp_5);
        int padding = Util.dipToPixel2(context, 10);
        // The inflated layout supplies the recycler looked up next. The footer is added before the
        // adapter is set.
        RelativeLayout.inflate(context, R.layout.danmu_select_bubble_lyout, this);
        recyclerView = (SuperRecyclerView) findViewById(R.id.danmu_style_rv);
        recyclerView.setPadding(padding, padding, padding, padding);
        recyclerView.setClipToPadding(false);
        recyclerView.addFooterView(getFooterView());
        layoutManager = new GridLayoutManager(context, getSpanCount());
        recyclerView.setLayoutManager(layoutManager);
        // Each cell gets horizontalSpace on both sides and verticalSpace above and below. With
        // horizontalSpace 6 px, adjacent columns end up 12 px apart, and outer cells also keep the
        // 10 dip list padding.
        recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = DanmuSelectBubbleLayout.this.horizontalSpace;
                outRect.top = DanmuSelectBubbleLayout.this.verticalSpace;
                outRect.right = DanmuSelectBubbleLayout.this.horizontalSpace;
                outRect.bottom = DanmuSelectBubbleLayout.this.verticalSpace;
            }
        });
        recyclerView.setLoadMoreListener(this);
        adapter = new DanmuSelectBubbleAdapter(getContext());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Returns pageData.page.size, raised to at least 1, or 1 when nothing has loaded. The
     * load-more and footer logic treat it as the last loaded page number.
     */
    private int getCurrentPage() {
        int currentPage = 1;
        if (pageData != null && pageData.page != null) {
            currentPage = pageData.page.size;
            if (currentPage < 1) {
                currentPage = 1;
            }
        }
        return currentPage;
    }

    /**
     * Built once and kept. It starts invisible, and tapping its error text retries through
     * onLoadMore.
     */
    private View getFooterView() {
        if (footerView == null) {
            footerView = View.inflate(getContext(), R.layout.danmu_bubble_footer_layout, null);
            errorView = (TextView) footerView.findViewById(R.id.loading_error);
            errorView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    onLoadMore();
                }
            });
            loadingBar = (BallProgressBar) footerView.findViewById(R.id.loading_progress_bar);
            loadingBar.setMaxRadius(5);
            loadingBar.setMinRadius(2);
            loadingBar.setmDistance(6);
            noMoreView = footerView.findViewById(R.id.no_more_view);
            footerView.setVisibility(View.INVISIBLE);
        }
        return footerView;
    }

    /**
     * isLoadMore asks for the page after the last one loaded: after page 2, it requests page 3.
     * Otherwise it asks for page 1. Pages hold 100 items, and isClearCache is passed through
     * unchanged.
     */
    private void loadBubbles(boolean isClearCache, final boolean isLoadMore) {
        showLoading();
        final int pageIndex = isLoadMore ? getCurrentPage() + 1 : 1;

        DanmuLoader.fetchBubbleUsers(isClearCache, pageIndex, 100, new FetchCallback<PagedList>() {
            @Override
            public void onSuccess(PagedList data, boolean isFromCache) {
                boolean isNoMoreData = false;
                if (data != null) {
                    isNoMoreData = data.isLastPage();
                }
                // Runs before pageData is updated, so getCurrentPage inside setIsNoMoreData still
                // reports the page loaded before this result.
                setIsNoMoreData(isNoMoreData);

                // The selection is only checked against network data, never cached data, and is
                // skipped when the default "0" is selected. Only the page just returned is
                // searched.
                if (!isFromCache) {
                    if (data != null && data.list != null && !"0".equals(BubbleManager.getInstance().getCurrentSelectBubbleId())) {
                        boolean has = false;
                        for (DefaultStyle bubble : data.list) {
                            if (bubble != null && !TextUtils.isEmpty(bubble.productId) && bubble.productId.equals(BubbleManager.getInstance().getCurrentSelectBubbleId())) {
                                has = true;
                                // The selected bubble is listed but can no longer be used, so the
                                // selection falls back to "0" and the listener is told.
                                if (!bubble.isAvailable()) {
                                    //所选气泡不可用
                                    BubbleManager.getInstance().setCurrentSelectBubbleId("0");
                                    if (selectListener != null) {
                                        selectListener.onBubbleSelectChanged();
                                    }
                                }
                                break;
                            }
                        }
                        //所选择的气泡不在列表中
                        if (!has) {
                            // The selected id was not found on this page, so the selection also
                            // falls back to "0".
                            BubbleManager.getInstance().setCurrentSelectBubbleId("0");
                            if (selectListener != null) {
                                selectListener.onBubbleSelectChanged();
                            }
                        }
                    }
                }

                if (!isLoadMore) {
                    // A first-page result replaces pageData wholesale, even with null.
                    pageData = data;
                } else {
                    // A page is appended only if it directly follows the last loaded page. With
                    // page 2 loaded, a page-3 response is merged, while a repeated page-2 response
                    // is dropped. Copying data.page moves getCurrentPage forward.
                    if (data != null && pageData != null && pageData.list != null && data.getCurrentPage() == getCurrentPage() + 1) {
                        pageData.page = data.page;
                        if (data.list != null) {
                            pageData.list.addAll(data.list);
                        }
                    }
                }
                // The adapter is rebound even when nothing was merged.
                setData(pageData);
            }

            @Override
            public void onFailure(int errorCode, String errorMessage) {
                // Shows the error footer when nothing has loaded or more than one page is loaded.
                // When exactly the first page is loaded, a failure just hides the footer.
                if (pageData == null || getCurrentPage() > 1) {
                    showLoadError();
                } else {
                    hideFooter();
                }
            }
        });
    }

    /**
     * Clears the cache; it only loads when no items are shown.
     */
    public void loadFirstPageIfEmpty() {
        if (pageData == null || pageData.list == null || pageData.list.isEmpty()) {
            loadBubbles(true, false);
        }
    }

    /**
     * Accepts a call only if more than 1000 ms have passed since the last accepted one. The
     * absolute value also lets a clock that moved backwards through. It reloads page 1 without
     * clearing the cache.
     */
    public void refreshBubbles() {
        long currentTime = System.currentTimeMillis();
        if (Math.abs(lastLoadTime - currentTime) > 1000) {
            lastLoadTime = currentTime;
            loadBubbles(false, false);
        }
    }

    /**
     * Also clears the recycler's loading-more flag. Within this class, this is the only place that
     * flag is set back to false.
     */
    public void showLoadError() {
        errorView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        loadingBar.stopBallAnimation();
        noMoreView.setVisibility(View.INVISIBLE);
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setLoadingMore(false);
    }

    /**
     * Uses GONE so the footer takes no space. footerView itself is not null-checked, unlike its
     * children.
     */
    public void hideFooter() {
        if (errorView != null) {
            errorView.setVisibility(View.GONE);
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.GONE);
            loadingBar.stopBallAnimation();
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.GONE);
        }
        footerView.setVisibility(View.GONE);
    }

    /**
     * Marks the recycler as loading more and shows the animated spinner in the footer.
     */
    public void showLoading() {
        footerView.setVisibility(View.VISIBLE);
        recyclerView.setVisibility(View.VISIBLE);
        recyclerView.setLoadingMore(true);
        errorView.setVisibility(View.GONE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startBallAnimation();
        noMoreView.setVisibility(View.GONE);
    }

    public void showNoMore() {
        if (errorView != null) {
            errorView.setVisibility(View.INVISIBLE);
        }
        if (loadingBar != null) {
            loadingBar.setVisibility(View.INVISIBLE);
            loadingBar.stopBallAnimation();
        }
        if (noMoreView != null) {
            noMoreView.setVisibility(View.VISIBLE);
        }
        footerView.setVisibility(View.VISIBLE);
    }

    /**
     * Shows the spinner straight away; loadBubbles then calls showLoading again before fetching.
     */
    @Override
    public void onLoadMore() {
        footerView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.INVISIBLE);
        noMoreView.setVisibility(View.INVISIBLE);
        loadingBar.setVisibility(View.VISIBLE);
        loadingBar.startBallAnimation();
        loadBubbles(false, true);
    }

    /**
     * The adapter gets the same list object, so later addAll calls on pageData.list change the
     * adapter's items too.
     */
    public void setData(PagedList data) {
        pageData = data;
        if (recyclerView != null && adapter != null) {
            adapter.setData(data == null ? null : data.list);
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    /**
     * The no-more footer appears only when more than one page is loaded; a single last page hides
     * the footer.
     */
    public void setIsNoMoreData(boolean isNoMore) {
        recyclerView.setIsNoMoreData(isNoMore);
        if (isNoMore && getCurrentPage() > 1) {
            showNoMore();
        } else {
            hideFooter();
        }
    }

    /**
     * Position 0 is always DefaultStyle.DEFAULT_STYLE and server items start at position 1. The
     * count is items plus one, so it is 1 when items is null.
     */
    public class DanmuSelectBubbleAdapter extends RecyclerView.Adapter<DanmuSelectBubbleAdapter.ViewHolder> {
        private Context context;
        private Drawable selectedBackground;
        private Drawable exchangeBackground;

        public DanmuSelectBubbleAdapter(Context context) {
            this.context = context;
            float radius = Util.dipToPixel2(4);
            // The selected background is a light fill with a 1 dip accent outline and 4 dip
            // corners. The exchange background is the orange fill behind the exchange tab.
            selectedBackground = ColorUtils.createStrokeDrawable(0xFFF8F8F8, context.getResources().getColor(R.color.color_common_accent), Util.dipToPixel2(1), radius);
            exchangeBackground = ColorUtils.createCornerDrawable(0xFFFF7652, 0, 0, new float[]{0, 0, radius, radius, 0, 0, radius, radius});
        }

        private List<DefaultStyle> items;

        @Override
        public int getItemViewType(int position) {
            // All cells share one view type, so any holder can be recycled for any position.
            return -1;
        }

        @Override
        public int getItemCount() {
            return items == null ? 1 : 1 + items.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public TextView nameView;
            public View selectTagView;
            public TextView tabView;

            public ViewHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.bubble_default_name_tv);
                selectTagView = view.findViewById(R.id.bubble_default_item_select_tag_tv);
                tabView = (TextView) view.findViewById(R.id.bubble_default_item_tab_tv);
            }
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = View.inflate(context, R.layout.danmu_bubble_item_layout, null);
            // Every cell is 62 dip tall and as wide as its grid column.
            view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixel(context, 62)));
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, int position) {
            // Entries that are null or have no productId are hidden but still take a position.
            final DefaultStyle target = position == 0 ? DefaultStyle.DEFAULT_STYLE : items.get(position - 1);
            if (target == null || TextUtils.isEmpty(target.productId)) {
                holder.itemView.setVisibility(View.GONE);
                return;
            }
            holder.itemView.setVisibility(View.VISIBLE);
            holder.nameView.setTextSize(14f);

            // A selected item that is still available gets the outline and the tag. A selected
            // item that has become unavailable resets the selection and notifies the listener. The
            // full refresh is posted because RecyclerView does not allow notifyDataSetChanged
            // while it is binding.
            if (BubbleManager.getInstance().getCurrentSelectBubbleId().equals(target.productId)) {
                if (target.isAvailable()) {
                    holder.itemView.setBackgroundDrawable(selectedBackground);
                    holder.selectTagView.setVisibility(View.VISIBLE);
                } else {
                    //所选气泡不可用
                    BubbleManager.getInstance().setCurrentSelectBubbleId("0");
                    if (selectListener != null) {
                        selectListener.onBubbleSelectChanged();
                    }
                    if (recyclerView != null && recyclerView.getAdapter() != null) {
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.getAdapter().notifyDataSetChanged();
                            }
                        });
                    }
                }
            } else {
                holder.itemView.setBackgroundColor(Color.TRANSPARENT);
                holder.selectTagView.setVisibility(View.INVISIBLE);
            }
            BubbleDrawableHelper.applyBubble(holder.nameView, target);
            holder.nameView.setText(target.name);
            holder.nameView.setTextColor(target.getTextColor());
            // Unavailable items show an exchange tab, and tapping them goes to the buy listener
            // instead of selecting them.
            if (target.isAvailable()) {
                holder.tabView.setVisibility(View.INVISIBLE);
            } else {
                holder.tabView.setVisibility(View.VISIBLE);
                holder.tabView.setText("兑换");
                holder.tabView.setBackgroundDrawable(exchangeBackground);
            }
            holder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Ignores taps that follow another tap too closely.
                    if (Util.inQuickClick()) {
                        return;
                    }

                    if (target.isAvailable()) {
                        //可用
                        BubbleManager.getInstance().setCurrentSelectBubbleId(target.productId);
                        recyclerView.getAdapter().notifyDataSetChanged();
                        if (selectListener != null) {
                            selectListener.onBubbleSelectChanged();
                        }
                    } else {
                        if (buyListener != null) {
                            buyListener.onGoToBuyBubbleClick(target.jumpUrl);
                        }
                    }
                }
            });
            // Each bound entry, the default one included, is handed to BubbleManager again on
            // every bind.
            BubbleManager.getInstance().addBubble(target);
        }

        /**
         * Only stores the reference; the caller must notify the adapter afterwards.
         */
        public void setData(List<DefaultStyle> items) {
            this.items = items;
        }

    }

    /**
     * Holds a single listener; setting a new one replaces the old one.
     */
    public void setOnGoToBuyBubbleClickListener(OnGoToBuyBubbleClickListener listener) {
        this.buyListener = listener;
    }

    public void setOnSelectChangedListener(OnSelectChangedListener listener){
        this.selectListener = listener;
    }
}
