/*
 * Hosts the message screen: a pager with a reminder page and a system-notice page under a tab
 * strip, plus an edit mode with a top bar and a bottom action bar. onCreateView builds both pages
 * once and drives their lifecycle by hand; onViewCreated wires page selection and opens the tab
 * that has unread messages. A long press enters edit mode: both bars appear, paging locks, and the
 * page's check callbacks drive selectState and the bar text; back or the top bar's tag-1 button
 * leaves it. Unread counts are read from MsgCenterManager by type name.
 */
package com.torbedor.iReader.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.ViewPager;

import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.bookshelf.ui.BookSHUtil;
import com.torbedor.iReader.message.adapter.MessagePagerAdapter;
import com.torbedor.iReader.theme.listener.OnThemeChangedListener;
import com.torbedor.iReader.thirdplatform.push.MsgCenterManager;
import com.torbedor.iReader.tools.ThemeUtil;
import com.torbedor.iReader.tools.Util;
import com.torbedor.iReader.ui.extension.view.ZYViewPager;
import com.torbedor.iReader.ui.fragment.base.BaseFragment;
import com.torbedor.iReader.ui.view.widget.dialog.IDefaultFooterListener;
import com.torbedor.iReader.ui.view.widget.slidingBar.SlidingTabStrip;
import com.torbedor.iReader.widget.MessageBottomNavigationLayout;
import com.torbedor.iReader.widget.MessageTopEditLayout;
import com.torbedor.read.edu.R;

import java.util.ArrayList;
import java.util.List;

public class MessageFragment extends BaseFragment implements MessageBaseFragment.OnMsgCountChangedListener, OnThemeChangedListener, MessageBaseFragment.OnLongClickListener {
    /**
     * Selection states kept in selectState. NONE means nothing is selected. SOME means items are
     * selected but none count as checkable. ALL means the selected count equals the checkable
     * count. PARTIAL means only some selected items are checkable. onCheckChanged picks the state,
     * and the bottom bar's select button reads it.
     */
    public static final int SELECT_ALL = 2;
    public static final int SELECT_NONE = 0;
    public static final int SELECT_PARTIAL = 3;
    public static final int SELECT_SOME = 1;
    /**
     * Child pages in pager order: the pager position, the tab index and the list index are the
     * same number, so 0 is the reminder page and 1 the system page.
     */
    private List<MessageBaseFragment> fragments;
    private View header;
    private MessagePagerAdapter pagerAdapter;
    private View rootView;
    private MessageTopEditLayout topEditLayout;
    private SlidingTabStrip tabStrip;
    private ZYViewPager viewPager;
    /**
     * Both edit bars are non-null only while edit mode is shown, and the remove methods set them
     * back to null. onCheckChanged treats a null bottom bar as the sign that edit mode has ended.
     */
    private MessageBottomNavigationLayout bottomNavLayout = null;
    private RelativeLayout rootLayout = null;
    /**
     * Written only by the check listener installed in enterEditMode; read by the bottom bar's
     * select button.
     */
    private int selectState = SELECT_NONE;

    /**
     * Empty here. It receives the flag from onMsgCountChanged, so a subclass can react when a
     * page's message list turns empty or non-empty.
     */
    public void onEditStatusHook(boolean isEdit) {
    }

    /**
     * Undoes addBottomNavLayout: detaches the bar and sets the pager's bottom margin back to 0.
     * Does nothing when no bar is attached.
     */
    public void removeBottomNavLayout() {
        if (this.bottomNavLayout != null) {
            BookSHUtil.removeFromParent(this.bottomNavLayout);
            this.bottomNavLayout = null;
            RelativeLayout.LayoutParams lpViewPager = (RelativeLayout.LayoutParams) this.viewPager.getLayoutParams();
            lpViewPager.bottomMargin = 0;
            this.viewPager.setLayoutParams(lpViewPager);
        }
    }

    public void removeTopEditLayout() {
        if (this.topEditLayout != null) {
            BookSHUtil.removeFromParent(this.topEditLayout);
            this.topEditLayout = null;
        }
    }

    @Override
    public void assembleToolbar() {
        mToolbar.setTitle(R.string.message_topbar_title);
        mToolbar.inflateMenu(R.menu.menu_message);
        mToolbar.onThemeChanged(true);
    }

    @Override
    public void onLongClick(int itemCount) {
        // The current pager index picks the page from fragments, which relies on the list and the
        // pager having the same order.
        MessageBaseFragment currentFragment = this.fragments.get(this.viewPager.getCurrentItem());
        if (currentFragment == null) {
            return;
        }
        // Edit mode is entered first, so the check listener is already set when the pressed item
        // is checked.
        enterEditMode(currentFragment);
        currentFragment.setItemChecked(itemCount, true);
    }

    @Override
    public boolean handleMessage(Message message) {
        boolean isHandled = false;
        switch (message.what) {
            // For code 910031 the stored unread count is reset to 0 and the tab points are
            // redrawn. The message is consumed and never reaches super.
            case 910031:
                MsgCenterManager.getInstance().setMsgNum(0);
                updateTabIndicators();
                isHandled = true;
                break;
        }
        if (isHandled) {
            return isHandled;
        }
        return super.handleMessage(message);
    }

    @Override
    public void onMsgCountChanged(boolean isMsgEmpty) {
        onEditStatusHook(isMsgEmpty);
    }

    @Override
    public boolean onBackPress() {
        MessageBaseFragment currentFragment = this.fragments.get(this.viewPager.getCurrentItem());
        if (currentFragment == null) {
            return true;
        }
        // In edit mode, back only leaves edit mode and is consumed; the next back press reaches
        // super.
        if (currentFragment.isEditStatus()) {
            exitEditMode(currentFragment);
            return true;
        }
        return super.onBackPress();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The view and both child pages are built only on the first call. Later calls return the
        // cached rootView with its pager, pages and listeners intact.
        if (this.rootView == null) {
            this.rootView = inflater.inflate(R.layout.message_activity, container, false);
            this.rootLayout = (RelativeLayout) this.rootView.findViewById(R.id.message_root);
            this.header = this.rootView.findViewById(R.id.ll_header);
            this.header.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
            this.tabStrip = (SlidingTabStrip) this.rootView.findViewById(R.id.message_strip);
            this.viewPager = (ZYViewPager) this.rootView.findViewById(R.id.message_viewpager);
            this.fragments = new ArrayList<>();
            this.fragments.add(new MessageRemindFragment());
            this.fragments.add(new MessageSysNotifiFragment());
            // The child pages are driven through their lifecycle by hand and hosted inside the pager
            for (MessageBaseFragment childFragment : this.fragments) {
                childFragment.setCoverFragmentManager(getCoverFragmentManager());
                // Util.setField fills the child's mParentFragment and, after onCreateView, its
                // mView by name. The calls follow the framework's order: attach, create, create
                // view, view created, activity created.
                Util.setField(childFragment, "mParentFragment", this);
                childFragment.onAttach(getActivity());
                childFragment.onCreate(savedInstanceState);
                View childView = childFragment.onCreateView(LayoutInflater.from(getActivity()), this.viewPager, savedInstanceState);
                Util.setField(childFragment, "mView", childView);
                childFragment.onViewCreated(childView, savedInstanceState);
                childFragment.onActivityCreated(savedInstanceState);
                childFragment.setOnMsgCountChanged(this);
                childFragment.setOnLongClickListener(this);
            }
            // The adapter gets the same list, so its page order is that of fragments. The strip
            // then takes its tabs from the pager.
            this.pagerAdapter = new MessagePagerAdapter(this.fragments);
            this.viewPager.setAdapter(this.pagerAdapter);
            this.tabStrip.setViewPager(this.viewPager);
        }
        return this.rootView;
    }

    @Override
    public void onFragmentResult(int requestCode, int resultCode, Intent data) {
        super.onFragmentResult(requestCode, resultCode, data);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The current page is saved under "viewpager", the key onViewStateRestored reads back.
        // Before onCreateView the pager is null and nothing is stored.
        if (this.viewPager != null) {
            outState.putInt("viewpager", this.viewPager.getCurrentItem());
        }
    }

    @Override
    public void onThemeChanged(boolean isNightTheme) {
        super.onThemeChanged(isNightTheme);
        this.header.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
    }

    @Override
    public boolean onToolMenuItemClick(MenuItem item) {
        // Every toolbar menu item, whichever one was clicked, starts markAllAsRead before the item
        // is passed to super.
        markAllAsRead();
        return super.onToolMenuItemClick(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The page listener is installed before restoreTab, which may move the pager to page 1.
        addPageListener();
        restoreTab();
    }

    @Override
    public void onViewStateRestored(Bundle outState) {
        // With no saved state this returns before calling super. Otherwise the saved page (default
        // 0) is selected, and the adapter is refreshed when one is set.
        if (outState == null) {
            return;
        }
        super.onViewStateRestored(outState);
        int curPos = outState.getInt("viewpager", 0);
        if (this.viewPager.getAdapter() != null) {
            this.viewPager.setCurrentItem(curPos);
            this.viewPager.getAdapter().notifyDataSetChanged();
        }
    }

    private void restoreTab() {
        // Example: 0 reminders and 3 system messages give type 1, so the pager jumps to page 1
        // without animation and gets the same scroll index. For type 0, page 0 is loaded directly,
        // because ViewPager fires no page-selected event when asked for the page it already shows.
        int type = updateTabIndicators();
        if (type == 0) {
            this.fragments.get(0).loadWhenAttached();
        } else {
            this.viewPager.setCurrentItem(type, false);
            this.viewPager.setScrollIndex(type);
        }
    }

    private void addPageListener() {
        this.tabStrip.setDelegatePageListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                Log.e("TEST", "onPageSelected=" + position);
                // Each selection syncs the pager's scroll index, then asks the chosen page to load
                // and to refresh its count state.
                MessageFragment.this.viewPager.setScrollIndex(position);
                MessageFragment.this.fragments.get(position).loadWhenAttached();
                MessageFragment.this.fragments.get(position).updateMsgCountState();
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }
        });
    }

    private void markAllAsRead() {
        String title = APP.getString(R.string.mark_all_messages_as_read);
        final MessageBaseFragment current = this.fragments.get(this.viewPager.getCurrentItem());
        // A page whose total count is 0 or less only gets a toast; any other case shows a confirm
        // dialog. current is final so that the dialog callback marks the page that was shown when
        // the menu was clicked.
        if (current != null && current.getMessageTotalCount() <= 0) {
            APP.showToast(R.string.no_unread_messages);
        } else {
            APP.showDialog(title, new IDefaultFooterListener() {
                @Override
                public void onEvent(int msgType, Object obj) {
                    // Only event 11 with a non-null page goes on to mark all as read. Event 12 and
                    // every other type return.
                    if (12 == msgType || 11 != msgType || current == null) {
                        return;
                    }
                    current.markAllAsRead();
                }
            }, (Object) null);
        }
    }

    private void showClearDialog(final MessageBaseFragment fragment) {
        APP.showDialog(APP.getString(R.string.clear_message), APP.getString(R.string.message_clear_tip), new IDefaultFooterListener() {
            @Override
            public void onEvent(int msgType, Object obj) {
                if (1 == msgType) {
                    return;
                }
                boolean isOK = 11 == msgType;
                if (isOK) {
                    fragment.loadLocal();
                }
            }
        }, (Object) null);
    }

    private void enterEditMode(final MessageBaseFragment fragment) {
        // Paging stays locked so that the selection and both bars stay tied to this one page until
        // exitEditMode unlocks it.
        this.viewPager.setCanScroll(false);
        String title = fragment.getPageTitle();
        // The page title and its total count become the top bar's subtitle.
        int totalCount = fragment.getMessageTotalCount();
        addTopEditLayout(fragment, title, totalCount);
        addBottomNavLayout(fragment);
        fragment.setCheckListener(new MessageBaseFragment.OnCheckListener() {
            @Override
            public void onCheckChanged(int total, int selectCount, int selectCheckableCount) {
                if (MessageFragment.this.bottomNavLayout == null) {
                    return;
                }
                // Nothing selected: SELECT_NONE, the count shows 0, and the action button is
                // disabled.
                if (selectCount < 1) {
                    MessageFragment.this.selectState = SELECT_NONE;
                    MessageFragment.this.topEditLayout.setTotalCount(total);
                    MessageFragment.this.bottomNavLayout.setCountText(String.valueOf(0));
                    MessageFragment.this.bottomNavLayout.setSelectText(APP.getString(R.string.public_select_all));
                    MessageFragment.this.bottomNavLayout.getAddBKTextView().setEnabled(false);
                    return;
                }
                MessageFragment.this.topEditLayout.setTotalCount(total);
                int tmp = selectCheckableCount;
                // The shown count is capped at 999, so 1500 checkable items show "999"; the state
                // checks below still use the real numbers.
                if (selectCheckableCount > 999) {
                    tmp = 999;
                }
                MessageFragment.this.bottomNavLayout.setCountText(String.valueOf(tmp));
                // Items are selected but none are checkable: SELECT_SOME, with the button disabled.
                if (selectCheckableCount == 0) {
                    MessageFragment.this.selectState = SELECT_SOME;
                    MessageFragment.this.bottomNavLayout.setSelectText(APP.getString(R.string.public_select_all));
                    MessageFragment.this.bottomNavLayout.getAddBKTextView().setEnabled(false);
                } else if (selectCount == selectCheckableCount) {
                    MessageFragment.this.selectState = SELECT_ALL;
                    MessageFragment.this.bottomNavLayout.setSelectText(APP.getString(R.string.public_cancel_select_all));
                    MessageFragment.this.bottomNavLayout.getAddBKTextView().setEnabled(true);
                } else {
                    MessageFragment.this.selectState = SELECT_PARTIAL;
                    MessageFragment.this.bottomNavLayout.setSelectText(APP.getString(R.string.public_select_all));
                    MessageFragment.this.bottomNavLayout.getAddBKTextView().setEnabled(true);
                }
            }
        });
        fragment.setEditStatus(true);
    }

    private void exitEditMode(MessageBaseFragment fragment) {
        // The check listener is dropped before the bars are removed, so check callbacks stop
        // before the bar fields are set to null.
        fragment.setEditStatus(false);
        fragment.setCheckListener(null);
        removeTopEditLayout();
        removeBottomNavLayout();
        this.viewPager.setCanScroll(true);
    }

    public void addBottomNavLayout(final MessageBaseFragment fragment) {
        // The bar height comes from bottom_navigation_bar_height, and the same value becomes the
        // pager's bottom margin below, so the bar does not cover the last list rows.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        this.bottomNavLayout = new MessageBottomNavigationLayout(getActivity());
        this.bottomNavLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // The clicked child's tag picks the action: 2 deletes the selected messages, 1
                // toggles the selection, and any other value does nothing. Every clickable child
                // must carry an Integer tag for this cast to succeed.
                int msgType = ((Integer) arg0.getTag()).intValue();
                if (msgType == 2) {
                    fragment.deleteSelectedMessages();
                    return;
                }
                if (msgType == 1) {
                    // SELECT_ALL calls resetSelection, and SELECT_NONE, SELECT_SOME and
                    // SELECT_PARTIAL call clearSelection.
                    if (MessageFragment.this.selectState == SELECT_NONE) {
                        fragment.clearSelection();
                        return;
                    }
                    if (MessageFragment.this.selectState == SELECT_SOME) {
                        fragment.clearSelection();
                    } else if (MessageFragment.this.selectState == SELECT_ALL) {
                        fragment.resetSelection();
                    } else if (MessageFragment.this.selectState == SELECT_PARTIAL) {
                        fragment.clearSelection();
                    }
                }
            }
        });
        this.rootLayout.addView(this.bottomNavLayout, params);
        RelativeLayout.LayoutParams lpViewPager = (RelativeLayout.LayoutParams) this.viewPager.getLayoutParams();
        lpViewPager.bottomMargin = getResources().getDimensionPixelSize(R.dimen.bottom_navigation_bar_height);
        this.viewPager.setLayoutParams(lpViewPager);
    }

    /**
     * Builds the top edit bar with the page title and total count, gives it the header's theme
     * background, and anchors it to the top of rootLayout.
     */
    public void addTopEditLayout(final MessageBaseFragment fragment, String title, int messageTotal) {
        this.topEditLayout = new MessageTopEditLayout(getActivity());
        this.topEditLayout.setSubTitle(title, messageTotal);
        this.topEditLayout.setBottomClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // A missing tag maps to -1 and is ignored; only tag 1 leaves edit mode.
                int msgType = arg0.getTag() == null ? -1 : ((Integer) arg0.getTag()).intValue();
                if (msgType == 1) {
                    exitEditMode(fragment);
                }
            }
        });
        this.topEditLayout.setBackgroundDrawable(ThemeUtil.getTitleBarBackground());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // In immersive mode the bar is pushed below the status bar.
        params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        params.topMargin = getIsImmersive() ? Util.getStatusBarHeight() : 0;
        this.rootLayout.addView(this.topEditLayout, params);
    }

    /**
     * Shows a red point on tab 0 when MsgCenterManager reports "remind" messages and on tab 1 for
     * "common" ones, which are the list types of the reminder and system pages. Returns the tab
     * that restoreTab should open.
     */
    public int updateTabIndicators() {
        int msgNum = MsgCenterManager.getInstance().getMsgNumForType("remind");
        int msgNumSystem = MsgCenterManager.getInstance().getMsgNumForType("common");
        this.tabStrip.setTabPointVisible(0, msgNum > 0);
        this.tabStrip.setTabPointVisible(1, msgNumSystem > 0);
        // Open the system tab only when just that tab has unread messages
        int type = 0;
        // Example: 0 reminders and 4 system messages give 1. 2 and 4 give 0, and so do 0 and 0.
        if (msgNum <= 0 && msgNumSystem > 0) {
            type = 1;
        }
        this.tabStrip.invalidate();
        return type;
    }
}
