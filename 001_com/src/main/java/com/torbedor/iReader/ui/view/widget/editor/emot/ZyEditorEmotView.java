/*
 * Emoticon panel for the editor: a FrameLayout that stacks an error view (a retry layout and a
 * progress bar), a blank placeholder and the emoticon layout (a paged ViewPager with a dot
 * indicator, a horizontal pack list and a delete button), showing one at a time. showEmots and
 * showPlaceholder switch between these views. setupAdapters builds the page and pack adapters from
 * ZyEditorHelper.getLstEmot(entrance); it runs on the first show and again when a pack update
 * succeeds. Updates arrive through a listener placed in EmotPackManager.listenerRef at init and on
 * attach, and removed on detach only if it is still the one registered. Page changes and pack
 * clicks keep the two adapters in step and report the shown pack, and holding the delete button
 * repeats deletion in the enclosing ZyEditorView.
 */
package com.torbedor.iReader.ui.view.widget.editor.emot;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.MaterialProgressBar;
import com.torbedor.iReader.ui.view.widget.CirclePageIndicator;
import com.torbedor.iReader.ui.view.widget.editor.EmotPackManager;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorHelper;
import com.torbedor.iReader.ui.view.widget.editor.ZyEditorView;
import com.torbedor.iReader.ui.view.widget.editor.bean.EmotPackInfo;
import com.torbedor.read.edu.R;

import java.lang.ref.SoftReference;
import java.util.List;

import app.core.EmotLayout;
import app.core.EmotReporter;

public class ZyEditorEmotView extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {
    private ViewPager viewPager;
    private View errorLayout;
    private CirclePageIndicator indicator;
    private RecyclerView packList;
    private View delView;
    private View blankView;//占位视图
    private View emotLayout;//表情界面
    private MaterialProgressBar loadingProgress;
    private ZyEditorEmotPackAdapter packAdapter;
    private ZyEditorEmotPageAdapter pageAdapter;
    private List<EmotPackInfo> packInfos;
    private Context context;

    private EmotPackManager.EmotPackListener httpFinishListener;
    private View errorView;//错误图
    private ZyEditorEmotPackAdapter.OnItemClickListener packItemClickListener;
    private View packShadow;

    /**
     * Defaults to 3 in initViews; it selects the pack list in getLstEmot and is sent with each
     * pack report.
     */
    private int entrance;//入口

    private String bookId;
    private String chapterId;

    /**
     * True until the first setupAdapters call made by showEmots or showPlaceholder.
     */
    private boolean initialLoad;//首次加载标志

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public ZyEditorEmotView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initViews(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews(context);
    }

    public ZyEditorEmotView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews(context);
    }

    public ZyEditorEmotView(Context context) {
        super(context);
        initViews(context);
    }

    /**
     * Created lazily as a single instance, so the identity check in onDetachedFromWindow compares
     * against the same object that was registered.
     */
    private EmotPackManager.EmotPackListener getHttpFinishListener() {
        if (httpFinishListener == null) {
            httpFinishListener = new EmotPackManager.EmotPackListener() {
                @Override
                public void onUpdateResult(boolean result) {
                    // A successful update rebuilds the adapters even while the emoticon layout is
                    // shown; the view switch below happens only when the error view is visible.
                    if (result) {
                        setupAdapters();
                    }
                    // The error view is visible only after showEmots found no packs, so this
                    // branch either leaves the error state or restores the retry layout.
                    if (errorView.getVisibility() == View.VISIBLE) {//有分类错误图
                        if (result) {
                            showEmots();
                        } else {//刷新失败
                            loadingProgress.stopProgressAnim();
                            loadingProgress.setVisibility(INVISIBLE);
                            //显示错误布局
                            errorLayout.setVisibility(VISIBLE);
                        }
                    }
                }

                @Override
                public void onPackOwned(int packCode) {
                    // Both pack events refresh the pack adapter's owned state and then call
                    // releaseAll on the page adapter; each adapter is checked for null because
                    // events can arrive before setupAdapters.
                    if (packAdapter != null)
                        packAdapter.markOwned(packCode);
                    //释放所有页表情适配器
                    if (pageAdapter != null)
                        pageAdapter.releaseAll();
                }

                @Override
                public void onPacksLoaded(List<EmotPackInfo> packInfos) {
                    //表情包数据有更新
                    if (packAdapter != null)
                        packAdapter.updateOwned(packInfos);
                    //释放所有页表情适配器
                    if (pageAdapter != null)
                        pageAdapter.releaseAll();
                }
            };
        }
        return httpFinishListener;
    }

    private ZyEditorEmotPackAdapter.OnItemClickListener getPackItemClickListener() {
        if (packItemClickListener == null) {
            packItemClickListener = new ZyEditorEmotPackAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    //点击后滚动表情预览，划到对应页
                    indicator.setCurrentItem(pageAdapter.getPageStartIndex(position));
                    // The click first moves the indicator to the pack's first page, found through
                    // getPageStartIndex, and then reports the clicked pack.
                    reportPackShown(position);
                }
            };
        }
        return packItemClickListener;
    }

    /**
     * Walks up the parent chain to the nearest ZyEditorView; it returns null outside one, and then
     * deletion, reporting and the window-mode checks have no effect.
     */
    private ZyEditorView getZyEditorView() {
        ZyEditorView editorView = null;
        ViewParent parent = getParent();
        while (parent != null) {
            if (parent instanceof ZyEditorView) {
                editorView = (ZyEditorView) parent;
                break;
            }
            parent = parent.getParent();
        }
        return editorView;
    }

    /**
     * 上报某个表情包信息
     *
     * @param position
     */
    private void reportPackShown(int position) {
        // Positions past the end of the pack list are dropped before the list is indexed.
        if (packAdapter == null || packAdapter.getDataSource() == null || packAdapter.getDataSource().size() <= position)
            return;
        ZyEditorView editorView = getZyEditorView();
        if (editorView == null) return;
        EmotPackInfo packInfo = (EmotPackInfo) packAdapter.getDataSource().get(position);
        EmotReporter.reportPackShow(entrance, editorView.isIdeaInBook(), packInfo);
    }

    /**
     * 长按删除按钮时，每隔一段时间删除一次
     */
    private Runnable longPressDelRunnable = new Runnable() {
        @Override
        public void run() {
            deleteEmot();
            // Reposts itself every 100 ms until onInterceptTouchEvent removes it; with the 500 ms
            // start delay, holding the button for one second deletes about six times.
            postDelayed(longPressDelRunnable, 100L);
        }
    };


    private void deleteEmot() {
        ZyEditorView zyEditorView = getZyEditorView();
        if (zyEditorView != null) {
            zyEditorView.delEmot();
        }
    }

    /**
     * The three child views are added in the order error, blank, emoticon, and only the blank
     * placeholder starts visible. Layouts are inflated without a parent, so each one is given
     * explicit MATCH_PARENT params.
     */
    private void initViews(Context context) {
        this.context = context;
        initialLoad = true;//首次加载
        setBackgroundColor(getResources().getColor(R.color.colorPrimary));
        //错误图
        errorView = LayoutInflater.from(context).inflate(R.layout.zyeditor_emot_error_layout, null);
        errorView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        errorLayout = errorView.findViewById(R.id.error_layout);
        //进度条
        loadingProgress = (MaterialProgressBar) errorView.findViewById(R.id.loading_progress);

        //空白图
        blankView = new View(context);
        blankView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        emotLayout = LayoutInflater.from(context).inflate(R.layout.zyeditor_emot_layout, null);
        emotLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        //表情预览
        viewPager = (ViewPager) emotLayout.findViewById(R.id.zyeditor_emot_viewpager);
        //点指示器
        indicator = (CirclePageIndicator) emotLayout.findViewById(R.id.zyeditor_emot_indicator);
        //表情分类列表
        packList = (RecyclerView) emotLayout.findViewById(R.id.zyeditor_emot_pack_lst);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        packList.setLayoutManager(linearLayoutManager);
        //删除按钮
        delView = emotLayout.findViewById(R.id.zyeditor_emot_del);
        //边沿
        packShadow = emotLayout.findViewById(R.id.zyeditor_pack_shadow);
        //将错误视图添加进去
        errorView.setVisibility(GONE);
        // No adapters exist yet; the pager and pack list stay empty until setupAdapters runs.
        addView(errorView);
        blankView.setVisibility(VISIBLE);
        addView(blankView);
        emotLayout.setVisibility(GONE);
        addView(emotLayout);
        //引用http监听
        EmotPackManager.listenerRef = new SoftReference<EmotPackManager.EmotPackListener>(getHttpFinishListener());
        //错误图单击事件侦听器
        errorLayout.setOnClickListener(this);
        // The page listener is attached to the indicator, which is bound to the ViewPager in
        // setupAdapters.
        indicator.setOnPageChangeListener(this);
        delView.setOnClickListener(this);
        entrance = 3;//默认入口
    }

    /**
     * 是否是分屏
     *
     * @return true：分屏；false：全屏
     */
    private boolean isInMultiWindow() {
        boolean isInMultiWindow = false;
        ZyEditorView zyEditorView = getZyEditorView();
        if (zyEditorView != null) {
            isInMultiWindow = zyEditorView.isInMultiWindowMode();
        }
        return isInMultiWindow;
    }

    /**
     * 是否是分屏或全屏横屏
     *
     * @return true：分屏或全屏横屏；false：其他
     */
    private boolean isFullScreenLandscape() {
        // Multi-window mode counts as true even in portrait; otherwise both full-screen mode and
        // landscape are required.
        boolean fullScreenLandscape = isInMultiWindow();
        if (!fullScreenLandscape) {
            ZyEditorView zyEditorView = getZyEditorView();
            if (zyEditorView != null) {
                fullScreenLandscape = zyEditorView.isModeFullScreen() && ZyEditorHelper.isLandscape();
            }
        }
        return fullScreenLandscape;
    }

    /**
     * The book and chapter ids are only stored here; a new entrance takes effect the next time the
     * pack list is loaded.
     */
    public void setEmotParams(String bookID, String chapterID, int entrance) {
        this.bookId = bookID;
        this.chapterId = chapterID;
        this.entrance = entrance;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.zyeditor_emot_del://删除按钮
                deleteEmot();
                break;
            case R.id.error_layout://错误布局，重新刷新
                // Quick repeated taps are ignored, so only one refresh request starts.
                if (Util.inQuickClick()) return;
                // Shows the spinner and hides the retry layout; the outcome arrives in
                // onUpdateResult, which either shows the emoticons or restores the retry layout.
                loadingProgress.setVisibility(VISIBLE);
                loadingProgress.startProgressAnim();
                errorLayout.setVisibility(INVISIBLE);
                //执行刷新
                EmotPackManager.checkUpdates();
                break;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registration is repeated on attach because onDetachedFromWindow clears it.
        EmotPackManager.listenerRef = new SoftReference<EmotPackManager.EmotPackListener>(getHttpFinishListener());
    }

    @Override
    public void onDetachedFromWindow() {
        // The reference is cleared only if it still holds this panel's listener, so a listener
        // registered later by another panel is kept.
        if (EmotPackManager.listenerRef != null && EmotPackManager.listenerRef.get() == httpFinishListener)
            EmotPackManager.listenerRef = null;//移除监听引用
        super.onDetachedFromWindow();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Gestures are re-enabled after the children have handled the event, covering touches that
        // onTouchEvent never receives.
        boolean handled = super.dispatchTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                PluginRely.enableGesture(true);
                break;
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The indicator sees every event that passes through interception, whichever child ends up
        // handling it.
        indicator.handleTouchEvent(ev);
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Plugin gestures stay off while a touch runs here. dispatchTouchEvent turns them
                // back on at up, cancel or outside.
                PluginRely.enableGesture(false);
                // Continuous deletion is scheduled only when the down event lands inside the
                // delete button; a plain tap deletes once through onClick.
                if (isTouchInView(ev, delView)) {
                    //按下删除按钮时，延迟后开始连续删除
                    postDelayed(longPressDelRunnable, 500L);
                }
                break;
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressDelRunnable);
                break;
        }
        // Whether to intercept is left to FrameLayout; this override only observes the events.
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * The edges count as outside. Raw event coordinates are compared with the view's position on
     * the screen.
     */
    private boolean isTouchInView(MotionEvent event, View view) {
        if (event == null) return false;
        boolean inView = true;
        int[] location = new int[2];
        view.getLocationOnScreen(location);
        int left = location[0];
        int right = left + view.getWidth();
        int top = location[1];
        int bottom = top + view.getHeight();
        // For example, a view at screen left 100 that is 50 px wide spans 100 to 150; raw x values
        // of 100 and 150 count as outside, and 101 to 149 as inside.
        if (event.getRawX() <= left || event.getRawX() >= right || event.getRawY() >= bottom || event.getRawY() <= top) {
            inView = false;
        }
        return inView;
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        //当前页对应的表情包位置
        int packPos = pageAdapter.getPageForPosition(position);
        // The report and scroll happen only when setSelected returns true.
        if (packAdapter.setSelected(packPos)) {
            reportPackShown(packPos);
            //如果不可见，直接滚动到该位置
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) packList.getLayoutManager();
            // Both comparisons include equality, so packs at the first or last visible position,
            // which may be partly cut off, also scroll.
            if (packPos <= linearLayoutManager.findFirstVisibleItemPosition() || packPos >= linearLayoutManager.findLastVisibleItemPosition()) {
                packList.scrollToPosition(packPos);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Re-enables plugin gestures when a touch that this view itself handles ends.
        switch (event.getAction()) {
            case MotionEvent.ACTION_OUTSIDE:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                PluginRely.enableGesture(true);
                break;
        }
        return super.onTouchEvent(event);
    }

    public boolean isPlaceholderVisible() {
        return blankView != null && blankView.getVisibility() == VISIBLE;
    }

    /**
     * 设置入口
     *
     * @param entrance
     */
    public void setEntrance(int entrance) {
        this.entrance = entrance;
    }

    /**
     * 显示表情布局
     */
    public void showEmots() {
        // A non-empty cached list is reused; otherwise the list is reloaded for the current
        // entrance.
        if (packInfos == null || packInfos.size() == 0)
            packInfos = ZyEditorHelper.getLstEmot(entrance);
        if (packInfos.size() > 0) {
            if (errorView.getVisibility() != GONE) {
                loadingProgress.stopProgressAnim();
                errorView.setVisibility(GONE);
            }
            blankView.setVisibility(INVISIBLE);
            emotLayout.setVisibility(VISIBLE);
            //表情还没有加载
            if (initialLoad || pageAdapter == null || pageAdapter.getCount() == 0) {
                setupAdapters();
                initialLoad = false;
            }
        } else {//表情包信息无效
            blankView.setVisibility(INVISIBLE);
            emotLayout.setVisibility(INVISIBLE);
            errorView.setVisibility(VISIBLE);

            // When assets are ready the spinner runs and the result arrives through
            // onUpdateResult; otherwise the retry layout is shown straight away.
            if (EmotPackManager.assetsReady) {
                //开始刷新
                loadingProgress.setVisibility(VISIBLE);
                loadingProgress.startProgressAnim();
                errorLayout.setVisibility(INVISIBLE);
            } else {
                loadingProgress.setVisibility(INVISIBLE);
                loadingProgress.stopProgressAnim();
                errorLayout.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * 展示占位图
     */
    public void showPlaceholder() {
        errorView.setVisibility(INVISIBLE);
        emotLayout.setVisibility(INVISIBLE);
        blankView.setVisibility(VISIBLE);
        // Builds the adapters behind the placeholder on first use, so a later showEmots finds
        // pages and skips the rebuild.
        if (initialLoad) {
            setupAdapters();
            initialLoad = false;
        }
    }

    /**
     * 加载表情布局
     */
    public void setupAdapters() {
        boolean fullScreenLandscape = isFullScreenLandscape();
        // Unlike fullScreenLandscape, this flag is true only in multi-window mode with a landscape
        // orientation.
        boolean isLandscape = isInMultiWindow() && ZyEditorHelper.isLandscape();
        packInfos = ZyEditorHelper.getLstEmot(entrance);
        //表情预览适配
        pageAdapter = new ZyEditorEmotPageAdapter(context, packInfos, fullScreenLandscape, isLandscape);
        viewPager.setAdapter(pageAdapter);
        //设置显示指示器
        indicator.setViewPager(viewPager);
        indicator.setDisplaySubs(pageAdapter.getDisplaySubs());
        //表情分类逻辑
        packAdapter = new ZyEditorEmotPackAdapter(context, packInfos);
        packAdapter.setOnItemClickListener(getPackItemClickListener());
        packList.setAdapter(packAdapter);
        indicator.setPadding(0, 0, 0, EmotLayout.getPaddingIndicatorBottom());
        // Runs after layout so that widths are measured. The shadow is shown when the first item's
        // width times the pack count exceeds the list width; for example, 5 packs of 120 px give
        // 600, which is more than 540 px, so the shadow appears. With no laid-out children the
        // shadow keeps its current visibility.
        post(new Runnable() {
            @Override
            public void run() {
                RecyclerView recyclerView = packList;
                int recyclerViewW = recyclerView.getWidth();
                LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                if (linearLayoutManager.getChildCount() > 0) {
                    View childAtZero = linearLayoutManager.getChildAt(0);
                    int shouldVisible = (childAtZero.getWidth() * packInfos.size()) > recyclerViewW ? 1 : 0;
                    packShadow.setVisibility(shouldVisible == 0 ? GONE : VISIBLE);
                }
            }
        });
    }
}
