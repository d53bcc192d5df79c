/*
 * Coordinates danmu (bullet comments) across the cartoon reader's current container, which is
 * either a CartoonViewPager showing one page or a CartoonListView scrolling many. attachContainer
 * binds the container and stops danmu on the one it replaces. It also starts a background
 * HandlerThread once, whose handler obtains a list page's danmu controller for each MSG_LOAD_DANMU
 * position that showVisibleDanmu or refreshDanmu queues. The persisted switch, the reading
 * config's cartoon danmu flag and the scroll state together gate loading, zoom locking, image
 * suspension and the count badge, whose text is set on the application handler after a 300 ms
 * debounce. release clears the adapters' pages, drops the handler and quits the thread, so
 * attachContainer must run again before danmu can load.
 */
package com.torbedor.iReader.cartoon.danmu.controller;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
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
import com.torbedor.iReader.cartoon.CartoonChapter.Page;
import com.torbedor.iReader.cartoon.ui.ActivityCartoon;
import com.torbedor.iReader.cartoon.ui.CartoonPagerAdaper;
import com.torbedor.iReader.cartoon.view.CartoonListView;
import com.torbedor.iReader.cartoon.view.CartoonPageView;
import com.torbedor.iReader.cartoon.view.CartoonViewPager;
import com.torbedor.iReader.cartoon.view.DanMuCountView;
import com.torbedor.iReader.cartoon.view.ZoomImageView;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.read.Config.ConfigMgr;
import com.torbedor.iReader.ui.window.TopTipWindow;
import com.torbedor.read.edu.R;

import java.util.List;

import app.core.ChapterPageAdapter;

/**
 * 弹幕显示控制中枢。持有当前 ViewPager/ListView container、控制 DanMuCountView、引导浮层
 * 显隐、弹幕开关同步及容器切换。
 */
public class DanmuController {

    /**
     * What-code for the background handler; obj carries an Integer adapter position, and the
     * handler acts on it only while the container is a CartoonListView with an adapter.
     */
    private static final int MSG_LOAD_DANMU = 0x110;

    public static final int NONE = -1;

    private DanMuCountView danmuCountView;
    /**
     * While true, refreshDanmuCountVisibility hides the badge instead of counting; set through
     * setDanmuEdit and cleared by resetEdit.
     */
    private boolean danmuEdit = false;
    /**
     * Last result of getDanmuCountInVisibleRect; updateCountRunnable reads it up to 300 ms later,
     * so the badge shows the count taken when refreshDanmuCountVisibility ran.
     */
    private int danmuCount;
    private GuideHelper guideHelper;
    /**
     * True from the moment a guide is requested until the GuideHelper dismiss listener reports any
     * guide closed.
     */
    private boolean guideShown = false;
    /**
     * One-shot callback, run and cleared when the cartoonDanMuSwitch guide is dismissed.
     */
    private Runnable guideDismissRunnable;
    /**
     * Lives on handlerThread's looper; null before the first attach and after release, and
     * showVisibleDanmu and requestDanmu check for null before using it.
     */
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * Most methods branch on whether this is a CartoonViewPager or a CartoonListView, and treat
     * every child as a CartoonPageView.
     */
    private ViewGroup container;
    /**
     * 0 is treated as idle: only then does showVisibleDanmu queue loads. Kept as a pair with
     * scrollStopped so updateScrollState can return early when neither changes.
     */
    private int scrollState;

    /**
     * updateScrollState writes the inverse of this to every child image, so danmu are suspended
     * while it is false.
     */
    private boolean scrollStopped;
    /**
     * Page the pager is on, set from outside; used to add danmu in pager mode, to restart or bind
     * playback in refreshDanmu and to cancel its load in dismissLoading.
     */
    private Page currentPage;
    /**
     * User switch, separate from the config flag; loading and the badge need both on. init and
     * syncDanmuSwitch read it from SPHelper with a default of false, while the field itself starts
     * true.
     */
    private boolean danmuSwitchOn = true;

    /**
     * Posted by scheduleDanmuCountUpdate; the gates are checked again here because the switch,
     * config or play state may change during the delay.
     */
    private Runnable updateCountRunnable = new Runnable() {
        @Override
        public void run() {
            if (!isDanmuSwitchOn() || !ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened() || danmuCount <= 0 || isAnyDanmuPlaying()) {
                danmuCountView.setVisibility(View.INVISIBLE);
                return;
            }
            // The list caps the badge at 999+ and the pager at 99+; for example 1200 in a list
            // shows 999+, 150 in a pager shows 99+, and 42 shows 42 in either.
            if (container instanceof CartoonListView) {
                if (danmuCount > 999) {
                    danmuCountView.setDanmuCount("999+");
                } else {
                    danmuCountView.setDanmuCount(String.valueOf(danmuCount));
                }
            } else {
                if (danmuCount > 99) {
                    danmuCountView.setDanmuCount("99+");
                } else {
                    danmuCountView.setDanmuCount(String.valueOf(danmuCount));
                }
            }
            danmuCountView.setVisibility(View.VISIBLE);
        }
    };

    /**
     * Sums the danmu list sizes of list pages whose view overlaps the container's range, or
     * returns the size for the pager's current page; 0 for a null or other container, or a missing
     * adapter, page, controller or list.
     */
    private int getDanmuCountInVisibleRect() {
        if (container == null) {
            return 0;
        }
        int j;
        if (container instanceof CartoonListView) {
            int top = container.getTop();
            int bottom = container.getBottom();
            int childCount = container.getChildCount();
            j = 0;
            for (int i = 0; i < childCount; i++) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                // A child counts when any part lies inside [top, bottom]; with top 0 and bottom
                // 1000 a child spanning 950..1400 counts, one starting at 1001 does not.
                if (pageView.getTop() > bottom || pageView.getBottom() < top) {
                    continue;
                }
                ZoomImageView image = (ZoomImageView) container.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                Page page = (Page) pageView.getTag(R.id.tag_key);
                // Children without a tagged Page or the image view are skipped rather than counted
                // as zero.
                if (page == null || image == null) {
                    continue;
                }
                if (page.getDanmuController() != null) {
                    List<Danmu> danMuList = page.getDanmuController().getDanMuList();
                    j += (danMuList == null ? 0 : danMuList.size());
                }
            }
        } else if (container instanceof CartoonViewPager) {
            // Pager mode counts only the adapter's current item, not neighbouring pages the pager
            // keeps as children.
            CartoonPagerAdaper pagerAdapter = (CartoonPagerAdaper) ((CartoonViewPager) container).getAdapter();
            if (pagerAdapter == null) {
                return 0;
            }
            Page page = pagerAdapter.get(((CartoonViewPager) container).getCurrentItem());
            if (page == null) {
                return 0;
            }
            if (page.getDanmuController() != null) {
                DanmuViewController danmuController = page.getDanmuController();
                if (danmuController.getDanMuList() == null) {
                    return 0;
                }
                j = danmuController.getDanMuList().size();
            } else {
                return 0;
            }
        } else {
            return 0;
        }
        return j;
    }

    /**
     * Removing the pending runnable first means a burst of calls within 300 ms updates the badge
     * only once, from the last state.
     */
    private void scheduleDanmuCountUpdate() {
        IreaderApplication.getInstance().getHandler().removeCallbacks(updateCountRunnable);
        IreaderApplication.getInstance().getHandler().postDelayed(updateCountRunnable, 300);
    }

    /**
     * Every child must be a CartoonPageView tagged with a Page, since the tag is cast and
     * dereferenced without a null check.
     */
    public void stopDanmuInGroup(ViewGroup container) {
        if (container == null)
            return;
        for (int i = 0; i < container.getChildCount(); i++) {
            CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
            // Each child's danmu rect is invalidated before its controller stops, and the
            // container is redrawn at the end so stopped danmu leave the screen.
            pageView.getCartoonImageView().invalidateDanmuRect();
            Page page = (Page) pageView.getTag(R.id.tag_key);
            DanmuViewController controller = page.getDanmuController();
            if (controller != null) {
                controller.stop();
            }
        }
        container.invalidate();
    }

    public void attachContainer(ViewGroup container) {
        // Only a different container stops the old one's danmu; attaching the same container again
        // keeps its danmu running.
        if (this.container != container) {
            stopDanmuInGroup(this.container);
            this.container = container;
        }
        // The handler thread is created once and reused across containers until release
        // quits it; a later attach creates a new one.
        if (handlerThread == null) {
            handlerThread = new HandlerThread("handler-thread");
            handlerThread.start();
            // Handles messages off the main thread and reads the container field at handling time,
            // so positions queued for a list are dropped if a pager has been attached meanwhile.
            handler = new Handler(handlerThread.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == MSG_LOAD_DANMU && DanmuController.this.container instanceof CartoonListView) {
                        if (((CartoonListView) DanmuController.this.container).getAdapter() != null) {
                            // obj was boxed from an int position; obtainController receives true
                            // only when both the config flag and the switch are on at handling
                            // time.
                            int pos = (int) msg.obj;
                            Page i = (Page) ((CartoonListView) DanmuController.this.container).getAdapter().getItem(pos);
                            if (i != null) {
                                i.obtainController(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened() && isDanmuSwitchOn());
                            }
                        }
                    }
                    super.handleMessage(msg);
                }
            };

        }
        // Every attach queues a release-and-reshow pass after 300 ms and marks scrolling as
        // stopped, which un-suspends images unless the stored state already matched.
        refreshVisibleDanmuDelayed();
        updateScrollState(scrollState, true);
        if (container != null) {
            // A second pass 700 ms later uses the live child count, after the 300 ms pass has run.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    showVisibleDanmu(DanmuController.this.container.getChildCount());
                }
            }, 700);
        }
    }

    public void setCurrentPage(Page p) {
        currentPage = p;
    }

    /**
     * refreshDanmuCountVisibility does nothing until a badge view is set here.
     */
    public void setCountView(DanMuCountView v) {
        danmuCountView = v;
    }

    /**
     * 按需刷新弹幕计数器的显隐。
     */
    public void refreshDanmuCountVisibility() {
        if (danmuCountView == null) {
            return;
        }
        // Each failed gate hides the badge at once; only when all pass and the count is positive
        // is showing deferred to updateCountRunnable.
        if (!danmuSwitchOn) {
            danmuCountView.setVisibility(View.INVISIBLE);
            return;
        }
        if (!hasReadyVisiblePage()) {
            danmuCountView.setVisibility(View.INVISIBLE);
            return;
        }
        // With the config flag off, visibility changes only if currently VISIBLE, so a GONE badge
        // stays GONE.
        if (!ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
            if (danmuCountView.getVisibility() == View.VISIBLE) {
                danmuCountView.setVisibility(View.INVISIBLE);
            }
            return;
        }
        // Counting is skipped while any visible danmu plays or editing is on, and the badge is
        // hidden then.
        if (!isAnyDanmuPlaying() && !danmuEdit) {
            danmuCount = getDanmuCountInVisibleRect();
            if (danmuCount > 0) {
                scheduleDanmuCountUpdate();
            } else {
                danmuCountView.setVisibility(View.INVISIBLE);
            }
        } else {
            danmuCountView.setVisibility(View.INVISIBLE);
        }
    }

    public void setScrollStopped(boolean stopped) {
        updateScrollState(scrollState, stopped);
    }

    /**
     * 更新滚动状态并联动弹幕播放/暂停。
     */
    public void updateScrollState(int state, boolean stopped) {
        // The pair is recorded even when no container is attached, because the null check comes
        // after the assignment.
        if (this.scrollState == state && this.scrollStopped == stopped) {
            return;
        }
        this.scrollState = state;
        this.scrollStopped = stopped;

        if (container == null) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CartoonPageView) {
                ZoomImageView image = (ZoomImageView) container.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                if (image != null) {
                    // Only children that are CartoonPageView and contain the image view are
                    // touched; an image stays suspended until stopped becomes true.
                    image.setDanmuSuspended(!scrollStopped);
                }
            }
        }
    }

    public void setScrollState(int scrollState) {
        updateScrollState(scrollState, scrollStopped);
    }

    public void setVisibleChildCount(int childCount) {
        showVisibleDanmu(childCount);
    }

    /**
     * Refreshes the badge, then walks the first childCount children, zoom-locking those that
     * overlap the visible range and unlocking the rest; in list mode with an adapter and idle
     * scroll it also queues one load per overlapping child.
     */
    public void showVisibleDanmu(int childCount) {
        // A zero or negative count returns before the badge refresh too, which is what happens
        // when attachContainer's delayed pass finds no children yet.
        if (container == null || childCount <= 0) {
            return;
        }

        refreshDanmuCountVisibility();
        int top = container.getTop();
        int bottom = container.getBottom();
        if (container instanceof CartoonViewPager) {
            for (int i = 0; i < childCount; ++i) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);

                if (pageView == null) {
                    continue;
                }
                // A pager child is visible when its top plus danmu-rect bottom falls in (top,
                // bottom], when its top falls in [top, bottom), or when it spans the whole range;
                // with top 0 and bottom 800, a child at top -500 with rect bottom 600 passes the
                // first test at 100.
                if (!((pageView.getTop() + pageView.getDanmuRectBottom() > top && pageView.getTop() + pageView.getDanmuRectBottom() <= bottom)
                        || (pageView.getTop() < bottom && pageView.getTop() >= top)
                        || (pageView.getTop() <= top && pageView.getTop() + pageView.getDanmuRectBottom() >= bottom))) {
                    pageView.setZoomLocked(false);
                    continue;
                }
                pageView.setZoomLocked(true);
                if ((!(container instanceof CartoonListView) || ((CartoonListView) container).getAdapter() == null) || scrollState != 0) {
                    continue;
                }
                int firstVisiblePosition = ((CartoonListView) container).getFirstVisiblePosition();
                Message msg = Message.obtain();
                msg.what = MSG_LOAD_DANMU;
                msg.obj = firstVisiblePosition + i;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        } else if (container instanceof CartoonListView) {
            for (int i = 0; i < childCount; ++i) {
                CartoonPageView pageView = (CartoonPageView) container.getChildAt(i);
                if (pageView == null) {
                    continue;
                }
                // List children use open-interval overlap: with top 0 and bottom 1000 a child
                // spanning 990..1300 is accepted, but one whose top is exactly 1000 is unlocked.
                if (!(pageView.getTop() < bottom && pageView.getBottom() > top)) {
                    pageView.setZoomLocked(false);
                    continue;
                }
                pageView.setZoomLocked(true);
                // Loads are queued only while scrollState is 0; in other states the zoom lock is
                // still updated but nothing is queued.
                if ((!(container instanceof CartoonListView) || ((CartoonListView) container).getAdapter() == null) || scrollState != 0) {
                    continue;
                }
                // The adapter position is first visible position plus child index, e.g. first
                // visible 12 and index 2 gives position 14.
                int firstVisiblePosition = ((CartoonListView) container).getFirstVisiblePosition();
                Message msg = Message.obtain();
                msg.what = MSG_LOAD_DANMU;
                msg.obj = firstVisiblePosition + i;
                if (handler != null) {
                    handler.sendMessage(msg);
                }
            }
        }
    }

    /**
     * In list mode true only when every overlapping child has its page bitmap, and false with no
     * children; in pager mode it reduces to whether the adapter's current page view has its
     * bitmap.
     */
    public boolean isAllVisibleReady() {
        if (container == null) {
            return false;
        }
        if (container instanceof CartoonListView) {
            int top = container.getTop();
            int bottom = container.getBottom();
            int childCount = container.getChildCount();
            if (childCount == 0) return false;
            for (int i = 0; i < childCount; i++) {
                CartoonPageView cartoonPageView = (CartoonPageView) container.getChildAt(i);
                if (cartoonPageView.getTop() > bottom || cartoonPageView.getBottom() < top) {
                    continue;
                }
                if (!cartoonPageView.hasPageBitmap()) return false;
            }
        } else {
            CartoonViewPager pager = (CartoonViewPager) container;
            if (pager == null) return false;
            if (container.getChildCount() <= 0) {
                return false;
            }
            CartoonPagerAdaper pagerAdaper = (CartoonPagerAdaper) ((CartoonViewPager) container).getAdapter();
            CartoonPageView cartoonPageView = null;
            if (pagerAdaper != null) {
                cartoonPageView = pagerAdaper.findCurrentPageView(pager);
            } else {
                return false;
            }
            if (cartoonPageView == null) {
                return false;
            }
            return cartoonPageView.hasPageBitmap();
        }
        return true;
    }

    /**
     * Cancels the global progress dialog and the current page's pending load together; onExit and
     * resetEdit both call it.
     */
    public void dismissLoading() {
        APP.cancelProgressDialog();
        if (currentPage != null) {
            currentPage.cancelLoad();
        }
    }

    /**
     * With on true, list mode queues loads for the visible positions while pager mode restarts or
     * binds the current page's controller; with on false every child's danmu stops.
     */
    public void refreshDanmu(boolean on) {
        if (on) {
            if (container instanceof CartoonListView) {
                int firstVisiblePosition = ((CartoonListView) container).getFirstVisiblePosition();
                int childCount = container.getChildCount();
                // For first visible 5 and 3 children, positions 5, 6 and 7 are queued; unlike
                // showVisibleDanmu, no overlap or scroll-state test applies.
                for (int pos = firstVisiblePosition; pos < firstVisiblePosition + childCount; pos++) {
                    Message msg = Message.obtain();
                    msg.what = MSG_LOAD_DANMU;
                    msg.obj = pos;
                    handler.sendMessage(msg);
                }
            } else if (container instanceof CartoonViewPager) {
                CartoonPagerAdaper pagerAdapter = (CartoonPagerAdaper) ((CartoonViewPager) container).getAdapter();
                if (pagerAdapter != null) {
                    CartoonPageView cartoonPageView = pagerAdapter.findCurrentPageView((CartoonViewPager) container);
                    if (currentPage != null && currentPage.lastShownTime != 0) { // its list came from the server: play it (a reload answers 920015, which comes back here)
                        currentPage.getDanmuController().start();
                    } else {
                        // When currentPage is null or its lastShownTime is 0, the adapter binds a
                        // controller for it onto the page view it reports as current.
                        pagerAdapter.bindDanmuController(currentPage, cartoonPageView);
                    }
                }
            }
        } else {
            stopDanmuInContainer();
        }
    }

    /** Loads danmu for the visible pages when both switches are on, else stops them. */
    public void requestDanmu() {
        // Calls before attachContainer or after release are ignored, since the handler is null
        // then.
        if (container == null || handler == null) {
            return;
        }
        refreshDanmu(ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened() && isDanmuEnabled());
    }

    /**
     * Closing applies GONE, not INVISIBLE, to every image's danmu; the badge is then re-evaluated
     * from the config and switch.
     */
    public void setDanmuOpen(boolean open) {
        setDanmuVisibility(open ? View.VISIBLE : View.GONE);
        refreshDanmuCountVisibility();
    }

    /**
     * Marks scrolling as stopped, which un-suspends images if the state changed, then loads or
     * stops danmu according to both switches.
     */
    public void resumeDanmu() {
        updateScrollState(scrollState, true);
        requestDanmu();
    }

    public void resetEdit(ActivityCartoon cartoon) {
        // Edit mode is left before the badge refresh, because refreshDanmuCountVisibility hides
        // the badge while danmuEdit is true.
        setDanmuEdit(false);
        dismissLoading();
        refreshDanmuCountVisibility();
    }

    public void onExit() {
        dismissGuide();
        dismissLoading();
    }

    /** After a turn of the screen the visible pages' danmu are laid out and played again. */
    public void onScreenChanged() {
        refreshVisibleDanmuDelayed();
    }

    /** The danmu of the page left behind stop; the visible pages are loaded again. */
    public void onPageChanged() {
        stopDanmuInContainer();
        refreshVisibleDanmuDelayed();
    }

    public Page getCurrentPage() {
        return currentPage;
    }

    public int getScrollState() {
        return scrollState;
    }

    public void dismissGuide() {
        if (guideHelper != null) {
            guideHelper.dismissGuide();
        }
    }

    /**
     * Shows a three-second top tip; if the config flag is on, the badge is refreshed only when
     * pauseDanmuIfPlaying reports nothing playing, and one second later every image's danmu is
     * made visible on the application handler.
     */
    public void showDanmuPublishedTip(ActivityCartoon cartoon) {

        TopTipWindow topTipWindow = new TopTipWindow();
        topTipWindow.setIsImmersive(cartoon.isEnableImmersive());
        topTipWindow.setDuration(3000);

        View view = LayoutInflater.from(APP.getAppContext()).inflate(R.layout.window_top_tip_default, null);

        TextView textView = (TextView) view.findViewById(com.apm.applog.R.id.message);
        textView.setText("弹幕发布成功！");

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, content height.
        view.setLayoutParams(new ViewGroup.MarginLayoutParams(-1, -2));

        topTipWindow.setContentView(view);

        topTipWindow.setAnim(R.animator.anim_top_msg_in, R.animator.anim_top_msg_out);
        topTipWindow.show();
        if (ConfigMgr.getInstance().getReadConfig().isCartoonDanmuOpened()) {
            if (!pauseDanmuIfPlaying()) {
                refreshDanmuCountVisibility();
            }
        }
        IreaderApplication.getInstance().getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                setDanmuVisibility(View.VISIBLE);
            }
        }, 1000);
    }

    public void init() {
        // Until this or syncDanmuSwitch runs the switch keeps its initial true; the stored default
        // is false.
        danmuSwitchOn = SPHelper.getInstance().getBoolean("key_danmu_switch", false);
    }

    public boolean isDanmuShowing() {
        return isAnyDanmuPlaying();
    }

    /**
     * Play state 0 is the only value treated as idle. Pager mode checks the controller of the
     * adapter's current page; list mode checks controllers held by overlapping child views and
     * returns on the first nonzero one.
     */
    public boolean isAnyDanmuPlaying() {
        if (container instanceof CartoonViewPager) {
            CartoonPagerAdaper pagerAdapter = (CartoonPagerAdaper) ((CartoonViewPager) container).getAdapter();
            if (pagerAdapter == null) {
                return false;
            }
            Page page = pagerAdapter.get(((CartoonViewPager) container).getCurrentItem());
            if (page == null) {
                return false;
            }
            DanmuViewController controller = page.getDanmuController();
            if (controller == null) {
                return false;
            }
            if (controller.getPlayState() != 0) {
                return true;
            }
            return false;
        } else if (container instanceof CartoonListView) {
            CartoonListView list = (CartoonListView) container;
            int top = container.getTop();
            int bottom = container.getBottom();
            int childCount = list.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CartoonPageView cartoonPageView = (CartoonPageView) list.getChildAt(i);
                if (cartoonPageView.getTop() > bottom || cartoonPageView.getBottom() < top) {
                    continue;
                }
                DanmuViewController danMuController = cartoonPageView.getDanmuController();
                if (danMuController == null) {
                    continue;
                }
                if (danMuController.getPlayState() != 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isEditing() {
        return danmuEdit;
    }

    public boolean isDanmuSwitchOn() {
        return danmuSwitchOn;
    }

    public boolean isDanmuEnabled() {
        return isDanmuSwitchOn();
    }

    public boolean isGuideShowing() {
        return guideShown;
    }

    public boolean canShowEdit() {
        return hasReadyVisiblePage();
    }

    /**
     * Weaker than isAllVisibleReady in list mode, where one overlapping child with a bitmap is
     * enough; in pager mode the two give the same answer.
     */
    public boolean hasReadyVisiblePage() {
        if (container == null) {
            return false;
        }
        if (container instanceof CartoonListView) {
            int top = container.getTop();
            int bottom = container.getBottom();
            int childCount = container.getChildCount();
            if (childCount == 0) return false;
            boolean anyReady = false;
            for (int i = 0; i < childCount; i++) {
                CartoonPageView cartoonPageView = (CartoonPageView) container.getChildAt(i);
                if (cartoonPageView.getTop() > bottom || cartoonPageView.getBottom() < top) {
                    continue;
                }
                if (cartoonPageView.hasPageBitmap()) {
                    anyReady = true;
                    break;
                }
            }
            return anyReady;
        } else {
            CartoonViewPager pager = (CartoonViewPager) container;
            if (pager == null) return false;
            if (container.getChildCount() <= 0) {
                return false;
            }
            CartoonPagerAdaper pagerAdaper = (CartoonPagerAdaper) ((CartoonViewPager) container).getAdapter();
            CartoonPageView cartoonPageView = null;
            if (pagerAdaper != null) {
                cartoonPageView = pagerAdaper.findCurrentPageView(pager);
            } else {
                return false;
            }
            if (cartoonPageView == null) {
                return false;
            }
            return cartoonPageView.hasPageBitmap();
        }
    }

    /**
     * After 300 ms every CartoonPageView child releases its image and showVisibleDanmu runs over
     * the live child count; the container field is read when the runnable runs.
     */
    public void refreshVisibleDanmuDelayed() {
        if (container != null) {
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    for (int i = 0; i < container.getChildCount(); i++) {
                        if (container.getChildAt(i) instanceof CartoonPageView) {
                            ((CartoonPageView) container.getChildAt(i)).releaseImage();
                        }
                    }
                    showVisibleDanmu(container.getChildCount());
                }
            }, 300);
        }
    }

    /**
     * Sends 920033 to the current app handler after the long-press timeout plus 200 ms, e.g. 700
     * ms for a 500 ms timeout, unless a visible list child's danmu is playing; pager mode never
     * counts as playing here.
     */
    public void sendDelayedPlayMessage() {
        boolean isDanmuPlaying = false;
        if (container instanceof CartoonViewPager) {
            updateScrollState(scrollState, scrollStopped);
        } else if (container instanceof CartoonListView) {
            CartoonListView list = (CartoonListView) container;
            int top = container.getTop();
            int bottom = container.getBottom();
            int childCount = list.getChildCount();
            for (int i = 0; i < childCount; i++) {
                CartoonPageView cartoonPageView = (CartoonPageView) list.getChildAt(i);
                if (cartoonPageView.getTop() > bottom || cartoonPageView.getBottom() < top) {
                    continue;
                }
                DanmuViewController danMuController = cartoonPageView.getDanmuController();
                if ((danMuController != null) && (danMuController.getPlayState() != 0)) {
                    isDanmuPlaying = true;
                }
            }
        }
        if (!isDanmuPlaying) {
            APP.getCurrHandler().sendEmptyMessageDelayed(920033, ViewConfiguration.getLongPressTimeout() + 200);
        }
    }

    /**
     * The badge is refreshed only when the stored value differs from the field, but danmu are
     * stopped whenever the switch reads off, even if it was already off.
     */
    public void syncDanmuSwitch() {
        boolean on = SPHelper.getInstance().getBoolean("key_danmu_switch", false);
        if (danmuSwitchOn != on) {
            danmuSwitchOn = on;
            refreshDanmuCountVisibility();
        }
        if (!on) {
            refreshDanmu(false);
        }
    }

    /**
     * Visible pages reset their image; list children outside the visible range instead have their
     * tagged page's controller set to play state 0.
     */
    public void pauseDanmu() {
        if (container instanceof CartoonViewPager) {
            CartoonPagerAdaper pagerAdaper = (CartoonPagerAdaper) ((CartoonViewPager) container).getAdapter();
            CartoonPageView cartoonPageView = pagerAdaper.findCurrentPageView((CartoonViewPager) container);
            if (cartoonPageView != null) {
                cartoonPageView.resetImage();
            }
        } else if (container instanceof CartoonListView) {
            CartoonListView list = (CartoonListView) container;
            int top = container.getTop();
            int bottom = container.getBottom();
            int count = list.getChildCount();
            for (int i = 0; i < count; i++) {
                CartoonPageView cartoonPageView = (CartoonPageView) list.getChildAt(i);
                if (cartoonPageView.getTop() <= bottom && cartoonPageView.getBottom() >= top) {
                    cartoonPageView.resetImage();
                } else {
                    Page page = (Page) cartoonPageView.getTag(R.id.tag_key);
                    if (page != null && page.getDanmuController() != null) {
                        DanmuViewController controller = page.getDanmuController();
                        controller.setPlayState(0);
                    }
                }
            }
        }
    }

    public void setDanmuEdit(boolean danmuEdit) {
        this.danmuEdit = danmuEdit;
    }

    /**
     * Applies to every CartoonPageView child that contains the image view, whether or not it
     * overlaps the visible range.
     */
    public void setDanmuVisibility(int visibility) {
        if (container == null) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof CartoonPageView) {
                ZoomImageView image = (ZoomImageView) container.getChildAt(i).findViewById(R.id.cartoon_viewpager_item_iv);
                if (image != null) {
                    image.setDanmuVisibility(visibility);
                }
            }
        }
    }

    public void setGuideDismissRunable(Runnable guideDismissRunnable) {
        this.guideDismissRunnable = guideDismissRunnable;
    }

    /**
     * Positions are stored as fractions of the page: in pager mode relative to imageContainer, so
     * x 300 in a rect with left 100 and width 800 gives 0.25.
     */
    public void addDanmuAtPoint(String text, String url, int x, int y, Rect imageContainer) {
        // text must be non-null; whitespace-only input is rejected with a toast before anything is
        // placed.
        if (TextUtils.isEmpty(text.trim())) {
            APP.showToast("弹幕内容不能为空");
            return;
        }
        if (container instanceof CartoonViewPager) {
            if (currentPage != null) {
                float realX = (float) (x - imageContainer.left) / (float) (imageContainer.width());
                float realY = (float) (y - imageContainer.top) / (float) (imageContainer.height());
                currentPage.showDanmu(text, url, realX, realY);
            }
        } else if (container instanceof CartoonListView) {
            CartoonListView list = (CartoonListView) container;
            ChapterPageAdapter adapter = (ChapterPageAdapter) ((CartoonListView) container).getAdapter();
            int childCount = list.getChildCount();
            int position = list.getFirstVisiblePosition();
            // List mode walks children alongside an adapter position starting at the first visible
            // one and uses the first child whose [top, bottom) contains y; y 450 in a child
            // spanning 300..900 gives realY 0.25.
            for (int i = 0; i < childCount; i++) {
                CartoonPageView pageView = (CartoonPageView) list.getChildAt(i);
                Page page = (Page) adapter.getItem(position);
                if (y >= pageView.getTop() && y < pageView.getBottom()) {
                    // realX is measured from the list's content left edge over the child's
                    // measured width.
                    float realX = (float) (x - list.getListLeft()) / pageView.getMeasuredWidth();
                    float realY = (float) (y - pageView.getTop()) / (pageView.getBottom() - pageView.getTop());
                    if (page != null) {
                        page.showDanmu(text, url, realX, realY);
                    }
                    break;
                }
                position++;
            }
        }
    }

    /**
     * Releases each page's controller and clears its pages in both adapters before clearing the
     * adapters, then drops the handler and quits its thread, so the next attachContainer builds a
     * fresh thread.
     */
    public void release(ChapterPageAdapter listViewAdapter, CartoonPagerAdaper viewPagerAdapter) {
        if (listViewAdapter != null) {
            List<Page> data = listViewAdapter.getData();
            int size = data == null ? 0 : data.size();
            for (int i = 0; i < size; i++) {
                Page page = data.get(i);
                if (page != null) {
                    page.releaseController();
                    page.clearPages();
                }
            }
            listViewAdapter.clear();
        }
        if (viewPagerAdapter != null) {
            List<Page> data = viewPagerAdapter.getData();
            int size = data == null ? 0 : data.size();
            for (int i = 0; i < size; i++) {
                Page page = data.get(i);
                if (page != null) {
                    page.releaseController();
                    page.clearPages();
                }
            }
            viewPagerAdapter.clear();
        }
        if (handler != null) {
            handler.removeCallbacks(null);
            handler = null;
        }
        if (handlerThread != null) {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    /**
     * Calls resume on each checked controller with a nonzero play state and returns whether any
     * had one; pager mode checks only the current page, list mode every overlapping child.
     */
    public boolean pauseDanmuIfPlaying() {
        if (container instanceof CartoonViewPager) {
            CartoonPagerAdaper pagerAdaper = (CartoonPagerAdaper) ((CartoonViewPager) container).getAdapter();
            if (pagerAdaper == null) {
                return false;
            }
            Page page = pagerAdaper.get(((CartoonViewPager) container).getCurrentItem());
            if (page == null) {
                return false;
            }
            DanmuViewController controller = page.getDanmuController();
            if (controller == null) {
                return false;
            }
            if (controller.getPlayState() != 0) {
                controller.resume();
                return true;
            }
            return false;
        } else if (container instanceof CartoonListView) {
            CartoonListView list = (CartoonListView) container;
            int top = container.getTop();
            int bottom = container.getBottom();
            int childCount = list.getChildCount();
            boolean paused = false;
            for (int i = 0; i < childCount; i++) {
                CartoonPageView cartoonPageView = (CartoonPageView) list.getChildAt(i);
                if (cartoonPageView.getTop() > bottom || cartoonPageView.getBottom() < top) {
                    continue;
                }
                DanmuViewController danMuController = cartoonPageView.getDanmuController();
                if (danMuController == null) {
                    continue;
                }
                if (danMuController.getPlayState() != 0) {
                    danMuController.resume();
                    paused = true;
                }
            }
            return paused;
        }
        return false;
    }

    /**
     * 弹幕引导入口：开关关闭、该引导已展示过或没有可见的已加载页面时不显示。
     *
     * @param activity 引导依附的 Activity
     * @param anchor   锚点视图
     * @param stageKey 引导标识，同时作为是否已展示的持久化键
     */
    public void showGuide(Activity activity, View anchor, String stageKey) {
        showGuideWithOptions(activity, anchor, stageKey, null);
    }

    /**
     * The switch, the persisted stageKey flag and a ready visible page are checked before anything
     * is created, so a skipped guide leaves guideShown unchanged.
     */
    public void showGuideWithOptions(Activity activity, View anchor, String stageKey, int[] param) {
        if (!danmuSwitchOn) {
            return;
        }
        if (SPHelperTemp.getInstance().getBoolean(stageKey, false)) {
            return;
        }
        if (!hasReadyVisiblePage()) {
            return;
        }
        // The helper and its listener are created once and reused; the listener clears guideShown
        // for every guide, but runs guideDismissRunnable and removes then sends 920032 only for
        // the switch guide.
        if (guideHelper == null) {
            guideHelper = new GuideHelper();
            guideHelper.setmIDismissListener(new GuideHelper.GuideDismissListener() {
                @Override
                public void onDismissed(String guide) {
                    guideShown = false;
                    if ("cartoonDanMuSwitch".equals(guide)) {
                        if (guideDismissRunnable != null) {
                            guideDismissRunnable.run();
                            guideDismissRunnable = null;
                        }
                        APP.removeMessage(920032);
                        APP.sendEmptyMessage(920032);
                    }
                }
            });
        }
        guideShown = true;
        // stageKey picks the guide: drag, count (shared by the switch and count-view keys), input
        // (which receives only whether param is non-null), or the generic guide.
        if ("cartoonDanMuDrag".equals(stageKey)) {
            guideHelper.showDanMuDragGuide(activity, stageKey, param);
        } else if ("cartoonDanMuSwitch".equals(stageKey) || "cartoonDanMuCountView".equals(stageKey)) {
            guideHelper.showDanMuCountGuide(activity, anchor, stageKey, param);
        } else if ("cartoonDanMuInput".equals(stageKey)) {
            guideHelper.showDanMuInputGuide(activity, anchor, stageKey, param != null);
        } else {
            guideHelper.showGuide(activity, anchor, stageKey);
        }
    }

    /**
     * Stops danmu in the current container; a null container is a no-op.
     */
    public void stopDanmuInContainer() {
        stopDanmuInGroup(container);
    }
}
