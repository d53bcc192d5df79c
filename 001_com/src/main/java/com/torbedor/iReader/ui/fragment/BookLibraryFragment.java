/*
 * Android fragment for a book library screen that pages through channel pages under a tab strip,
 * with a search field, scan icon, category link and more-channels button above them. onCreateView
 * builds the pager adapter from the "channel_my" list of ChannelManager and sets the pager to its
 * collapsed offset, then bindListeners wires the strip, pager and buttons. Whenever the current
 * page is instantiated or selected, bindScrollLinkage finds the first ILibraryTabLinkageItem in
 * that page's view tree and listens to its scrolling. That scrolling moves the pager and
 * mainContent between 0 and maxOffset and keeps float views on the current and adjacent pages in
 * step. The fields isAtTop, tabLinkageItem, floatViewOffset and tabClickedByUser carry state
 * between these callbacks. Lifecycle calls are forwarded to the current channel fragment, and a
 * one-off guide is scheduled on resume and released on pause, stop and back.
 */
package com.torbedor.iReader.ui.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.collection.ArrayMap;
import androidx.collection.SimpleArrayMap;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.Platform.Collection.behavior.BEvent;
import com.torbedor.iReader.Platform.Collection.behavior.EventMapData;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.app.URL;
import com.torbedor.iReader.app.ui.ActivityBase;
import com.torbedor.iReader.bookLibrary.model.Channel;
import com.torbedor.iReader.bookLibrary.model.ChannelManager;
import com.torbedor.iReader.bookshelf.ui.BookshelfIntentRouter;
import com.torbedor.iReader.guide.GuideHelper;
import com.torbedor.iReader.online.ui.CustomWebView;
import com.torbedor.iReader.plugin.PluginFactory;
import com.torbedor.iReader.theme.loader.ThemeManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.adapter.ChannelPagerAdapter;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.CustomNestedScrollView;
import com.torbedor.iReader.ui.view.InterceptScrollViewPager;
import com.torbedor.iReader.ui.view.LibraryFrameLayout;
import com.torbedor.iReader.ui.view.booklibrary.SlidingCenterTabStrip;
import com.torbedor.iReader.ui.view.widget.ILibraryTabLinkageItem;
import com.torbedor.iReader.ui.view.widget.OnScrollChangedListener;
import com.torbedor.iReader.ui.view.widget.PlayTrendsView;
import com.torbedor.iReader.voice.AudioPlayEntryUtils;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.Map;

import app.core.BookLibraryPresenter;
import app.core.GuideConfig;

public class BookLibraryFragment extends BaseFragment<BookLibraryPresenter> {
    /**
     * Length of the scroll-to-top animation in refreshView.
     */
    private static final long ANIM_DURATION_MS = 500;
    private LinearLayout appBar;
    private RelativeLayout contentContainer;
    private EditText searchInput;
    private ImageView scanIcon;
    private ImageView shadeImage;
    private TextView categoryText;
    private PlayTrendsView playTrendsView;
    private ViewGroup searchInputContainer;
    private SlidingCenterTabStrip channelStrip;
    private ImageView moreChannelIcon;
    private Drawable moreChannelDrawable;
    private InterceptScrollViewPager channelViewPager;
    private ChannelPagerAdapter channelAdapter;
    private LibraryFrameLayout mainContent;
    /**
     * Set in onCreateView to 50dp minus one pixel, so at a density of 3 it is 150 - 1 = 149 px;
     * every offset in the scroll linkage is clamped to this value.
     */
    private int maxOffset;// 最多偏移的距离
    private float touchSlop;// 触碰的最小移动距离
    /**
     * Last value passed to setFloatViewOffset, exposed through getVerticalOffset.
     */
    private int floatViewOffset = 0;// FloatView的偏移量
    private ILibraryTabLinkageItem tabLinkageItem;// 当前页面的滑动组件
    /**
     * Set in onTabClick before the pager moves and read then reset in onPageSelected, so the
     * report says "click" only for a tab tap and "slide" for a swipe.
     */
    private boolean tabClickedByUser = false;// 用于区分是用户点击还是手势滑动
    /**
     * Cached collapse state of mainContent; it is re-read from mainContent each time a page is
     * bound, because the header may have moved while another page was active.
     */
    private boolean isAtTop = true;// 标记mainContent是否在初始位置--不偏移

    /**
     * True between start and end of the refreshView animator; a second refreshView during that
     * window reloads the page instead of starting another animation.
     */
    private boolean scrollAnimating;

    private CustomNestedScrollView nestedScrollView;

    private GuideHelper guideHelper;

    /**
     * Pending guide task, kept so releaseGuide can cancel it before it runs.
     */
    private Runnable freeChannelGuideRunnable;

    public BookLibraryFragment() {
        // The presenter is attached at construction, before any view exists.
        setPresenter(new BookLibraryPresenter(this));
    }

    /**
     * Cancels a guide that is still waiting on the strip and dismisses one already shown; both
     * references are cleared so the next showFreeChannelGuide starts fresh.
     */
    private void releaseGuide() {
        if (channelStrip != null && freeChannelGuideRunnable != null) {
            channelStrip.removeCallbacks(freeChannelGuideRunnable);
            freeChannelGuideRunnable = null;
        }
        if (guideHelper != null) {
            guideHelper.dismissGuide();
            guideHelper = null;
        }
    }

    /**
     * 递归遍历布局，寻找第一个滑动组件
     *
     * @return 找到的滑动组件，没有则返回null
     */
    private ILibraryTabLinkageItem findTabLinkageItem(ViewGroup layout) {
        // A null layout, for example a page whose view is not created yet, yields null. The search
        // is depth-first in child order, so a match deep inside an earlier sibling wins over a
        // later sibling.
        if (layout == null) return null;
        View child;
        for (int i = 0; i < layout.getChildCount(); i++) {
            child = layout.getChildAt(i);
            if (child instanceof ILibraryTabLinkageItem) {
                return (ILibraryTabLinkageItem) child;
            } else if (child instanceof ViewGroup) {
                // 向子布局继续查找
                ILibraryTabLinkageItem view = findTabLinkageItem((ViewGroup) child);
                if (view != null) return view;
            }
        }
        return null;
    }

    // 绑定ScrollView与TabStrip、mainContent的关系
    private void bindScrollLinkage(int position) {
        // Returns without rebinding when the adapter, its list, the channel or its fragment client
        // is missing; the old listener then stays attached.
        if (channelAdapter == null || channelAdapter.getChannelList() == null
                || channelAdapter.getChannelList().get(position) == null
                || channelAdapter.getChannelList().get(position).mFragmentClient == null)
            return;
        Fragment currentFragment = channelAdapter.getChannelList().get(position).mFragmentClient.getFragment();
        if (currentFragment == null) return;
        // The previous page's scroll component is detached first, so it can no longer move the
        // header after the page changes.
        if (tabLinkageItem != null) {
            tabLinkageItem.setOnScrollChangedListener(null);
            tabLinkageItem = null;
        }
        tabLinkageItem = findTabLinkageItem((ViewGroup) currentFragment.getView());
        // 延迟绑定滑动监听
        if (tabLinkageItem != null) {
            // The listener is attached on the Handler from getHandler, which is the current
            // channel fragment's handler when one exists, 50 ms later.
            getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // 切换模式，需要判断是否处于顶部的状态
                    if (tabLinkageItem == null) return;
                    // Half the page scroll drives the header, so the page scrolls twice as far as
                    // the header moves: scrollY 200 gives 100, and with maxOffset 149 the pager
                    // offset is 149 - 100 = 49.
                    int offset2 = tabLinkageItem.getCustomScrollY() / 2;
                    isAtTop = mainContent.isAtTop();
                    if (isAtTop) {
                        channelViewPager.setIsCanSpread(true);
                        // 根据滑动组件的滑动状态，设置ViewPager的位置
                        int offset = maxOffset - (offset2 > maxOffset ? maxOffset : offset2);
                        channelViewPager.setOffset(offset);
                    } else {
                        // When the header is collapsed, the pager may expand again only if the
                        // page is already scrolled past twice maxOffset; otherwise it stays pinned
                        // until the user scrolls back up.
                        if (offset2 < maxOffset) {
                            channelViewPager.setIsCanSpread(false);
                        } else {
                            channelViewPager.setIsCanSpread(true);
                        }
                    }
                    // Float views follow the pager: its translationY minus maxOffset, so a
                    // translation of 49 with maxOffset 149 gives -100.
                    setFloatViewOffset((int) (channelViewPager.getTranslationY() - maxOffset));
                    tabLinkageItem.setOnScrollChangedListener(new OnScrollChangedListener() {
                        @Override
                        public void onScrollChanged(ILibraryTabLinkageItem scrollable, int dx, int dy) {

                            // Same halving as above, recomputed for each scroll event.
                            int offset = scrollable.getCustomScrollY() / 2;
                            // 初始未滑动(dx = dy = -1)或已回到可展开区域时，mainContent回到初始位置
                            if ((dx == -1 && dy == -1 || offset < maxOffset && channelViewPager.isCanSpread()) && !isAtTop) {
                                isAtTop = true;
                                mainContent.setOffset(0);
                                return;
                            }
                            if (channelViewPager.isCanSpread()) {
                                // 根据滑动组件的滑动状态，设置ViewPager的位置
                                int offset_ = maxOffset - (offset > maxOffset ? maxOffset : offset);
                                channelViewPager.setOffset(offset_);
                            }
                            // 滑动距离超过touchSlop时才改变mainContent的偏移
                            if (dy > 0 && dy > touchSlop) {
                                // Scrolling down past maxOffset collapses mainContent by the full
                                // maxOffset; below that, and while the pager may spread, it stays
                                // open.
                                if (offset >= maxOffset) {
                                    mainContent.setOffset(maxOffset);
                                    channelViewPager.setIsCanSpread(true);
                                    isAtTop = false;
                                } else if (channelViewPager.isCanSpread()) {
                                    mainContent.setOffset(0);
                                    isAtTop = true;
                                }
                            } else if (dy < 0 && dy < -touchSlop && offset >= maxOffset) {
                                mainContent.setOffset(0);
                                isAtTop = true;
                                channelViewPager.setIsCanSpread(true);
                            }
                            setFloatViewOffset((int) (channelViewPager.getTranslationY() - maxOffset));
                        }
                    });

                }
            }, 50);
        }
    }

    // 绑定监听事件
    private void bindListeners() {
        // 绑定ScrollView与TabStrip、mainContent的关系
        channelAdapter.setOnInstantiateItemCallBack(new ChannelPagerAdapter.InstantiateCallback() {
            @Override
            public void onInstantiateItem(int position) {
                if (position == channelViewPager.getCurrentItem()) {
                    bindScrollLinkage(position);
                }
            }
        });
        // Listens to the pager through the strip, which passes page events on to this delegate.
        channelStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // 禁止父布局拦截触摸事件
                channelViewPager.getParent().requestDisallowInterceptTouchEvent(true);
            }

            @Override
            public void onPageSelected(int i) {
                // Any failure while building or sending the report is swallowed, so the flag reset
                // and rebinding below still run.
                try {
                    // 上报切换频道事件
                    EventMapData mapData = new EventMapData();
                    mapData.page_type = "top_nav";
                    mapData.cli_res_type = "freq";
                    mapData.cli_res_name = channelStrip.getSelectedTab() == null ? "" : channelStrip.getSelectedTab().title;
                    SimpleArrayMap map = new ArrayMap();
                    map.put("act_type", tabClickedByUser ? "click" : "slide");
                    mapData.ext = map;
                    Util.clickEvent(mapData);
                } catch (Throwable throwable) {
                }
                tabClickedByUser = false;
                // Rebinding moves the header linkage to the newly selected page.
                bindScrollLinkage(i);
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
                // WebView timers are paused while the pager is being dragged or settling and
                // resumed once it is idle.
                if (arg0 == ViewPager.SCROLL_STATE_IDLE) {
                    APP.resumeWebViewTimers();
                } else {
                    APP.pauseWebViewTimers();
                }
            }
        });
        // 点击tabstrip的时候更新下标页
        channelStrip.setDelegateTabClickListener(new SlidingCenterTabStrip.OnTabClickListener() {

            @Override
            public void onTabClick(int position) {
                // Must be set before setCurrentItem, because onPageSelected reads it to report a
                // click.
                tabClickedByUser = true;
                // 相距不超过2页时平滑切换
                if (Math.abs(channelViewPager.getCurrentItem() - position) <= 2) {
                    channelViewPager.setCurrentItem(position, true);
                } else {
                    channelViewPager.setCurrentItem(position, false);
                }
            }
        });
        searchInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PluginFactory.launchSearchPlugin(getActivity(), 2);
            }
        });
        scanIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Delegates to openCapture so both share the capture route.
                openCapture(getActivity());
            }
        });

        categoryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCoverFragmentManager().startFragment(WebFragment.newInstanceWithUrl(URL.URL_ONLINE_CATEGORY));
            }
        });
        // 更多频道按钮
        moreChannelIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // item需要实现 Parcelable 接口
                Bundle bundle = new Bundle();
                // 获取当前处于选中状态的Channel的下标
                bundle.putInt("currSelected", channelViewPager.getCurrentItem());
                // 实现Parcelable接口的类型参数必须是 ArrayList 包装的
                bundle.putParcelableArrayList("original_channels", channelAdapter.getChannelList());
                // The manager screen gets the current index and the full channel list, and its
                // close callback feeds the result to applyChannels.
                final ChannelManagerFragment channelManage = ChannelManagerFragment.newInstanceWithArgs(bundle);
                getCoverFragmentManager().startFragment(channelManage);
                // 设置关闭窗口回调事件
                channelManage.setOnCloseListener(new ChannelManagerFragment.CloseListener() {
                    @Override
                    public void onCloseChannels(ArrayList<Channel> channelList, int select, boolean cgd) {
                        applyChannels(channelList, select, cgd);
                    }
                });
                EventMapData mapData = new EventMapData();
                mapData.page_type = "top_nav";
                mapData.cli_res_type = "more";
                Util.clickEvent(mapData);
            }
        });
    }

    /**
     * Runs only while the fragment is showing and when GuideConfig allows this guide; the guide is
     * shown 300 ms later, anchored to the strip.
     */
    private void showFreeChannelGuide() {
        if (!isShowing()) return;
        if (!GuideConfig.shouldShowGuide("guide_free_channel", 1002))
            return;
        freeChannelGuideRunnable = new Runnable() {
            @Override
            public void run() {
                // The reference is cleared first, so releaseGuide no longer tries to cancel a task
                // that has already run.
                freeChannelGuideRunnable = null;
                if (guideHelper == null) {
                    guideHelper = new GuideHelper();
                }
                guideHelper.showGuide(getActivity(), channelStrip, "guide_free_channel");
            }
        };
        channelStrip.postDelayed(freeChannelGuideRunnable, 300);

    }

    // 修改当前及相邻页FloatView的位置
    private void setFloatViewOffset(int offset) {
        // Stored even when the pager is absent, so getVerticalOffset always returns the last
        // requested value.
        floatViewOffset = offset;
        ArrayList<Channel> list;
        if (channelViewPager != null) {
            int position = channelViewPager.getCurrentItem();
            list = channelAdapter.getChannelList();
            if (list == null || list.size() == 0) return;
            // Covers the current page and its neighbours within bounds: position 0 of 5 gives
            // 0..1, position 4 gives 3..4, and a single page gives 0..0, matching the offscreen
            // limit of 1.
            int start = position > 0 ? position - 1 : position;
            int end = position < list.size() - 1 ? position + 1 : position;
            Channel channel;
            for (int i = start; i <= end; i++) {
                channel = list.get(i);
                if (channel != null && channel.mFragmentClient != null && channel.mFragmentClient.getFragment() != null) {
                    if (channel.mFragmentClient.getFragment().mFloatView != null) {
                        // The negated offset is applied, so -100 moves each float view down by 100
                        // px.
                        channel.mFragmentClient.getFragment().mFloatView.setTranslationY(-offset);
                        channel.mFragmentClient.getFragment().mFloatView.setOutsideOffset(-offset);
                    }
                }
            }

        }
    }

    /**
     * 外部设置显示的Channel条目
     *
     * @param position 对应索引栏目
     */
    public void setCurrentChannel(int position) {
        // Positions at or beyond the adapter's count are ignored.
        if (channelViewPager != null && position < channelViewPager.getAdapter().getCount()) {
            channelViewPager.setCurrentItem(position);
        }
    }

    // 滚到顶部刷新
    public void refreshView() {
        // For a web page the first call scrolls it to the top, and a call when it is already at
        // the top (or still animating there) reloads it and reports a pull. Any other page handles
        // its own scroll to top.
        if (channelAdapter.getCurrentFragment() instanceof WebFragment) {
            final CustomWebView webView = ((WebFragment) channelAdapter.getCurrentFragment()).getWebView();
            if (webView != null) {
                final int scrollY = webView.getScrollY();
                if (scrollY <= 0 || scrollAnimating) {
                    webView.reload();
                    EventMapData mapData = new EventMapData();
                    mapData.biz_type = "";
                    mapData.page_type = "freq";
                    mapData.page_name = ((WebFragment) channelAdapter.getCurrentFragment()).getPageName();
                    mapData.page_key = ((WebFragment) channelAdapter.getCurrentFragment()).getPageKey();
                    mapData.cli_res_type = "tab_pull";
                    Util.clickEvent(mapData);
                } else {
                    // Maps animated values 1..100 to a fraction of the start position: from
                    // scrollY 1000, value 50 scrolls to 500 and value 100 to 0.
                    ValueAnimator valueAnimator = ValueAnimator.ofInt(1, 100);
                    valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                        @Override
                        public void onAnimationUpdate(ValueAnimator animation) {
                            float a = (int) animation.getAnimatedValue() / 100f;
                            webView.scrollTo(0, (int) (scrollY - scrollY * a));
                        }
                    });
                    valueAnimator.addListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            scrollAnimating = false;
                        }

                        @Override
                        public void onAnimationStart(Animator animation) {
                            scrollAnimating = true;
                        }
                    });
                    valueAnimator.setDuration(ANIM_DURATION_MS);
                    valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
                    valueAnimator.start();
                    Map<String, String> param = new ArrayMap<>();
                    param.put("page_type", "tab_bar");
                    param.put("cli_res_type", "fn_tab");
                    param.put("cli_res_id", String.valueOf(1));
                    param.put("act_type", "top");
                    // The scroll-to-top tap is reported as a separate event from the reload.
                    BEvent.clickEvent(param,true,null);
                }
            }
        } else {
            if (channelAdapter.getCurrentFragment() != null) channelAdapter.getCurrentFragment().onSmoothScrollToTop();
        }
    }

    // 打开扫描
    public void openCapture(Activity activity) {
        BookshelfIntentRouter.startCaptureActivity(activity);
    }

    /**
     * Runs on the handler from getHandler. When cgd is true the list is replaced with a copy and
     * the pager and strip are rebound before selecting; a null list empties the adapter and paints
     * the pager white. Otherwise only the selection moves, using the same two-page rule as tab
     * taps.
     */
    public void applyChannels(final ArrayList<Channel> channels, final int select, final boolean cgd) {
        getHandler().post(new Runnable() {

            @Override
            public void run() {
                if (cgd) {
                    if (channels == null) {
                        channelAdapter.setChannelList(null);
                        channelViewPager.setBackgroundColor(Color.WHITE);
                    } else {
                        channelAdapter.setChannelList(new ArrayList<>(channels));
                    }
                    // Setting the adapter again makes the pager drop its pages and rebuild them
                    // from the new list.
                    channelViewPager.setAdapter(channelAdapter);
                    channelStrip.setViewPager(channelViewPager);
                    channelViewPager.setCurrentItem(select);
                } else {
                    if (channelViewPager.getCurrentItem() != select) {
                        // 相距不超过2页时平滑切换
                        if (Math.abs(channelViewPager.getCurrentItem() - select) <= 2) {
                            channelViewPager.setCurrentItem(select, true);
                        } else {
                            channelViewPager.setCurrentItem(select, false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public Handler getHandler() {
        // Posts in this fragment go to the current channel fragment's handler when there is one,
        // and fall back to the base handler otherwise.
        return channelAdapter != null && channelAdapter.getCurrentFragment() != null ? channelAdapter.getCurrentFragment().getHandler() : super.getHandler();
    }

    public int getVerticalOffset() {
        return floatViewOffset;
    }

    @Override
    public boolean onBackPress() {
        // The guide is released before back is handled, and the current channel fragment gets the
        // first chance to consume the back press.
        releaseGuide();
        if (channelAdapter.getCurrentFragment() != null) return channelAdapter.getCurrentFragment().onBackPress();
        return super.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_booklibrary, container, false);
        searchInput = root.findViewById(R.id.et_search_input_view);
        appBar = root.findViewById(R.id.appbar);
        scanIcon = root.findViewById(R.id.iv_search_scan);
        shadeImage = root.findViewById(R.id.iv_shade_img);
        categoryText = root.findViewById(R.id.tv_category);
        playTrendsView = root.findViewById(R.id.audio_playentry_booklibrary);
        playTrendsView.setDefaultPadding();
        playTrendsView.setApplyTheme(false);
        // Only the left padding is cleared; the defaults applied above are kept on the other
        // sides.
        playTrendsView.setPadding(0, playTrendsView.getPaddingTop(), playTrendsView.getPaddingRight(), playTrendsView.getPaddingBottom());
        // Registered here and removed in onDestroy, so the view is unregistered once the fragment
        // is destroyed.
        AudioPlayEntryUtils.addView(playTrendsView);
        searchInputContainer = root.findViewById(R.id.ll_search_input_view);
        contentContainer = root.findViewById(R.id.fl_content_container);
        mainContent = root.findViewById(R.id.main_content);
        channelStrip = root.findViewById(R.id.channel_strip);
        moreChannelIcon = root.findViewById(R.id.iv_more_channel);
        channelViewPager = root.findViewById(R.id.channel_viewpager);
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        // Tints the more-channels icon with the theme colour; onThemeChanged repeats this when the
        // theme changes.
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelIcon.setImageDrawable(moreChannelDrawable);
        // The initial channel list is taken from the "channel_my" entry of the channel manager's
        // final data.
        channelAdapter = new ChannelPagerAdapter(getCoverFragmentManager(), (ArrayList<Channel>) ChannelManager.getInstance().getFinalData().get("channel_my"), nestedScrollView, this);
        channelViewPager.setAdapter(channelAdapter);
        channelAdapter.setViewPager(channelViewPager);
        // One page on each side is kept alive, which is the range setFloatViewOffset updates.
        channelViewPager.setOffscreenPageLimit(1);
        // mainContent最大偏移量（50dp-1）
        maxOffset = Util.dipToPixel(getResources(), 50) - 1;
        touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop(); // 获得触碰的最小移动距离
        // viewpager初始状态的偏移量
        channelViewPager.setOffset(maxOffset);
        // The strip is bound only after the initial offset is set, and bindListeners runs after
        // the strip has the pager.
        channelStrip.setViewPager(channelViewPager);
        addThemeView(channelStrip);
        // 绑定监听事件
        bindListeners();
        // With a transparent status bar, mainContent is pushed down by the status bar height.
        if (((ActivityBase) getActivity()).isTransparentStatusBarAble()) {
            mainContent.setPadding(mainContent.getPaddingLeft(), Util.getStatusBarHeight(), mainContent.getPaddingRight(), mainContent.getPaddingBottom());
        }
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        ((ViewGroup) root).setClipToPadding(false);
        return root;
    }

    @Override
    public void onDestroy() {
        AudioPlayEntryUtils.removeView(playTrendsView);
        super.onDestroy();
    }

    @Override
    public void onPause() {
        // Each lifecycle step is forwarded to the current channel fragment only after this
        // fragment's own step has run.
        super.onPause();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null)
            channelAdapter.getCurrentFragment().onPause();
        // Guide is torn down whenever the screen pauses; onResume schedules it again if
        // GuideConfig still allows it.
        releaseGuide();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null)
            channelAdapter.getCurrentFragment().onResume();
        showFreeChannelGuide();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null)
            channelAdapter.getCurrentFragment().onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (channelAdapter != null && channelAdapter.getCurrentFragment() != null)
            channelAdapter.getCurrentFragment().onStop();
        releaseGuide();
    }

    @Override
    public void onThemeChanged(boolean nightModeChanged) {
        super.onThemeChanged(nightModeChanged);
        // Re-applies the same title-bar background, icon tint and audio indicator colour from the
        // new theme.
        appBar.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        moreChannelDrawable = APP.getResources().getDrawable(R.drawable.booklibrary_more_channel_selector);
        moreChannelDrawable.setColorFilter(ThemeManager.getInstance().getColor(R.color.theme_image_color), PorterDuff.Mode.SRC_ATOP);
        moreChannelIcon.setImageDrawable(moreChannelDrawable);
        playTrendsView.setAnimColor(ThemeManager.getInstance().getColor(R.color.bookshelf_icon_selector));
    }

    @Override
    public void replaceFragment(BaseFragment a, BaseFragment b) {
        super.replaceFragment(a, b);
        // The channel adapter gets the same replacement, so both stay in step.
        channelAdapter.replaceFragment(a, b);
    }
}
