/*
 * Manages bullet comments (danmu) for a cartoon reader whose pages sit either in a
 * CartoonViewPager, which shows one current page, or a CartoonListView, which scrolls several
 * pages. Almost every method branches on the type of the held container. In list mode, a page
 * counts as visible when its top and bottom overlap the container's top and bottom. Each page's
 * DanmuPresenter state, where non-zero means showing, drives hasDanmu, clearAllDanmu and the count
 * badge. attachContainer must run first: it stores the container, creates the handler and
 * schedules the delayed visibility passes whose MSG_UPDATE_ITEM messages switch danmu on for list
 * items; release stops and recycles every page item and quits the thread.
 */
package app.danmu;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torbedor.iReader.DB.SPHelper;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.IreaderApplication;
import com.torbedor.iReader.cartoon.danmu.model.Danmu;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanMuCountView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.window.TopTipWindow;
import com.torbedor.read.edu.R;

import b4.DanmuListAdapter;
import guide.GuideManager;
import t3.ChapterPages;

import java.util.List;

/**
 * 弹幕管理类
 */
public class DanmuManager {

    public static final int INVALID_POSITION = -1;
    /**
     * Message code whose obj is a boxed adapter position in the list; handleMessage uses it to set
     * that item's danmu enabled flag.
     */
    public static final int MSG_UPDATE_ITEM = 0x110;
    /**
     * Total last computed by countVisibleDanmu in updateCountView; refreshCountTask reads it about
     * 300 ms later to fill the badge.
     */
    public int danmuCount ;
    /**
     * Set to true just before a guide panel is shown and back to false in the panel's dismiss
     * listener.
     */
    public boolean waiting = false;

    /**
     * 当前是否被挂起
     */
    public boolean suspended = false;

    public DanMuCountView countView;
    /**
     * User switch read from SPHelper key "key_danmu_switch", default true; danmu is shown only
     * when it and the read config's isCartoonDanmuOpened are both true.
     */
    public boolean danmuEnabled = true;

    public ViewGroup container;
    /**
     * Target page for sendDanmu in pager mode and for cancelSend in cancelLoading.
     */
    public ChapterPages.PageItem currentItem;

    /**
     * Last state applied by setPageState; an unchanged pair makes it return early, and pageIndex
     * == 0 is required before refreshVisiblePages posts MSG_UPDATE_ITEM.
     */
    public int pageIndex;
    public boolean pageHidden;
    /**
     * Created in attachContainer on the main looper and set to null in release, after which
     * refreshVisiblePages stops posting messages.
     */
    public Handler handler;
    public HandlerThread handlerThread;

    /**
     * 延时刷新弹幕数量显示
     */
    private void postRefreshCount() {
        // Removing before posting debounces the refresh, so several calls within 300 ms lead to
        // one run of refreshCountTask.
        IreaderApplication.getInstance().getHandler().removeCallbacks(refreshCountTask);
        IreaderApplication.getInstance().getHandler().postDelayed(refreshCountTask, 300);
    }

    /**
     * Re-checks every display condition at run time, because state may have changed during the 300
     * ms delay after updateCountView computed danmuCount.
     */
    public Runnable refreshCountTask = new Runnable() {
        @Override
        public void run() {
            //添加弹幕数量显示，当弹幕开关开启是才显示，否则隐藏
            //如果当前有弹幕显示，则默认隐藏
            if (danmuEnabled && ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened() &&
                    danmuCount > 0 && !hasDanmu()) {
                // The list badge caps at 999 and the pager badge at 99: for example, 1200 shows
                // "999+" in the list and 150 shows "99+" in the pager.
                if (container instanceof CartoonListView) {
                    if (danmuCount > 999) {
                        countView.setCount("999+");
                    } else {
                        countView.setCount(String.valueOf(danmuCount));
                    }
                } else {
                    if (danmuCount > 99) {
                        countView.setCount("99+");
                    } else {
                        countView.setCount(String.valueOf(danmuCount));
                    }
                }
                countView.setVisibility(View.VISIBLE);
            } else {
                countView.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Created lazily by the first showDanmuPanelAt call that passes every gate, so its dismiss
     * listener is attached only once.
     */
    public GuideManager danmuPanel;
    public Runnable pendingTask; //等待指引执行完成后需要执行的任务

    /**
     * 释放资源
     */
    public void release(DanmuListAdapter listAdapter, CartoonPagerAdaper viewpagerAdapter) {
        // The same stop-then-recycle pass runs over both adapters; a null data list counts as size
        // 0, so only clear() runs.
        if (listAdapter != null) {
            List<ChapterPages.PageItem> listData = listAdapter.getData();
            int size = listData != null ? listData.size() : 0;

            for (int i = 0; i < size; i++) {
                ChapterPages.PageItem item = listData.get(i);
                if (item != null) {
                    item.stop();
                    item.recycle();
                }
            }
            listAdapter.clear();
        }

        if (viewpagerAdapter != null) {
            List<ChapterPages.PageItem> listData = viewpagerAdapter.getData();
            int size = listData != null ? listData.size() : 0;

            for (int i = 0; i < size; i++) {
                ChapterPages.PageItem item = listData.get(i);
                if (item != null) {
                    item.stop();
                    item.recycle();
                }
            }
            viewpagerAdapter.clear();
        }

        if (handler != null) {
            // A null token drops every pending callback and message, including queued
            // MSG_UPDATE_ITEM positions; the handler and thread are then set to null so
            // attachContainer rebuilds both.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }

        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Returns true when at least one showing presenter was resumed through resumeByUser: in pager
     * mode only the current item is checked, and in list mode every visible page is checked.
     */
    public boolean clearAllDanmu() {
        boolean ret = false;

        if (container instanceof CartoonViewPager) {
            CartoonPagerAdaper adapter = (CartoonPagerAdaper) (((CartoonViewPager) container).getAdapter());
            if (adapter == null) {
                return false;
            }

            ChapterPages.PageItem item = adapter.get(((CartoonViewPager) container).getCurrentItem());
            if (item == null) {
                return false;
            }

            DanmuPresenter danmu = item.getDanmuPresenter();
            // State 0 is treated as idle, so only non-zero presenters are resumed.
            if (danmu != null && danmu.getState() != 0) {
                danmu.resumeByUser();
                return true;
            }
        } else if (container instanceof CartoonListView) {
            CartoonListView listView = (CartoonListView) container;
            //直接获取屏幕位置
            int containerTop = container.getTop();
            int containerBottom = container.getBottom();
            int lastVisible = listView.getChildCount();

            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) listView.getChildAt(i);
                // The inclusive comparison also counts a page whose edge only touches the
                // container's top or bottom.
                if (pageView.getTop() <= containerBottom &&
                        pageView.getBottom() >= containerTop) {
                    DanmuPresenter presenter = (DanmuPresenter) pageView.getDanmuPresenter();
                    if (presenter == null || presenter.getState() == 0) {
                        continue;
                    }
                    presenter.resumeByUser();
                    ret = true;
                }
            }

        }
        return ret;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * 设置页面的翻页方向
     *
     * @param direction 翻页方向
     */
    public void updateDanmuOffset(int direction) {
        if (container == null) {
            return;
        }
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CartoonPageView) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                ZoomImageView zoomView = (ZoomImageView) pageView.findViewById(R.id.cartoon_viewpager_item_iv);
                if (zoomView == null)
                    continue;
                zoomView.setPageDirection(direction);
            }
        }
    }


    public void setPendingTask(Runnable pendingTask) {
        this.pendingTask = pendingTask;
    }

    public void showDanmuPanel(Activity activity, View target, String position) {
        showDanmuPanelAt(activity, target, position, null);
    }

    /**
     * Shows nothing when danmu is switched off, when SPHelperTemp already holds true for this
     * position key, or when no visible page has a bitmap; otherwise the position key picks the
     * guide style.
     */
    public void showDanmuPanelAt(Activity activity, View target, String position, final int[] shift) {
        if (!danmuEnabled) {
            return;
        }
        if (SPHelperTemp.getInstance().getBoolean(position, false)) {
            //已显示过
            return;
        }
        if (!isPageReady()) {
            return;
        }

        if (danmuPanel == null) {
            danmuPanel = new GuideManager();
            // Only dismissing the "cartoonDanMuSwitch" guide runs pendingTask, once, and clears
            // it, then re-sends message 920032 after removing queued copies so at most one is
            // pending.
            danmuPanel.setListener(new GuideManager.Listener() {
                @Override
                public void onGuideDismissed(String position) {
                    waiting = false;
                    if ("cartoonDanMuSwitch".equals(position)) {
                        if (pendingTask != null) {
                            pendingTask.run();
                            pendingTask = null;
                        }
                        APP.removeMessage(920032);
                        APP.sendEmptyMessage(920032);
                    }

                }
            });
        }
        // Set before dispatching, so isWaiting reports true for the whole time the guide is up.
        waiting = true;
        if("cartoonDanMuDrag".equals(position)){
            danmuPanel.showDanMuDragGuide(activity, position, shift);
        }else if("cartoonDanMuSwitch".equals(position)|| "cartoonDanMuCountView".equals(position)){
            danmuPanel.showDanMuCountGuide(activity, target, position, shift);
        }else if("cartoonDanMuInput".equals(position)){
            // The input guide only receives whether a shift was given, not its values.
            danmuPanel.showDanMuInputGuide(activity, target, position, shift != null);
        }else{
            danmuPanel.showGuide(activity, target, position);
        }
    }


    public void refreshCurrent() {
        refreshItems(container);
    }

    /**
     * Clears each child's danmu layer and its item's presenter, then invalidates the view; every
     * child must be a CartoonPageView tagged with a PageItem under R.id.tag_key.
     */
    public void refreshItems(ViewGroup view) {
        if (view == null) {
            return;
        }

        for (int i = 0; i < view.getChildCount(); i++) {
            CartoonPageView child = (CartoonPageView) view.getChildAt(i);
            child.getDanmuLayer().clear();

            ChapterPages.PageItem item = (ChapterPages.PageItem) child.getTag(R.id.tag_key);
            DanmuPresenter danmu = item.getDanmuPresenter();
            if (danmu != null) {
                danmu.clear();
            }
        }
        view.invalidate();
    }

    public void attachContainer(ViewGroup viewGroup) {
        // When switching containers, the old one is cleared first so its pages stop showing danmu.
        if (container != viewGroup) {
            if (container != null) {
                refreshItems(container);
            }
            container = viewGroup;
        }

        // The thread and handler are built once and kept across container switches until release
        // nulls them.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("handler-thread");
            handlerThread.start();
            // handleMessage runs on the UI thread, where the adapter and views are owned. Only list
            // containers with an adapter are handled.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_UPDATE_ITEM) {
                        if (container instanceof CartoonListView && ((CartoonListView)container).getAdapter() != null) {
                            // obj holds the Integer position set by refreshVisiblePages or
                            // reloadDanmu.
                            int position = (int) msg.obj;
                            ChapterPages.PageItem item = (ChapterPages.PageItem) ((CartoonListView)container).getAdapter().getItem(position);
                            if (item != null) {
                                item.setDanmuEnabled(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened() && danmuEnabled);
                            }
                        }
                    }
                    super.handleMessage(msg);
                }
            };
        }

        // Two delayed passes follow: scheduleUpdate resets zoom after 300 ms, and the runnable
        // below re-tests visibility after 700 ms.
        scheduleUpdate();
        // Marks the page as hidden; if it is already hidden with the same index, setPageState
        // returns without touching the views.
        setPageState(pageIndex, true);

        if (container != null) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Child count is read when the runnable runs, not when it was posted.
                    int lastVisible = container.getChildCount();
                    refreshVisiblePages(lastVisible);
                }
            }, 700);
        }
    }

    public void setCurrentItem(ChapterPages.PageItem item) {
        currentItem = item;
    }

    public void setCountView(DanMuCountView view) {
        this.countView = view;
    }

    /**
     * Each failed check hides the badge and returns; the check order is view present, switch on,
     * page ready, config open, and nothing showing or suspended.
     */
    public void updateCountView() {
        if (countView == null) {
            return;
        }

        if (!danmuEnabled) {
            countView.setVisibility(View.INVISIBLE);
            return;
        }

        if (!isPageReady()) {
            countView.setVisibility(View.INVISIBLE);
            return;
        }

        if (!ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
            // Visibility is changed only when the badge is visible at the moment.
            if (countView.getVisibility() == View.VISIBLE) {
                countView.setVisibility(View.INVISIBLE);
            }
            return;
        }

        if (hasDanmu() || suspended) {
            countView.setVisibility(View.INVISIBLE);
            return;
        }

        // Counted now but displayed after the debounce in postRefreshCount; a zero count hides the
        // badge at once.
        danmuCount = countVisibleDanmu();
        if (danmuCount > 0) {
            postRefreshCount();
        } else {
            countView.setVisibility(View.INVISIBLE);
        }
    }

    public void setHidden(boolean hidden) {
        setPageState(pageIndex, hidden);
    }

    /**
     * Stores the new index and flag even when there is no container, then sets every page's
     * ZoomImageView locked to the opposite of hidden: a hidden page is unlocked and a shown one is
     * locked.
     */
    public void setPageState(int index, boolean hidden) {
        if (pageIndex == index && pageHidden == hidden) {
            return;
        }

        pageIndex = index;
        pageHidden = hidden;

        if (container == null) {
            return;
        }

        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CartoonPageView) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                ZoomImageView zoomView = (ZoomImageView) pageView.findViewById(R.id.cartoon_viewpager_item_iv);
                if (zoomView == null)
                    continue;
                if (pageIndex != 0) {
                }
                zoomView.setPageLocked(!pageHidden);
            }
        }
    }

    /**
     * Changes only the index and keeps the current hidden flag.
     */
    public void setPageIndex(int index) {
        setPageState(index, pageHidden);
    }

    /**
     * 测试计算屏幕上可见的弹幕，然后做显示处理
     */
    public void refreshVisiblePages(int lastVisible) {
        if (container == null || lastVisible <= 0) {
            return;
        }

        updateCountView();

        //直接获取屏幕位置
        int containerTop = container.getTop();
        int containerBottom = container.getBottom();

        if (container instanceof CartoonViewPager) {
            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                if (pageView == null) {
                    continue;
                }

                // In pager mode the page's extent is taken as top plus getZoomLevel. For example,
                // with container 0..1000, top -200 and zoom level 500, the sum 300 falls inside,
                // so the page is zoomable; a page with top 1200 fails every test.
                if ((pageView.getTop() + pageView.getZoomLevel() > containerTop && pageView.getTop() + pageView.getZoomLevel() <= containerBottom) || ((pageView.getTop() < containerBottom && pageView.getTop() >= containerTop) || (pageView.getTop() <= containerTop && pageView.getTop() + pageView.getZoomLevel() >= containerBottom))) {
                    pageView.setZoomable(true);
                    if (container instanceof CartoonListView && ((CartoonListView)container).getAdapter() != null && pageIndex == 0) {
                        int pos = ((CartoonListView)container).getFirstVisiblePosition();
                        Message msg = Message.obtain();
                        msg.what = MSG_UPDATE_ITEM;
                        msg.obj = pos + i;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    pageView.setZoomable(false);
                }
            }
        } else if (container instanceof CartoonListView) {
            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                if (pageView == null) {
                    continue;
                }

                // Here the overlap is strict: a page whose bottom equals the container top is not
                // zoomable, while the count and presence checks elsewhere accept it.
                if (pageView.getTop() < containerBottom &&
                        pageView.getBottom() > containerTop) {
                    //页面是可见的
                    pageView.setZoomable(true);
                    // The adapter position is first visible plus child index: with first visible
                    // 5, child 2 posts position 7.
                    if (container instanceof CartoonListView && ((CartoonListView)container).getAdapter() != null && pageIndex == 0) {
                        int pos = ((CartoonListView)container).getFirstVisiblePosition();
                        Message msg = Message.obtain();
                        msg.what = MSG_UPDATE_ITEM;
                        msg.obj = pos + i;
                        if (handler != null) {
                            handler.sendMessage(msg);
                        }
                    }
                } else {
                    pageView.setZoomable(false);
                }
            }
        }
    }

    /**
     * List mode sums danmu across visible pages (3 and 4 give 7); pager mode counts only the
     * current item's list. A null list or presenter adds 0.
     */
    private int countVisibleDanmu() {
        if (container == null) {
            return 0;
        }

        int ret = 0;
        if (container instanceof CartoonListView) {
            // 直接获取屏幕位置
            int containerTop = container.getTop();
            int containerBottom = container.getBottom();
            int lastVisible = container.getChildCount();

            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                if (pageView.getTop() <= containerBottom &&
                        pageView.getBottom() >= containerTop) {
                    //页面是可见的
                    ZoomImageView imageView = (ZoomImageView) container.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                    ChapterPages.PageItem item = (ChapterPages.PageItem) pageView.getTag(R.id.tag_key);
                    if (item == null || imageView == null) {
                        continue;
                    }

                    if (item.getDanmuPresenter() == null) {
                        continue;
                    }

                    List<Danmu> danmus = item.getDanmuPresenter().getDanmus();
                    ret += danmus == null ? 0 : danmus.size();
                }
            }
        } else if (container instanceof CartoonViewPager) {
            CartoonPagerAdaper adapter = (CartoonPagerAdaper) (((CartoonViewPager) container).getAdapter());
            if (adapter == null) {
                return 0;
            }

            ChapterPages.PageItem item = adapter.get(((CartoonViewPager) container).getCurrentItem());
            if (item != null) {
                if (item.getDanmuPresenter() == null) {
                    return ret;
                }

                DanmuPresenter presenter = (DanmuPresenter) item.getDanmuPresenter();
                if (presenter.getDanmus() != null) {
                    ret = presenter.getDanmus().size();
                }
            }
        }
        return ret;
    }

    /**
     * 图是否都准备好了
     *
     * @return
     */
    public boolean isAllReady() {
        if (container == null) {
            return false;
        }

        if (container instanceof CartoonListView) {
            // 直接获取屏幕位置
            int containerTop = container.getTop();
            int containerBottom = container.getBottom();
            int lastVisible = container.getChildCount();

            if (lastVisible == 0) {
                return false;
            }
            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                if (pageView.getTop() <= containerBottom &&
                        pageView.getBottom() >= containerTop) {
                    //页面是可见的
                    if (!pageView.hasBitmap()) {
                        return false;
                    }
                }
            }
            return true;
        } else {
            // Any container that is not a CartoonListView is cast to CartoonViewPager here.
            CartoonViewPager viewPager = (CartoonViewPager) container;
            if (viewPager == null) {
                return false;
            }

            if (container.getChildCount() <= 0) {
                return false;
            }

            CartoonPagerAdaper adapter = (CartoonPagerAdaper) (((CartoonViewPager) container).getAdapter());

            if (adapter == null) {
                return false;
            }

            // Readiness in pager mode depends only on the page view the adapter reports as
            // current.
            CartoonPageView pageView = adapter.getCurrentPageView(viewPager);
            if (pageView == null) {
                return false;
            }
            return pageView.hasBitmap();
        }
    }

    /**
     * Closes the shared progress dialog and cancels the current item's pending send, if there is
     * one.
     */
    public void cancelLoading() {
        APP.cancelProgressDialog();
        if (currentItem != null) {
            currentItem.cancelSend();
        }
    }

    /**
     * When true, list mode queues MSG_UPDATE_ITEM for each attached position from the first
     * visible one (first 10 with 3 children gives 10, 11 and 12), which needs the handler from
     * attachContainer; pager mode asks the adapter to refresh the current page. When false, the
     * danmu on the current pages are cleared.
     */
    public void reloadDanmu(boolean reload) {
        //如果是列表，重新设置数据，否则是分页
        if (reload) {
            if (container instanceof CartoonListView) {
                int firstVisibleItem = ((CartoonListView) container).getFirstVisiblePosition();
                int lastVisibleItem = firstVisibleItem + container.getChildCount();
                for (int i = firstVisibleItem; i < lastVisibleItem; i++) {
                    Message msg = Message.obtain();
                    msg.what = MSG_UPDATE_ITEM;
                    msg.obj = i;
                    handler.sendMessage(msg);
                }
            } else if (container instanceof CartoonViewPager) {
                CartoonPagerAdaper pagerAdapter = (CartoonPagerAdaper) (((CartoonViewPager) container).getAdapter());
                if (pagerAdapter != null) {
                    pagerAdapter.refreshDanmu(currentItem, pagerAdapter.getCurrentPageView((CartoonViewPager) container));
                }
            }
        } else {
            refreshCurrent();
        }
    }

    /**
     * 隐藏引导层弹出框
     */
    public void dismissPanel() {
        if (danmuPanel != null) {
            danmuPanel.dismissPopup();
        }
    }

    public ChapterPages.PageItem getCurrentItem() {
        return currentItem;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Shows a 3-second top tip whose immersive mode follows the activity, then refreshes the badge
     * and resets the page direction.
     */
    public void showSendSuccess(ActivityCartoon cartoon) {
        TopTipWindow window = new TopTipWindow();

        window.setIsImmersive(cartoon.isEnableImmersive());
        window.setDuration(3000);

        LayoutInflater inflater = LayoutInflater.from(APP.getAppContext());
        View view = inflater.inflate(R.layout.window_top_tip_default, null);

        TextView textView = (TextView) view.findViewById(R.id.message);
        textView.setText("弹幕发布成功！");

        view.setLayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        window.setContentView(view);
        window.setAnim(R.animator.anim_top_msg_in, R.animator.anim_top_msg_out);
        window.show();

        // clearAllDanmu runs only when the config switch is open, and the badge is refreshed only
        // if nothing was resumed.
        if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened() && !clearAllDanmu()) {
            updateCountView();
        }

        // After 1 s, every page's direction is reset to 0.
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                updateDanmuOffset(0);
            }
        }, 1000);
    }

    /**
     * 加载弹幕开关状态
     */
    public void loadSwitchState() {
        danmuEnabled = SPHelper.getInstance().getBoolean("key_danmu_switch", true);
    }

    /**
     * 当前页面是否有弹幕显示
     *
     * @return
     */
    public boolean hasDanmu() {
        if (container instanceof CartoonViewPager) {
            CartoonPagerAdaper adapter = (CartoonPagerAdaper) (((CartoonViewPager) container).getAdapter());
            if (adapter == null) {
                return false;
            }

            ChapterPages.PageItem item = adapter.get(((CartoonViewPager) container).getCurrentItem());
            if (item == null) {
                return false;
            }

            DanmuPresenter danmu = item.getDanmuPresenter();
            return (danmu != null && danmu.getState() != 0);
        } else if (container instanceof CartoonListView) {
            CartoonListView listView = (CartoonListView) container;
            //直接获取屏幕位置
            int containerTop = container.getTop();
            int containerBottom = container.getBottom();
            int lastVisible = listView.getChildCount();

            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) listView.getChildAt(i);
                if (pageView.getTop() <= containerBottom &&
                        pageView.getBottom() >= containerTop) {
                    DanmuPresenter presenter = (DanmuPresenter) pageView.getDanmuPresenter();
                    if (presenter != null && presenter.getState() != 0) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public boolean isSuspended() {
        return this.suspended;
    }

    public boolean isDanmuEnabled() {
        return danmuEnabled;
    }

    public boolean isWaiting() {
        return waiting;
    }

    /**
     * 当前是否有绘制完成的图
     *
     * @return
     */
    public boolean isPageReady() {
        if (container == null) {
            return false;
        }

        if (container instanceof CartoonListView) {
            // 直接获取屏幕位置
            int containerTop = container.getTop();
            int containerBottom = container.getBottom();
            int lastVisible = container.getChildCount();

            if (lastVisible == 0) {
                return false;
            }
            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                if (pageView.getTop() <= containerBottom &&
                        pageView.getBottom() >= containerTop) {
                    //页面是可见的
                    if (pageView.hasBitmap()) {
                        return true;
                    }
                }
            }
            return false;
        } else {
            CartoonViewPager page = (CartoonViewPager) container;

            if (page == null) {
                return false;
            }

            if (container.getChildCount() <= 0) {
                return false;
            }

            CartoonPagerAdaper adaper = (CartoonPagerAdaper) (((CartoonViewPager) container).getAdapter());


            if (adaper == null) {
                return false;
            }

            CartoonPageView pageView = adaper.getCurrentPageView(page);
            if (pageView == null) {
                return false;
            }
            return pageView.hasBitmap();
        }
    }

    /**
     * 布局更新后调用，刷新视野内弹幕
     */
    public void scheduleUpdate() {
        if (container != null) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    //测试屏幕上的弹幕，显示缩放文本等操作
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (container.getChildAt(i) instanceof CartoonPageView) {
                            CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                            pageView.resetZoom();
                        }
                    }
                    int lastVisible = container.getChildCount();
                    refreshVisiblePages(lastVisible);
                }
            }, 300);
        }
    }

    /**
     * In pager mode shouldResume stays false, so message 920033 is always posted; in list mode it
     * is skipped when any visible page is showing danmu.
     */
    public void scheduleHint() {
        boolean shouldResume = false;
        if (container instanceof CartoonViewPager) {
            setPageState(pageIndex, pageHidden);
        } else if (container instanceof CartoonListView) {
            CartoonListView listView = (CartoonListView) container;
            //直接获取屏幕位置
            int containerTop = container.getTop();
            int containerBottom = container.getBottom();
            int lastVisible = listView.getChildCount();

            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) listView.getChildAt(i);
                if (pageView.getTop() <= containerBottom &&
                        pageView.getBottom() >= containerTop) {
                    DanmuPresenter presenter = (DanmuPresenter) pageView.getDanmuPresenter();
                    if (presenter != null && presenter.getState() != 0) {
                        shouldResume = true;
                    }
                }
            }
        }

        if (!shouldResume) {
            // The delay is the system long-press timeout plus 200 ms, for example 500 + 200 = 700
            // ms.
            APP.getCurrHandler().sendEmptyMessageDelayed(920033, ViewConfiguration.getLongPressTimeout() + 200);
        }
    }

    /**
     * The badge is refreshed only when the stored switch differs from the cached one, but an off
     * switch always clears the current danmu, even when unchanged.
     */
    public void reloadSwitchState() {
        boolean newState = SPHelper.getInstance().getBoolean("key_danmu_switch", true);
        if (danmuEnabled != newState) {
            danmuEnabled = newState;
            updateCountView();
        }

        if (!newState) {
            reloadDanmu(false);
        }
    }

    /**
     * Pager mode restores zoom on the current page and needs a non-null adapter; list mode
     * restores visible pages and sets off-screen presenters to state 0 so they count as idle.
     */
    public void resetDanmuPages() {
        if (container instanceof CartoonViewPager) {
            CartoonViewPager viewPager = (CartoonViewPager) container;
            CartoonPagerAdaper adapter = (CartoonPagerAdaper) (((CartoonViewPager) container).getAdapter());

            CartoonPageView pageView = adapter.getCurrentPageView(viewPager);
            if (pageView != null) {
                pageView.restoreZoom();
            }
        } else if (container instanceof CartoonListView) {
            CartoonListView listView = (CartoonListView) container;
            //直接获取屏幕位置
            int containerTop = container.getTop();
            int containerBottom = container.getBottom();
            int lastVisible = listView.getChildCount();

            for (int i = 0; i < lastVisible; i++) {
                CartoonPageView pageView = (CartoonPageView) listView.getChildAt(i);
                if (pageView.getTop() <= containerBottom &&
                        pageView.getBottom() >= containerTop) {
                    //页面是可见的
                    pageView.restoreZoom();
                } else {
                    ChapterPages.PageItem item = (ChapterPages.PageItem) pageView.getTag(R.id.tag_key);
                    if (item != null && item.getDanmuPresenter() != null) {
                        DanmuPresenter danmu = (DanmuPresenter) item.getDanmuPresenter();
                        danmu.setState(0);
                    }
                }
            }
        }
    }

    /**
     * text must be non-null, and whitespace-only input is rejected with a toast; the touch point
     * is stored as fractions of the page.
     */
    public void sendDanmu(String text, String color, int x, int y, Rect rect) {
        if (TextUtils.isEmpty(text.trim())) {
            APP.showToast("弹幕内容不能为空");
            return;
        }

        if (container instanceof CartoonViewPager) {
            if (currentItem != null) {
                // The fractions are relative to rect: x 300 with rect.left 100 and width 800 gives
                // 0.25.
                float xp = (x - rect.left) * 1.0f / rect.width();
                float yp = (y - rect.top) * 1.0f / rect.height();
                currentItem.sendDanmu(text, color, xp, yp);
            }
        } else if (container instanceof CartoonListView) {
            CartoonListView listView = (CartoonListView) container;
            DanmuListAdapter listAdapter = (DanmuListAdapter) listView.getAdapter();

            int visibleCount = listView.getChildCount();
            int firstVisible = listView.getFirstVisiblePosition();

            // i and firstVisible advance together, so each child is paired with its adapter item.
            for (int i = 0; i < visibleCount; i++, firstVisible++) {
                CartoonPageView pageView = (CartoonPageView) listView.getChildAt(i);
                ChapterPages.PageItem item = (ChapterPages.PageItem) listAdapter.getItem(firstVisible);

                // The top edge is inclusive and the bottom exclusive, so a point on a shared edge
                // goes to the lower page; only the first match receives the danmu.
                if (y >= pageView.getTop() && y < pageView.getBottom()) {
                    float xp = (x - listView.getOffsetX()) * 1.0f / pageView.getMeasuredWidth();
                    float yp = (y - pageView.getTop()) * 1.0f / (pageView.getBottom() - pageView.getTop());
                    if (item != null) {
                        item.sendDanmu(text, color, xp, yp);
                    }
                    break;
                }
            }
        }
    }
}
